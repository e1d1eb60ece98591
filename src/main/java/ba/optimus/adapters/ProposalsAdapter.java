/*
 * Backs a list of saved proposal forms with a cursor, showing one row per form and offering
 * actions on it. newView builds each row once: it caches column indices in fields, keeps a
 * ViewHolder in the view's tag and wires a click that opens ProposalEditFragment plus a long click
 * that starts an action mode. bindView then fills the row from the cursor and from the JSON in its
 * data column. The action mode can clear the form's sync flag before editing, turn the proposal
 * into an order after a confirmation dialog, or render it as an A4 PDF and offer it through a send
 * chooser. Forms pass from this adapter to the screens it opens through optimus.setForm, and the
 * long-pressed row is tracked in selected_view until the action mode ends.
 */
package ba.optimus.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.provider.BaseColumns;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.proposals.ProposalEditFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.Form;
import ba.optimus.models.Product;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the cursor columns _id, doe, sync, active and data, where data holds a JSON object with at
 * least parent_name and description. The actions reload the full form by id through DL_Forms.GET
 * instead of using the cursor row.
 */
public class ProposalsAdapter extends CursorAdapter {
    /**
     * Cast to AppCompatActivity for fragment transactions and for startActionMode, so the adapter
     * has to be built with a context that really is an AppCompatActivity or every click and long
     * click fails into the logged catch.
     */
    private Context mContext;
    LayoutInflater mInflater;
    /**
     * Handed to every ProposalEditFragment this adapter opens, through that fragment's public
     * fragment field.
     */
    private Fragment mFragment;
    /**
     * Row highlighted by the latest long click. onDestroyActionMode restores its background and
     * sets it back to null.
     */
    View selected_view;
    /**
     * Cursor column indices found in newView and reused by bindView. bindView uses them without
     * checking, so it relies on newView having filled them for a cursor with the same column
     * layout.
     */
    private int m_id;
    private int mData;
    private int mDOE, mSync, mActive;

    /**
     * Static, so every adapter instance shares them. The first gives the day used for section
     * headers and for the PDF dates. The second gives the hour and minute shown on the right of
     * each row and after the proposal date in the PDF.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    /**
     * The cursor goes to CursorAdapter, which calls newView when it needs a fresh row view and
     * bindView each time a view is shown for a position. The inflater is created once from the
     * same context and reused for every row.
     */
    public ProposalsAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mFragment = fragment;
    }

    /**
     * Attaches everything that does not depend on the row's data: the holder with its child views
     * and both listeners. The listeners read the form id from the view's tag when they fire, not
     * from the cursor. A recycled view therefore acts on whichever form bindView last stored in
     * holder._id. Any exception is logged and the view is still returned, in that case possibly
     * without a tag.
     */
    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.list_item, viewGroup, false);

        try {
            // m_id == 0 marks the indices as not yet looked up. If _id happens to be column 0, the
            // lookup repeats on every newView and yields the same values again.
            if (m_id == 0) {
                // BaseColumns._ID is the column name "_id". CursorAdapter itself needs that column
                // in the cursor.
                m_id = cursor.getColumnIndex(BaseColumns._ID);
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder holder = new ViewHolder();
            // Covers the first bind only; bindView overwrites it each time the view is reused for
            // another row.
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = view.findViewById(R.id.lit_avatar);
            holder.lit_text = view.findViewById(R.id.lit_text);
            holder.lit_total = view.findViewById(R.id.lit_total);
            holder.lit_header = view.findViewById(R.id.lit_header);
            holder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = view.findViewById(R.id.lit_sup_text);

            // Plain click opens the form in ProposalEditFragment, placed over the list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        // The id comes from the holder stored as this view's tag at the end of
                        // newView, so it is the id of the row bindView last filled.
                        bundle.putLong("_id", ((ViewHolder) v.getTag())._id);

                        // The whole form is stored with optimus.setForm before the fragment is
                        // added. The bundle carries only the id alongside it.
                        optimus.setForm(DL_Forms.GET(((ViewHolder) v.getTag())._id));

                        ProposalEditFragment fragment = ProposalEditFragment.newInstance();

                        // A plain field, not part of the arguments bundle, so the framework does
                        // not keep it if the fragment is recreated.
                        fragment.fragment = mFragment;
                        // The editor is added on top of R.id.MainLayout rather than replacing the
                        // list. The transaction goes on the back stack, so Back removes the editor
                        // and the list shows again.
                        fragment.setArguments(bundle);

                        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction()
                                .add(R.id.MainLayout, fragment,
                                        "proposalEditFragment").addToBackStack(null)
                                .commit();
                    } catch (Exception e) {
                        // Any failure while loading the form or adding the fragment is logged and
                        // the click is otherwise ignored.
                        optimus.AddError("ProposalsAdapter newView", e.getMessage(), e);
                    }
                }
            });

            // Long click starts a contextual action mode on the activity for this row and
            // highlights it. The callback reads the id from the tag of view, the row captured in
            // newView, which is the same view that was long-pressed.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        final ViewHolder tag = (ViewHolder) view.getTag();
                        ((AppCompatActivity) mContext).startActionMode(new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // The menu resource supplies the three item ids handled in
                                // onActionItemClicked. Any other id matches no case, does nothing
                                // and leaves the mode open.
                                MenuInflater inflater = mode.getMenuInflater();
                                inflater.inflate(R.menu.proposalsadapter, menu);
                                return true;
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                try {
                                    // An empty title leaves the bar showing only the menu actions.
                                    mode.setTitle("");
                                } catch (Exception e) {
                                    optimus.AddError("OrdersAdapter onPrepareActionMode", e.getMessage(), e);
                                }

                                // false tells the framework that the menu was not changed in this
                                // call.
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                                try {
                                    // Each handled case calls mode.finish() after its own try
                                    // block. The action mode therefore closes even when that
                                    // action throws.
                                    switch (menuItem.getItemId()) {
                                        case R.id.action_sync_disable: {
                                            try {
                                                // The form is reloaded from DL_Forms by id, so the
                                                // change starts from the stored state and not from
                                                // anything shown in the row.
                                                Form _form = DL_Forms.GET(((ViewHolder) view.getTag())._id);

                                                // Only the loaded object is changed; this case
                                                // writes nothing back itself. The edited form
                                                // reaches the editor through optimus.setForm, the
                                                // same way the plain click passes it.
                                                _form.sync = false;

                                                optimus.setForm(_form);

                                                Bundle bundle1 = new Bundle();
                                                bundle1.putLong("_id", ((ViewHolder) view.getTag())._id);

                                                // From here the steps match the plain click: same
                                                // tag name, same container, same back stack entry.
                                                ProposalEditFragment fragment = ProposalEditFragment.newInstance();

                                                fragment.fragment = mFragment;

                                                fragment.setArguments(bundle1);

                                                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction()
                                                        .add(R.id.MainLayout, fragment,
                                                                "proposalEditFragment").addToBackStack(null)
                                                        .commit();
                                            } catch (Exception e) {
                                                optimus.AddError("OrderAdapter action_order_info", e.getMessage(), e);
                                            }

                                            mode.finish();
                                            break;
                                        }

                                        case R.id.action_create_order: {
                                            try {
                                                // Only runs when no order is currently held by
                                                // optimus. Otherwise the user gets the
                                                // message_param_control_142 notification instead of
                                                // the dialog.
                                                if (optimus.getOrder() == null) {
                                                    // Loaded before the dialog is shown and kept final,
                                                    // so the yes button converts the form as it stood
                                                    // when the menu item was tapped.
                                                    final Form form = DL_Forms.GET(((ViewHolder) view.getTag())._id);
                                                    final Dialog dialog;

                                                    // Full-screen dialog with a transparent window
                                                    // background and no dimming, so the message_action
                                                    // layout alone decides what covers the list.
                                                    dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                                    dialog.setContentView(R.layout.message_action);
                                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                                                    ((TextView) dialog.findViewById(R.id.title)).setText(R.string.tran_Fill_Order);
                                                    ((TextView) dialog.findViewById(R.id.text)).setText(R.string.message_tran_Fill_Order_01);

                                                    final TextView btn_yes = dialog.findViewById(R.id.btn_yes);
                                                    btn_yes.setText(R.string.tran_Yes);

                                                    final TextView btn_no = dialog.findViewById(R.id.btn_no);
                                                    btn_no.setText(R.string.tran_No);


                                                    // Yes converts the proposal. A positive id means an
                                                    // order was created, and OrderActivity is started
                                                    // with no extras. Zero or a negative value shows the
                                                    // message_error_control01 notification instead. The
                                                    // dialog is dismissed in both cases.
                                                    dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            long order_id = form.createOrderFromProposal();

                                                            if (order_id > 0) {
                                                                Intent intent = new Intent(context, OrderActivity.class);

                                                                context.startActivity(intent);
                                                            } else {
                                                                Notifications.showNotification(context, "", context.getString(R.string.message_error_control01), 1);
                                                            }

                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    // No closes the dialog and leaves the form
                                                    // untouched.
                                                    dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    // show does not block, and mode.finish() runs right
                                                    // after it, so the dialog stays up after the action
                                                    // mode has closed.
                                                    dialog.show();
                                                } else {
                                                    Notifications.showNotification(context, "", context.getString(R.string.message_param_control_142), 1);
                                                }
                                            } catch (Exception e) {
                                                optimus.AddError("ProposalAdapter action_create_order", e.getMessage(), e);
                                            }

                                            mode.finish();
                                            break;
                                        }

                                        case R.id.action_print: {
                                            try {
                                                //region Print
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                        // Only runs on KitKat or later, where
                                                        // PrintAttributes and PrintedPdfDocument exist; on
                                                        // older versions this case only finishes the mode.
                                                        // The attributes set A4, colour and no margins. They
                                                        // configure the document and also supply the page
                                                        // size used below.
                                                        PrintAttributes attributes = new PrintAttributes.Builder().
                                                                setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                                                                setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                                                                setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                                                                build();

                                                        PrintedPdfDocument document = new PrintedPdfDocument(mContext, attributes);

                                                        //region Set document height and width
                                                        int height = attributes.getMediaSize().getHeightMils() * 72 / 1000;

                                                        // Media sizes are in mils (thousandths of an inch)
                                                        // and PDF pages use 72 points per inch, so points =
                                                        // mils * 72 / 1000 with integer division. For ISO
                                                        // A4, 8270 by 11690 mils, this gives width 595 and
                                                        // height 841.
                                                        int width = attributes.getMediaSize().getWidthMils() * 72 / 1000;
                                                        //endregion

                                                        Form form = DL_Forms.GET(((ViewHolder) view.getTag())._id);

                                                        // Both stay 0 when for_option_id is neither handled
                                                        // value. The client lookup then gets id 0, and if it
                                                        // returns null the address and ID number fields keep
                                                        // their layout text.
                                                        long pClientId = 0, pDeliveryPlaceId = 0;

                                                        // 38: form made for a client, 18: form made for a delivery place
                                                        if (form.for_option_id == 38)
                                                            pClientId = form.for_item_id;
                                                        else if (form.for_option_id == 18) {
                                                            pDeliveryPlaceId = form.for_item_id;

                                                            // The delivery place is resolved to its owning
                                                            // client, so a proposal made for a delivery place
                                                            // still prints the client's address and ID number.
                                                            pClientId = DL_Clients.GetByDeliveryPlaceID(pDeliveryPlaceId).ClientID;
                                                        }

                                                        Client client = DL_Clients.GetByClientID(pClientId);

                                                        // The account list is a JSON array string kept under
                                                        // "accounts" in the optimusprefs preferences. When
                                                        // the key is missing, "[]" parses to an empty array
                                                        // and the loop below finds nothing.
                                                        SharedPreferences settings = context.getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
                                                        JsonNode accounts = optimus.mapperTemp.readTree(settings.getString("accounts", "[]"));

                                                        // Empty object as fallback. When no account matches,
                                                        // every account.has check below is false and the
                                                        // supplier block prints empty strings.
                                                        JsonNode account = optimus.mapperTemp.createObjectNode();

                                                        for (JsonNode node : accounts) {
                                                            // The first entry whose account_id equals the
                                                            // current user's account_id is used, and the loop
                                                            // stops there. Later entries with the same id are
                                                            // ignored.
                                                            if (node.get("account_id").asInt() == optimus.getUser_2().account_id) {
                                                                account = node;

                                                                break;
                                                            }
                                                        }

                                                        // Layout for the first page, inflated without a
                                                        // parent, so it is never attached to a window. It is
                                                        // measured, laid out and drawn by hand onto the PDF
                                                        // page below.
                                                        View content = View.inflate(mContext, R.layout.document_template_b, null);

                                                        content.findViewById(R.id.header).setVisibility(View.VISIBLE);

                                                        ((TextView) (content.findViewById(R.id.title))).setText(context.getString(R.string.tran_Order_Template) + " " + form.form_id);


                                                        ((TextView) (content.findViewById(R.id.txt_order_supplier))).setText(optimus.currentUser.account_name + "|");
                                                        ((TextView) (content.findViewById(R.id.txt_order_user))).setText(optimus.currentUser.first_name + " " + optimus.currentUser.last_name);

                                                        ((TextView) (content.findViewById(R.id.txt_order_for))).setText(form.data.get("parent_name").asText());

                                                        ((TextView) (content.findViewById(R.id.txt_delivery_type))).setText(form.data.get("type_name").asText());
                                                        ((TextView) (content.findViewById(R.id.txt_delivery_proposal_made))).setText(gDateFormatDataItem.format(new Date(form.data.get("proposal_date").asLong())) + " " + gDateFormatDateItemTime.format(new Date(form.data.get("proposal_date").asLong())));

                                                        ((TextView) (content.findViewById(R.id.txt_delivery_items))).setText(String.valueOf(form.data.get("data").get("items").size()));
                                                        ((TextView) (content.findViewById(R.id.txt_delivery_proposal_valid))).setText(gDateFormatDataItem.format(new Date(form.data.get("proposal_end").asLong())));
                                                        ((TextView) (content.findViewById(R.id.txt_delivery_note))).setText(context.getString(R.string.tran_note) + ": " + form.data.get("description").asText());
                                                        // The note field is set to the page width minus 30,
                                                        // which is 565 points on A4, so a long note wraps
                                                        // inside the page. requestLayout marks it for the
                                                        // measure pass that runs just before drawing.
                                                        content.findViewById(R.id.txt_delivery_note).getLayoutParams().width = width - 30;
                                                        content.findViewById(R.id.txt_delivery_note).requestLayout();

                                                        // When no client is found, the address and ID number
                                                        // views keep whatever text the layout gives them.
                                                        if (client != null) {
                                                            ((TextView) (content.findViewById(R.id.txt_order_address))).setText(client.Address);
                                                            ((TextView) (content.findViewById(R.id.txt_order_pdv))).setText(client.IDNumber);
                                                        }

                                                        //region Item header and footer
                                                            int maxItems = 20;
                                                            // The first page has 20 row slots and every
                                                            // following page 29. The + 5 in the checks below
                                                            // accounts for the header rows, leaving 15 item
                                                            // slots on the first page. A proposal with 15 items
                                                            // gives 15 + 5 = 20, which still fits on one page;
                                                            // 16 items take the multi-page branch.
                                                            int itemsOnNextPages = 29;

                                                            // Running totals over every printed item. They are
                                                            // carried across pages, so the footer on the last
                                                            // page shows the totals for the whole proposal.
                                                            double itemsTotal = 0.0;
                                                            double itemsTax = 0.0;
                                                            double itemsWithoutTax = 0.0;
                                                            double itemsDiscount = 0.0;

                                                            if ((form.data.get("data").get("items").size() + 5) <= maxItems) {
                                                                // Single page: one header row, every item, then the
                                                                // footer with totals and supplier details, all
                                                                // placed in content.
                                                                LinearLayout layout_document_fill_items = content.findViewById(R.id.rowsLayout);

                                                                LinearLayout literal_header = (LinearLayout) View.inflate(mContext, R.layout.document_proposal_b_item_header, null);
                                                                layout_document_fill_items.addView(literal_header);

                                                                for (int i = 0; i < form.data.get("data").get("items").size(); i++) {
                                                                    JsonNode item = form.data.get("data").get("items").get(i);

                                                                    // Base price and tax rate come from the product's
                                                                    // price list, not from the item JSON. The item
                                                                    // supplies quantity, discount percentage, name and
                                                                    // optional note.
                                                                    Product product = DL_Products.Get(item.get("product_id").asLong());

                                                                    // Example: Price_WS 10.00 with
                                                                    // user_discount_percentage 15 gives price 10 * (1 -
                                                                    // 0.15) = 8.50. With quantity 4 the discount value
                                                                    // is 4 * 10 * 0.15 = 6.00.
                                                                    double price = product.PriceList.Price_WS * (1 - (item.get("user_discount_percentage").asDouble() / 100));

                                                                    double userDiscountValue = item.get("quantity").asDouble() * product.PriceList.Price_WS * (item.get("user_discount_percentage").asDouble() / 100);

                                                                    // Continuing the example with WS_TaxPercentage 17:
                                                                    // the net sum grows by 4 * 8.50 = 34.00 and the
                                                                    // gross sum by 34.00 * 1.17 = 39.78. The tax is then
                                                                    // gross minus net, 5.78.
                                                                    itemsWithoutTax += (item.get("quantity").asDouble() * price);
                                                                    itemsTotal += (item.get("quantity").asDouble() * price) * (1 + (product.PriceList.WS_TaxPercentage / 100.0));
                                                                    // Reassigned from the two running sums on every item
                                                                    // instead of being accumulated, so after the last
                                                                    // item it always equals gross minus net.
                                                                    itemsTax = itemsTotal - itemsWithoutTax;
                                                                    itemsDiscount += userDiscountValue;

                                                                    // One row layout per item, filled and appended to
                                                                    // the rows container in the order of the items
                                                                    // array. When the item has a note, it follows the
                                                                    // code and barcode after a space.
                                                                    LinearLayout literal = (LinearLayout) View.inflate(mContext, R.layout.document_proposal_b_item_value, null);

                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_code))).setText(product.Code + "   " + product.Barcode + ((item.get("note") != null) ? " " + item.get("note").asText() : ""));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_name))).setText(item.get("product_name").asText());
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_quantity))).setText(String.format("%.2f", item.get("quantity").asDouble()));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_price))).setText(String.format("%.2f", product.PriceList.Price_WS));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_new_price))).setText(String.format("%.2f", price));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_total))).setText(String.format("%.2f", item.get("quantity").asDouble() * price));

                                                                    // The discount column is filled only when the form's
                                                                    // show_discount flag is true. Otherwise the column
                                                                    // keeps the row layout's default text.
                                                                    if (form.data.get("show_discount").asBoolean()) {
                                                                        ((TextView) (literal.findViewById(R.id.txt_document_fill_item_discount))).setText(String.format("%.2f", item.get("user_discount_percentage").asDouble()));
                                                                    }

                                                                    layout_document_fill_items.addView(literal);
                                                                }

                                                                // The footer is switched on only in the view that
                                                                // holds the last item, which here is the single
                                                                // page.
                                                                content.findViewById(R.id.footer).setVisibility(View.VISIBLE);

                                                                ((TextView) (content.findViewById(R.id.txt_Total))).setText(String.format("%.2f", itemsWithoutTax));
                                                                ((TextView) (content.findViewById(R.id.txt_TotalDiscount))).setText(String.format("%.2f", itemsDiscount));
                                                                ((TextView) (content.findViewById(R.id.txt_TotalTax))).setText(String.format("%.2f", itemsTax));
                                                                ((TextView) (content.findViewById(R.id.txt_TotalGross))).setText(String.format("%.2f", itemsTotal));
                                                                ((TextView) (content.findViewById(R.id.txt_proposal_supplier))).setText(account.has("account_name") ? account.get("account_name").asText() : "");
                                                                ((TextView) (content.findViewById(R.id.txt_proposal_address))).setText(account.has("account_address") ? account.get("account_address").asText() : "");
                                                                ((TextView) (content.findViewById(R.id.txt_proposal_place))).setText(account.has("account_city") ? account.get("account_city").asText() : "");
                                                                ((TextView) (content.findViewById(R.id.txt_proposal_phone))).setText(account.has("account_telephone") ? account.get("account_telephone").asText() : "");
                                                                ((TextView) (content.findViewById(R.id.txt_proposal_mail))).setText(account.has("account_email_address") ? account.get("account_email_address").asText() : "");
                                                                ((TextView) (content.findViewById(R.id.txt_proposal_pdv))).setText(account.has("account_id_number") ? account.get("account_id_number").asText() : "");
                                                                ((TextView) (content.findViewById(R.id.txt_proposal_idbroj))).setText(account.has("account_pdv_number") ? account.get("account_pdv_number").asText() : "");

                                                                // The page has the media size in points. The view is
                                                                // measured and laid out at that size, then drawn
                                                                // onto the page canvas. finishPage must run before
                                                                // the document can start another page.
                                                                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
                                                                content.measure(width, height);
                                                                content.layout(0, 0, width, height);
                                                                content.draw(page.getCanvas());

                                                                document.finishPage(page);
                                                            } else {
                                                                // Multi-page path: the first page takes exactly
                                                                // items 0 to 14 under one header row, with no
                                                                // footer.
                                                                LinearLayout header = (LinearLayout) View.inflate(mContext, R.layout.document_proposal_b_item_header, null);

                                                                LinearLayout layout = content.findViewById(R.id.rowsLayout);

                                                                layout.addView(header);

                                                                // The fixed count of 15 is safe here because this
                                                                // branch only runs when size + 5 > 20, that is with
                                                                // at least 16 items.
                                                                for (int i = 0; i < 15; i++) {
                                                                    JsonNode item = form.data.get("data").get("items").get(i);

                                                                    Product product = DL_Products.Get(item.get("product_id").asLong());

                                                                    double price = product.PriceList.Price_WS * (1 - (item.get("user_discount_percentage").asDouble() / 100));

                                                                    double userDiscountValue = item.get("quantity").asDouble() * product.PriceList.Price_WS * (item.get("user_discount_percentage").asDouble() / 100);

                                                                    itemsWithoutTax += (item.get("quantity").asDouble() * price);
                                                                    itemsTotal += (item.get("quantity").asDouble() * price) * (1 + (product.PriceList.WS_TaxPercentage / 100.0));
                                                                    itemsTax = itemsTotal - itemsWithoutTax;
                                                                    itemsDiscount += userDiscountValue;

                                                                    // In this loop and in the following-page loops, the
                                                                    // row total column shows quantity * price with tax
                                                                    // added; for the earlier example that is 39.78.
                                                                    LinearLayout literal = (LinearLayout) View.inflate(mContext, R.layout.document_proposal_b_item_value, null);

                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_code))).setText(product.Code + "   " + product.Barcode + ((item.get("note") != null) ? " " + item.get("note").asText() : ""));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_name))).setText(product.Name);
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_quantity))).setText(String.format("%.2f", item.get("quantity").asDouble()));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_price))).setText(String.format("%.2f", product.PriceList.Price_WS));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_new_price))).setText(String.format("%.2f", price));
                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_total))).setText(String.format("%.2f", item.get("quantity").asDouble() * price * (1 + (product.PriceList.WS_TaxPercentage / 100.0))));

                                                                    if (form.data.get("show_discount").asBoolean()) {
                                                                        ((TextView) (literal.findViewById(R.id.txt_document_fill_item_discount))).setText(String.format("%.2f", item.get("user_discount_percentage").asDouble()));
                                                                    }

                                                                    layout.addView(literal);
                                                                }

                                                                // Page one is finished before the loop, so each
                                                                // following page can start and finish its own page
                                                                // in turn.
                                                                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
                                                                content.measure(width, height);
                                                                content.layout(0, 0, width, height);
                                                                content.draw(page.getCanvas());

                                                                document.finishPage(page);

                                                                //region Set following pages
                                                                    // rows left after the first page, counting the header rows
                                                                    int remainingItems = form.data.get("data").get("items").size() + 5 - maxItems;

                                                                    // Page++ passes the current value and then
                                                                    // increments it, so the following pages get 1, 2, 3
                                                                    // and so on in their PageInfo.
                                                                    int Page = 1;

                                                                    // One pass per following page, while
                                                                    // currentPage * itemsOnNextPages is below
                                                                    // remainingItems. With 50 items, remainingItems is
                                                                    // 35, so there are two passes. The first prints items
                                                                    // 15 to 43 and the second prints items 44 to 49 with
                                                                    // the footer.
                                                                    for (int currentPage = 0; currentPage * itemsOnNextPages < remainingItems; currentPage++) {
                                                                        // Each following page inflates a fresh rows layout
                                                                        // with its own header row. Nothing from earlier
                                                                        // pages carries over except the running totals.
                                                                        View rows = View.inflate(mContext, R.layout.document_proposal_b_item_rows, null);

                                                                        header = (LinearLayout) View.inflate(mContext, R.layout.document_proposal_b_item_header, null);

                                                                        layout = ((LinearLayout) rows.findViewById(R.id.rowsLayout));
                                                                        layout.addView(header);

                                                                        // Index of the first item on this page: 15 for the
                                                                        // first following page, then 44, 73 and so on,
                                                                        // stepping by 29.
                                                                        int rows_to_display = 15 + (currentPage * itemsOnNextPages);

                                                                        // remainingItems - currentPage * 29 is the number of
                                                                        // items not yet printed when this page starts; at 29
                                                                        // or fewer this is the last page. With 45 items,
                                                                        // remainingItems is 30: pass 0 has 30 left and takes
                                                                        // a full page, items 15 to 43; pass 1 has 1 left and
                                                                        // prints item 44 with the footer. With 44 items,
                                                                        // pass 0 has exactly 29 left and is already the last
                                                                        // page.
                                                                        if ((remainingItems - (currentPage * itemsOnNextPages)) <= itemsOnNextPages) {
                                                                            // The last page runs to the end of the items array
                                                                            // instead of a fixed count, so it holds between 1
                                                                            // and 29 items.
                                                                            for (int i = rows_to_display; i < form.data.get("data").get("items").size(); i++) {
                                                                                JsonNode item = form.data.get("data").get("items").get(i);

                                                                                Product product = DL_Products.Get(item.get("product_id").asLong());

                                                                                double price = product.PriceList.Price_WS * (1 - (item.get("user_discount_percentage").asDouble() / 100));

                                                                                double userDiscountValue = item.get("quantity").asDouble() * product.PriceList.Price_WS * (item.get("user_discount_percentage").asDouble() / 100);

                                                                                itemsWithoutTax += (item.get("quantity").asDouble() * price);
                                                                                itemsTotal += (item.get("quantity").asDouble() * price) * (1 + (product.PriceList.WS_TaxPercentage / 100.0));
                                                                                itemsTax = itemsTotal - itemsWithoutTax;
                                                                                itemsDiscount += userDiscountValue;

                                                                                LinearLayout literal = (LinearLayout) View.inflate(mContext, R.layout.document_proposal_b_item_value, null);

                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_code))).setText(product.Code + "   " + product.Barcode + ((item.get("note") != null) ? " " + item.get("note").asText() : ""));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_name))).setText(product.Name);
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_quantity))).setText(String.format("%.2f", item.get("quantity").asDouble()));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_price))).setText(String.format("%.2f", product.PriceList.Price_WS));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_new_price))).setText(String.format("%.2f", price));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_total))).setText(String.format("%.2f", item.get("quantity").asDouble() * price * (1 + (product.PriceList.WS_TaxPercentage / 100.0))));

                                                                                if (form.data.get("show_discount").asBoolean())
                                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_discount))).setText(String.format("%.2f", item.get("user_discount_percentage").asDouble()));

                                                                                layout.addView(literal);
                                                                            }

                                                                            // Totals go into this page's footer after every item
                                                                            // has been added to the running sums.
                                                                            rows.findViewById(R.id.footer).setVisibility(View.VISIBLE);

                                                                            ((TextView) (rows.findViewById(R.id.txt_Total))).setText(String.format("%.2f", itemsWithoutTax));
                                                                            ((TextView) (rows.findViewById(R.id.txt_TotalDiscount))).setText(String.format("%.2f", itemsDiscount));
                                                                            ((TextView) (rows.findViewById(R.id.txt_TotalTax))).setText(String.format("%.2f", itemsTax));
                                                                            ((TextView) (rows.findViewById(R.id.txt_TotalGross))).setText(String.format("%.2f", itemsTotal));

                                                                            ((TextView) (content.findViewById(R.id.txt_proposal_supplier))).setText(account.has("account_name") ? account.get("account_name").asText() : "");
                                                                            ((TextView) (content.findViewById(R.id.txt_proposal_address))).setText(account.has("account_address") ? account.get("account_address").asText() : "");
                                                                            ((TextView) (content.findViewById(R.id.txt_proposal_place))).setText(account.has("account_city") ? account.get("account_city").asText() : "");
                                                                            ((TextView) (content.findViewById(R.id.txt_proposal_phone))).setText(account.has("account_telephone") ? account.get("account_telephone").asText() : "");
                                                                            ((TextView) (content.findViewById(R.id.txt_proposal_mail))).setText(account.has("account_mail") ? account.get("account_mail").asText() : "");
                                                                            ((TextView) (content.findViewById(R.id.txt_proposal_pdv))).setText(account.has("account_id_number") ? account.get("account_id_number").asText() : "");
                                                                            ((TextView) (content.findViewById(R.id.txt_proposal_idbroj))).setText(account.has("account_pdv_number") ? account.get("account_pdv_number").asText() : "");
                                                                        } else {
                                                                            // Full page of exactly 29 items. The last-page check
                                                                            // above ensures more than 29 items remain, so every
                                                                            // index up to rows_to_display + 28 exists.
                                                                            for (int i = rows_to_display; i < rows_to_display + itemsOnNextPages; i++) {
                                                                                JsonNode item = form.data.get("data").get("items").get(i);

                                                                                Product product = DL_Products.Get(item.get("product_id").asLong());

                                                                                double price = product.PriceList.Price_WS * (1 - (item.get("user_discount_percentage").asDouble() / 100));

                                                                                double userDiscountValue = item.get("quantity").asDouble() * product.PriceList.Price_WS * (item.get("user_discount_percentage").asDouble() / 100);

                                                                                itemsWithoutTax += (item.get("quantity").asDouble() * price);
                                                                                itemsTotal += (item.get("quantity").asDouble() * price) * (1 + (product.PriceList.WS_TaxPercentage / 100.0));
                                                                                itemsTax = itemsTotal - itemsWithoutTax;
                                                                                itemsDiscount += userDiscountValue;

                                                                                LinearLayout literal = (LinearLayout) View.inflate(mContext, R.layout.document_proposal_b_item_value, null);

                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_code))).setText(product.Code + "   " + product.Barcode + ((item.get("note") != null) ? " " + item.get("note").asText() : ""));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_name))).setText(product.Name);
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_quantity))).setText(String.format("%.2f", item.get("quantity").asDouble()));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_price))).setText(String.format("%.2f", product.PriceList.Price_WS));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_new_price))).setText(String.format("%.2f", price));
                                                                                ((TextView) (literal.findViewById(R.id.txt_document_fill_item_total))).setText(String.format("%.2f", item.get("quantity").asDouble() * price * (1 + (product.PriceList.WS_TaxPercentage / 100.0))));

                                                                                if (form.data.get("show_discount").asBoolean()) {
                                                                                    ((TextView) (literal.findViewById(R.id.txt_document_fill_item_discount))).setText(String.format("%.2f", item.get("user_discount_percentage").asDouble()));
                                                                                }

                                                                                layout.addView(literal);
                                                                            }
                                                                        }

                                                                        // Each following page uses the same size as the
                                                                        // first. It is measured, laid out and drawn, then
                                                                        // finished before the loop starts the next one.
                                                                        page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, Page++).create());
                                                                        rows.measure(width, height);
                                                                        rows.layout(0, 0, width, height);
                                                                        rows.draw(page.getCanvas());

                                                                        document.finishPage(page);
                                                                    }
                                                                //endregion
                                                            }
                                                        //endregion

                                                        String targetPdf = "Proposal" + form.form_id + ".pdf";

                                                        // Written to the app's own Downloads directory from
                                                        // getExternalFilesDir, one file name per form id.
                                                        // Printing the same proposal again reuses that name.
                                                        File filePath = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), targetPdf);

                                                        try {
                                                            // createNewFile just returns false when the file
                                                            // already exists. The FileOutputStream opened next
                                                            // truncates it, so the new PDF replaces the old
                                                            // content.
                                                            filePath.createNewFile();

                                                            FileOutputStream fos = new FileOutputStream(filePath);

                                                            try {
                                                                // The finally block closes the PDF document and then
                                                                // the stream, whether or not writeTo throws.
                                                                document.writeTo(fos);
                                                            } finally {
                                                                document.close();

                                                                fos.close();
                                                            }
                                                        } catch (IOException exceptionio) {
                                                            // The IOException is rethrown to the outer catch of
                                                            // this case, which logs it. In that case no send
                                                            // intent is started.
                                                            throw exceptionio;
                                                        }

                                                        Uri uri;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".FileProvider", filePath);
                                                        else
                                                            uri = Uri.fromFile(filePath);

                                                        // ACTION_SEND carries the PDF as EXTRA_STREAM,
                                                        // together with a fixed recipient and subject. The
                                                        // generic octet-stream type lets any app that
                                                        // accepts files offer itself, and the chooser lets
                                                        // the user pick which one sends it.
                                                        Intent email = new Intent(Intent.ACTION_SEND);
                                                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"error@vendor.example"});
                                                        email.putExtra(Intent.EXTRA_SUBJECT, "Vendor - PDF");
                                                        email.putExtra(Intent.EXTRA_TEXT, "");
                                                        email.setType("application/octet-stream");
                                                        email.putExtra(Intent.EXTRA_STREAM, uri);
                                                        mContext.startActivity(Intent.createChooser(email, "Send Email"));
                                                    }
                                                //endregion
                                            } catch (Exception e) {
                                                // Failures anywhere in rendering, saving or sharing
                                                // are logged under one label, and the rest of the
                                                // print action is skipped.
                                                optimus.AddError("ProposalAdapter btn_print", e.getMessage(), e);
                                            }

                                            // Runs after the try block, so the mode closes even
                                            // when printing failed.
                                            mode.finish();
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Catches anything thrown outside the per-case handlers, such
                                    // as a failing mode.finish(), so the callback never throws
                                    // back into the framework.
                                    optimus.AddError("ProposalAdapter onActionItemClicked", e.getMessage(), e);
                                }

                                return false;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                // Undoes the highlight set in onLongClick when the mode ends,
                                // whether an action called mode.finish() or the user dismissed the
                                // bar.
                                if (selected_view != null) {
                                    selected_view.setBackgroundColor(mContext.getResources().getColor(R.color.background_material_light));

                                    selected_view = null;
                                }
                            }
                        });
                    } catch (Exception e) {
                        optimus.AddError("ProposalAdapter setOnLongClickListener", e.getMessage(), e);
                    }

                    // The row is highlighted even if starting the action mode threw.
                    // onDestroyActionMode clears the highlight from whichever row selected_view
                    // holds when a mode ends.
                    selected_view = view;

                    view.setBackgroundColor(mContext.getResources().getColor(R.color.background_material_list_selected));

                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire for it.
                    return true;
                }
            });

            // The tag is set last. Both listeners read it only when they fire, and by then it is
            // in place.
            view.setTag(holder);
        } catch (Exception e) {
            optimus.AddError("ProposalsAdapter newView", e.getMessage(), e);
        }

        // Returned even after an exception, so the list still gets a view for the position.
        return view;
    }

    /**
     * Refills a reused or new row from the cursor's current position: date header, time, avatar
     * colour and letters, name and description. A new ObjectMapper parses the data column for each
     * bind. Any exception is logged and leaves the row partly filled. One example is a missing
     * parent_name, which makes get return null.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            ObjectMapper obj = new ObjectMapper();
            // The cast needs the data column to hold a JSON object. A JSON array would parse to an
            // ArrayNode, fail the cast and end in the logged catch.
            ObjectNode object = (ObjectNode) obj.readTree(cursor.getString(mData));

            // Refreshed on every bind because CursorAdapter reuses views for other positions, and
            // both listeners act on this id.
            holder._id = cursor.getLong(m_id);

            String title = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String previous_item_title = null;

            // To decide on the date header, the cursor steps back one row, formats that row's doe
            // the same way, then steps forward again. moveToNext is required so the reads below,
            // and the adapter, see the current row again. Row 0 skips the step and always shows
            // its header.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                previous_item_title = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));

                cursor.moveToNext();
            }

            // Only adjacent rows are compared. Rows of one day share a single header, above the
            // first of them, only when the cursor returns them next to each other; a new day or
            // the first row shows the day as header text.
            if (previous_item_title != null && previous_item_title.equals(title)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(title);
            }

            // The time of day goes in the total slot on the right; the date is shown only through
            // the header.
            holder.lit_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // The avatar background is set in order, and later checks override earlier ones:
            // default circles, green when sync is 1, yellow when active is 0. A row with sync 1
            // and active 0 therefore ends up yellow.
            holder.lit_avatar.setBackgroundResource(R.drawable.circles);

            if (cursor.getInt(mSync) == 1)
                holder.lit_avatar.setBackgroundResource(R.drawable.circles_green);

            if (cursor.getInt(mActive) == 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.circles_yellow);

            // The avatar text is the first two characters of parent_name; for example, XYZ Shop
            // gives XY. A one-character or empty name is used as is, which also avoids substring
            // throwing on short names.
            String title_avatar = object.get("parent_name").asText();

            if (title_avatar.length() > 1)
                title_avatar = title_avatar.substring(0, 2);

            holder.lit_avatar.setText(title_avatar);
            // The full parent_name is the row's main text and description is the line above it,
            // both read from the same parsed data object.
            holder.lit_text.setText(object.get("parent_name").asText());
            holder.lit_sup_text.setText(object.get("description").asText());
        } catch (Exception e) {
            optimus.AddError("DeliveryPlaceProductPriceAdapter bindView", e.getMessage(), e);
        }
    }
}
