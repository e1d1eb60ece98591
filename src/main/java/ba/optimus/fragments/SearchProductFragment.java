/*
 * Shows a product search dialog in which typing filters a suggestion list, tapping a suggestion
 * remembers that product, and OK broadcasts the remembered product and closes the dialog. Each
 * text change stores the filter in mCurFilter and re-posts a delayed message to the handler, so
 * only the last change within 500 ms runs a product query. The handler swaps the new cursor into
 * mAdapterProducts, which is the SearchView's suggestion adapter. onSuggestionClick reads
 * product_id and name from the adapter's current cursor into jsonObject, and the OK listener reads
 * them back from there.
 */
package ba.optimus.fragments;

import android.annotation.TargetApi;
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
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductFragment extends BaseDialogFragment {

    // This is the Adapter being used to display the list's data.
    SimpleCursorAdapter mAdapterProducts;

    // The SearchView for doing filtering.
    SearchView mSearchView;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    /**
     * Holds the chosen product's "id" and "name" between a suggestion click and the OK button; it
     * is only written in onSuggestionClick and keeps the last choice until another suggestion is
     * clicked.
     */
    JSONObject jsonObject = new JSONObject();

    /**
     * Takes no arguments; everything the dialog needs comes from user input and DL_Products.
     */
    public static SearchProductFragment newInstance() {
        return new SearchProductFragment();
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // The Holo dialog theme with no title bar; onResume then widens the window.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Dropping a pending query message stops the handler from swapping a cursor into the
        // adapter after the view is gone.
        handler.removeMessages(1);
        if (mAdapterProducts != null) {
            // Swapping in null detaches the last query's cursor from the adapter so it can be
            // closed here; without this it would stay open after the dialog is destroyed.
            Cursor lastCursor = mAdapterProducts.swapCursor(null);
            if (lastCursor != null) {
                lastCursor.close();
            }
        }
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customsearch, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window exists by onResume, so its size is set here: full screen width, height
        // fitted to content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Columns name, barcode and code of each suggestion row are bound to the matching
            // views; the cursor starts as null, so no suggestions show until the first query, and
            // flags 0 means the adapter registers no content observer. As a CursorAdapter it needs
            // an "_id" column, and onSuggestionClick additionally needs product_id and name.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(),
                    R.layout.simple_list_item_2_product_name_barcode, null,
                    new String[]{"name", "barcode", "code"}, new int[]{R.id.name, R.id.barcode, R.id.code}, 0) {
                // Swap instead of change, so the previous cursor is not closed
                public void changeCursor(Cursor c) {
                    super.swapCursor(c);
                }
            };

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setIconified(false);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {

                    // Returning true marks the selection as handled, so SearchView does not act on
                    // it.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        // Reads product_id and name from the clicked row of the suggestion cursor.
                        // Nothing is stored when there is no adapter or cursor.
                        if (mSearchView.getSuggestionsAdapter() != null
                                && mSearchView.getSuggestionsAdapter().getCursor() != null) {

                            // Positions the adapter's cursor, which is the most recent query
                            // result, on the clicked row before reading its columns.
                            mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                            jsonObject.put("id", mSearchView.getSuggestionsAdapter().getCursor().getLong(
                                    mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("product_id")));
                            jsonObject.put("name", mSearchView.getSuggestionsAdapter().getCursor().getString(
                                    mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("name")));

                            // The false argument sets the text without submitting, but the text
                            // change still reaches onQueryTextChange, which stores the product
                            // name as the new filter and schedules one more query for it.
                            mSearchView.setQuery(mSearchView.getSuggestionsAdapter().getCursor().getString(
                                    mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("name")), false);
                            mSearchView.clearFocus();
                        }
                    } catch (JSONException e) {
                        optimus.AddError("SearchFragment",e.getMessage(),e);
                    }
                    // Returning true stops SearchView's own click handling, including on a JSON
                    // failure.
                    return true;
                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only hides the keyboard focus; querying is driven by text changes
                    // alone.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        // Update the search filter and schedule a new query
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

                        // Debounce: with 'a' typed at 0 ms and 'b' at 200 ms, the first message is
                        // removed and one query runs at 700 ms with filter "ab".
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 500);
                    } catch (Exception e) {
                        optimus.AddError("SearchFragment", e.getMessage(), e);
                    }
                    return true;
                }
            });
            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            mSearchView.clearFocus();

            getView().findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Broadcast the selected product and close the dialog
                    try {
                        // Pressing OK before any suggestion was clicked does nothing and leaves
                        // the dialog open.
                        if (jsonObject.has("id")) {
                            ObjectNode jsonNode = JsonNodeFactory.instance.objectNode();
                            jsonNode.put("id", jsonObject.getLong("id"));
                            jsonNode.put("name", jsonObject.getString("name"));

                            // Listeners for the "NEW_PRODUCT_ADDED" action receive the product as
                            // an object with numeric id and string name.
                            Common.send_broadcast("NEW_PRODUCT_ADDED", jsonNode, null);

                            dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // Text colors of the search field
            EditText searchEditText;
            searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
            // The text and hint colours come from the Black colour resource.
            searchEditText.setTextColor(getResources().getColor(R.color.Black));
            searchEditText.setHintTextColor(getResources().getColor(R.color.Black));
            // Before API 21 the text colour is set once more as a literal black.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }
            // The same search_src_text view is the auto-complete field, so its suggestion
            // drop-down gets the custom background here.
            SearchView.SearchAutoComplete searchAutoComplete = mSearchView.findViewById(R.id.search_src_text);
            if (searchAutoComplete != null) {
                searchAutoComplete.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.background_pozadina_complete_list));
            }

        } catch (Exception e) {
            optimus.AddError("SearchFragment", e.getMessage(), e);
        }
    }

    /**
     * Created with the fragment on the main thread, so messages and cursor swaps run on that
     * thread; message 1 means "run the product query with mCurFilter".
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    // swapCursor replaces the cursor without closing the previous one, so it is closed here.
                    Cursor oldCursor = mAdapterProducts.swapCursor(DL_Products.GET_ForExpirationDates(mCurFilter, true));
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                } catch (Exception e) {
                    optimus.AddError("SearchFragment", e.getMessage(), e);
                }
            }
        }
    };
}
