/*
 * Shows a list of orders from a database cursor, one row per order, and offers per-row actions.
 * newView inflates a row, caches the cursor's column indices once, builds the ViewHolder and wires
 * the tap, long-press and selection listeners; bindView fills that holder from the current cursor
 * row, groups rows under a day header and stores an Info snapshot on the avatar. A long press
 * calls showActionPanel, which overlays one action panel on the row and reads that snapshot to
 * delete, edit, copy, void, inspect or mail the order through DL_Orders. After a change it reloads
 * the list through the owning OrdersFragment. selectedPositions and actionsView are shared across
 * all rows: the first holds the selection and the second the one open panel.
 */
package ba.optimus.adapters.orders.quantity_and_distributor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.quantity_and_distributors.OrderActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.mail.MailSendFragment;
import ba.optimus.fragments.orders.DialogOrderViewFragment;
import ba.optimus.fragments.orders.OrderViewFragment;
import ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;

import ba.optimus.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class OrdersAdapter extends CursorAdapter {

    /**
     * Holds the _id values of the checked rows, not adapter positions, so a selection survives
     * scrolling and view recycling; bindView reads it to restore highlights and the avatar
     * listener adds or removes entries.
     */
    public ArrayList<Long> selectedPositions = new ArrayList<>();

    Context mContext;
    Fragment mFragment;
    /**
     * When true, tapping a row does nothing and tapping its avatar toggles the row's selection
     * instead.
     */
    Boolean mSelectable;

    /**
     * The single action panel currently shown, or null; showActionPanel sets it, and both bindView
     * and showActionPanel hide and clear it, so at most one row shows a panel at a time.
     */
    View actionsView;

    /**
     * Shared by every row: the day format feeds the group header and the HH:mm format the per-row
     * time, both using the device's default locale and time zone.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    LayoutInflater mInflater;
    /**
     * Column indices resolved from the first cursor seen in newView and reused by bindView; a
     * value of 0 in m_id is taken to mean they are not yet resolved.
     */
    int m_id;
    int mOrderID;
    int mClientName;
    int mDeliveryPlaceName;
    int mColSync;
    int mOrderStatusID;
    int mColOrderDate;

    public OrdersAdapter(Context context, Cursor c, Fragment fragment, Boolean selectable) {
        super(context, c);
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
        mSelectable = selectable;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_list_row, parent, false);
        try {
            // Indices are looked up only once, so every cursor bound to this adapter must keep the
            // same column layout; if _id happens to be column 0 the lookup simply repeats on each
            // call with the same result.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mOrderID = cursor.getColumnIndex("order_id");
                mClientName = cursor.getColumnIndex("ClientName");
                mDeliveryPlaceName = cursor.getColumnIndex("DeliveryPlace");
                mColSync = cursor.getColumnIndex("sync");
                mOrderStatusID = cursor.getColumnIndex("order_status_id");
                mColOrderDate = cursor.getColumnIndex("order_date");
                cursor.getColumnIndex("grand_total");
                cursor.getColumnIndex("total");

            }

            // Caching the row's text views here lets bindView fill a recycled row without
            // searching the view tree again.
            ViewHolder holder = new ViewHolder();
            holder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            holder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) v.findViewById(R.id.lit_total);


            // The holder is read from the clicked view at tap time, and bindView refreshes its _id
            // on each bind, so a recycled row always opens the order it currently shows.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // In selection mode a row tap is ignored and only the avatar listener
                        // below changes state.
                        if (mSelectable)
                            return;
                        ViewHolder viewHolder = (ViewHolder) view.getTag();

                        Fragment prevFrag = new OrderViewFragment();
                        Bundle args = new Bundle();
                        args.putLong("_id", viewHolder._id);
                        prevFrag.setArguments(args);
                        // Requires the context to be an AppCompatActivity; the detail fragment is
                        // added over content_fragment and pushed on the back stack, so Back
                        // returns to this list.
                        FragmentTransaction transaction = ((AppCompatActivity) mContext)
                                .getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.content_fragment, prevFrag, "orderViewFragment")
                                .addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("OrdersAdapter newView", ex.getMessage(), ex);
                    }
                }

            });

            // Returning true consumes the long press, so the plain click handler does not also
            // open the order view.
            v.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    showActionPanel(view);
                    return true;
                }

            });

            if (mSelectable) {
                // The listener uses the captured row view v, not the tapped avatar, because the
                // holder is tagged on the row.
                v.findViewById(R.id.lit_avatar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ViewHolder viewHolder = (ViewHolder) v.getTag();
                            if (viewHolder.selected) {
                                // Removes by index after a search; equals is needed because both
                                // sides are boxed Long objects, and == would compare references
                                // rather than ids.
                                for (int i = 0; i < selectedPositions.size(); i++) {
                                    if (selectedPositions.get(i).equals(viewHolder._id)) {
                                        selectedPositions.remove(i);
                                        break;
                                    }
                                }
                                viewHolder.selected = false;
                                // White and light blue are the same two backgrounds bindView
                                // applies, so a rebind shows the same state the tap produced.
                                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            } else {
                                selectedPositions.add(viewHolder._id);
                                viewHolder.selected = true;
                                v.setBackgroundColor(Color.parseColor("#D3E3F5"));
                            }
                        } catch (Exception ex) {
                            optimus.AddError("OrdersAdapter newView", ex.getMessage(), ex);
                        }
                    }
                });
            }

            // The tag is set after the listeners are built; they read it only when a tap happens,
            // by which point bindView has filled it.
            v.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("OrdersAdapter newView", ex.getMessage(), ex);
        }

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        try {
            // Any rebind, for example after a scroll or a reload, closes the open panel, because a
            // recycled row could otherwise show a panel that belongs to another order.
            if (null != actionsView) {
                actionsView.setVisibility(View.GONE);
                actionsView = null;
            }

            ViewHolder holder = (ViewHolder) v.getTag();

            // A null client name makes the length check below throw; the exception is caught and
            // logged, and the avatar, colours and tag keep whatever an earlier binding left.
            String clientName = cursor.getString(mClientName);

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mOrderID);
            holder.Name = clientName;

            holder.lit_text.setText(clientName);
            holder.lit_sup_text.setText(cursor.getString(mOrderID));
            holder.lit_sub_text.setText(cursor.getString(mDeliveryPlaceName));
            // order_date is read as epoch milliseconds; this field shows only its time of day,
            // while the day goes to the header.
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mColOrderDate))));

            String curDate = gDateFormatDataItem.format(new Date(cursor.getLong(mColOrderDate)));

            String prevDate = null;

            // the date header is only shown for the first order of each day
            if (cursor.getPosition() > 0) {
                // Stepping back reads the previous row's day, and moveToNext restores the position
                // so the reads below this step use the current row again. Example: rows dated
                // 03.05 10:00, 03.05 09:00 and 02.05 give a header on row 0, none on row 1 (same
                // day), and a new header on row 2. This only groups correctly if the cursor is
                // sorted by date.
                if (cursor.moveToPrevious()) {
                    prevDate = gDateFormatDataItem.format(new Date(cursor.getLong(mColOrderDate)));
                    cursor.moveToNext();
                }
            }
            // Row 0 never sets prevDate, so the first row always shows a header.
            if (prevDate != null && prevDate.equals(curDate))
                holder.lit_header.setVisibility(View.GONE);
            else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(curDate);
            }

            String name = "";

            // The avatar shows the first two characters: "Ana" gives "An", while "A" or an empty
            // name is shown as it is.
            if (clientName.length() > 1)
                name = clientName.substring(0, 2);
            else
                name = clientName;

            holder.lit_avatar.setText(name);

            // Avatar colour by status id: 8 or 9 is red, 4 blue, 5 green, and 1 or any other value
            // grey; the void action below saves its new orders with status 9.
            if (cursor.getInt(mOrderStatusID) == 8 || (cursor.getInt(mOrderStatusID) == 9))
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
            else if (cursor.getInt(mOrderStatusID) == 4)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_blue);
            else if (cursor.getInt(mOrderStatusID) == 1)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);
            else if (cursor.getInt(mOrderStatusID) == 5)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);
            else
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);

            // Snapshot of the bound row stored on the avatar's tag; showActionPanel reads it
            // later, so every action works on the values from the last bind, not on a fresh query.
            Info info = new Info();
            info._id = holder._id;
            info.OrderID = holder.ID;
            info.OrderStatusID = cursor.getInt(mOrderStatusID);
            info.Sync = cursor.getInt(mColSync);
            holder.lit_avatar.setTag(info);

            // Reset to white first because a recycled view may still carry the previous row's
            // highlight.
            v.setBackgroundColor(Color.parseColor("#FFFFFF"));
            if (mSelectable) {
                holder.selected = false;
                for (int i = 0; i < selectedPositions.size(); i++) {
                    // Compares primitive values so that equal ids held in separate Long objects
                    // still match.
                    if (selectedPositions.get(i).longValue() == holder._id.longValue()) {
                        holder.selected = true;
                        v.setBackgroundColor(Color.parseColor("#D3E3F5"));
                        break;
                    }
                }
            }

            // A negative order_id is painted grey last, which overrides the selection highlight
            // set above.
            if (cursor.getLong(mOrderID) <0)
                v.setBackgroundColor(Color.parseColor("#CCCCCC"));
        } catch (Exception ex) {
            optimus.AddError("OrdersAdapter bindView", ex.getMessage(), ex);
        }
    }

    /**
     * Triggered by a long press. It overlays the action panel on the
     * row's main layout and closes any panel already open elsewhere.
     */
    private void showActionPanel(View v) {
        try {
            // v is the row that was long-pressed; its holder supplies the avatar whose tag holds
            // the Info snapshot.
            ViewHolder holder = (ViewHolder) v.getTag();
            RelativeLayout mainLayout = (RelativeLayout) v.findViewById(R.id.main);

            // Closes the panel of another row so that only one panel is open across the list.
            if (null != actionsView) {
                actionsView.setVisibility(View.GONE);
                actionsView = null;
            }

            // Inflated without a parent because its layout parameters are supplied when it is
            // added to the row at the end of this method.
            actionsView = mInflater.inflate(R.layout.row_order_actions, null);

            Info info = (Info) holder.lit_avatar.getTag();
            // Print is always hidden and mail always shown here, whatever the order's state.
            actionsView.findViewById(R.id.btn_print).setVisibility(View.GONE);
            actionsView.findViewById(R.id.btn_mail).setVisibility(View.VISIBLE);

            // synced orders can no longer be deleted or edited, only voided
            if (info.Sync == 1) {
                // Only Sync equal to 1 hides delete and edit; any other value hides void instead.
                actionsView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                actionsView.findViewById(R.id.btn_edit).setVisibility(View.GONE);

            } else
                actionsView.findViewById(R.id.btn_void).setVisibility(View.GONE);

            actionsView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The confirmation dialog covers the whole screen with a transparent, undimmed
                    // window, so only the dialog_confirm layout is visible over the list.
                    final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    TextView textViewTitle = dialog.findViewById(R.id.title);
                    textViewTitle.setText(R.string.dialog_title_attention);

                    TextView textViewText = dialog.findViewById(R.id.text);
                    textViewText.setText(R.string.dialog_text_are_you_sure);

                    dialog.findViewById(R.id.yes_action).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // The Sync check is repeated at confirm time: a row with Sync 2
                                // shows the delete button, since only 1 hides it, yet gets the
                                // not-allowed notice here.
                                if (info.Sync == 0) {

                                    DL_Orders.Delete(info._id);

                                    OrdersFragment o = (OrdersFragment) mFragment;

                                    // Reloading through the fragment replaces the cursor, so the
                                    // deleted row drops out of the list; the cast requires the
                                    // owner to be an OrdersFragment, and any other owner throws
                                    // and is logged.
                                    o.restartLoader();

                                    Notifications.showNotification(mContext, mContext.getString(R.string.notification_title_success), mContext.getString(R.string.order_deleted), 0);
                                } else
                                    Notifications.showNotification(mContext, mContext.getString(R.string.order_action_not_allowed), mContext.getString(R.string.order_action_not_allowed), 1);

                                actionsView.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                            }
                            // Dismissal sits after the try block, so the dialog closes even when
                            // the delete or the reload fails.
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.no_action).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    // The panel is hidden as soon as the dialog opens, whether the user then
                    // confirms or cancels.
                    actionsView.setVisibility(View.GONE);
                }
            });

            actionsView.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // Rows without a local id, and voids with status 9, cannot be opened for
                        // editing.
                        if (info._id == 0)
                            return;

                        if (info.OrderStatusID == 9)
                            return;

                        // optimus.getOrder holds an order already being worked on; if one exists,
                        // the user chooses between continuing it and discarding it for this one.
                        if (optimus.getOrder() != null) {
                            final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_confirm);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                            TextView textViewTitle = dialog.findViewById(R.id.title);
                            textViewTitle.setText(R.string.dialog_title_notice);

                            TextView textViewText = dialog.findViewById(R.id.text);
                            textViewText.setText(R.string.order_open_not_saved);

                            ((TextView) dialog.findViewById(R.id.yes_action)).setText(R.string.order_open_continue);
                            ((TextView) dialog.findViewById(R.id.no_action)).setText(R.string.action_discard);

                            dialog.findViewById(R.id.yes_action).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Continue opens OrderActivity with the order already held,
                                    // leaving it unchanged.
                                    Intent intent = new Intent(mContext, OrderActivity.class);
                                    mContext.startActivity(intent);
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.no_action).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Discard clears the held order, loads this row's order
                                        // from the database and opens it.
                                        optimus.setOrder(null);
                                        optimus.setOrder(DL_Orders.GET(info._id));
                                        Intent intent = new Intent(mContext, OrderActivity.class);
                                        mContext.startActivity(intent);
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                                    }
                                }
                            });

                            dialog.show();
                        } else {
                            // With nothing held, this row's order is loaded straight into the
                            // shared slot before OrderActivity starts.
                            optimus.setOrder(DL_Orders.GET(info._id));
                            Intent intent = new Intent(mContext, OrderActivity.class);
                            mContext.startActivity(intent);
                        }

                        actionsView.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                    }
                }
            });

            actionsView.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        TextView textViewTitle = dialog.findViewById(R.id.title);
                        textViewTitle.setText(R.string.dialog_title_attention);

                        TextView textViewText = dialog.findViewById(R.id.text);
                        textViewText.setText(R.string.order_copy_question);

                        dialog.findViewById(R.id.yes_action).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Returns before the dialog is dismissed, so for a row without
                                    // a local id the dialog stays open.
                                    if (info._id == 0)
                                        return;

                                    // The copy is built from a fresh database read of the source
                                    // order and is saved only if that order exists with a positive
                                    // local id.
                                    Order order = DL_Orders.GET(info._id);
                                    if (order != null && order._id > 0) {
                                        // the copy refers to the order it was made from
                                        String refOrderID = String.valueOf(order.OrderID);

                                        // The copy drops both ids and gets a new uid, draft status
                                        // 1 and a Sync value of 0, so it is stored apart from the
                                        // source order.
                                        order._id = 0L;
                                        order.OrderID = 0L;
                                        order.OrderStatusID = 1;
                                        order.uid = UUID.randomUUID().toString();
                                        order.Sync = 0;
                                        // 86400000 ms is 24 hours, so delivery and payment are set
                                        // one day after the moment of copying.
                                        order.DeliveryDate = System.currentTimeMillis() + 86400000L;
                                        order.PaymentDate = System.currentTimeMillis() + 86400000L;
                                        order.OrderDate = System.currentTimeMillis();

                                        try {
                                            // A Relations value that does not parse as JSON only
                                            // logs an error; the copy is still saved with
                                            // Relations as it was.
                                            JSONObject jsonRecord = new JSONObject(order.Relations);
                                            jsonRecord.put("Action", "Copy");
                                            jsonRecord.put("RefOrderID", refOrderID);
                                            jsonRecord.put("OrderStatusID", 1);
                                            jsonRecord.put("OrderStatusName", mContext.getString(R.string.order_status_draft));
                                            order.Relations = jsonRecord.toString();
                                        } catch (Exception ex) {
                                            optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                                        }

                                        // Coordinates are stored as fixed-point longs scaled by
                                        // 10^7, for example a latitude of 43.8563 becomes
                                        // 438563000.
                                        order.Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
                                        order.Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);

                                        // A result above 0 counts as success and reloads the list;
                                        // 0 or less shows the not-allowed notification and leaves
                                        // the list as it is.
                                        if (DL_Orders.AddOrUpdate(order, false) > 0) {

                                            OrdersFragment o = (OrdersFragment) mFragment;

                                            o.restartLoader();

                                            Notifications.showNotification(mContext, mContext.getString(R.string.notification_title_success), mContext.getString(R.string.order_copied), 0);

                                        } else
                                            Notifications.showNotification(mContext, mContext.getString(R.string.order_action_not_allowed), mContext.getString(R.string.order_action_not_allowed), 1);
                                    }

                                    actionsView.setVisibility(View.GONE);
                                } catch (Exception ex) {
                                    optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                                }
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.no_action).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                    }
                }
            });

            actionsView.findViewById(R.id.btn_void).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // a void is stored as a new order with negated amounts
                    try {
                        if (info._id == 0)
                            return;

                        // The void is built from a fresh read of the original; the local Order
                        // named v is a new variable and is not the row view.
                        Order v = DL_Orders.GET(info._id);
                        if (v != null && v._id > 0) {

                            try {
                                // The void's Relations records the action and the original's
                                // OrderID, which is read before the ids are cleared below.
                                JSONObject jsonRecord = new JSONObject(v.Relations);
                                jsonRecord.put("Action", "Void");
                                jsonRecord.put("RefOrderID", Long.toString(v.OrderID));
                                v.Relations = jsonRecord.toString();
                            } catch (Exception ex) {
                                optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                            }

                            // The void is stored as its own record: both ids cleared, a new uid,
                            // status 9, Sync 0, and every date set to now.
                            v._id = 0L;
                            v.OrderID = 0L;
                            v.OrderStatusID = 9;
                            v.DOE = System.currentTimeMillis();
                            v.OrderDate = System.currentTimeMillis();
                            v.DeliveryDate = System.currentTimeMillis();
                            v.PaymentDate = System.currentTimeMillis();
                            v.Sync = 0;
                            v.uid = UUID.randomUUID().toString();

                            // Every amount is negated per item and in the order totals, for
                            // example Quantity 3 and Total 10.50 become -3 and -10.50, so the
                            // original and its void add up to zero.
                            for (OrderItem ii : v.items) {
                                ii.Quantity *= -1;
                                ii.DiscountTotal *= -1;
                                ii.Total *= -1;
                                ii.TaxTotal *= -1;
                                ii.GrandTotal *= -1;
                            }

                            v.DiscountTotal *= -1;
                            v.Total *= -1;
                            v.TaxTotal *= -1;
                            v.GrandTotal *= -1;

                            // Position is taken when the void is made, scaled by 10^7 as in the
                            // copy action.
                            v.Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
                            v.Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);

                            // A result above 0 reloads the list, where the new row shows a red
                            // avatar because of status 9.
                            if (DL_Orders.AddOrUpdate(v, false) > 0) {

                                OrdersFragment o = (OrdersFragment) mFragment;

                                o.restartLoader();

                                Notifications.showNotification(mContext, mContext.getString(R.string.notification_title_success), mContext.getString(R.string.order_voided), 0);

                            } else
                                Notifications.showNotification(mContext, mContext.getString(R.string.order_action_not_allowed), mContext.getString(R.string.order_action_not_allowed), 1);
                        }

                        actionsView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        optimus.AddError("OrderAdapter", e.getMessage(), e);
                    }
                }
            });

            actionsView.findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        if (info._id == 0)
                            return;

                        // An OrderID of 0 stops here with a notification and the panel stays open;
                        // the same holds when no network is available.
                        if (info.OrderID == 0) {
                            Notifications.showNotification(mContext, "", "Narudžba nije prenešena u OPTIMUS sistem", 2);
                            return;
                        }
                        if (Common.isNetworkAvailable() == false) {
                            Notifications.showNotification(mContext, "", "Trenutno INTERNET nije dostupan", 2);
                            return;
                        }

                        // The detail dialog opens only when the adapter runs inside HomeActivity;
                        // in any other host the panel just closes.
                        if (mContext != null && mContext instanceof HomeActivity) {
                            DialogOrderViewFragment newFragment = DialogOrderViewFragment.newInstance();
                            newFragment.OrderID = info.OrderID;
                            newFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "dialogOrderViewFragment");
                        }

                        actionsView.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        optimus.AddError("OrderAdapter btn_info", ex.getMessage(), ex);
                    }
                }
            });

            actionsView.findViewById(R.id.btn_mail).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        if (info._id == 0)
                            return;

                        // The mail fragment receives the local _id and OptionID 6 as arguments and
                        // is shown as a dialog on the activity's fragment manager.
                        Bundle args = new Bundle();
                        args.putLong("_id", info._id);
                        args.putInt("OptionID", 6);
                        MailSendFragment mailSendFragment = MailSendFragment.newInstance();
                        mailSendFragment.setArguments(args);
                        mailSendFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "mailSendFragment");
                        actionsView.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        optimus.AddError("OrderAdapter btn_info", ex.getMessage(), ex);
                    }
                }
            });

            // The panel fills the row, is pinned to its top and bottom, and takes the height the
            // main layout has at that moment, so it overlays exactly the pressed row.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.height = mainLayout.getHeight();

            mainLayout.addView(actionsView, params);
            // The holder keeps a reference to the panel so the fade-in runs on the view just added
            // to this row.
            holder.actionsView = actionsView;

            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
            fadeInAnimation.setStartOffset(0);
            holder.actionsView.startAnimation(fadeInAnimation);
        } catch (Exception ex) {
            optimus.AddError("Swipe Orders", ex.getMessage(), ex);
        }
    }

    /**
     * Snapshot of the ids, sync flag and status of a bound row, stored on the avatar's tag and
     * read by the action panel.
     */
    static class Info {
        Long _id;
        Long OrderID;
        int Sync;
        int OrderStatusID;
    }
}
