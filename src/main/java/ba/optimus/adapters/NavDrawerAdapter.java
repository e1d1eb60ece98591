/*
 * Renders navigation drawer entries of two kinds, menu items and section headers, and picks the
 * layout from each entry's type. Menu rows can carry a count badge. get_totals loads a JSON object
 * of totals from DL_Reports into a field, and each later getItemView looks up the key that matches
 * the item id in it. Both row kinds reuse recycled views through a holder stored in the view tag.
 * getItemViewType and getViewTypeCount tell the list which recycled views fit which rows.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Reports;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.NavMenuItem;
import ba.optimus.helpers.NavMenuSection;
import ba.optimus.interfaces.NavDrawerItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {
    LayoutInflater inflater;
    /**
     * Totals from the last successful get_totals call; while this is null, every menu row shows a
     * visible '0' badge.
     */
    JSONObject jsonObject = null;

    public NavDrawerAdapter(Context context, int resource, ArrayList<NavDrawerItem> data) {
        super(context, resource, data);
        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final NavDrawerItem menuItem = this.getItem(position);

        // type 1 is a menu item, anything else a section header
        return menuItem.getType() == NavMenuItem.ITEM_TYPE ? getItemView(convertView, parent, menuItem) : getSectionView(convertView, parent, menuItem);
    }

    public View getItemView(View convertView, ViewGroup parentView, NavDrawerItem navDrawerItem) {

        NavMenuItem menuItem = (NavMenuItem)navDrawerItem;

        NavMenuItemHolder navMenuItemHolder = null;

        // A view is inflated and a holder created only when the list offers no recycled view;
        // otherwise the holder is read back from the tag below. Because getItemViewType separates
        // the two kinds, a recycled view here comes from another menu row, so the cast to
        // NavMenuItemHolder holds.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nav_row_item, parentView, false);
            TextView labelView = (TextView)convertView.findViewById(R.id.row_title);
            TextView infoView = (TextView)convertView.findViewById(R.id.row_info);
            TextView imageView = (TextView)convertView.findViewById(R.id.row_img);
            navMenuItemHolder = new NavMenuItemHolder();
            navMenuItemHolder.labelView = labelView;
            navMenuItemHolder.infoView = infoView;
            convertView.setTag(navMenuItemHolder);
        }

        if (navMenuItemHolder == null) {
            navMenuItemHolder = (NavMenuItemHolder)convertView.getTag();
        }

        navMenuItemHolder.id = menuItem.getId();
        navMenuItemHolder.labelView.setText(menuItem.getLabel());
        // Visibility and text are reset on every bind, because the view may be recycled from a row
        // whose badge was hidden.
        navMenuItemHolder.infoView.setVisibility(View.VISIBLE);
        navMenuItemHolder.infoView.setText("0");

        // A missing key makes getDouble throw. The exception is swallowed, and the badge stays
        // visible with the '0' set above.
        try {
            if (jsonObject != null) {
                double number = 0;
                // Each listed id maps to one key in the totals. Id 212 is forced to zero, and any
                // unlisted id hides the badge. In both of those cases number stays zero, so the
                // check below hides the badge as well.
                switch (menuItem.getId()) {
                    case 201:
                        number = jsonObject.getDouble("client_count"); break;
                    case 202:
                        number = jsonObject.getDouble("order_count"); break;
                    case 203:
                        number = jsonObject.getDouble("product_count"); break;
                    case 204:
                        number = jsonObject.getDouble("visit_count"); break;
                    case 205:
                        number = jsonObject.getDouble("draft_count"); break;
                    case 206:
                        number = jsonObject.getDouble("workflow_count"); break;
                    case 207:
                        number = jsonObject.getDouble("document_count"); break;
                    case 208:
                        number = jsonObject.getDouble("location_count"); break;
                    case 209:
                        number = jsonObject.getDouble("distributor_count"); break;
                    case 210:
                        number = jsonObject.getDouble("poll_log_count"); break;
                    case 211:
                        number = jsonObject.getDouble("proposal_count"); break;
                    case 212:
                        number = 0; break;
                    case 213:
                        number = jsonObject.getDouble("task_count"); break;
                    case 214:
                        number = jsonObject.getDouble("product_placement_count");  break;
                    case 215:
                        number = jsonObject.getDouble("placement_count");  break;
                    case 216:
                        number = jsonObject.getDouble("product_price_count");  break;
                    case 217:
                        number = jsonObject.getDouble("event_count"); break;
                    case 218:
                        number = jsonObject.getDouble("promotional_material_count"); break;
                    case 219:
                        number = jsonObject.getDouble("free_product_count"); break;
                    case 220:
                        number = jsonObject.getDouble("distribution_index_count"); break;
                    case 223:
                        number = jsonObject.getDouble("manifest_count"); break;
                    case 225:
                        number = jsonObject.getDouble("out_of_stock_count"); break;
                    case 226:
                        number = jsonObject.getDouble("placement_state_count"); break;
                    case 227:
                        number = jsonObject.getDouble("competition_activity_count"); break;
                    case 230:
                        number = jsonObject.getDouble("expense_count"); break;
                    case 232:
                        number = jsonObject.getDouble("record_count"); break;
                    case 501:
                        number = jsonObject.getDouble("activity_log_count"); break;
                    case 1002:
                        number = jsonObject.getDouble("announcement_count"); break;
                    default: navMenuItemHolder.infoView.setVisibility(View.GONE);
                }

                // Only positive counts are shown, formatted by Common.GenerateFormat. For example,
                // order_count 12 for id 202 shows a formatted 12, while 0 hides the badge.
                if (number > 0)
                    navMenuItemHolder.infoView.setText(Common.GenerateFormat(number));
                else
                    navMenuItemHolder.infoView.setVisibility(View.GONE);
            }}
        catch (Exception ex)
        {
        }

        return convertView;
    }

    public View getSectionView(View convertView, ViewGroup parentView, NavDrawerItem navDrawerItem ){
        try {
            // Section entries are expected to be NavMenuSection. Any exception inside this block
            // is swallowed, and convertView is returned in whatever state it had reached.
            NavMenuSection menuSection = (NavMenuSection)navDrawerItem;

            NavMenuSectionHolder navMenuSectionHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.nav_section_item, parentView, false);

                TextView labelView = (TextView)convertView.findViewById(R.id.section_title);
                navMenuSectionHolder = new NavMenuSectionHolder();
                navMenuSectionHolder.labelView = labelView;

                convertView.setTag(navMenuSectionHolder);
            }

            if (navMenuSectionHolder == null)
                navMenuSectionHolder = (NavMenuSectionHolder)convertView.getTag();

            navMenuSectionHolder.labelView.setText(menuSection.getLabel());
        }
        catch (Exception ex)
        {
            //TODO INSERT EXCEPTION
        }
        return convertView;

    }

    /**
     * The entry's own type is used as the view type. ListView requires it to lie between 0 and
     * getViewTypeCount() - 1, so entry types must be 0 or 1.
     */
    public int getItemViewType(int position) {
        return this.getItem(position).getType();
    }

    /**
     * Whether a row can be clicked is decided by each entry's own isEnabled, so entries such as
     * section headers can be left inert.
     */
    public boolean isEnabled(int position) {
        return this.getItem(position).isEnabled();
    }

    /**
     * Replaces the totals read by getItemView. Rows show the new values only when they are next
     * rebound, and a failure here leaves the previous totals in place.
     */
    public void get_totals (){
        try{
                    this.jsonObject = DL_Reports.get_totals();
            }
        catch (Exception ex){
                //TODO INSERT EXCEPTION
            }
    }

    public int getViewTypeCount(){
        return 2;
    }

    private class NavMenuSectionHolder {
        private TextView labelView;

    }
    /**
     * id holds the menu id of the row last bound to this view, alongside the two text views reused
     * on rebind.
     */
    public static class NavMenuItemHolder {
        public Integer id;
        public TextView infoView;
        public TextView labelView;
    }

}
