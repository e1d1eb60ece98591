/*
 * Shows, in a dialog styled with CustomDialog, a grid of the groups the current user may open,
 * filtered by a search box. onViewCreated sets up the search view and fills the shared arrayNode.
 * The first entry has id 0 and the user's account name; after it come the shared groups whose id
 * is in the user's group_list. Each text change stores the filter in mCurFilter and posts a
 * delayed message to handler. The handler then calls restartLoader, which rebuilds arrayNode with
 * the name filter applied and attaches a new GroupsAdapter.
 */
package ba.optimus.fragments.messages;

import android.annotation.TargetApi;
import android.content.DialogInterface;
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
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;

import ba.optimus.R;
import ba.optimus.adapters.messages.GroupsAdapter;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class GroupsFragment extends BaseDialogFragment {
    GroupsAdapter mAdapter;
    GridView grid;
    SearchView mSearchView;
    String mCurFilter;
    /**
     * One list serves both builders: each clears it with removeAll, adds its entries, then hands
     * the same instance to a fresh GroupsAdapter.
     */
    ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed.  Update
                    // the search filter, and restart the loader to do a new query
                    // with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    // Clearing the box stores null here, which restartLoader treats as match-all.
                    mCurFilter = newFilter;
                    // Debounces typing by dropping any pending reload and posting a new one 500 ms
                    // out. For example, typing "a" at 0 ms and "ab" at 200 ms reloads once, at 700
                    // ms, with filter "ab".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only removes focus from the box; filtering already happened
                    // through onQueryTextChange.
                    mSearchView.clearFocus();
                    return true;
                }
            });
            mSearchView.clearFocus();
            // Below API 21 the query text is forced to black by reaching the inner EditText
            // through the AppCompat search_src_text id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText editText = (EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
                editText.setTextColor(Color.BLACK);
            }

            grid = (GridView) getView().findViewById(R.id.grid);

            arrayNode.removeAll();
            ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
            // The entry with id 0 carries the user's own account name and is added first, before
            // and independent of any shared group.
            objectNode.put("id", 0);
            objectNode.put("name", optimus.getUser_2().account_name);
            arrayNode.add(objectNode);
            // Groups are listed only when shared.groups exists and group_list contains the group's
            // id. If data has no shared node, get returns null, the next call throws, and the
            // catch below reports it.
            if (optimus.getUser_2().data.get("shared").get("groups") != null) {
                for (JsonNode x : optimus.getUser_2().data.get("shared").get("groups")) {
                    if (optimus.getUser_2().group_list.contains(x.get("id").asLong())) {
                        arrayNode.add(x);
                    }
                }
            }

            mAdapter = new GroupsAdapter(getActivity(), arrayNode);
            grid.setAdapter(mAdapter);

            if (arrayNode.size() == 0) {
                getView().findViewById(R.id.txtNone).setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // A failure part-way through setup is reported through AddError and leaves the views
            // wired only up to the failing step.
            optimus.AddError("GroupsFragment", ex.getMessage(), ex);
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment.
     * Message 1 is its only message, used for debounced reloads.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                restartLoader();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds arrayNode with the same account entry and access check as onViewCreated, adding a
     * name test. A group passes when mCurFilter is null or empty, or when its name contains the
     * filter ignoring case; for example, filter "sal" matches "Sales Team".
     */
    public void restartLoader() {
        try {
            arrayNode.removeAll();
            ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
            objectNode.put("id", 0);
            objectNode.put("name", optimus.getUser_2().account_name);
            arrayNode.add(objectNode);
            if (optimus.getUser_2().data.get("shared").get("groups") != null) {
                for (JsonNode x : optimus.getUser_2().data.get("shared").get("groups")) {
                    if ((mCurFilter == null ||
                            x.get("name").asText().toLowerCase().contains(mCurFilter.toLowerCase()) || mCurFilter.equals("")) &&
                            optimus.getUser_2().group_list.contains(x.get("id").asLong())) { // jel ima user u toj grupi (da li ima pristup - dodat od strane drugog korisnika)
                        arrayNode.add(x);
                    }
                }
            }

            // A new adapter is created on each reload instead of notifying the existing one.
            mAdapter = new GroupsAdapter(getActivity(), arrayNode);
            grid.setAdapter(mAdapter);
        } catch (Exception ex) {
            optimus.AddError("GroupsFragment restartLoader", ex.getMessage(), ex);
        }
    }
}
