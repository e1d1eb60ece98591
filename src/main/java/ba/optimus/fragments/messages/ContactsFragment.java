/*
 * Lists every colleague in the current user's shared "OPTIMUS-USERS" list except the user, in a
 * searchable grid. onViewCreated fills arrayNode and sets a ContactsAdapter. Each change to the
 * search text updates mCurFilter and schedules handler message 1 after 500 ms. That message calls
 * restartLoader, which rebuilds arrayNode from names that contain the filter, ignoring case, and
 * sets a new adapter. Any newer keystroke cancels the pending message, so only the last change in
 * a burst reloads.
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
import androidx.fragment.app.DialogFragment;

import ba.optimus.R;
import ba.optimus.adapters.messages.ContactsAdapter;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

public class ContactsFragment extends BaseDialogFragment {

    SearchView mSearchView;
    String mCurFilter;
    /**
     * Shared list that is cleared and refilled on every rebuild before being handed to a new
     * adapter.
     */
    ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
    ContactsAdapter mAdapter;
    GridView grid;

    /**
     * Built with the no-argument constructor, so it uses the looper of the creating thread;
     * restartLoader therefore runs where the handler was created.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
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
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text becomes null, so a cleared box counts the same as no filter at
                    // all.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Nothing changed, e.g. null to null or "ab" to "ab", so no reload is
                    // scheduled.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Debounce: typing "a" then "ab" within 500 ms cancels the first message and
                    // reloads once, for "ab".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });

            // setIconified(false) expands the box and focuses it; clearing focus keeps it open
            // without the keyboard.
            mSearchView.clearFocus();

            // Older platforms get black search text explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ((EditText) mSearchView.findViewById(R.id.search_src_text)).setTextColor(Color.BLACK);
            }


            grid = (GridView) getView().findViewById(R.id.grid);

            arrayNode.removeAll();
            // The user's data must have a "shared" object; without it the exception is caught
            // below and the grid stays unset.
            if (optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                for(JsonNode jn_contact : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")){
                    // The logged-in user is left out of the list.
                    if(jn_contact.get("id").asLong() != optimus.getUser_2().id){
                        arrayNode.add(jn_contact);
                    }
                }
            }

            mAdapter = new ContactsAdapter(getActivity(),arrayNode);
            grid.setAdapter(mAdapter);

            // The empty notice reflects only this initial, unfiltered list.
            if(arrayNode.size() == 0){
                getView().findViewById(R.id.txv_nocontacts).setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            optimus.AddError("ContactsFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void restartLoader() {
        try {

            arrayNode.removeAll();
            if (optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                for(JsonNode jn_contact : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")){
                    if(jn_contact.get("id").asLong() != optimus.getUser_2().id){

                        // Case-insensitive substring match: the filter "nor" keeps a contact named
                        // "Sales North".
                        if (mCurFilter == null || jn_contact.get("name").asText().toLowerCase().contains(mCurFilter.toLowerCase()) || mCurFilter.equals("")) {
                            arrayNode.add(jn_contact);
                        }
                    }
                }
            }

            // A fresh adapter is created on each rebuild instead of notifying the old one.
            mAdapter = new ContactsAdapter(getActivity(),arrayNode);
            grid.setAdapter(mAdapter);

        } catch (Exception ex) {
            optimus.AddError("ContactsFragment restartLoader", ex.getMessage(), ex);
        }
    }
}
