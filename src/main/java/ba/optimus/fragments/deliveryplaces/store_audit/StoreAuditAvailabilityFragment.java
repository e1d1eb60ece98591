/*
 * Shows the availability entries of the current store-audit form as a list in a dialog-styled
 * fragment and opens a detail or add screen on top of it. bindData reads the "availabilities"
 * array from optimus.getForm(), but only when the form's option_id matches OptionID, and hands it
 * to the inner Adapter by replacing the shared availabilities field. The edit button opens
 * StoreAuditAvailabilityAddFragment, and an RxBus message "STORE_AUDIT_AVAILABILITY_ADDED"
 * triggers bindData again so new entries appear. Tapping a row passes that entry's ObjectNode to
 * StoreAuditAvailabilityViewFragment before its transaction commits.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

public class StoreAuditAvailabilityFragment extends BaseDialogFragment {

    /**
     * Compared with the current form's option_id in bindData and passed to
     * Common.setEditButtonVisibility, so the list binds only for a form whose option_id equals
     * this value.
     */
    long OptionID = 92;
    /**
     * Set by the caller and only read in the instanceof test in onViewCreated; when it is a
     * StoreAuditViewFragment the edit button keeps the visibility given by the layout.
     */
    public Fragment mFragment;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    Adapter adapter;
    /**
     * Starts as an empty array so the adapter methods have something to read before bindData swaps
     * in the form's array.
     */
    private ArrayNode availabilities = JsonNodeFactory.instance.arrayNode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog_No_Animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_general_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            list = (ListView) getView().findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            // Pull-to-refresh is switched off; refreshing happens through the RxBus message
            // instead.
            swipeRefreshLayout.setEnabled(false);
            getView().findViewById(R.id.navigation_layout_add).setVisibility(View.GONE);
            getView().findViewById(R.id.lit_navigation).setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.lit_navigation)).setText(getString(R.string.availability));

            if(!(this.mFragment instanceof StoreAuditViewFragment))
                getView().findViewById(R.id.img_edit).setVisibility(Common.setEditButtonVisibility(OptionID));
            // The listener is attached whether or not the button is visible; the add screen is
            // added over content_frame with a back-stack entry, so Back returns to this list.
            getView().findViewById(R.id.img_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    StoreAuditAvailabilityAddFragment fragment = new StoreAuditAvailabilityAddFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "storeAuditAvailabilityAddFragment").addToBackStack(null).commit();
                }
            });

            // Binds once right away, then subscribes so later additions rebind the same way.
            bindData();

            RxBus.subscribe(0, this, new Consumer<Object>()
            {
                @Override
                public void accept(Object object)
                {
                    try
                    {
                        // The event can arrive after this fragment is detached, when getView() in
                        // bindData would no longer return the layout, so it is ignored then.
                        if (!isAdded()) return;
                        EventData publisher = (EventData) object;

                        if ("STORE_AUDIT_AVAILABILITY_ADDED".equals(publisher.message))
                        {
                            bindData();
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("StoreAuditAddFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            optimus.AddError("StoreAuditAvailabilityFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing if there is no form or the form belongs to another option. An empty array shows
     * the no-data layout; otherwise it hides that layout and sets a fresh Adapter. Any exception,
     * such as a missing "availabilities" key, is logged through optimus.AddError.
     */
    public void bindData()
    {
        try
        {
            if(optimus.getForm() == null || optimus.getForm().option_id != OptionID)
                return;

            availabilities = (ArrayNode)optimus.getForm().data.get("availabilities");
            if(availabilities.size() == 0)
            {
                getView().findViewById(R.id.no_data_layout).setVisibility(View.VISIBLE);
            }
            else
            {
                //set views
                getView().findViewById(R.id.no_data_layout).setVisibility(View.GONE);
                //bind list
                adapter = new Adapter(getActivity());
                // A new Adapter is set each time so the ListView redraws from the array just read
                // into availabilities.
                list.setAdapter(adapter);
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("StoreAuditAvailabilityFragment bindData", ex.getMessage(), ex);
        }
    }

    private class Adapter extends BaseAdapter
    {

        private LayoutInflater mInflater;
        private Context context;
        private SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
        /**
         * Sorted ascending because getActualIndex walks it in order and stops at the first hidden
         * index above the position.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public Adapter(Context context)
        {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount()
        {
            // Rows shown equal entries minus hidden ones, e.g. 6 entries with 2 hidden give 4
            // rows.
            return availabilities.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps a visible row to an index in availabilities by stepping over each hidden index at
         * or below it; with hidden {1, 4}, row 3 becomes 4 after passing 1, then 5 after passing
         * 4, so rows 0..3 map to 0, 2, 3, 5.
         */
        private int getActualIndex(int position) {
            for (int hiddenId : mHiddenItems) {
                if (hiddenId <= position) {
                    position++;
                } else {
                    break;
                }
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int result = getActualIndex(position);
            if (convertView == null)
            {
                // Views are inflated and their holder filled only when there is no recycled view;
                // recycled views reuse the holder stored in their tag.
                convertView = mInflater.inflate(R.layout.fragment_record_layout_multi_text_view, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_header = (TextView) convertView.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) convertView.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) convertView.findViewById(R.id.lit_sup_total);
                holder.lit_total = (TextView) convertView.findViewById(R.id.lit_total);

                // Created once per inflated row, so it reads the index from the tagged holder at
                // click time rather than capturing this call's position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            StoreAuditAvailabilityViewFragment fragment = new StoreAuditAvailabilityViewFragment();
                            // The entry node is set on the new fragment before commit, so its
                            // onViewCreated can read it.
                            fragment.node = (ObjectNode) availabilities.get(holder.position);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "storeAuditAvailabilityViewFragment").addToBackStack(null).commit();
                        }
                        catch (Exception ex)
                        {
                            optimus.AddError("StoreAuditAvailabilityFragment Adapter", ex.getMessage(), ex);
                        }
                    }
                });
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();;
            try
            {
                // Refreshed on every bind so a recycled row's click opens the entry it currently
                // shows.
                holder.position = result;
                String initials = availabilities.get(result).get("user_name").asText();
                holder.lit_text.setText(initials);
                // The doe value is read as milliseconds since the epoch and shown as
                // day.month.year.
                long tmpLong = availabilities.get(position).get("doe").asLong();
                Date tmp = new Date(tmpLong);
                tmp.setTime(tmpLong);
                holder.lit_sup_text.setText(gDateFormatDataItem.format(tmp).toString());
                holder.lit_sub_text.setText(availabilities.get(position).get("note").asText());

                // The background is reset first because the view may be recycled; an entry without
                // "need_corrections" keeps this one, true switches it to the other-days shape and
                // false to the out-of-stock shape.
                holder.lit_avatar.setBackgroundResource(R.drawable.shape_article_online);
                if(availabilities.get(result).get("need_corrections") != null && availabilities.get(result).get("need_corrections").asBoolean())
                {
                    holder.lit_avatar.setBackgroundResource(R.drawable.shape_article_other_days);
                }
                if(availabilities.get(result).get("need_corrections") != null && !availabilities.get(result).get("need_corrections").asBoolean())
                {
                    holder.lit_avatar.setBackgroundResource(R.drawable.shape_article_out_of_stock);
                }

                // The avatar shows at most two characters, e.g. "Ana" becomes "An"; one character
                // or an empty name is shown as is.
                if(initials.length() > 1)
                {
                    initials = initials.substring(0, 2);
                }

                holder.lit_avatar.setText(initials);
                holder.lit_header.setVisibility(View.GONE);

            }
            catch (Exception ex)
            {
                // An error leaves the row partly filled but still returns it, so the list keeps
                // drawing.
                optimus.AddError("StoreAuditAvailabilityFragment Adapter", ex.getMessage(), ex);
            }
            return convertView;
        }
    }

}
