/*
 * Shows a full-screen dialog listing activities, filtered by the search text, from which an
 * activity can be picked for the calling fragment. bindData builds a Jackson array of entries:
 * first fixed system entries with negative IDs, then database rows that either have no group list
 * or share a group with the current user. A new ActivityItemsAdapter is built over that array and
 * given this fragment. Text changes are debounced through the handler, which calls bindData 500 ms
 * after the last change. When the dialog is dismissed, ActivityID is passed to setActivity if the
 * fragment field holds an ActivityEditFragment.
 */
package ba.optimus.fragments.activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.adapters.ActivityItemsAdapter;
import ba.optimus.data.DL_Activity;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

/*
*
* Activity overview dialog
*  here user can select an activity that is then set in the calling fragment
*
* */

public class ActivitiesFragment extends BaseDialogFragment {

    //Preview UI elements
    ListView list;

    // This is the Adapter being used to display the list's data.
    ActivityItemsAdapter mAdapter;

    SearchView mSearchView;
    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    /**
     * Receiver of the result; it must be set before dismissal, and only an ActivityEditFragment
     * gets a result.
     */
    public Fragment fragment = null;
    /**
     * Passed to the receiver on every dismissal; it is 0 unless changed before then.
     */
    public Long ActivityID = 0l;

    static ActivitiesFragment newInstance() {
        return new ActivitiesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normal dialog with the FullDialog style, so the list uses the full screen.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullDialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same activity_viewpager layout as the diary list; its swipe refresh layout is
        // turned off in onViewCreated.
        return inflater.inflate(R.layout.activity_viewpager, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The result is delivered after the base dismissal handling; a failure in setActivity is
        // logged and does not stop the dismissal.
        super.onDismiss(dialog);
        try {
            if (fragment instanceof ActivityEditFragment) {
                (((ActivityEditFragment) fragment)).setActivity(ActivityID);
            }
        } catch (Exception e) {
            optimus.AddError("ActivitiesFragment",e.getMessage(),e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);

            // Opens the search field expanded instead of as an icon.
            mSearchView.setIconified(false);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Update the search filter and schedule a reload
                    // with this filter after a short delay.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Debounce: each change cancels the pending reload, so typing "abc" quickly
                    // triggers one bindData 500 ms after the "c".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();

            // Before API 21 the search text is forced to black.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }
            // Pull to refresh is not used in this dialog
            getView().findViewById(R.id.swipe_refresh_layout).setEnabled(false);

            // The list must be found before bindData runs, because bindData attaches the adapter
            // to it.
            list = (ListView) getView().findViewById(R.id.listView);

            //Load activities and create Adapter to display data
            bindData();

        } catch (Exception e) {
            optimus.AddError("ActivitiesFragment",e.getMessage(),e);
        }
    }

    /**
     * Runs on the thread that created the fragment; message 1 rebuilds the whole list from the
     * current query.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindData();
            }
        }
    };

    /**
     * Rebuilds the list from scratch: queries activities with the SearchView's current text (""
     * when empty, unlike mCurFilter, which is then null), adds the system entries and the
     * permitted rows to a new array, and replaces the adapter. Every call creates a new
     * ActivityItemsAdapter.
     */
    private void bindData() {
        Cursor cur = null;
        try {

            cur = DL_Activity.GET(mSearchView.getQuery().toString());

            JsonNode jsNode1;

            // Entries keep insertion order: system entries first, then database rows in cursor
            // order.
            ArrayNode category_list = JsonNodeFactory.instance.arrayNode();

            //--- System activities (-2,-3,-4,-5,-6,-7,-8) --- /
            if (optimus.getUser_2().account_id > 0 && optimus.getUser_2().id > 0) {
                ObjectNode jsItem;

                // System entries need a user with both account_id and id above zero; Settings (-2)
                // and Assignments (-3) are always added in that case, and each system entry has an
                // empty description, group "SYSTEM", duration 0 and both flags set to 1.
                jsItem = JsonNodeFactory.instance.objectNode();
                jsItem.put("ID", -2l);
                jsItem.put("Name", getString(R.string.action_settings));
                jsItem.put("Description", "");
                jsItem.put("GroupName", "SYSTEM");
                jsItem.put("Duration", 0l);
                jsItem.put("Prolific", 1);
                jsItem.put("Billable", 1);
                category_list.add(jsItem);

                jsItem = JsonNodeFactory.instance.objectNode();
                jsItem.put("ID", -3l);
                jsItem.put("Name", getString(R.string.assignments));
                jsItem.put("Description", "");
                jsItem.put("GroupName", "SYSTEM");
                jsItem.put("Duration", 0l);
                jsItem.put("Prolific", 1);
                jsItem.put("Billable", 1);
                category_list.add(jsItem);

                // Map, routes, outages, maintenance and documents (-4 to -8) need
                // AccessLevelID_GPS of at least 0; with -1 only -2 and -3 appear.
                if (optimus.getUser_2().AccessLevelID_GPS > -1) {
                    jsItem = JsonNodeFactory.instance.objectNode();
                    jsItem.put("ID", -4l);
                    jsItem.put("Name", getString(R.string.clientmap));
                    jsItem.put("Description", "");
                    jsItem.put("GroupName", "SYSTEM");
                    jsItem.put("Duration", 0l);
                    jsItem.put("Prolific", 1);
                    jsItem.put("Billable", 1);
                    category_list.add(jsItem);

                    jsItem = JsonNodeFactory.instance.objectNode();
                    jsItem.put("ID", -5l);
                    jsItem.put("Name", getString(R.string.gps_routes));
                    jsItem.put("Description", "");
                    jsItem.put("GroupName", "SYSTEM");
                    jsItem.put("Duration", 0l);
                    jsItem.put("Prolific", 1);
                    jsItem.put("Billable", 1);
                    category_list.add(jsItem);

                    jsItem = JsonNodeFactory.instance.objectNode();
                    jsItem.put("ID", -6l);
                    jsItem.put("Name", getString(R.string.outages));
                    jsItem.put("Description", "");
                    jsItem.put("GroupName", "SYSTEM");
                    jsItem.put("Duration", 0l);
                    jsItem.put("Prolific", 1);
                    jsItem.put("Billable", 1);
                    category_list.add(jsItem);

                    jsItem = JsonNodeFactory.instance.objectNode();
                    jsItem.put("ID", -7l);
                    jsItem.put("Name", getString(R.string.maintenance));
                    jsItem.put("Description", "");
                    jsItem.put("GroupName", "SYSTEM");
                    jsItem.put("Duration", 0l);
                    jsItem.put("Prolific", 1);
                    jsItem.put("Billable", 1);
                    category_list.add(jsItem);

                    jsItem = JsonNodeFactory.instance.objectNode();
                    jsItem.put("ID", -8l);
                    jsItem.put("Name", getString(R.string.documents));
                    jsItem.put("Description", "");
                    jsItem.put("GroupName", "SYSTEM");
                    jsItem.put("Duration", 0l);
                    jsItem.put("Prolific", 1);
                    jsItem.put("Billable", 1);
                    category_list.add(jsItem);
                }
            }

            // Database activities are read only for a user with account_id above zero; otherwise
            // the cursor is left unread and just closed.
            if (optimus.getUser_2().account_id > 0) {

                while (cur.moveToNext()) {
                    // Rows without a reference are skipped
                    if (cur.isNull(cur.getColumnIndex("reference"))) {
                        continue;
                    }
                    // The reference column holds JSON, parsed with optimus.mapperTemp; a parse
                    // failure reaches the outer catch and the list is not rebuilt.
                    jsNode1 = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("reference")));

                    //Load Its Groups
                    if ((jsNode1).has("groups")) {

                        //Load Groups from User
                        final ArrayList<Long> arrList = optimus.mapperTemp.readValue(
                                optimus.currentUser.data.get("user_group_association").toString(),
                                new TypeReference<ArrayList<Long>>() {
                                });

                        // The user's group IDs are parsed from currentUser.data for every row that
                        // has groups; a row qualifies if any of its group IDs is among them.
                        for (JsonNode item : jsNode1.get("groups")) {
                            if (arrList.contains(item.asLong())) {

                                //Check whether is item already added....
                                boolean bOK=false;
                                // Without this check a row matching two of the user's groups would
                                // be added twice. Example: row groups [3, 7] with user groups [3,
                                // 7] adds the row on 3, and on 7 the scan finds its ID and skips
                                // it.
                                for(int k=0;k<category_list.size();k++){
                                    if(category_list.get(k).get("ID").asLong()==cur.getLong(cur.getColumnIndex("activity_id"))){
                                        bOK=true;
                                        break;
                                    }
                                }
                                if(bOK==false) {
                                    ObjectNode jsItem = JsonNodeFactory.instance.objectNode();
                                    jsItem.put("ID", cur.getLong(cur.getColumnIndex("activity_id")));
                                    jsItem.put("Name", cur.getString(cur.getColumnIndex("name")));
                                    jsItem.put("Description", cur.getString(cur.getColumnIndex("description")));
                                    jsItem.put("GroupName", cur.getString(cur.getColumnIndex("GroupName")));
                                    jsItem.put("Duration", cur.getLong(cur.getColumnIndex("duration")));
                                    jsItem.put("Prolific", cur.getInt(cur.getColumnIndex("prolific")));
                                    jsItem.put("Billable", cur.getInt(cur.getColumnIndex("billable")));
                                    category_list.add(jsItem);
                                }
                            }
                        }
                    } else {
                        // Rows with no "groups" key are shown to every user and are added without
                        // the duplicate check.
                        ObjectNode jsItem = JsonNodeFactory.instance.objectNode();
                        jsItem.put("ID", cur.getLong(cur.getColumnIndex("activity_id")));
                        jsItem.put("Name", cur.getString(cur.getColumnIndex("name")));
                        jsItem.put("Description", cur.getString(cur.getColumnIndex("description")));
                        jsItem.put("GroupName", cur.getString(cur.getColumnIndex("GroupName")));
                        jsItem.put("Duration", cur.getLong(cur.getColumnIndex("duration")));
                        jsItem.put("Prolific", cur.getInt(cur.getColumnIndex("prolific")));
                        jsItem.put("Billable", cur.getInt(cur.getColumnIndex("billable")));
                        category_list.add(jsItem);
                    }
                }
            }
            // Closed once the array holds copies of all needed values; the adapter only works on
            // category_list.
            cur.close();

            // Create the adapter and set it to display
            mAdapter = new ActivityItemsAdapter(getActivity(), this, category_list);
            list.setAdapter(mAdapter);
        } catch (Exception e) {
            // After a failure the cursor may still be open, so it is closed here before logging.
            if (cur != null && !cur.isClosed()) cur.close();
            optimus.AddError("ActivitiesFragment",e.getMessage(),e);
        }
    }
}
