/*
 * Shows one saved delivery-place price record as a read-only list inside a dialog, with edit,
 * delete and comments actions. onViewCreated loads form_id and the JSON array data for _id from
 * DL_Additional and wires the buttons. It then calls getComments and bindData, and subscribes to
 * RxBus so that message events refresh the unread badge. The caller sets _id, and optionally
 * fragment, on the instance before the view is created, because nothing is read from arguments.
 * Edit hands data to a DeliveryPlacePriceAddFragment, and dismissing this dialog asks a
 * DeliveryPlacePriceFragment caller to reload.
 */
package ba.optimus.fragments.deliveryplaces;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DeliveryPlacePriceViewFragment extends BaseDialogFragment {

    /**
     * Keeps its previous value, 0 at first, when no row is found; while it is not positive,
     * getComments leaves the comments button hidden.
     */
    private Long form_id = 0L;
    /**
     * Passed as the first argument of the unread-count query; the thread opened from btn_comments
     * uses the same literal 50.
     */
    private Integer OptionID = 50;
    /**
     * The screen that opened this dialog; it is forwarded to the edit fragment and reloaded on
     * dismiss when it is a DeliveryPlacePriceFragment.
     */
    public Fragment fragment = null;
    /**
     * Key of the price record to load; it must be assigned before onViewCreated runs.
     */
    public Long _id = 0L;
    /**
     * One JSON object per product row; bindData renders it and the edit button passes it on.
     */
    public ArrayNode data;
    public Long DeliveryPlaceID = 0L;

    LinearLayout ll_container;
    RelativeLayout btn_comments;
    TextView lit_comments_count;

    public DeliveryPlacePriceViewFragment() {

    }

    public static DeliveryPlacePriceViewFragment newInstance() {
        return new DeliveryPlacePriceViewFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the no-title dialog theme here in onCreate, before the dialog window is built
        // from it.
        setStyle(STYLE_NORMAL, R.style.AppDialogNoTitleTheme);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_delivery_place_price_view, viewGroup, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);
            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);

            // Only the first matching row is read; with no row, form_id and data keep whatever
            // they held before.
            Cursor cursor = DL_Additional.GET_DeliveryPlace_Product_Price(_id);
            if (cursor.moveToFirst()) {
                form_id = cursor.getLong(cursor.getColumnIndex("form_id"));
                // The data column must hold JSON text whose root is an array; any other root fails
                // the cast, and the outer catch then skips all the button wiring below.
                data = (ArrayNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));
            }
            cursor.close();

            getView().findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        DeliveryPlacePriceAddFragment fragment = DeliveryPlacePriceAddFragment.newInstance();
                        fragment.fragment = DeliveryPlacePriceViewFragment.this.fragment;

                        // With COPY_WITHOUT_VALUES set, each row's price and value become 0 and
                        // action becomes false, but only for keys already present, so the add form
                        // starts from the same products with blank figures. The changes are made
                        // on the nodes of data itself, so this fragment's array holds the zeros
                        // afterwards too.
                        if (optimus.getUser_2().COPY_WITHOUT_VALUES) {
                            for (JsonNode jsonNode : data) {
                                if (jsonNode.get("price") != null)
                                    ((ObjectNode) jsonNode).put("price", 0);
                                if (jsonNode.get("value") != null)
                                    ((ObjectNode) jsonNode).put("value", 0);
                                if (jsonNode.get("action") != null)
                                    ((ObjectNode) jsonNode).put("action", false);
                            }
                        }

                        // The same ArrayNode reference is handed over, so the add fragment and
                        // this one share the rows.
                        fragment.data = data;

                        FragmentActivity fragmentActivity = getActivity();
                        // The top back-stack entry is popped synchronously before the add fragment
                        // is pushed with its own entry, so the two are not stacked on each other.
                        fragmentActivity.getSupportFragmentManager().popBackStackImmediate();
                        fragmentActivity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "deliveryPlacePriceAddFragment").addToBackStack(null).commit();

                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePriceViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Confirmation runs in a plain full-screen Dialog with a transparent
                        // background and no dimming; setCancelable(false) leaves the two buttons
                        // as the only way out.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.fragment_delete_consent);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(false);

                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.deliveryplace_product_price);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.delete_form_desc);

                        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the record by _id, then closes the confirmation and pops
                                // the back stack to leave this view.
                                DL_Additional.DELETE_DeliveryPlace_Product_Price(_id);

                                dialog.dismiss();
                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });


                        dialog.show();

                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePriceViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the message thread for this form: the current user is sender,
                        // form_id is receiver, with type 3 and option 50.
                        ThreadFragment fragment = ThreadFragment.newInstance();
                        fragment.sender_id = optimus.getUser_2().id;
                        fragment.receiver_id = (form_id);
                        fragment.type_id = 3;
                        fragment.option_id = 50;

                        fragment.show(getFragmentManager(), "threadFragment");


                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePriceViewFragment", ex.getMessage(), ex);
                    }
                }
            });
            // Both start hidden; getComments reveals the button only for a positive form_id.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            getComments();

            bindData();

            // Each event is cast to EventData, so any other payload type throws and is only
            // logged; the isAdded check drops events that arrive after this fragment has left its
            // activity.
            RxBus.subscribe(0, this, new io.reactivex.functions.Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!isAdded()) return;

                        String event = ((EventData) o).message;
                        if ("MESSAGE_RECEIVED".equals(event) || "MESSAGE_READ".equals(event)) {
                            getComments();
                        }


                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePriceViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceViewFragment", ex.getMessage(), ex);
        }

    }

    /**
     * Shows the comments button for a saved form and puts the number of rows returned by the
     * unread query on the badge. For example, 3 rows show "3", while 0 rows leave the badge
     * hidden. Hiding the badge first means that a drop to zero after a MESSAGE_READ event clears
     * it.
     */
    public void getComments() {
        try {
            if (form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                Cursor cursor_counter = DL_Messages.GET_UnreadCommentsCount((long) OptionID, form_id);
                if (cursor_counter.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(cursor_counter.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                cursor_counter.close();
            }
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the list from data, adding one row view and one divider per element. Every element
     * needs competition_id, competition_name, product_name, zone_name, note, price, value and
     * product_id. A missing key makes get return null, and the loop stops at that element; rows
     * already added stay on screen, and the error is logged.
     */
    public void bindData() {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Cleared first so that repeated calls do not append duplicate rows.
            ll_container.removeAllViews();

            for (int i = 0; i < data.size(); i++) {
                View view_item = layoutInflater.inflate(R.layout.item_delivery_place_price, ll_container, false);

                Long competition_id = data.get(i).get("competition_id").asLong();
                Long competition_id_prev = null;
                if (i > 0)
                    competition_id_prev = data.get(i - 1).get("competition_id").asLong();

                // A section header appears only where competition_id differs from the previous
                // element, so rows should arrive grouped by competition. For example, ids 5, 5, 7
                // give headers on rows 0 and 2 only.
                if (competition_id_prev != null && competition_id_prev.equals(competition_id)) {
                    view_item.findViewById(R.id.lit_competition_section).setVisibility(View.GONE);
                } else {
                    view_item.findViewById(R.id.lit_competition_section).setVisibility(View.VISIBLE);
                    ((TextView) view_item.findViewById(R.id.lit_competition_section)).setText(data.get(i).get("competition_name").asText());
                }
                String product_name = data.get(i).get("product_name").asText();

                ((TextView) view_item.findViewById(R.id.lit_product_name)).setText(product_name);
                ((TextView) view_item.findViewById(R.id.lit_zone_name)).setText(data.get(i).get("zone_name").asText());
                ((TextView) view_item.findViewById(R.id.lit_note)).setText(data.get(i).get("note").asText());
                ((TextView) view_item.findViewById(R.id.lit_price_name)).setText(getString(R.string.promo_price));
                ((TextView) view_item.findViewById(R.id.lit_value_name)).setText(getString(R.string.promo_value));
                ((EditText) view_item.findViewById(R.id.txt_price)).setText(data.get(i).get("price").asText());
                ((EditText) view_item.findViewById(R.id.txt_value)).setText(data.get(i).get("value").asText());
                // Both inputs are tagged with the row's product_id as a Long.
                view_item.findViewById(R.id.txt_price).setTag(data.get(i).get("product_id").asLong());
                view_item.findViewById(R.id.txt_value).setTag(data.get(i).get("product_id").asLong());

                // Only the price field is shown; the value input and its label are hidden for
                // every row.
                view_item.findViewById(R.id.txt_value).setVisibility(View.GONE);
                view_item.findViewById(R.id.lit_value_name).setVisibility(View.GONE);

                // The avatar shows the first two characters, for example "Milk" becomes "Mi"; a
                // name of zero or one character is shown unchanged.
                if (product_name.length() > 1)
                    product_name = product_name.substring(0, 2);
                ((TextView) view_item.findViewById(R.id.lit_avatar)).setText(product_name);

                // Disabled and made unfocusable in both modes, so the price reads as text and the
                // keyboard never targets it.
                view_item.findViewById(R.id.txt_price).setEnabled(false);
                view_item.findViewById(R.id.txt_price).setFocusable(false);
                view_item.findViewById(R.id.txt_price).setFocusableInTouchMode(false);

                // The whole JSON object is kept on the row view as its tag.
                view_item.setTag(data.get(i));

                ll_container.addView(view_item);

                View view_divider = layoutInflater.inflate(R.layout.item_divider, ll_container, false);
                ll_container.addView(view_divider);
            }

            // Keep the soft keyboard hidden
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Reloads the calling list only when it is a DeliveryPlacePriceFragment, so an edit or delete
     * shows up there after this dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (fragment != null)
                if (fragment instanceof DeliveryPlacePriceFragment)
                    ((DeliveryPlacePriceFragment) fragment).restartLoader();
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceViewFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }
}
