package ba.optimus.fragments.deliveryplaces;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;

public class PlacementViewFragment extends BaseDialogFragment {
    public Long _id = 0L;
    public Fragment fragment;
    public Long DeliveryPlaceID = 0L;
    LinearLayout ll_container;
    TextView lit_comments_count;
    RelativeLayout btn_comments;
    private Long form_id = 0L;
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    JsonNode jsonNode;

    public static PlacementViewFragment newInstance() {
        return new PlacementViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_placement_view, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {


            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);
            lit_comments_count = (TextView)getView().findViewById(R.id.lit_comments_count);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);
            if (_id > 0) {

                Cursor    cursor = DL_Additional.GET_Placement(_id);
                if (cursor.moveToFirst()) {
                    form_id = cursor.getLong(cursor.getColumnIndex("form_id"));

                    this.jsonNode = new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));

                    ((TextView) getView().findViewById(R.id.lit_client)).setText(cursor.getString(cursor.getColumnIndex("client_name")));
                    ((TextView) getView().findViewById(R.id.lit_deliveryplace)).setText(cursor.getString(cursor.getColumnIndex("name")));
                    ((TextView) getView().findViewById(R.id.lit_date)).setText(gDateFormatDataItem.format(cursor.getLong(cursor.getColumnIndex("doe"))));
                    if (this.jsonNode.has("category_name"))
                        ((TextView) getView().findViewById(R.id.lit_placement_type)).setText(this.jsonNode.get("category_name").asText());

                    if (this.jsonNode.has("placement_category_name"))
                        ((TextView) getView().findViewById(R.id.lit_category)).setText(this.jsonNode.get("placement_category_name").asText());
                    if (this.jsonNode.has("competition_name"))
                        ((TextView) getView().findViewById(R.id.lit_pro)).setText(this.jsonNode.get("competition_name").asText());
                    if (this.jsonNode.has("note"))
                        ((TextView) getView().findViewById(R.id.lit_note)).setText(this.jsonNode.get("note").asText());
                }
                cursor.close();

            }
            getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(optimus.getVisit() != null && DeliveryPlaceID != 0 && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != DeliveryPlaceID) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.ErrorVisitForOtherDeliveryPlace), 2);
                            return;
                        }
                        PlacementAddFragment fragment = PlacementAddFragment.newInstance();
                        fragment._id = _id;
                        fragment.form_id = form_id;
                        fragment.DeliveryPlaceID = DeliveryPlaceID;
                        fragment.fragment = PlacementViewFragment.this.fragment;
                        FragmentActivity ctx = getActivity();
                        ctx.getSupportFragmentManager().popBackStackImmediate();
                        ctx.getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, fragment, "placementAddFragment")
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception e) {
                        optimus.AddError("PlacementViewFragment", e.getMessage(), e);
                    }
                }
            });
            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        ThreadFragment dialogFragment = ThreadFragment.newInstance();
                        dialogFragment.sender_id = optimus.getUser_2().id;
                        dialogFragment.receiver_id = form_id;
                        dialogFragment.type_id = 3;
                        dialogFragment.option_id = 48;
                        dialogFragment.show(getFragmentManager(), "threadFragment");
                    } catch (Exception e) {
                        optimus.AddError("PlacementViewFragment", e.getMessage(), e);
                    }
                }
            });
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);
            bindData();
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
                        optimus.AddError("PlacementViewFragment onReceive", e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("PlacementViewFragment", e.getMessage(), e);
        }
    }
    public void getComments() {
        try {
            if (form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                Cursor cursor = DL_Messages.GET_UnreadCommentsCount(48L, form_id);
                if (cursor.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(cursor.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                cursor.close();
            }
        }catch (Exception e){
            optimus.AddError("PlacementViewFragment getComments", e.getMessage(), e);
        }
    }

    public void bindData() {
        try {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    try {
                        LayoutInflater mInflater = LayoutInflater.from(getActivity());
                        ll_container.removeAllViews();
                        for (int i = 0; i < jsonNode.get("data").size(); i++) {

                            View item = mInflater.inflate(R.layout.item_placement_state, ll_container, false);


                            String status_name = jsonNode.get("data").get(i).get("status_name").asText();
                            item.findViewById(R.id.ll_item_placement_state_instore).setVisibility(View.GONE);

                            ((TextView) item.findViewById(R.id.lit_status)).setText(status_name);

                            if (jsonNode.get("data").get(i).get("note") != null)
                                ((TextView) item.findViewById(R.id.lit_item_note)).setText(jsonNode.get("data").get(i).get("note").asText());
                            if (jsonNode.get("data").get(i).get("contract_name") != null)
                                ((TextView) item.findViewById(R.id.lit_product)).setText(jsonNode.get("data").get(i).get("contract_name").asText());

                            if (jsonNode.get("data").get(i).get("dt") != null)
                                ((TextView) item.findViewById(R.id.lit_visit_date)).setText(gDateFormatDataItem.format(jsonNode.get("data").get(i).get("dt").asLong()));
                            if (jsonNode.get("data").get(i).get("dt") != null)
                                ((TextView) item.findViewById(R.id.lit_visit_time)).setText(gDateFormatDateItemTime.format(jsonNode.get("data").get(i).get("dt").asLong()));
                            if (jsonNode.get("data").get(i).has("number_of_positions"))
                                ((TextView) item.findViewById(R.id.lit_item_note)).setText(getActivity().getString(R.string.NumberOfPositions) + ": " + jsonNode.get("data").get(i).get("number_of_positions").asText());

                            item.setTag(jsonNode.get("data").get(i));

                            // Show the last document attached to this entry
                            try {
                                Cursor cursor = DL_Additional.GET_Placement_Documents(jsonNode.get("data").get(i).get("dt").asLong());
                                if (cursor.moveToLast()) {
                                    Document document = DL_Documents.GET(cursor.getLong(0));
                                    if (document != null) {
                                        if (document.image != null && document.image.length > 0) {
                                            Glide.with(getActivity()).load(document.image).apply(new RequestOptions().fitCenter()).into((android.widget.ImageView) item.findViewById(R.id.imageView));
                                        } else {
                                            data_fetcher.load_from_response(getActivity(), item.findViewById(R.id.imageView), optimus.URL_Image + "GET?param=" + "{\"id\":" + document.DocumentID + ",\"item_id\":" + String.valueOf(document.ItemID) + ",\"option_id\":" + String.valueOf(document.OptionID) + ",\"h\":0,\"w\":0,\"transparent\":true}");
                                        }
                                        item.findViewById(R.id.imageView).setContentDescription(Long.toString(document._id));
                                        item.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {

                                            public void onClick(View v) {
                                                Bundle bundle = new Bundle();
                                                bundle.putLong("_id", Long.parseLong(v.getContentDescription().toString()));
                                                ImageFragment imageFragment = new ImageFragment();
                                                imageFragment.setArguments(bundle);
                                                imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                                            }
                                        });
                                    }

                                }
                                cursor.close();
                            } catch(Exception e) {
                                optimus.AddError("PlacementViewFragment", e.getMessage(), e);
                            }

                            ll_container.addView(item);

                            View item_separator = mInflater.inflate(R.layout.item_separator, ll_container, false);
                            ll_container.addView(item_separator);

                        }
                    } catch (Exception e){
                        optimus.AddError("PlacementViewFragment", e.getMessage(), e);

                    }
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        } catch (Exception e) {
            optimus.AddError("PlacementViewFragment", e.getMessage(), e);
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
            if (fragment instanceof PlacementFragment) {
                ((PlacementFragment) fragment).restartLoader();
            }
        }

    }
    @Override
    public void onPause() {
        super.onPause();

    }
}
