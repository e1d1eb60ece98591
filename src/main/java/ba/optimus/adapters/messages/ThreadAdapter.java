/*
 * Shows the rows of a message-thread cursor as chat bubbles in a list. newView inflates a row,
 * caches the cursor's column indexes on first use, stores a ViewHolder in the view's tag and
 * attaches a long-click handler for deleting messages. bindView fills that holder from the current
 * row: it parses the JSON "data" column for the text, formats the "dos" timestamp, and looks at
 * the previous row to decide whether to show a day header. Deleting a message removes it through
 * DL_Messages and asks the owning ThreadFragment to restart its loader, which refreshes the list.
 */
package ba.optimus.adapters.messages;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ThreadAdapter extends CursorAdapter {

    LayoutInflater mInflater;
    private Context mContext;

    Fragment mFragment;

    /**
     * Cursor column indexes filled in newView and read in bindView, so bindView relies on newView
     * having run at least once for this adapter.
     */
    private int m_id, mSenderID, mDos, mData;

    /**
     * df gives the day used for header comparison and header text; tf gives the time of day shown
     * beside each message.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");

    private ObjectMapper objectMapper = new ObjectMapper();

    public ThreadAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mFragment = fragment;

    }



    @Override
    public View newView(final Context context, Cursor cursor, final ViewGroup parent) {

        /** Try To Inflate Views */
        final View view = mInflater.inflate(R.layout.adapter_thread, parent, false);


        try {

            /** Create Index Columns For Cursor Optimazations */
            if (m_id == 0) {
                // Indexes are looked up only while m_id is still 0, so later rows reuse the values
                // resolved for the first cursor.
                m_id = cursor.getColumnIndex("_id");
                mSenderID = cursor.getColumnIndex("sender_id");
                cursor.getColumnIndex("receiver_id");
                mDos = cursor.getColumnIndex("dos");
                cursor.getColumnIndex("sync");
                mData = cursor.getColumnIndex("data");
            }

            /** Create ViewHolder */
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            viewHolder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            viewHolder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            viewHolder.img = (ImageView) view.findViewById(R.id.img);

            /** Click For Delete */
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View self) {

                    /** Only your own messages can be deleted */
                    if (((ViewHolder) self.getTag()).SecondID.longValue() != optimus.getUser_2().id) {
                        return true;
                    }

                    // Full-screen dialog with a transparent background and no dimming, so only the
                    // confirmation layout is visible over the list.
                    final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.al_confirmation);
                    /** Make Dialog Background Transparent */
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    TextView title = (TextView) dialog.findViewById(R.id.title);
                    title.setText(R.string.l_delete_title);
                    TextView text = (TextView) dialog.findViewById(R.id.text);
                    text.setText(R.string.l_delete_message);
                    View bt_yes = dialog.findViewById(R.id.bt_yes);
                    bt_yes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                // The row id is read from the tag when Yes is pressed, so it is
                                // the row the recycled view is bound to at that moment.
                                DL_Messages.Delete(((ViewHolder) self.getTag())._id);

                                // Restarting the loader requeries the thread so the deleted row
                                // disappears; with any other fragment the list is not refreshed.
                                if (mFragment != null && mFragment instanceof ThreadFragment) {
                                    ((ThreadFragment) mFragment).restartLoader();
                                }

                            } catch (Exception ex) {
                                optimus.AddError("ThreadAdapter", ex.getMessage(), ex);
                            }
                            // The dialog is dismissed even when the delete throws.
                            dialog.dismiss();
                        }
                    });
                    View bt_no = dialog.findViewById(R.id.bt_no);
                    bt_no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();

                        }
                    });
                    dialog.show();

                    return true;
                }
            });


            /** Here We Set View Holder To Root View (List Item) , In Other Method (bindView) You Can Find Holder Faster :) */
            view.setTag(viewHolder);

        } catch (Exception ex) {
            // If building the holder fails, the view is returned without a tag, and the later
            // bindView cast gives null and is caught there.
            optimus.AddError("ThreadAdapter newView", ex.getMessage(), ex);

        }

        return view;

    }


    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        try {

            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Row id and sender id are kept in the holder for the long-click handler.
            viewHolder._id = cursor.getLong(m_id);
            viewHolder.SecondID = cursor.getLong(mSenderID);

            /** Parrse Data */
            ObjectNode obj = (ObjectNode) objectMapper.readTree(cursor.getString(mData));

            // The "data" column is a JSON object whose "message" field holds the text; a missing
            // field throws and is caught below.
            viewHolder.lit_text.setText(obj.get("message").asText());
            viewHolder.lit_sub_total.setText(tf.format(cursor.getLong(mDos)));


            /** Alligment This Value */
            final LinearLayout lit = (LinearLayout) view.findViewById(R.id.lit);
            final LinearLayout lit_main = (LinearLayout) view.findViewById(R.id.lit_main);


            // Two rows sent on the same day give equal strings here, so the second row hides its
            // header.
            String currentDate = df.format(new Date(cursor.getLong(mDos)));
            String previousDate = null;


            // Steps back one row to read its date, then moves forward again so later reads such as
            // the sender id at the next check come from this row. The first row has no previous
            // row, so its header is always shown.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                previousDate = df.format(new Date(cursor.getLong(mDos)));
                cursor.moveToNext();
            }


            if (previousDate == null || !previousDate.equals(currentDate)) {
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(currentDate);
            } else {
                viewHolder.lit_header.setVisibility(View.GONE);
            }

            // Messages from anyone other than the current user are left-aligned with the received
            // bubble.
            if (cursor.getLong(mSenderID) != optimus.getUser_2().id) {
                lit.setBackgroundResource(R.drawable.ic_chat_popup_recieved);
                lit_main.setGravity(Gravity.LEFT);

                // Name and image are cleared first so a recycled row does not keep the previous
                // sender's details when no shared user matches.
                viewHolder.lit_sup_text.setText("");
                Glide.with(context).clear(viewHolder.img);
                // The sender's name and avatar come from the current user's shared "OPTIMUS-USERS"
                // list, matched by id.
                for (JsonNode i : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                    if (i.get("id").asLong() == cursor.getLong(mSenderID)) {
                        viewHolder.lit_sup_text.setText(i.get("name").asText());

                        Glide.with(context)
                                .load(Common.get_glider_url_with_header(optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + i.get("id").asLong() + ",\"option_id\":3,\"h\":256,\"w\":0,\"transparent\":true}"))
                                .apply(RequestOptions.circleCropTransform())
                                .into(viewHolder.img);
                        // Only the first matching entry is used.
                        break;
                    }
                }
            } else {
                // The current user's own messages are right-aligned with the sent bubble, labelled
                // with their first and last name and their own avatar.
                lit.setBackgroundResource(R.drawable.ic_chat_popup_sent);
                lit_main.setGravity(Gravity.RIGHT);
                viewHolder.lit_sup_text.setText(optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);

                Glide.with(context)
                        .load(Common.get_glider_url_with_header(optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + optimus.getUser_2().id + ",\"option_id\":3,\"h\":256,\"w\":0,\"transparent\":true}"))
                        .apply(RequestOptions.circleCropTransform())
                        .into(viewHolder.img);
            }

        } catch (Exception ex) {
            // Any failure is logged, and the row may keep values from the data it showed before.
            optimus.AddError("ThreadAdapter bindView", ex.getMessage(), ex);
        }


    }


}
