/*
 * Renders a cursor of notification event log rows as four-line rows. Each row holds a time in dt,
 * an event type in notification_event_id and a JSON payload in data. newView inflates the row,
 * looks up column indices on its first call and stores a ViewHolder as the tag. bindView then
 * parses the JSON, decides whether to show a date header by peeking at the previous row, and
 * builds the title, host line and HTML body according to the event type. Body texts come from
 * string resources whose #placeholders# are replaced with bold values, and exceptions in either
 * step are logged through optimus.AddError.
 */
package ba.optimus.adapters.notifications;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class notification_event_log_adapter extends CursorAdapter {
    /**
     * These formatters are static, so every adapter instance shares them: dt gives the header
     * date, tf the time, and dtf the date with time.
     */
    static SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    static SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    LayoutInflater mInflater;
    Context mContext;
    /**
     * Cursor column indices, filled by newView on its first call and reused by bindView, which
     * relies on newView having run first.
     */
    int m_id;
    int mData;
    int mDt;
    int mNotificationEventID;

    public notification_event_log_adapter(Context ctx, Cursor c, Fragment frag, Long id) {
        super(ctx, c);
        this.mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view;
        view = mInflater.inflate(R.layout.row_four_line, viewGroup, false);

        try {
            // Indices are read only while m_id is still 0, so later newView calls reuse the ones
            // found on the first call.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mDt = cursor.getColumnIndex("dt");
                mNotificationEventID = cursor.getColumnIndex("notification_event_id");
                mData = cursor.getColumnIndex("data");
                cursor.getColumnIndex("item_id");
            }

            ViewHolder holder = new ViewHolder();
            // The row id is written again in bindView, since a reused view may show another row.
            holder._id = cursor.getLong(m_id);

            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("notification_event_log_adapter newView", ex.getMessage(), ex);
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            ViewHolder holder = (ViewHolder) view.getTag();
            holder._id = cursor.getLong(m_id);
            // The data column must hold a JSON object. A missing or non-object value makes the
            // parse or the cast throw, and the row is left unfilled from this point on.
            ObjectNode data = (ObjectNode) new ObjectMapper().readTree(cursor.getString(mData));

            String dt_sout = dt.format(new Date(cursor.getLong(mDt)));

            // header is shown only when the date differs from the previous row
            String dt_before = null;
            // Peeks at the previous row's date and then moves forward again, so the cursor stays
            // on the row being bound as CursorAdapter expects. For example, with two rows on one
            // day followed by one on the next day, rows 0 and 2 show a header and row 1 hides it.
            if (cursor.getPosition() > 0)
                if (cursor.moveToPrevious()) {
                    dt_before = dt.format(new Date(cursor.getLong(mDt)));
                    cursor.moveToNext();

                }

            if (dt_before == null || !dt_before.equals(dt_sout)) {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(dt_sout);
            } else {
                holder.lit_header.setVisibility(View.GONE);
            }

            String sup_text = "";
            String sub_text = "";
            String text = "";
            // R is the avatar for any event id not handled below, and such rows also keep empty
            // text, sub text and sup text.
            String supa = "R";
            holder.lit_avatar.setText(supa);
            switch (cursor.getInt(mNotificationEventID)) {

                // For event 54 the body fills in the allowed and max speed as text, plus start and
                // end times stored as millisecond numbers and formatted through dtf.
                case 54: {
                    text = context.getString(R.string.speed_violation);

                    sub_text = context.getString(R.string.speed_violation_content)
                            .replace("#allowed_speed#", "<strong>" + data.get("allowed_speed").asText() + "</strong>")
                            .replace("#start_date#", "<strong>" + dtf.format(data.get("start_date").asLong()) + "</strong>")
                            .replace("#end_date#", "<strong>" + dtf.format(data.get("end_date").asLong()) + "</strong>")
                            .replace("#max_speed#", "<strong>" + data.get("max_speed").asText() + "</strong>");
                    // host_name is optional; without it the sup text stays empty.
                    if (data.get("host_name") != null) sup_text = data.get("host_name").asText("");
                    supa = "\ue006";
                    holder.lit_avatar.setText(supa);
                    break;
                }
                case 58: {
                    text = context.getString(R.string.leaving_zone);
                    if (data.get("host_name") != null) sup_text = data.get("host_name").asText("");
                    // An end_date of 0 selects the parking text, which shows start_date. Otherwise
                    // the leaving text is used, and its #start_date# slot receives end_date.
                    if (data.get("end_date").asLong() == 0)
                        sub_text = context.getString(R.string.leaving_zone_content_parking)
                                .replace("#zone_name#", "<strong>" + data.get("zone_name").asText() + "</strong>")
                                .replace("#start_date#", "<strong>" + dtf.format(data.get("start_date").asLong()) + "</strong>");
                    else
                        sub_text = context.getString(R.string.leaving_zone_content)
                                .replace("#zone_name#", "<strong>" + data.get("zone_name").asText() + "</strong>")
                                .replace("#start_date#", "<strong>" + dtf.format(data.get("end_date").asLong()) + "</strong>");
                    supa = "1";
                    holder.lit_avatar.setText(supa);
                    break;
                }
                case 62: {
                    text = context.getString(R.string.fuel_suspected_level);
                    if (data.get("host_name") != null) sup_text = data.get("host_name").asText("");
                    // value is divided by 10 in integer arithmetic before display, so a stored 457
                    // shows as 45. The body is prefixed with the start time as HH:mm.
                    sub_text = tf.format(data.get("start_date").asLong()) + ": " + context.getString(R.string.fuel_suspected_level_content).replace("#value#", Integer.toString(data.get("value").asInt() / 10));
                    supa = "1";
                    holder.lit_avatar.setText(supa);
                    break;
                }
            }

            // Title and sup text are upper-cased, and the body goes through Html.fromHtml so the
            // strong tags render as bold.
            holder.lit_text.setText(text.toUpperCase());
            holder.lit_sup_text.setText(sup_text.toUpperCase());
            holder.lit_sub_text.setText(Html.fromHtml(sub_text));
        } catch (Exception ex) {
            optimus.AddError("notification_event_log_adapter bindView", ex.getMessage(), ex);
        }
    }
}
