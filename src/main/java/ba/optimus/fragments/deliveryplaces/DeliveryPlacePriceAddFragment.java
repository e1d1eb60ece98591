/*
 * Collects competitor product price entries for the current visit's delivery place and saves them
 * together as one form. The entries live in the shared JSON array data, and the inner Adapter
 * shows them in the list. The add button passes a new empty ObjectNode to
 * DeliveryPlacePriceAddProductFragment, and tapping a row passes that row's ObjectNode; either way
 * the child gets a back reference to this fragment. Price edits and the action checkbox write
 * straight into data, using the data index stored in each row's tags. Saving wraps data in a Form,
 * stores it through DL_Forms, locks the visit and pops the back stack; if no visit exists,
 * bindTimers first opens a visit editor.
 */
package ba.optimus.fragments.deliveryplaces;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeliveryPlacePriceAddFragment extends BaseDialogFragment {

    public AppCompatActivity activity;
    public Fragment fragment;
    /**
     * Holds the pending entries, one ObjectNode per row, read for competition_id,
     * competition_name, product_name, zone_name, note, price and action. The adapter, the row
     * listeners and the save handler all index into this same array, so removing an element shifts
     * every later row's index down by one.
     */
    public ArrayNode data = JsonNodeFactory.instance.arrayNode();
    Adapter adapter;
    ListView list;

    public DeliveryPlacePriceAddFragment() {
        // Required empty public constructor
    }

    public static DeliveryPlacePriceAddFragment newInstance() {
        return new DeliveryPlacePriceAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog fragment with a full-screen theme instead of as a floating dialog.
        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cpfs_add, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The close check runs only while unsaved entries remain. A successful save empties
            // data before popping the back stack, so after a save this check is skipped.
            if (data.size() > 0) {
                Common.check_section_is_for_close(getActivity(), this);
            }
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceAddFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            FragmentManager fragmentManager = getChildFragmentManager();

            // Looks up the header fragment by tag first, so a recreated view does not add a second
            // copy. executePendingTransactions attaches it immediately rather than later.
            Fragment frv = fragmentManager.findFragmentByTag("visitInProgressFragment");
            if (frv == null) {
                frv = new VisitInProgressFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.actionBar, frv, "visitInProgressFragment");
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }

            TextView tv = (TextView) getView().findViewById(R.id.tv_header);
            tv.setText(R.string.zone_prices);

            // This screen has nothing to search, so the search button is hidden and the save
            // button is shown.
            getView().findViewById(R.id.btnSearch).setVisibility(View.GONE);

            list = (ListView) getView().findViewById(R.id.list);

            getView().findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // An empty list is refused with a warning, and nothing is stored.
                        if(data == null || data.size() == 0){
                            Notifications.showNotification(getActivity(), "", getString(R.string.data_is_not_defined), 2);
                            return;
                        }
                        // Takes the account and user from optimus.getUser_2() and ties the form to
                        // the visit's delivery place. If there is no visit or no delivery place,
                        // the exception is caught below and only logged. doe is the save time in
                        // epoch milliseconds.
                        Form form = new Form();
                        form.account_id = optimus.getUser_2().account_id;
                        form.user_id = optimus.getUser_2().id;
                        form.data = data;
                        form.for_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
                        form.for_option_id = 18;
                        form.option_id = 50;
                        form.doe = System.currentTimeMillis();

                        // A positive id means the form was stored. Any other value hides the
                        // loading indicator, shows a failure and leaves data untouched, so the
                        // user can press save again.
                        long id = DL_Forms.AddOrUpdate(form);

                        if (id > 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.message_data_saved), 0);
                            // Locks the current visit and passes it back through setVisit. data is
                            // cleared before the pop so that onDestroy skips its close check.
                            optimus.getVisit().Locked = true;
                            optimus.setVisit(optimus.getVisit());
                            data.removeAll();
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            Notifications.hideLoading(getActivity());
                            Notifications.showNotification(getActivity(), "", getString(R.string.message_confirmation_inserted_failed), 1);
                        }
                    }catch (Exception ex){
                        optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the product editor for a new entry, using a fresh empty
                        // ObjectNode. It is added on disposableBagLayout and put on the back
                        // stack, so pressing back returns here.
                        DeliveryPlacePriceAddProductFragment mf = DeliveryPlacePriceAddProductFragment.newInstance();
                        mf.fragment = DeliveryPlacePriceAddFragment.this;
                        mf.item = JsonNodeFactory.instance.objectNode();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.disposableBagLayout, mf, "deliveryPlacePriceAddProductFragment").addToBackStack(null).commit();
                    }catch (Exception ex){
                        optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Builds the list first and then checks for a visit, so the list exists even when a
            // visit editor is opened on top.
            bindData();
            bindTimers();

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Creates a new Adapter over data and sets it on the list. It is called again after a
     * long-press delete, so every row is rebuilt with its index recomputed from data.
     */
    public void bindData(){
        try{
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);
        }catch (Exception ex){
            optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
        }
    }

    /**
     * If no visit is active, shows a warning, sets an empty Visit as current and opens
     * VisitEditFragment over this one, passing this fragment as its mFragment.
     */
    public void bindTimers()
    {
        try{

            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.first_create_visit), 2);
                optimus.setVisit(new Visit());
                VisitEditFragment mf = VisitEditFragment.newInstance();
                mf.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.disposableBagLayout, mf, "visitEditFragment").addToBackStack(null).commit();
            }

        }catch (Exception ex)
        {
            optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the rows of data. mHiddenItems holds data indices that are left out of the list:
     * getCount subtracts them, and getActualIndex maps a list position past them. Each row keeps
     * its data index in holder.position and in the tags of its price field and checkbox.
     */
    private class Adapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public Adapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public final int getCount() {
            // Example: with 5 entries and 1 hidden index, the list shows 4 rows.
            return (data.size() - mHiddenItems.size());
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Converts the list position into a data index before anything reads data.
            position = getActualIndex(position);

            ViewHolderCheckBoxTextBox holder;
            // Listeners are attached only when a view is first inflated. They read the row index
            // from the view's tags when the event fires, so a recycled view still acts on the row
            // it currently shows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_listview_checkbox_textbox, parent, false);
                holder = new ViewHolderCheckBoxTextBox();
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.lit_header = (TextView) convertView.findViewById(R.id.lit_header);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_item_1 = (TextView) convertView.findViewById(R.id.lit_item_1);
                holder.lit_item_2 = (TextView) convertView.findViewById(R.id.lit_item_2);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.txb_quantity = (EditText) convertView.findViewById(R.id.txb_quantity);
                holder.check_box = (CheckBox) convertView.findViewById(R.id.check_box);

                // A tap hands the editor the row's own ObjectNode taken from data, so changes made
                // to it there apply to that entry.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ViewHolderCheckBoxTextBox vh = (ViewHolderCheckBoxTextBox) v.getTag();
                            DeliveryPlacePriceAddProductFragment mf = DeliveryPlacePriceAddProductFragment.newInstance();
                            mf.fragment = DeliveryPlacePriceAddFragment.this;
                            mf.item = (ObjectNode) data.get(vh.position);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.disposableBagLayout, mf, "deliveryPlacePriceAddProductFragment").addToBackStack(null).commit();
                        } catch (Exception ex) {
                            optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
                        }
                    }
                });

                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            ViewHolderCheckBoxTextBox vh = (ViewHolderCheckBoxTextBox) v.getTag();
                            // Deletes the entry at once, with no confirmation, and rebuilds the
                            // adapter because all later entries have shifted down by one.
                            data.remove(vh.position);
                            bindData();
                        } catch (Exception ex) {
                            optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
                        }
                        // Returning true consumes the long press, so the tap listener does not
                        // also fire.
                        return true;
                    }
                });

                ((EditText)convertView.findViewById(R.id.txb_quantity)).addTextChangedListener(new CustomTextWatcher((EditText)convertView.findViewById(R.id.txb_quantity), 0));
                ((CheckBox)convertView.findViewById(R.id.check_box)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Checking the box marks the entry as an action price and sets regular_price
                    // to false; unchecking does the reverse. The two flags therefore always stay
                    // opposite.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Rows are matched by the data index held in the tag, so only the row
                        // shown in this view changes.
                        Long id = (Long)buttonView.getTag();
                        // The loop stops at the index equal to the tag value, which unboxes to a
                        // long. If the tag is past the end of data, nothing is written.
                        for(int i = 0; i < data.size(); i++){
                            if(i == id){
                                ((ObjectNode)data.get(i)).put("action", isChecked);
                                ((ObjectNode)data.get(i)).put("regular_price", !isChecked);
                                break;
                            }
                        }
                    }
                });

                // The holder is stored as the view's tag so that recycled views skip the
                // findViewById calls above.
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolderCheckBoxTextBox) convertView.getTag();
            }

            try{
                holder.position = position;

                // Headers rely on entries of the same competition being next to each other in
                // data. Example: competition_ids 7, 7, 9 show a header on rows 0 and 2 only.
                Long zone_id = data.get(position).get("competition_id").asLong();
                Long zone_id_prev = null;
                if(position > 0){
                    zone_id_prev = data.get(position-1).get("competition_id").asLong();
                }

                // Show the group header only for the first row of each competition
                if(zone_id_prev != null && zone_id_prev.equals(zone_id)){
                    holder.lit_header.setVisibility(View.GONE);
                }else{
                    holder.lit_header.setVisibility(View.VISIBLE);
                    holder.lit_header.setText(data.get(position).get("competition_name").asText());
                }

                holder.check_box.setVisibility(View.VISIBLE);

                String product_name = data.get(position).get("product_name").asText();
                holder.lit_text.setText(product_name);
                holder.lit_sup_text.setText(data.get(position).get("zone_name").asText());
                holder.lit_sub_text.setText(data.get(position).get("note").asText());
                holder.lit_item_1.setText(getActivity().getString(R.string.action));
                holder.lit_item_2.setText(getActivity().getString(R.string.price));
                // The tags are set before setText and setChecked. Those calls fire the watcher and
                // the checkbox listener, which then write back into this row rather than into the
                // row the recycled view showed before.
                holder.txb_quantity.setTag((long) position);
                holder.check_box.setTag((long) position);
                // Setting the text fires CustomTextWatcher, which parses it and stores the price
                // back. An empty or non-numeric price ends in a logged exception.
                holder.txb_quantity.setText(data.get(position).get("price").asText());
                holder.check_box.setChecked(data.get(position).get("action").asBoolean());

                // The avatar is the first two characters of the product name, so "Milk" gives
                // "Mi". A name of one character, or an empty name, is used as it is.
                String avatar = product_name.length() > 1 ? product_name.substring(0, 2) : product_name;
                holder.lit_avatar.setText(avatar);

            }catch (Exception ex){
                optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
            }

            return convertView;
        }

        /**
         * Walks the hidden indices in ascending order and moves the position up by one for each
         * hidden index at or below it. Example: hidden {1, 3}, position 2: 1 ≤ 2 gives 3, then 3 ≤
         * 3 gives 4, so data index 4.
         */
        private int getActualIndex(int position) {
            for (int i : mHiddenItems) {
                if (i <= position) {
                    ++position;
                }
            }
            return position;
        }
    }
    /**
     * Writes the edited text into data at the index held in the EditText's tag. Only type 0, which
     * stores price, does anything, and that is the type the adapter passes.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;
        private int mType;
        public CustomTextWatcher(EditText e, int type) {
            mEditText = e;
            mType = type;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void afterTextChanged(Editable s) {
            try
            {
                // If the text is not a number, including an empty field, parseDouble throws. The
                // exception is logged and the stored price stays as it was.
                Long i = (Long) mEditText.getTag();

                for(int ii=0; ii < data.size();ii++)
                {
                    if(ii == i)
                    {
                        if(mType == 0){
                            double price = Double.parseDouble(mEditText.getText().toString());
                            ((ObjectNode)data.get(ii)).put("price", price);
                        }
                        break;
                    }
                }
            }catch (Exception ex){
                optimus.AddError("DeliveryPlacePriceAddFragment", ex.getMessage(), ex);
            }
        }
    }
}
