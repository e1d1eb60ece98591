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
import android.widget.LinearLayout;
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

import java.util.ArrayList;

public class PlacementStateViewFragment extends BaseDialogFragment {
    public Long _id = 0L;
    public Fragment fragment;
    TextView lit_note, lit_type, lit_category, lit_owner, lit_comments_count;
    Form form;
    private Long OptionID = 65L;
    RelativeLayout btn_comments;
    LinearLayout ll_note;
    private String note;
    GridView grid_before;
    GridView grid_after;
    public ArrayList<Document> documents_before = new ArrayList<>();
    public ArrayList<Document> documents_after = new ArrayList<>();
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        private ArrayList<Document> items;

        public ImageAdapter(Context context,ArrayList<Document> p_items) {
            this.context = context;
            items = p_items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = mInflater.inflate(R.layout.item_grid_images, parent, false);
            try {
                if (items.get(position).image!=null && items.get(position).image.length > 0) {
                    RequestOptions requestOptions = new RequestOptions().override(240, 240);
                    Glide.with(this.context).load(items.get(position).image).apply(requestOptions.fitCenter()).into((android.widget.ImageView) v.findViewById(R.id.imageView));

                } else {
                    // No local image bytes: fetch a thumbnail from the image service
                    data_fetcher.load_from_response(this.context,v.findViewById(R.id.imageView), optimus.URL_Image + "GET?param=" + "{\"id\":" + items.get(position).DocumentID + ",\"item_id\":" + String.valueOf(items.get(position).ItemID) + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }
                v.findViewById(R.id.imageView).setContentDescription(Long.toString(items.get(position)._id));
                v.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("_id", Long.parseLong(v.getContentDescription().toString()));
                        ImageFragment imageFragment =  new ImageFragment();
                        imageFragment.setArguments(bundle);
                        imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            }catch(Exception e){
                optimus.AddError("PlacementStateAddFragment getView", e.getMessage(), e);
            }
            return v;
        }

    }
    public static PlacementStateViewFragment newInstance() {
        return new PlacementStateViewFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_placementstate_view, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            ll_note = (LinearLayout) getView().findViewById(R.id.ll_note);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);
            lit_note = (TextView) getView().findViewById(R.id.lit_note);
            lit_type = (TextView) getView().findViewById(R.id.lit_type);
            lit_category = (TextView) getView().findViewById(R.id.lit_category);
            lit_owner = (TextView) getView().findViewById(R.id.lit_owner);
            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);
            grid_before = (GridView) getView().findViewById(R.id.grid_before);
            grid_after = (GridView) getView().findViewById(R.id.grid_after);
            this.form = DL_Forms.GET(this._id);
            if (this.form != null) {
                lit_type.setText(form.data.get("type_name").asText());
                note = this.form.data.get("note").asText();
                if (this.form.data.get("placement_category_name") != null && !this.form.data.get("placement_category_name").asText().equals(""))
                    lit_category.setText(this.form.data.get("placement_category_name").asText());
                if (this.form.data.get("competition_name") != null && !this.form.data.get("competition_name").asText().equals(""))
                    lit_owner.setText(this.form.data.get("competition_name").asText());


                if (TextUtils.isEmpty(this.note)) {
                    ll_note.setVisibility(View.GONE);
                } else {
                    ll_note.setVisibility(View.VISIBLE);
                    lit_note.setText(this.form.data.get("note").asText());
                }
                for (JsonNode imageItem : this.form.data.get("documents_before")) {
                    documents_before.add(DL_Documents.GET(103L, imageItem.asText(), optimus.currentUser.id, optimus.getUser_2().account_id));
                }
                for (JsonNode imageItem : this.form.data.get("documents_after")) {
                    documents_after.add(DL_Documents.GET(104L, imageItem.asText(), optimus.currentUser.id, optimus.getUser_2().account_id));
                }
                grid_before.setAdapter(new ImageAdapter(getActivity(),documents_before));
                grid_after.setAdapter(new ImageAdapter(getActivity(),documents_after));

            }
            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        ThreadFragment dialogFragment = ThreadFragment.newInstance();
                        dialogFragment.sender_id = optimus.getUser_2().id;
                        dialogFragment.receiver_id = form.form_id;
                        dialogFragment.type_id = 3;
                        dialogFragment.option_id = 65;
                        dialogFragment.show(getFragmentManager(), "threadFragment");
                    }catch (Exception e){
                        optimus.AddError("OutOfStockViewFragment", e.getMessage(), e);
                    }
                }
            });

            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);
            getComments();
            RxBus.subscribe(0, this, new Consumer() {
                @Override
                public void accept(Object o)  {

                    try {
                        if (!isAdded())
                            return;

                        String message = ((EventData)o).message;
                        if (message == "MESSAGE_RECEIVED" || message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception e) {
                        optimus.AddError("DeliveryPlacePlacementViewFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("PlacementStateViewFragment onViewCreated", e.getMessage(), e);
        }
    }
    public void getComments() {
        try {
            if (this.form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                Cursor cursor = DL_Messages.GET_UnreadCommentsCount(this.OptionID, this.form.form_id);
                if (cursor.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(cursor.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                cursor.close();
            }
        } catch (Exception e) {
            optimus.AddError("PlacementStateAddFragment", e.getMessage(), e);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(fragment != null) {
            if (fragment instanceof PlacementStateFragment) {
                ((PlacementStateFragment) fragment).restartLoader();
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();

    }
}
