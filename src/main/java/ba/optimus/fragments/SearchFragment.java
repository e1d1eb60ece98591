/*
 * Shows a search dialog whose suggestions come from DL_Additional.GET for the current query text.
 * Each text change updates mCurFilter and reschedules message 1 to run 500 ms later. When the
 * message arrives, the handler runs the query and swaps the new cursor into the suggestion
 * adapter. Clicking a suggestion copies that row's section, ID, ClientID and _id into jsonObject,
 * then dispatches on section: 4 opens a product dialog, 5 opens the delivery-place screen, and 1
 * opens the client screen. Pending messages are removed when the view is destroyed.
 */
package ba.optimus.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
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
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseDialogFragment {

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    // Search widget
    SearchView mSearchView;
    /**
     * A single object reused for every click; each suggestion click overwrites the same four keys
     * before the switch reads them.
     */
    JSONObject jsonObject = new JSONObject();

    // Popup
    SimpleCursorAdapter mAdapterProducts;
    /**
     * The last filter that was scheduled, with null meaning an empty query. The text listener
     * writes it and the handler reads it when the delayed message arrives.
     */
    String mCurFilter;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment. Only message 1 does any work; other message codes are ignored.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                try {
                    // Pretražuje i popunjava suggestion popup za trenutni filter
                    Cursor oldCursor = mAdapterProducts.swapCursor(DL_Additional.GET(mCurFilter));
                    if (oldCursor != null) oldCursor.close();
                } catch (Exception ex) {
                    optimus.AddError("SearchFragment", ex.getMessage(), ex);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Drops any pending query, so the handler does not touch the adapter after the view is
        // gone.
        handler.removeMessages(1);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_search_main, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Stretches the dialog to the full screen width while its height follows the content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Place an adapter containing the suggestions.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(),
                    R.layout.item_product,
                    null,
                    new String[] { "name", "section_name", "code" },
                    new int[] { R.id.tv_name, R.id.tv_section_name, R.id.tv_code },
                    0) {
                @Override
                public void changeCursor(Cursor cursor) {
                    // Routes changeCursor to swapCursor, which does not close the cursor being
                    // replaced. Closing is done by the handler for the cursors it swaps in.
                    super.swapCursor(cursor);
                }
            };

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            // Opens the SearchView already expanded, so the text field is shown at once instead of
            // a search icon.
            mSearchView.setIconified(false);

            // Set the suggestion listener.
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true stops the SearchView from rewriting the query text when a
                    // suggestion only gets focus.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        // Both checks are needed: before the first query finishes, the adapter has
                        // no cursor to read from.
                        if ((mSearchView.getSuggestionsAdapter() != null) && (mSearchView.getSuggestionsAdapter().getCursor() != null)) {
                            // The clicked row, not the row the list bound last.
                            mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                            jsonObject.put("section", mSearchView.getSuggestionsAdapter().getCursor().getInt(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("section")));
                            jsonObject.put("ID", mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("ID")));
                            jsonObject.put("ClientID", mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("ClientID")));
                            jsonObject.put("_id", mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("_id")));
                            // Shows the chosen row's name as the query. Passing false means no
                            // submit is triggered.
                            mSearchView.setQuery(mSearchView.getSuggestionsAdapter().getCursor().getString(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("name")), false);
                            mSearchView.clearFocus();
                            // Only sections 4, 5 and 1 are handled. Any other section leaves the
                            // dialog open with the name filled in.
                            switch (jsonObject.getInt("section")) {
                                case 4:
                                    // Builds a product entry with zero price, discount and
                                    // quantity, a non-custom flag and an empty note, to pass to
                                    // the product dialog.
                                    ObjectNode objectNodeProduct = JsonNodeFactory.instance.objectNode();
                                    objectNodeProduct.put("ProductID", jsonObject.getLong("ID"));
                                    objectNodeProduct.put("Price_WS",0.00);
                                    objectNodeProduct.put("UserDiscountPercentage",0.00);
                                    objectNodeProduct.put("Quantity",0.00);
                                    objectNodeProduct.put("custom",false);
                                    objectNodeProduct.put("Note","");

                                    // When category filtering is on and the current order already
                                    // has categories selected, no product dialog is opened and the
                                    // search stays open.
                                    if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() != null && optimus.getOrder().selected_category_list.size() > 0) break;

                                    // ORDER_MODEL 3 uses the quantity-and-distributors dialog, and
                                    // other values use the normal one. In both cases the search
                                    // dialog is dismissed only when the product dialog calls
                                    // reload.
                                    if (optimus.getUser_2().ORDER_MODEL == 3) {
                                        (new ba.optimus.helpers.products.quantity_and_distributors.DialogProduct()).showDialog(getActivity(), objectNodeProduct, new callBackFunction() {
                                            @Override
                                            public void reload() {
                                                dismiss();
                                            }
                                        });
                                    } else {
                                        (new DialogProduct()).showDialog(getActivity(), objectNodeProduct, new callBackFunction() {
                                            @Override
                                            public void reload() {
                                                dismiss();
                                            }
                                        });
                                    }
                                    break;
                                case 5:
                                    // Opens the delivery place using its ID, the owning client's
                                    // ID as SecondID, and the row's _id, then closes the search.
                                    Intent intent = new Intent(getActivity(), DeliveryPlaceActivity.class);
                                    intent.putExtra("ID", jsonObject.getLong("ID"));
                                    intent.putExtra("SecondID", jsonObject.getLong("ClientID"));
                                    intent.putExtra("_id", jsonObject.getLong("_id"));
                                    startActivity(intent);
                                    dismiss();
                                    break;
                                case 1:
                                    // Opens the client screen with the row's ID and _id, then
                                    // closes the search.
                                    Intent intentClient = new Intent(getActivity(), ClientActivity.class);
                                    intentClient.putExtra("ID", jsonObject.getLong("ID"));
                                    intentClient.putExtra("_id", jsonObject.getLong("_id"));
                                    startActivity(intentClient);
                                    dismiss();
                                    break;
                            }
                        }
                    } catch (JSONException ex) {
                        optimus.AddError("SearchFragment", ex.getMessage(), ex);
                    }
                    // Returning true stops the SearchView from running its default suggestion
                    // action.
                    return true;
                }
            });

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Submitting only hides the keyboard; the suggestions already shown are kept.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    try {
                        // Called when the search text has changed. Update
                        // the search filter and schedule a new query
                        // with this filter.
                        String newFilter = !TextUtils.isEmpty(s) ? s : null;
                        // Don't do anything if the filter hasn't actually changed.
                        if (mCurFilter == null && newFilter == null) {
                            return true;
                        }
                        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                            return true;
                        }
                        // Only a changed filter gets past these checks. For example, typing "a"
                        // and then deleting it goes from "a" to null, which is a change, so a
                        // query is scheduled.
                        mCurFilter = newFilter;

                        // This is a debounce: each change cancels the pending query and schedules
                        // a new one. For example, "a" typed at 0 ms and "ab" at 300 ms cancel the
                        // first message, and GET("ab") runs once, at 800 ms.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 500);
                    } catch (Exception ex) {
                        optimus.AddError("SearchFragment", ex.getMessage(), ex);
                    }
                    return true;
                }
            });
            mSearchView.setSuggestionsAdapter(mAdapterProducts);

            mSearchView.clearFocus();


            // Before Lollipop the text colour is set here, and it is set again below for every
            // version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
                theTextArea.setTextColor(Color.BLACK);
            }

            // Style the search text field and its suggestion drop-down
            final SearchView.SearchAutoComplete autoCompleteTextView = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
            autoCompleteTextView.setTextColor(Color.BLACK);
            // Gives the suggestion drop-down a white, partly opaque background, so the black text
            // set above stays readable.
            autoCompleteTextView.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_white_opacity_90));

            ImageView searchCloseIcon = (ImageView)mSearchView.findViewById(R.id.search_close_btn);
            // Replaces the SearchView's own close-button handling. Clearing the query fires
            // onQueryTextChange with "", which sets mCurFilter to null and schedules a refresh if
            // a filter was active.
            searchCloseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    autoCompleteTextView.setText("");
                    mSearchView.clearFocus();
                    mSearchView.setQuery("", false);
                }
            });

        } catch (Exception ex) {
            optimus.AddError("SearchFragment", ex.getMessage(), ex);
        }
    }
}
