/*
 * Binds a JSON array of task log entries to list rows and opens a matching screen when a row is
 * tapped. Each entry carries "_id", a "doe" timestamp and a "data" field whose text is parsed
 * again as JSON; getView fills a ViewHolder from it and stores that holder as the row's tag. The
 * click listener is attached once per inflated row and reads the tag at click time, so a recycled
 * row acts on the entry it was last bound to. The "option_id" number picks the destination, which
 * is added to R.id.container on the host activity's back stack or, in one case, shown as a dialog.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.activities.ActivityLogViewFragment;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityViewFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementViewFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceViewFragment;
import ba.optimus.fragments.deliveryplaces.OutOfStockViewFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateViewFragment;
import ba.optimus.fragments.deliveryplaces.PlacementViewFragment;
import ba.optimus.fragments.deliveryplaces.expiry_date.ExpirationDatesViewFragment;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.events.EventEditFragment;
import ba.optimus.fragments.orders.OrderViewFragment;
import ba.optimus.fragments.polls.PollViewFragment;
import ba.optimus.fragments.products.Product_Free_Action_View_Fragment;
import ba.optimus.fragments.products.distribution.ProductDistributionViewFragment;
import ba.optimus.fragments.promotions.PromotionSaleViewFragment;
import ba.optimus.fragments.records.line_of_credit.LineOfCreditViewFragment;
import ba.optimus.fragments.records.refund.RefundViewFragment;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityViewFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Positions index straight into the held JsonNode array, and getCount, getView and the click
 * handler all read that same node when they run.
 */
public class TaskLogAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Shared by every instance of the adapter; formats the log date as two-digit day, two-digit
     * month and four-digit year separated by dots.
     */
    private static SimpleDateFormat gDateFormatDataItem=new SimpleDateFormat("dd.MM.yyyy");

    /**
     * The array of log entries, held by reference; cases 33 and 44 of the click handler reread
     * entries from it by position.
     */
    private JsonNode items;
    /**
     * Cast to AppCompatActivity in every branch of the click handler that opens a screen, so the
     * adapter must be built with an activity context; any other context throws there and the error
     * is only logged.
     */
    private Context mContext;
    /**
     * Handed to several opened fragments through their public "fragment" field; the adapter itself
     * does not use it otherwise.
     */
    private Fragment mFragment;

    public TaskLogAdapter(final Context context, JsonNode objects, Fragment fragment) {
        items = objects;
        mContext = context;
        mFragment = fragment;
        inflater = LayoutInflater.from(context);
    }

    /**
     * JsonNode.size() gives the element count of an array; a node that is not a container gives 0,
     * so the list shows as empty.
     */
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the boxed position, not the JSON entry; callers that need the entry must read it
     * from items.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * Ids are plain positions, so they only stay tied to the same entry while the array is
     * unchanged.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * The whole body sits in one try, so a malformed entry is logged and shown blank instead of
     * ending the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        try {
        // Only a freshly inflated row gets view lookups and listeners; a reused row already has
        // both, with its holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view, parent, false);
            holder = new ViewHolder();
            holder.lit_header = convertView.findViewById(R.id.lit_header);
            holder.lit_avatar = convertView.findViewById(R.id.lit_avatar);
            holder.lit_sub_text = convertView.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = convertView.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = convertView.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = convertView.findViewById(R.id.lit_sup_total);
            holder.lit_text = convertView.findViewById(R.id.lit_text);
            holder.lit_total = convertView.findViewById(R.id.lit_total);
            TextView unusedView = convertView.findViewById(R.id.lit_extra_text);
            holder.lit_lastorder = convertView.findViewById(R.id.lit_lastorder);
            holder.lit_productquantity = convertView.findViewById(R.id.lit_productquantity);
            holder.img = convertView.findViewById(R.id.image_view);
            // The listener uses no local variable of this getView call and takes everything from
            // the tag, which the binding code below rewrites on every reuse.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    try {
                        // SecondID holds the entry's "option_id" and is turned back into an int
                        // through its string form, e.g. 33L becomes "33" and then 33. A value that
                        // matches no case falls through the switch and the tap does nothing.
                        int secondID = Integer.parseInt(holder.SecondID.toString());
                        switch (secondID) {
                            // Each branch that opens a screen adds the fragment on top of
                            // R.id.container rather than replacing it and puts the transaction on
                            // the back stack, so Back removes it and shows this list again.
                            case 2:
                                Fragment f = ActivityLogViewFragment.newInstance();
                                Bundle b = new Bundle();
                                // The activity record is found by the row's "option_uid", which is
                                // an empty string when the entry had none.
                                b.putLong("_id", DL_Activity.GET_record_id(holder.uid));
                                f.setArguments(b);
                                ((AppCompatActivity) mContext).getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, f, "activityLogViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            case 6:
                                Fragment fo = new ba.optimus.fragments.orders.OrderViewFragment();
                                Bundle bundle = new Bundle();
                                // The order's id is looked up from the option uid and passed as
                                // the "_id" argument.
                                bundle.putLong("_id", DL_Orders.GET_id(holder.uid));
                                fo.setArguments(bundle);
                                ((AppCompatActivity) mContext).getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, fo, "orderViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            case 8:
                                Bundle bi = new Bundle();
                                // If the uid lookup yields null, reading _id throws and the catch
                                // below logs it.
                                bi.putLong("_id", DL_Documents.GET_BY_uid(holder.uid)._id);
                                // Create and show the dialog.
                                ImageFragment newFragment = new ImageFragment();
                                newFragment.setArguments(bi);
                                    // Shown as a dialog over the current screen through show(),
                                    // not through a back-stack transaction like the other
                                    // branches.
                                    newFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "imageFragment");
                                break;
                            case 33:
                                // The poll details are not kept in the holder, so the entry is
                                // fetched again by holder.position and its "data" text parsed a
                                // second time; it must contain "poll_id" and "poll_drc".
                                JsonNode JSONObject = optimus.mapperTemp.readTree(items.get(holder.position).get("data").asText());

                                Bundle polljson = new Bundle();
                                polljson.putLong("PollID", JSONObject.get("poll_id").asLong());
                                // The poll opens with no client and no delivery place, both passed
                                // as 0.
                                polljson.putLong("ClientID", 0);
                                polljson.putLong("DeliveryPlaceID", 0);
                                polljson.putLong("DRC", JSONObject.get("poll_drc").asLong());
                                Fragment fragment = PollViewFragment.newInstance();
                                fragment.setArguments(polljson);
                                ((AppCompatActivity) mContext).getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, fragment, "pollViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            case 44:
                                JsonNode todoLog = optimus.mapperTemp.readTree(items.get(holder.position).get("data").asText());
                                // Shows the entry's "note" text as a notification titled with the
                                // notification string, and opens no screen.
                                Notifications.showNotification(mContext, mContext.getString(ba.optimus.R.string.notification), todoLog.get("note").asText(), 2);
                                break;
                            case 32:
                                Bundle b_ = new Bundle();
                                // Unlike every other branch, the event is identified by the log
                                // entry's own "_id", not by the option uid.
                                b_.putLong("_id", ((ViewHolder) v.getTag())._id);
                                EventEditFragment f_ee = EventEditFragment.newInstance();
                                // The host fragment is passed through a public field, not through
                                // the argument bundle.
                                f_ee.fragment = mFragment;
                                f_ee.setArguments(b_);
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, f_ee, "eventEditFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            // From here on most branches resolve a form id with DL_Forms.GET_id on
                            // the option uid and hand it over through the fragment's public _id
                            // field instead of arguments.
                            case 40:
                                Fragment f_ee_pf = Product_Free_Action_View_Fragment.newInstance();
                                ((Product_Free_Action_View_Fragment) f_ee_pf)._id=DL_Forms.GET_id(holder.uid);
                                ((Product_Free_Action_View_Fragment) f_ee_pf).fragment = mFragment;
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, f_ee_pf, "product_free_action_view_fragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            case 41:
                                Bundle arguments = new Bundle();
                                // This form branch passes the id as an "_id" argument and also
                                // sets the host fragment field.
                                arguments.putLong("_id",DL_Forms.GET_id(holder.uid));

                                ProductDistributionViewFragment f_pdvf = ProductDistributionViewFragment.newInstance();
                                f_pdvf.fragment = mFragment;

                                f_pdvf.setArguments(arguments);

                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, f_pdvf, "productDistributionViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            case 48:

                                PlacementViewFragment placementViewFragment = PlacementViewFragment.newInstance();

                                placementViewFragment._id = DL_Forms.GET_id(holder.uid);
                                placementViewFragment.fragment = mFragment;

                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, placementViewFragment, "placementViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            case 49:
                                DeliveryPlacePlacementViewFragment deliveryPlacePlacementViewFragment = DeliveryPlacePlacementViewFragment.newInstance();

                                deliveryPlacePlacementViewFragment._id = DL_Forms.GET_id(holder.uid);
                                deliveryPlacePlacementViewFragment.fragment = mFragment;
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, deliveryPlacePlacementViewFragment, "deliveryPlacePlacementViewFragment")
                                        .addToBackStack(null)
                                        .commit();

                                break;

                            case 50:
                                DeliveryPlacePriceViewFragment deliveryPlacePriceViewFragment = DeliveryPlacePriceViewFragment.newInstance();

                                deliveryPlacePriceViewFragment._id = DL_Forms.GET_id(holder.uid);
                                deliveryPlacePriceViewFragment.fragment = mFragment;
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, deliveryPlacePriceViewFragment, "deliveryPlacePriceViewFragment")
                                        .addToBackStack(null)
                                        .commit();

                                break;
                            case 80:
                                PromotionSaleViewFragment promotionSaleViewFragment = PromotionSaleViewFragment.newInstance();

                                promotionSaleViewFragment._id = DL_Forms.GET_id(holder.uid);
                                promotionSaleViewFragment.fragment = mFragment;
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, promotionSaleViewFragment, "promotionSaleViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;

                            case 65:
                                PlacementStateViewFragment placementStateViewFragment = PlacementStateViewFragment.newInstance();

                                placementStateViewFragment._id = DL_Forms.GET_id(holder.uid);
                                placementStateViewFragment.fragment = mFragment;
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, placementStateViewFragment, "placementStateViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;

                            case 64:
                                OutOfStockViewFragment outOfStockViewFragment = OutOfStockViewFragment.newInstance();

                                outOfStockViewFragment._id = DL_Forms.GET_id(holder.uid);
                                outOfStockViewFragment.fragment = mFragment;
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, outOfStockViewFragment, "outOfStockViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;

                            case 66:
                                CompetitionActivityViewFragment competitionActivityViewFragment = CompetitionActivityViewFragment.newInstance();

                                competitionActivityViewFragment._id = DL_Forms.GET_id(holder.uid);
                                competitionActivityViewFragment.fragment = mFragment;
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, competitionActivityViewFragment, "competitionActivityViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;

                            // Created with its constructor rather than newInstance, and, as in
                            // case 84, only _id is set and the host fragment field stays unset.
                            case 91:
                                RetailProductActivityViewFragment retailProductActivityViewFragment = new RetailProductActivityViewFragment();

                                retailProductActivityViewFragment._id = DL_Forms.GET_id(holder.uid);

                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, retailProductActivityViewFragment, "retailProductActivityViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;

                            case 84:
                                ExpirationDatesViewFragment expirationDatesViewFragment = ExpirationDatesViewFragment.newInstance();

                                expirationDatesViewFragment._id = DL_Forms.GET_id(holder.uid);
                                ((AppCompatActivity) mContext)
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.container, expirationDatesViewFragment, "ExpirationDatesViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                                break;

                            case 82:
                                // The full form is loaded because the destination depends on its
                                // "document_type_id"; if that key is missing, get returns null and
                                // asLong throws into the catch below.
                                Form form = DL_Forms.GET(DL_Forms.GET_id(holder.uid));

                                // Types 1 and 2 are checked separately; for any other type the tap
                                // has no effect.
                                if (form.data.get("document_type_id").asLong() == 1) // refund
                                {
                                    RefundViewFragment refundViewFragment = RefundViewFragment.newInstance();
                                    refundViewFragment._id = form._id;

                                    ((AppCompatActivity) mContext)
                                            .getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(R.id.container, refundViewFragment, "refundViewFragment")
                                            .addToBackStack(null)
                                            .commit();
                                }

                                if (form.data.get("document_type_id").asLong() == 2) // line of credit
                                {
                                    LineOfCreditViewFragment lineOfCreditViewFragment = LineOfCreditViewFragment.newInstance();
                                    lineOfCreditViewFragment._id = form._id;
                                    ((AppCompatActivity) mContext)
                                            .getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(R.id.container, lineOfCreditViewFragment, "lineOfCreditViewFragment")
                                            .addToBackStack(null)
                                            .commit();
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        // Any failure in a branch, such as a failed cast, a missing JSON key or a
                        // failed lookup, is logged here and the tap is dropped.
                        optimus.AddError("TasksAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });

            // Returning true marks the long press as consumed, so it does not also fire the click.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    return true;
                }
            });
            // The holder has to be in the tag before the first tap, because the click listener
            // reads nothing else.
            convertView.setTag(holder);
        } else {
            // Reused row: the listeners stay in place and only the fields below are rewritten.
            holder = (ViewHolder) convertView.getTag();
        }
        // "data" is a JSON document stored as text inside the entry, so it is parsed on every
        // bind; a missing "data" or "name" key makes get return null and the next call throw into
        // the catch.
        JsonNode data = optimus.mapperTemp.readTree(items.get(position).get("data").asText());
        String sectionName = data.get("name").asText();

        // The entry's own "_id", which only the event branch of the click handler uses.
        holder._id = items.get(position).get("_id").asLong();
        // Kept so the click handler can reread the raw entry for branches that need more than the
        // holder stores.
        holder.position = position;
        // Read back by the click handler to choose the destination.
        holder.SecondID = data.get("option_id").asLong();
            // An absent "option_uid" becomes an empty string rather than null, so the uid lookups
            // get a string in every case.
            holder.uid= data.has("option_uid") ? data.get("option_uid").asText() : "";
        holder.Name = sectionName;
        holder.lit_text.setText(sectionName);
        // "doe" is taken as milliseconds since the epoch and formatted in the device's default
        // time zone.
        holder.lit_sup_text.setText(gDateFormatDataItem.format(new Date(items.get(position).get("doe").asLong())));
        // The object name is optional and shows blank when missing.
        holder.lit_sub_text.setText(data.has("object_name") ? data.get("object_name").asText() : "");
        holder.lit_avatar.setBackgroundResource(R.drawable.round_cell);
            String firstTxt=sectionName;
            // The avatar shows the first two characters of the name, e.g. "Orders" gives "Or"; a
            // name of one character, or an empty one, is shown whole.
            if(sectionName.length()>1)
                firstTxt=sectionName.substring(0, 2);
        holder.lit_avatar.setText(firstTxt);

        // Hidden on every bind, reused rows included.
        holder.lit_header.setVisibility(View.GONE);
        } catch (Exception ex) {
            // Any failure while binding is logged, and the row is shown blank and does nothing on click.
            optimus.AddError("TaskLogAdapter", ex.getMessage(), ex);
            // If inflation or the first lookups failed there is no holder to blank, so a plain
            // empty View is returned instead.
            if (convertView == null || convertView.getTag() == null)
                return new View(parent.getContext());
            ViewHolder failed = (ViewHolder) convertView.getTag();
            // 0 matches no case in the click switch, so a destination left from an earlier bind
            // cannot be opened from this row.
            failed.SecondID = 0L;
            failed.lit_text.setText("");
            failed.lit_sup_text.setText("");
            failed.lit_sub_text.setText("");
            failed.lit_avatar.setText("");
            return convertView;
        }

        return convertView;

    }
}
