/*
 * Shows one saved store audit read-only in a dialog, taking all its data from the public JSON
 * field node, which the caller must fill before the view is created. onViewCreated copies the
 * general fields into text views and a checkbox, takes the products array, and resolves document
 * uids to Document objects. Only then does it create the list and grid adapters, which read
 * products and documents_array. Two header buttons and a ViewPager keep each other in step: a
 * button click changes the page, and a page change re-borders the buttons. A planogram matching
 * the visit and the audit's placement category and type is embedded as a child PlanogramFragment.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Planograms;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.planogram.PlanogramFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.viewholders.ViewHolderCheckBoxSpinner;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class StoreAuditDisplayViewFragment extends BaseDialogFragment
{
    private ViewPager viewPager;
    private TextView btn_general,btn_products;
    private GridView grid_images;

    /**
     * Filled from node's document uids in onViewCreated; ImageAdapter reads this list directly, so
     * it must be complete before the grid adapter is set.
     */
    ArrayList<Document> documents_array= new ArrayList<>();
    /**
     * Starts as an empty array so the product list shows no rows when node has no products key;
     * otherwise it is replaced by the array held inside node.
     */
    private ArrayNode products= JsonNodeFactory.instance.arrayNode();
    private Adapter adapter;
    private ListView list;
    /**
     * Audit data read by onViewCreated and find_planogram; it has to be assigned before the
     * fragment's view is created.
     */
    public ObjectNode node= JsonNodeFactory.instance.objectNode();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,R.style.big_dialog);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_store_audit_display_view, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            ((TextView)getView().findViewById(R.id.txv_header)).setText(ba.optimus.R.string.supplier_audit);
            getView().findViewById(R.id.btn_refresh).setVisibility(View.GONE);

            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.viewPager);
            // viewPagerAdapter does not override destroyItem, whose PagerAdapter default throws,
            // so this limit keeps every page within range and no page is ever destroyed.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(adapter);

            btn_general = getView().findViewById(R.id.btn_general);
            btn_products = getView().findViewById(R.id.btn_products);
            list = getView().findViewById(R.id.list);
            grid_images = getView().findViewById(R.id.grid_images);

            // Swipes reach this listener as well as button clicks, so the border follows whichever
            // page is shown.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position)
                {
                    // Page 0 is the general section and page 1 the products section; any other
                    // position changes nothing.
                    if (position==0)
                    {
                        try
                        {
                            // Clearing the other button's background first leaves exactly one
                            // bordered button.
                            btn_products.setBackgroundResource(0);
                            set_border(btn_general);
                            getView().findViewById(R.id.scv_general).setVisibility(View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                            optimus.AddError("StoreAuditDisplayViewFragment onPageSelected",e.getMessage(),e);
                        }
                    }
                    else if (position==1)
                    {
                        try
                        {
                            btn_general.setBackgroundResource(0);
                            set_border(btn_products);
                            getView().findViewById(R.id.rly_products).setVisibility(View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                            optimus.AddError("StoreAuditDisplayViewFragment onPageSelected",e.getMessage(),e);
                        }
                    }
                }
                @Override
                public void onPageScrollStateChanged(int state) {}
            });

            // setCurrentItem also fires onPageSelected, so the border is set both here and in that
            // listener, with the same result.
            btn_general.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        btn_products.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(view);
                    }
                    catch (Exception e)
                    {
                        optimus.AddError("StoreAuditDisplayViewFragment btn_general",e.getMessage(),e);
                    }
                }
            });

            btn_products.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        btn_general.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(view);
                    }
                    catch (Exception e)
                    {
                        optimus.AddError("StoreAuditDisplayViewFragment btn_products",e.getMessage(),e);
                    }
                }
            });

            // Each key is read only when present; a missing key leaves its view as inflated.
            if (node!=null)
            {
                if (node.get("note")!=null)
                    ((TextView)getView().findViewById(R.id.edt_note)).setText(node.get("note").asText());

                if (node.get("placement_attribute_name")!=null)
                    ((TextView)getView().findViewById(R.id.edt_placement)).setText(node.get("placement_attribute_name").asText());

                if (node.get("shelf_by_planogram")!=null)
                    ((CheckBox)getView().findViewById(R.id.cbox_shelf)).setChecked(node.get("shelf_by_planogram").asBoolean());

                if (node.get("posm_implementation_name")!=null)
                    ((TextView)getView().findViewById(R.id.edt_posm)).setText(node.get("posm_implementation_name").asText());

                // The cast expects a JSON array; any other node type throws, and the outer catch
                // then skips the rest of the setup.
                if (node.get("products")!=null)
                    products= (ArrayNode) node.get("products");

                if (node.get("documents")!=null)
                {
                    // Each entry is a document uid: the local document store is tried first, then
                    // the current form's in-memory documents, and a uid found in neither is
                    // skipped.
                    for (JsonNode item : node.get("documents"))
                    {
                        if (DL_Documents.GET_BY_uid(item.asText())!=null)
                        {
                            documents_array.add(DL_Documents.GET_BY_uid(item.asText()));
                        }
                        else
                        {
                            // Stops at the first document with the same uid, so each uid adds at
                            // most one entry.
                            for (Document document:optimus.getForm().documents)
                            {
                                if (item.asText().equals(document.uid))
                                {
                                    documents_array.add(document);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The final section keeps its layout visibility unless final_note exists, in which
                // case it is shown and filled.
                if (node.get("final_note")!=null)
                    getView().findViewById(R.id.scv_final).setVisibility(View.VISIBLE);

                if (node.get("final_note")!=null)
                    ((TextView)getView().findViewById(R.id.edt_final_note)).setText(node.get("final_note").asText());

                // need_corrections picks one of two fixed texts; when the key is absent,
                // edt_corrections is left unchanged.
                if (node.get("need_corrections")!=null && node.get("need_corrections").asBoolean()==true)
                    ((TextView)getView().findViewById(R.id.edt_corrections)).setText("Potrebne korekcije");

                if (node.get("need_corrections")!=null && node.get("need_corrections").asBoolean()==false)
                    ((TextView)getView().findViewById(R.id.edt_corrections)).setText("Nisu potrebne korekcije");
            }

            // The adapters are created only after products and documents_array are set, since both
            // read those fields whenever rows are drawn.
            this.adapter=new Adapter(getActivity());
            list.setAdapter(this.adapter);

            grid_images.setAdapter(new ImageAdapter(getActivity()));
            grid_images.setFocusable(false);

            // Runs last, and returns early when there is no visit or placement ids, leaving the
            // planogram container as laid out.
            find_planogram();
        }
        catch (Exception e)
        {
            optimus.AddError("StoreAuditDisplayViewFragment onViewCreated",e.getMessage(),e);
        }
    }

    /**
     * Draws the border drawable behind a header button without shifting its text.
     */
    private void set_border(View view)
    {
        try
        {
            int paddingTop= view.getPaddingTop();
            int paddingLeft= view.getPaddingLeft();
            int paddingRight= view.getPaddingRight();
            int paddingBottom= view.getPaddingBottom();

            // Setting a background can replace the view's padding with the drawable's, so the four
            // saved values are put back right after.
            view.setBackgroundResource(R.drawable.border);
            view.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
        }
        catch (Exception e)
        {
            optimus.AddError("StoreAuditDisplayViewFragment set_border",e.getMessage(),e);
        }
    }

    /**
     * Looks up the planogram for the current visit and the audit's placement, and embeds it when
     * it has documents.
     */
    private void find_planogram()
    {
        try
        {
            if (optimus.getVisit()==null)
                return;

            if (node.get("placement_category_id")==null || node.get("placement_type_id")==null)
                return;

            // Arguments are the visit's ItemID and OptionID, a fixed 0, and the placement category
            // and type ids from node; only the first returned row is used.
            Cursor cursor= DL_Planograms.GET(optimus.getVisit().ItemID,optimus.getVisit().OptionID,0L,node.get("placement_category_id").asLong(),node.get("placement_type_id").asLong());
            if (cursor!=null && cursor.moveToFirst())
            {
                // The row's documents column holds a JSON array; an empty array hides the
                // container, just as a missing row does.
                ArrayNode array = (ArrayNode) optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("documents")));
                if (array.size()>0)
                {
                    getView().findViewById(R.id.pep_fragment).setVisibility(View.VISIBLE);
                    FragmentManager fragmentManager = getChildFragmentManager();
                    PlanogramFragment fragment = new PlanogramFragment();
                    fragment.documents = array;
                    // The child fragment gets the parsed array and the row's id before it is
                    // added.
                    fragment.id = cursor.getLong(cursor.getColumnIndex("id"));

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.pep_fragment, fragment, "planogramFragment");
                    fragmentTransaction.commit();
                    // Runs the add at once instead of leaving it for a later main-loop pass.
                    fragmentManager.executePendingTransactions();
                }
                else
                {
                    getView().findViewById(R.id.pep_fragment).setVisibility(View.GONE);
                }
            }
            else
            {
                getView().findViewById(R.id.pep_fragment).setVisibility(View.GONE);
            }

            cursor.close();
        }
        catch (Exception e)
        {
            optimus.AddError("StoreAuditDisplayViewFragment check_planogram",e.getMessage(),e);
        }
    }

    /**
     * Serves the views already declared inside the ViewPager as its pages, so the page count
     * equals the child count and nothing is inflated.
     */
    private class viewPagerAdapter extends PagerAdapter
    {
        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            // Each page object is the view itself, so identity is the match.
            return view==o;
        }
        @Override
        public Object instantiateItem(ViewGroup container,int position)
        {
            // Returns the existing child without adding it to the container, because it is already
            // there.
            return viewPager.getChildAt(position);
        }
        @Override
        public int getCount()
        {
            return viewPager.getChildCount();
        }
    }

    /**
     * Grid of the audit's document images, one cell per entry of documents_array.
     */
    private class ImageAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context)
        {
            this.context=context;
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount()
        {
            return documents_array.size();
        }
        @Override
        public Object getItem(int position)
        {
            return position;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A fresh cell is inflated on every call and convertView is not reused, so no earlier
            // image or click listener carries over.
            convertView = mInflater.inflate(R.layout.item_grid_image_view, parent, false);

            try
            {
                // Documents with image bytes are decoded locally and scaled to fit a 240 by 240
                // box; the others are fetched from the image service by DocumentID and ItemID at a
                // height of 128.
                if (documents_array.get(position).image!=null && documents_array.get(position).image.length>0)
                {
                    Glide.with(context)
                            .load(documents_array.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into( ((ImageView)convertView.findViewById(R.id.img)));
                }
                else
                {
                    data_fetcher.load_from_response(context, convertView.findViewById(R.id.img), optimus.URL_Image +"GET?param={\"id\":"+documents_array.get(position).DocumentID+",\"item_id\":"+documents_array.get(position).ItemID+",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }

                // The cell position is stored as the content description so the click handler can
                // read it back; it must stay a plain integer string for parseInt.
                convertView.findViewById(R.id.img).setContentDescription(Integer.toString(position));
                convertView.findViewById(R.id.img).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        int position= Integer.parseInt(view.getContentDescription().toString());

                        Bundle bundle=new Bundle();
                        bundle.putLong("_id",documents_array.get(position)._id);
                        // ImageFragment gets the local _id and the image bytes, or an empty array
                        // when the document has no bytes.
                        bundle.putByteArray("image",documents_array.get(position).image!=null && documents_array.get(position).image.length>0?documents_array.get(position).image:new byte[0]);

                        ImageFragment fragment= new ImageFragment();
                        fragment.setArguments(bundle);
                        fragment.show(getActivity().getSupportFragmentManager(),"imageFragment");
                    }
                });
            }
            catch (Exception e)
            {
                optimus.AddError("StoreAuditDisplayViewFragment getView",e.getMessage(),e);
            }
            return convertView;
        }
    }

    /**
     * Read-only list of the audit's products showing name, quantity and price, with positions
     * mapped through a set of hidden indexes.
     */
    private class Adapter extends BaseAdapter
    {
        /**
         * Indexes into products to leave out; kept sorted because getActualIndex walks them in
         * ascending order.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<>();
        private LayoutInflater mInflater;
        private Context context;

        public Adapter(Context context)
        {
            this.context=context;
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public final int getCount()
        {
            // Visible rows are products minus hidden ones; for example, 5 products with 1 hidden
            // give 4 rows.
            return products.size()-mHiddenItems.size();
        }
        @Override
        public Object getItem(int position)
        {
            return position;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Position in the list, which differs from the index into products once items are
            // hidden.
            final int real_position = getActualIndex(position);
            ViewHolderCheckBoxSpinner holder;

            // Rows are recycled: the holder and the read-only setup are made once per inflated
            // row, then taken back from the tag.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_list_checkbox_spinner, parent, false);

                holder = new ViewHolderCheckBoxSpinner();
                holder.lit_text = convertView.findViewById(R.id.lit_text);
                TextView edt_1 = convertView.findViewById(R.id.edt_1);
                holder.txb_quantity = convertView.findViewById(R.id.txb_quantity);
                holder.txb_quantity_2 = convertView.findViewById(R.id.txb_quantity_2);
                holder.lit_sub_text = convertView.findViewById(R.id.lit_sub_text);

                ((TextView) convertView.findViewById(R.id.edt_1)).setText(getString(R.string.quantity));
                ((TextView) convertView.findViewById(R.id.edt_2)).setText(getString(R.string.price));

                // Quantity and price are shown but cannot be edited.
                holder.txb_quantity.setEnabled(false);
                holder.txb_quantity_2.setEnabled(false);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolderCheckBoxSpinner) convertView.getTag();
            }

            try
            {
                holder.position=real_position;
                // A product missing name, quantity, price or replacement_article throws here; the
                // catch logs it, and a recycled row keeps the text it had before.
                String name=products.get(real_position).get("name").asText();

                holder.lit_text.setText(name);
                holder.txb_quantity.setText(products.get(real_position).get("quantity").asText());
                holder.txb_quantity_2.setText(products.get(real_position).get("price").asText());

                if (products.get(real_position).get("replacement_article").asBoolean())
                {
                    holder.lit_sub_text.setText(getString(R.string.replacement_product));
                }
                else
                {
                    // Cleared explicitly so that a recycled row does not keep the replacement
                    // label of the product it showed before.
                    holder.lit_sub_text.setText("");
                }
            }
            catch (Exception e)
            {
                optimus.AddError("StoreAuditDisplayViewFragment Adapter",e.getMessage(),e);
            }
            return convertView;
        }
        // Maps a visible position to its index in products, skipping hidden items.
        private int getActualIndex(int position)
        {
            // Worked example: with hidden {1, 3} and position 2, 1 <= 2 gives 3, then 3 <= 3 gives
            // 4, so row 2 shows products[4].
            int actualIndex = position;
            for (int hiddenIndex : mHiddenItems)
            {
                if (hiddenIndex <= actualIndex)
                {
                    actualIndex += 1;
                }
                else
                {
                    // Later hidden indexes are larger, so once one lies past the current index
                    // none of the rest can shift it.
                    break;
                }
            }
            return actualIndex;
        }
    }
}
