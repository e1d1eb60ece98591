package ba.optimus.fragments.deliveryplaces;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Read-only view of one competition-activity form, looked up by _id. It shows the section for the
 * form's activity_id, the attached images, and a comments button with the unread count.
 */
public class CompetitionActivityViewFragment extends BaseDialogFragment {

    public Fragment fragment;
    /**
     * Must be set before the view is created. If no form matches, every field stays blank and the
     * comments button stays hidden.
     */
    public Long _id = 0L;

    private Long OptionID = 66L;
    public ArrayList<Document> documents = new ArrayList<>();
    Form form;
    GridView grid_images;
    TextView lit_comments_count;
    RelativeLayout btn_comments;
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public static CompetitionActivityViewFragment newInstance() {
        return new CompetitionActivityViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_competition_activity_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            grid_images = (GridView) getView().findViewById(R.id.grid_images);
            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);

            form = DL_Forms.GET(_id);
            // Every key read here must exist in form.data. JsonNode.get returns null for a missing
            // key, so asText throws, and the rest of the binding is skipped and the error logged.
            if (form != null) {
                ((TextView) getView().findViewById(R.id.lit_client_name)).setText(form.data.get("client_name").asText());
                ((TextView) getView().findViewById(R.id.lit_delivery_place)).setText(form.data.get("object_name").asText());
                ((TextView) getView().findViewById(R.id.lit_delivery_code)).setText(form.data.get("category_name").asText());
                ((TextView) getView().findViewById(R.id.lit_competition)).setText(form.data.get("competition_name").asText());
                ((TextView) getView().findViewById(R.id.lit_product)).setText(form.data.get("product_name").asText());
                ((TextView) getView().findViewById(R.id.lit_activityName)).setText(form.data.get("activity_name").asText());
                ((TextView) getView().findViewById(R.id.lit_note)).setText(form.data.get("note").asText());

                String sub_activities = "";
                // activity_id decides which single section container is made visible. Any other
                // value shows only the common fields.
                switch (form.data.get("activity_id").asInt()) {
                    case 1: // AKTIVNOST >> PROIZVOD
                        getView().findViewById(R.id.lout_container_products).setVisibility(View.VISIBLE);
                        // Names are joined with ", ": for example, items named A and B give "A,
                        // B". An empty array gives "".
                        for (JsonNode item : form.data.get("sub_activity")) {
                            if (sub_activities != "")
                                sub_activities += ", ";

                            sub_activities += item.get("name").asText();
                        }

                        ((TextView) getView().findViewById(R.id.lit_products)).setText(sub_activities);
                        break;
                    case 2: // AKTIVNOST >> PLASMAN PROIZVODA
                        getView().findViewById(R.id.lout_container_placement).setVisibility(View.VISIBLE);
                        ((TextView) getView().findViewById(R.id.lit_placement)).setText(form.data.get("placement_type_name").asText());
                        ((TextView) getView().findViewById(R.id.lit_placement_count)).setText(form.data.get("placement_count").asText());
                        ((TextView) getView().findViewById(R.id.lit_location)).setText(form.data.get("placement_location_name").asText());
                        ((TextView) getView().findViewById(R.id.lit_category)).setText(form.data.get("placement_category").asText());
                        break;
                    case 3: // AKTIVNOST >> CIJENE I IZNOSI
                        getView().findViewById(R.id.lout_container_promotion).setVisibility(View.VISIBLE);
                        ((TextView) getView().findViewById(R.id.lit_type)).setText(form.data.get("price_promotion_type_name").asText());
                        ((TextView) getView().findViewById(R.id.lit_size)).setText(form.data.get("size").asText());
                        ((TextView) getView().findViewById(R.id.lit_uom)).setText(form.data.get("uom").asText());
                        ((TextView) getView().findViewById(R.id.lit_regular_price)).setText(form.data.get("regular_price").asText());
                        ((TextView) getView().findViewById(R.id.lit_promo_price)).setText(form.data.get("promo_price").asText());
                        ((TextView) getView().findViewById(R.id.lit_start_date)).setText(df.format(form.data.get("start_date").asLong()));
                        ((TextView) getView().findViewById(R.id.lit_end_date)).setText(df.format(form.data.get("end_date").asLong()));
                        break;
                    // POS names go into the same lit_products view as case 1.
                    case 4: // AKTIVNOST >> POS
                        getView().findViewById(R.id.lout_container_pos).setVisibility(View.VISIBLE);

                        for (JsonNode item : form.data.get("pos")) {
                            if (sub_activities != "")
                                sub_activities += ", ";

                            sub_activities += item.get("name").asText();
                        }

                        ((TextView) getView().findViewById(R.id.lit_products)).setText(sub_activities);
                        break;
                    default:
                        break;
                }

                // Each entry is a document key, resolved locally for the current user and account.
                // Grid order follows the JSON array order.
                for (JsonNode item : form.data.get("documents")) {
                    documents.add(DL_Documents.GET(105L, item.asText(), optimus.currentUser.id, optimus.getUser_2().account_id));
                }

                // The adapter holds this same documents list, not a copy.
                ImageAdapter adapter = new ImageAdapter(getActivity(), documents);

                grid_images.setAdapter(adapter);
            }

            btn_comments.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ThreadFragment threadFragment = ThreadFragment.newInstance();
                        threadFragment.sender_id = optimus.getUser_2().id;
                        threadFragment.receiver_id = form.form_id;
                        threadFragment.type_id = 3;
                        threadFragment.option_id = 66;
                        threadFragment.show(getFragmentManager(), "threadFragment");
                    } catch (Exception ex) {
                        optimus.AddError("CompetitionActivityViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Hidden until getComments finds a form with a positive form_id.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);
            getComments();

            // Recounts unread comments whenever a message arrives or is marked read.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!isAdded()) return;
                        EventData ev = (EventData) o;
                        if (ev.message == "MESSAGE_RECEIVED" ||
                                ev.message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("CompetitionActivityViewFragment onReceive", ex.getMessage(), ex);
                    }

                }
            });
        } catch (Exception ex) {
            optimus.AddError("CompetitionActivityViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * The badge shows the number of cursor rows and stays hidden when that number is 0. If form is
     * null, the error is logged and both views stay hidden.
     */
    public void getComments() {
        try {
            if (form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                Cursor comments = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id); //count for UnreadMessages
                if (comments.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(comments.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                comments.close();
            }
        } catch (Exception ex) {
            optimus.AddError("CompetitionActivityViewFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Refreshes the list that opened this view, but only when that list is a
        // CompetitionActivityFragment.
        if (fragment != null && fragment instanceof CompetitionActivityFragment)
            ((CompetitionActivityFragment) fragment).restartLoader();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Adapter used for GridView component
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        private ArrayList<Document> items;

        public ImageAdapter(Context context, ArrayList<Document> items) {
            this.context = context;
            this.items = items;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            View newView = mInflater.inflate(R.layout.grid_item_images, viewgroup, false);
            try {
                // Documents with a fileName load from the server at a requested height of 128.
                // Otherwise, local bytes are fitted into 240×240. With neither, the image stays
                // empty.
                if (!TextUtils.isEmpty(items.get(i).fileName)) {
                    data_fetcher.load_from_response(context, newView.findViewById(R.id.image), optimus.URL_Image + "GET?param={\"id\":" + documents.get(i).DocumentID + ",\"item_id\":" + documents.get(i).ItemID + ",\"option_id\":" + 0 + ",\"h\":" + 128 + ",\"w\":" + 0 + ",\"transparent\":true}");
                } else if (items.get(i).image != null && items.get(i).image.length > 0) {
                    Glide.with(context).load(documents.get(i).image).
                            apply(
                                    new RequestOptions()
                                            .override(240, 240)
                                            .fitCenter()
                            ).into((ImageView) newView.findViewById(R.id.image));
                }

                newView.findViewById(R.id.image).setContentDescription(Long.toString(items.get(i)._id)); //set Description to ID value for new ImageFragment
                newView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id comes back from the content description as a decimal string, so
                        // it must parse as a long.
                        Bundle bundle = new Bundle();
                        bundle.putLong("_id", Long.parseLong(v.getContentDescription().toString()));     //returning document ID
                        ImageFragment imageFragment = new ImageFragment();
                        imageFragment.setArguments(bundle);
                        imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("CompetitionActivityViewFragment getView", ex.getMessage(), ex);
            }
            return newView;
        }
    }
}
