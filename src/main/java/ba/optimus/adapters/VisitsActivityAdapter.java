/*
 * Shows the activities recorded during visits, one row per cursor row, and opens the matching
 * detail screen when a row is tapped. bindView copies the row's IDs into the ViewHolder, labels
 * the row by its option_id and, for some options, stores extra values: SecondID and a timestamp in
 * the sub-text view's tag. The click listener attached in newView reads those same holder values
 * back and switches on the option ID to pick, configure and add a detail fragment. The option
 * codes in bindView and in the click switch must stay in step, since the holder is the only state
 * passed between them.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityViewFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementViewFragment;
import ba.optimus.fragments.deliveryplaces.OutOfStockViewFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateViewFragment;
import ba.optimus.fragments.deliveryplaces.PlacementViewFragment;
import ba.optimus.fragments.deliveryplaces.expiry_date.ExpirationDatesViewFragment;
import ba.optimus.fragments.deliveryplaces.store_audit.StoreAuditViewFragment;
import ba.optimus.fragments.orders.OrderViewFragment;
import ba.optimus.fragments.polls.PollViewFragment;
import ba.optimus.fragments.promotions.PromotionSaleViewFragment;
import ba.optimus.fragments.records.line_of_credit.LineOfCreditViewFragment;
import ba.optimus.fragments.records.line_of_credit_by_product.LineOfCreditByProductViewFragment;
import ba.optimus.fragments.records.refund.RefundViewFragment;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitsActivityAdapter extends CursorAdapter{
    /**
     * Shared static formatters; only the time formatter is used when binding.
     */
    static SimpleDateFormat gDateFormatDateItem = new SimpleDateFormat("MMMM dd, yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    Context mContext;
    /**
     * Fragment showing this list; several detail fragments receive it in their fragment field, and
     * option 49 reaches the activity through it.
     */
    Fragment mFragment;
    LayoutInflater mInflater;

    //Data for fetching
    int m_id = 0;
    /**
     * Column positions resolved once in newView and reused by every bindView, since all rows share
     * the cursor's layout.
     */
    int m_item_id = 0;
    int m_option_id = 0;

    /**
     * The source argument is accepted but not kept.
     */
    public VisitsActivityAdapter(Context context, Cursor cursor, Fragment fragment, Boolean source) {
        super(context, cursor);
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v = mInflater.inflate(R.layout.lit_three, parent, false);
        try {
            // A zero m_id stands for not yet resolved, so if _id is the first column the lookups
            // repeat on each newView, with the same result.
            if(m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                m_item_id = cursor.getColumnIndex("item_id");
                m_option_id = cursor.getColumnIndex("option_id");
            }

            ViewHolder holder = new ViewHolder();
            holder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            holder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) v.findViewById(R.id.lit_total);

            // One listener per inflated view; it reads the holder at click time, so it always acts
            // on the row bound most recently.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ViewHolder tag = (ViewHolder)v.getTag();
                        // OptionID is the boxed option_id stored by bindView; an unbound holder
                        // makes this throw, which the catch below logs.
                        int lOption = Integer.parseInt(tag.OptionID.toString());
                        Fragment fragment = null;

                        switch (lOption) {
                            case 6: //OrderViewFragment
                                /*provjera da li je agent, supervizor ili management*/
                                fragment = new OrderViewFragment();
                                // Both order fragments share one Bundle carrying the row's _id;
                                // only the one picked by the user's access level is shown, access
                                // level 6 opening the approval variant.
                                Fragment customFragment = new ba.optimus.fragments.orders.approvement.OrderViewFragment();
                                Bundle bundle = new Bundle();
                                bundle.putLong("_id", tag._id);
                                fragment.setArguments(bundle);
                                customFragment.setArguments(bundle);
                                if (optimus.getUser_2().access_level_id == 6)
                                {
                                    ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, customFragment, "orderViewFragment").addToBackStack(null).commit();
                                }
                                else
                                    ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "orderViewFragment").addToBackStack(null).commit();
                                break;
                            // Promotion sale detail gets the row ID and the list fragment as
                            // fields rather than through arguments.
                            case 80:
                                fragment = PromotionSaleViewFragment.newInstance();
                                ((PromotionSaleViewFragment) fragment)._id = tag._id;
                                ((PromotionSaleViewFragment) fragment).fragment = mFragment;
                                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "promotionSaleViewFragment").addToBackStack(null).commit();
                                break;
                            case 82:
                                // SecondID here is the document_type_id bindView read from the
                                // data JSON: 1 opens refund, 2 line of credit, 3 line of credit by
                                // product; any other value opens nothing.
                                if (tag.SecondID == 1) {
                                    fragment = RefundViewFragment.newInstance();
                                    ((RefundViewFragment)fragment)._id = tag._id;
                                    ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "refundViewFragment").addToBackStack(null).commit();
                                }

                                if (tag.SecondID == 2) {
                                    fragment = LineOfCreditViewFragment.newInstance();
                                    ((LineOfCreditViewFragment)fragment)._id = tag._id;
                                    ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "lineOfCreditViewFragment").addToBackStack(null).commit();
                                }

                                if (tag.SecondID == 3) {
                                    fragment = LineOfCreditByProductViewFragment.newInstance();
                                    ((LineOfCreditByProductViewFragment)fragment)._id = tag._id;
                                    ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "lineOfCreditByProductViewFragment").addToBackStack(null).commit();
                                }
                                break;
                            case 84: //ExpirationDatesViewFragment
                                // Expiry dates detail needs only the row ID.
                                fragment = ExpirationDatesViewFragment.newInstance();

                                ((ExpirationDatesViewFragment)fragment)._id = tag._id;

                                ((AppCompatActivity)mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "ExpirationDatesViewFragment").addToBackStack(null).commit();
                                break;
                            case 91: //RetailProductActivityViewFragment
                                // Retail product activity detail is built with its constructor and
                                // given the row ID as a field.
                                fragment = new RetailProductActivityViewFragment();

                                ((RetailProductActivityViewFragment)fragment)._id = tag._id;

                                ((AppCompatActivity)mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "retailProductActivityViewFragment").addToBackStack(null).commit();
                                break;
                            case 48: //Placements
                                // For placements SecondID holds delivery_place_id, set by bindView
                                // for option 48.
                                fragment = PlacementViewFragment.newInstance();

                                ((PlacementViewFragment)fragment)._id = tag._id;
                                ((PlacementViewFragment)fragment).DeliveryPlaceID = tag.SecondID;
                                ((PlacementViewFragment)fragment).fragment = mFragment;

                                ((AppCompatActivity)mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "placementViewFragment").addToBackStack(null).commit();
                                break;
                            case 49: //placements broj laminata
                                // This case goes through mFragment's activity instead of mContext,
                                // so the list fragment must still be attached when the row is
                                // tapped.
                                DeliveryPlacePlacementViewFragment deliveryPlacePlacementViewFragment = DeliveryPlacePlacementViewFragment.newInstance();
                                deliveryPlacePlacementViewFragment._id = ((ViewHolder)v.getTag())._id;
                                deliveryPlacePlacementViewFragment.fragment = mFragment;

                                mFragment.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, deliveryPlacePlacementViewFragment, "deliveryPlacePlacementViewFragment").addToBackStack(null).commit();
                                break;
                            case 92: //StoreAuditViewFragment
                                // The form is loaded by the row ID and handed over through
                                // optimus.setForm before the store audit fragment, which gets no
                                // arguments or fields, is added; a missing form makes the tap do
                                // nothing.
                                Form form = DL_Forms.GET(tag._id);
                                if (form != null) {
                                    optimus.setForm(form);
                                    FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    StoreAuditViewFragment storeAuditViewFragment = new StoreAuditViewFragment();
                                    fragmentTransaction.add(R.id.content_frame, storeAuditViewFragment, "StoreAuditViewFragment").addToBackStack(null).commit();
                                }
                                break;
                            case 64: //outOfStockViewFragment
                                // Options 64, 65 and 66 follow one pattern: row ID and list
                                // fragment are set as fields, then the fragment is added with its
                                // own tag.
                                fragment = OutOfStockViewFragment.newInstance();
                                ((OutOfStockViewFragment)fragment)._id = tag._id;
                                ((OutOfStockViewFragment)fragment).fragment = mFragment;
                                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "outOfStockViewFragment").addToBackStack(null).commit();
                                break;
                            case 65: //placementStateViewFragment
                                fragment = PlacementStateViewFragment.newInstance();
                                ((PlacementStateViewFragment)fragment)._id = tag._id;
                                ((PlacementStateViewFragment)fragment).fragment = mFragment;
                                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "placementStateViewFragment").addToBackStack(null).commit();
                                break;
                            case 66: //competitionActivityViewFragment
                                fragment = CompetitionActivityViewFragment.newInstance();
                                ((CompetitionActivityViewFragment)fragment)._id = tag._id;
                                ((CompetitionActivityViewFragment)fragment).fragment = mFragment;
                                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "competitionActivityViewFragment").addToBackStack(null).commit();
                                break;
                            case 33: //Poll
                                // The poll arguments combine holder values bound for option 33:
                                // item_id as PollID, delivery_place_id as DeliveryPlaceID, and the
                                // dt stored in lit_sub_text's tag as DRC; ClientID is always 0.
                                Bundle source = new Bundle();
                                source.putLong("PollID",tag.ID);
                                source.putLong("ClientID",0);
                                source.putLong("DeliveryPlaceID", tag.SecondID);
                                // The cast succeeds because bindView stores dt as a boxed Long for
                                // poll rows.
                                source.putLong("DRC", (Long)tag.lit_sub_text.getTag());

                                fragment = PollViewFragment.newInstance();
                                fragment.setArguments(source);

                                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "pollViewFragment").addToBackStack(null).commit();
                                break;
                        }
                    } catch (Exception e) {
                        optimus.AddError("VisitsActivityAdapter newView", e.getMessage(), e);
                    }
                }
            });
            // Setting the tag last ties this holder to the view for both bindView and the
            // listener.
            v.setTag(holder);

        } catch (Exception e) {
            optimus.AddError("VisitsActivityAdapter newView", e.getMessage(), e);

        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            // A null client_name leaves the avatar text empty.
            final String lName = cursor.getString(cursor.getColumnIndex("client_name"));
            // The holder is reused across rows, so every value the listener reads must be
            // rewritten here for each row.
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(m_item_id);
            holder.Name = lName;
            holder.OptionID = cursor.getLong(m_option_id);

            // Row text is client name, a dash and the delivery place; a null client name shows as
            // "null".
            holder.lit_text.setText(lName + " - " + cursor.getString(cursor.getColumnIndex("delivery_place")));
            // The header above shows the raw item_id value.
            holder.lit_sup_text.setText(cursor.getString(m_item_id));
            holder.lit_sub_text.setTextColor(ContextCompat.getColor(context, R.color.color_primary_green));
            // Totals are cleared for every row because recycled views may carry values from an
            // order row; only option 6 fills them again.
            holder.lit_total.setText("");
            holder.lit_sub_total.setText("");
            // Only options 33, 48 and 82 assign SecondID; for other options it keeps whatever an
            // earlier row left, which their click branches don't read.
            switch (cursor.getInt(m_option_id)) {
                case 6: //rezervisane narudžbe
                    holder.lit_sub_text.setText(context.getString(R.string.reserved_orders).toUpperCase());

                    // Reserved orders show the grand total in the main total and the plain total
                    // beneath it.
                    holder.lit_total.setText(Common.GenerateFormat(cursor.getDouble(cursor.getColumnIndex("grand_total"))));
                    holder.lit_sub_total.setText(Common.GenerateFormat(cursor.getDouble(cursor.getColumnIndex("total"))));
                    break;
                case 33: //ankete
                    holder.lit_sub_text.setText(context.getString(R.string.polls).toUpperCase());
                    // dt is kept in the view's tag so the poll click can pass it as DRC.
                    holder.lit_sub_text.setTag(cursor.getLong(cursor.getColumnIndex("dt")));
                    holder.SecondID = cursor.getLong(cursor.getColumnIndex("delivery_place_id"));
                    break;
                case 41: //setup TODO: napraviti razlikovanje kad je post o promjeniim na setupu i kada je samo request
                    // Setup requests get a label here, but the click switch has no case for 41, so
                    // tapping them does nothing.
                    holder.lit_sub_text.setText(context.getString(R.string.setup_request).toUpperCase());
                    break;
                case 92: //store audit
                    holder.lit_sub_text.setText(context.getString(R.string.store_audit).toUpperCase());
                    break;
                case 49: //broj laminata
                    holder.lit_sub_text.setText(context.getString(R.string.laminat_count).toUpperCase());
                    break;
                case 64: //Posjeta slobodne zaliha
                    holder.lit_sub_text.setText(context.getString(R.string.out_of_stock).toUpperCase());
                    break;
                case 65: //Posjeta stanju placementa
                    holder.lit_sub_text.setText(context.getString(R.string.placement_state).toUpperCase());
                    break;
                case 66: //Posjeta placmentima konkurencije
                    holder.lit_sub_text.setText(context.getString(R.string.competition_placements).toUpperCase());
                    break;
                case 48: //PLACEMENTS
                    holder.lit_sub_text.setText(context.getString(R.string.label_13).toUpperCase());
                    holder.SecondID = cursor.getLong(cursor.getColumnIndex("delivery_place_id"));
                    break;
                case 82: //UPRAVLJANJE POTRAŽIVANJIMA
                    holder.lit_sub_text.setText(context.getString(R.string.label_20).toUpperCase());
                    // The data column is parsed as JSON for document_type_id; if that field is
                    // missing, get returns null, the call throws, and the time and avatar steps
                    // below are skipped for this row.
                    holder.SecondID = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data"))).get("document_type_id").asLong();
                    break;
                case 80: //Promocije - osvježenje
                    holder.lit_sub_text.setText(context.getString(R.string.label_24).toUpperCase());
                    break;
                case 84: //rokovi trajanja
                    holder.lit_sub_text.setText(context.getString(R.string.valid_until).toUpperCase());
                    break;
                case 91: //Aktivnosti
                    holder.lit_sub_text.setText(context.getString(R.string.activity).toUpperCase());
                    break;
            }
            // The time of dt, read as epoch milliseconds, goes in the top-right corner, e.g. a
            // mid-afternoon stamp shows as "15:30".
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(cursor.getColumnIndex("dt")))));

            // The avatar takes the client name's first two characters, e.g. "Market" gives "Ma"; a
            // one-character name is shown whole.
            String avatar = lName;
            if (lName != null && lName.length() > 1)
                avatar = avatar.substring(0, 2);

            holder.lit_avatar.setText(avatar);
            holder.lit_avatar.setBackgroundResource(R.drawable.avatar_orange);
        } catch (Exception e) {
            optimus.AddError("VisitsActivityAdapter bindView", e.getMessage(), e);
        }
    }
}
