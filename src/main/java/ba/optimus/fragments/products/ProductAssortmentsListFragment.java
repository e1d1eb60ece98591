/*
 * Shows a full-screen dialog that lists the assortments stored locally for the current order's
 * delivery place, with an "all products" entry added at the top. Tapping a row broadcasts
 * ASSORTMENT_SELECTED with that row's id, name and data, then dismisses the dialog. onDismiss then
 * restarts the loader of the caller held in fragment when that caller is a products list or
 * catalog. The inner Adapter reads its rows straight from the JSON array by position.
 */
package ba.optimus.fragments.products;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

public class ProductAssortmentsListFragment extends BaseDialogFragment {
    ListView list;
    Adapter adapter;
    /**
     * Caller to refresh on dismissal, set by whoever opens this dialog; null refreshes nothing.
     */
    public Fragment fragment = null;
    static ProductAssortmentsListFragment newInstance() {
        return new ProductAssortmentsListFragment();
    }

    List<Long> assortments = new ArrayList<Long>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {

            if (fragment instanceof ProductsFragment) {
                ((ProductsFragment) fragment).restartLoader();

            }
            if (fragment instanceof ProductsCatalogFragment) {
                ((ProductsCatalogFragment) fragment).restartLoader();

            }
        } catch (Exception ex) {
            optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // Delivery place id 0 is used when the current order has none.
            ArrayNode data = DL_Products.GET_Assortments(optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L);
            // Synthetic first row with assortment_id 0, standing for all products. It carries
            // every field the adapter reads, so it renders as optional with 0 products.
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            node.put("assortment_id", 0L);
            node.put("name", getString(R.string.allProducts));
            node.put("mandatory", false);
            node.put("products_count", 0);
            node.put("data", "{}");
            // Inserting at 0 shifts every stored assortment down one position, and the adapter's
            // positions index this combined array.
            data.insert(0, node);
            adapter = new Adapter(getActivity(), data);
            list = (ListView) getView().findViewById(R.id.list);
            list.setAdapter(adapter);
        } catch (Exception ex) {
            optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Adapter over a JSON array of assortment objects. Each element needs name, mandatory,
     * products_count and assortment_id, or getView fails for that row and the error is logged.
     */
    class Adapter extends BaseAdapter {
        private JsonNode items;
        private LayoutInflater li;
        private Context mContext;

        public Adapter(Context context, JsonNode items) {
            this.items = items;
            this.mContext = context;
            this.li = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the JSON element, so code that needs the row must
            // index items.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            View rowView = view;
            ViewHolder holder;
            try {

                // A row is inflated and given its click listener only once; recycled rows reuse
                // both through the ViewHolder tag.
                if (rowView == null) {
                    LayoutInflater inflater = li;
                    rowView = inflater.inflate(R.layout.item_2_line_icon, viewgroup, false);
                    holder = new ViewHolder();
                    holder.lit_avatar = (TextView) rowView.findViewById(R.id.lit_avatar);
                    holder.lit_text = (TextView) rowView.findViewById(R.id.lit_text);
                    holder.lit_sup_text = (TextView) rowView.findViewById(R.id.lit_sup_text);
                    holder.lit_sub_text = (TextView) rowView.findViewById(R.id.lit_sub_text);

                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The position comes from the avatar's tag, which is rewritten on
                                // every bind. A recycled row therefore reports the row it
                                // currently shows, not the one it was created for.
                                int i = (int) v.findViewById(R.id.lit_avatar).getTag();

                                ObjectNode it = JsonNodeFactory.instance.objectNode();
                                it.put("assortment_id", items.get(i).get("assortment_id").asLong());
                                it.put("name", items.get(i).get("name").asText());
                                // The data node is copied as is; for the all-products row it is
                                // the string "{}".
                                it.put("data", items.get(i).get("data"));
                                Common.send_broadcast("ASSORTMENT_SELECTED", it, null);

                                // Dismissing after the broadcast triggers onDismiss, which
                                // refreshes the caller.
                                dismiss();

                            } catch (Exception ex) {
                                optimus.AddError("Adapter Item click", ex.getMessage(), ex);
                            }
                        }
                    });

                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) rowView.getTag();
                }

                String name = items.get(i).get("name").asText();
                holder.lit_text.setText(name.toUpperCase());

                String mandatory = items.get(i).get("mandatory").asBoolean() ? getString(R.string.mandatory) : getString(R.string.optional);
                holder.lit_sup_text.setText(getString(R.string.assortment) + ": " + mandatory);

                // The count is read as a double and formatted by Common.GenerateFormat before
                // being shown.
                String products_count = Common.GenerateFormat(items.get(i).get("products_count").asDouble());
                holder.lit_sub_text.setText(getString(R.string.products) + ": " + products_count);

                // The avatar shows the first two characters of the name, so "Drinks" gives "Dr". A
                // one-character or empty name is shown whole.
                String avatarString = name;
                if (avatarString.length() > 1) {
                    avatarString = avatarString.substring(0, 2);
                }
                holder.lit_avatar.setText(avatarString);
                holder.lit_avatar.setTag(i);

                // The assortment id is stored on the holder alongside the views.
                holder.ID = items.get(i).get("assortment_id").asLong();
            } catch (Exception ex) {
                optimus.AddError(Adapter.class.getSimpleName(), ex.getMessage(), ex);
                return null;
            }
            return rowView;
        }
    }
}
