/*
 * Shows one saved product-distribution form, loaded by its local _id from DL_Forms, as a list of
 * products marked checked or unchecked, with buttons to edit it, delete it or open its comment
 * thread. onViewCreated reads the arguments and loads the form, whose option_id and object_id
 * replace the argument values. It then wires the buttons and calls getComments and bindData. The
 * adapter reads the products field directly on every call, so rows always reflect the current
 * array. Editing pops this view and opens ProductDistributionAddFragment with the same products
 * array, CategoryID and parent fragment.
 */
package ba.optimus.fragments.products.distribution;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

public class ProductDistributionViewFragment extends BaseDialogFragment {

    /**
     * Parent list fragment; it is passed unchanged to the add fragment when editing.
     */
    public Fragment fragment = null;
    /**
     * Starts as an empty array, so the list shows no rows when no form is found; otherwise it is
     * replaced by the form's products array.
     */
    public ArrayNode products  = JsonNodeFactory.instance.arrayNode();
    ListView list;
    Adapter adapter;
    /**
     * Local row id of the form to show; stays 0 when no _id argument is given.
     */
    Long _id = 0L;
    Long OptionID = 0L;
    Long ObjectID = 0L;
    Long CategoryID = 0L;
    RelativeLayout btn_comments;
    TextView lit_comments_count;

    private Form form;

    public static ProductDistributionViewFragment newInstance()
    {
        return new ProductDistributionViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.product_distribution_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null && getArguments().get("_id") != null)
                _id = getArguments().getLong("_id", 0);

            if (getArguments() != null && getArguments().get("OptionID") != null)
                OptionID = getArguments().getLong("OptionID");

            if (getArguments() != null && getArguments().get("ObjectID") != null)
                ObjectID = getArguments().getLong("ObjectID");

            list = (ListView) getView().findViewById(R.id.list);

            // When no form is returned, products, CategoryID and the ids keep their default or
            // argument values.
            form = DL_Forms.GET(_id);

            if (form!=null)
            {
                // products is the node stored in the form data itself, and that same node is later
                // handed to the add fragment for editing.
                products = (ArrayNode)form.data.get("products");

                // category_id is optional and defaults to 0; option_id and object_id are read
                // without a presence check and replace any argument values.
                CategoryID = (form.data.has("category_id")) ? form.data.get("category_id").asLong() : 0L;
                OptionID = form.data.get("option_id").asLong();
                ObjectID = form.data.get("object_id").asLong();
            }

            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);
            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ThreadFragment threadFragment = ThreadFragment.newInstance();
                        // The comment thread is addressed by the form's form_id with type 3 and
                        // option 41, sent from the current user.
                        threadFragment.sender_id = optimus.getUser_2().id;
                        threadFragment.receiver_id = form.form_id;
                        threadFragment.type_id = 3;
                        threadFragment.option_id = 41;
                        threadFragment.show(getFragmentManager(), "threadFragment");

                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("VisitViewFragment", ex.getMessage(), ex);
                    }
                }
            });
            // Both comment views start hidden; getComments shows the button only for forms with a
            // positive form_id.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            getView().findViewById(R.id.btn_action).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        // Same visit check as the list screen: editing is refused while a visit is
                        // active and its delivery place (option 18) or location (option 31)
                        // differs from this form's ObjectID.
                        if (optimus.getVisit()!=null && (((OptionID==18L && ObjectID!=0) && optimus.getVisit().delivery_place!=null && optimus.getVisit().delivery_place.DeliveryPlaceID!=ObjectID) || (OptionID==31L && ObjectID!=0 && optimus.getVisit().location!=null && optimus.getVisit().location.LocationID!=ObjectID)))
                            Notifications.showNotification(getActivity(), "", getString(R.string.no_client_selected), 2);
                        else
                        {
                            ProductDistributionAddFragment addFragment = ProductDistributionAddFragment.newInstance();
                            addFragment.fragment = fragment;
                            addFragment.products = products;
                            addFragment.CategoryID = CategoryID;

                            // The activity is captured before popping, because this fragment is
                            // removed by popBackStackImmediate and a removed fragment no longer
                            // has an activity to return.
                            FragmentActivity activity = getActivity();
                            activity.getSupportFragmentManager().popBackStackImmediate();
                            activity.getSupportFragmentManager().beginTransaction().add(R.id.dashboardFull, addFragment,"productDistributionAddFragment").addToBackStack(null).commit();
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ProductDistributionViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try {
                        // Delete confirmation uses a full-screen yes/no dialog that cannot be
                        // cancelled and has a transparent, undimmed background.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.messagebox_yesno);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(false);

                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.attention);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.delete_product_distribution);

                        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // OK deletes the form by its local _id, closes the dialog, then
                                // pops this view off the back stack.
                                DL_Forms.Delete(_id);

                                dialog.dismiss();

                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ProductDistributionViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            getComments();

            bindData();

        }
        catch (Exception ex) {
            optimus.AddError("ProductDistributionViewFragment", ex.getMessage(), ex);
        }
    }

    public void bindData() {
        try {
            // A new adapter is built on each call, so bindData also refreshes the list after
            // products changes.
            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);

            // getDialog is null when the fragment is not shown as a dialog; only in dialog mode is
            // the soft keyboard kept hidden.
            if (getDialog()!=null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            optimus.AddError("ProductDistributionViewFragment", ex.getMessage(), ex);
        }
    }

    public void getComments() {
        try {
            // Only forms with a positive form_id get the comments button; for others both comment
            // views stay hidden.
            if (form.form_id>0)
            {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                Cursor cursor = DL_Messages.GET_UnreadCommentsCount(41L, form.form_id);
                // The badge shows the cursor's row count, for example 3 rows display "3"; with no
                // rows it stays hidden. The cursor is closed once the count has been read.
                if (cursor.getCount()>0)
                {
                    lit_comments_count.setText(Integer.toString(cursor.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            optimus.AddError("OrderViewFragment getComments", ex.getMessage(), ex);
        }
    }

    private class Adapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;

        public Adapter(Context context) {
            this.context = context;

            mInflater = LayoutInflater.from(context);
        }

        // Obavezna metoda koja vraca broj redova u listi
        @Override
        public final int getCount() {
            // The row count follows the current products array.
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position itself; getView looks the product up
            // in products by that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolderCheckBoxTextBox holder = null;

            // A row is inflated and tagged with a new holder only when no recycled view is passed
            // in; recycled rows reuse their stored holder. The quantity box is hidden on this
            // list.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.checkbox_simple_2_row_list_item, parent, false);

                holder = new ViewHolderCheckBoxTextBox();
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.txb_quantity = (EditText) convertView.findViewById(R.id.txb_quantity);
                convertView.findViewById(R.id.txb_quantity).setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCheckBoxTextBox) convertView.getTag();
            }

            try {
                holder.position = position;

                String title = products.get(position).get("product_name").asText();
                holder.lit_text.setText(title);

                // The checked field picks the avatar background: white when true, grey otherwise.
                if (products.get(position).get("checked").asBoolean())
                    holder.lit_avatar.setBackgroundResource(R.drawable.square_white);
                else
                    holder.lit_avatar.setBackgroundResource(R.drawable.square_grey);

                // The avatar shows the first two characters of the name, for example "Milk" gives
                // "Mi"; a one-character or empty name is shown whole.
                String substring = title.length() > 1 ? title.substring(0, 2) : title;
                holder.lit_avatar.setText(substring);
            } catch (Exception ex) {
                optimus.AddError("ProductDistributionViewFragment", ex.getMessage(), ex);
            }

            return convertView;
        }
    }
}
