package ba.optimus.fragments.deliveryplaces.store_audit;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;

public class StoreAuditViewFragment extends BaseDialogFragment   {


    private LinearLayout btn_availability,btn_display ;
    RelativeLayout btn_comments;
    TextView lit_comments_count;
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    private long OptionID= 92;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.store_audit_view_fragment,
                container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        try {
            TextView lit_title = (TextView) getView().findViewById(R.id.title);
            lit_title.setText(R.string.store_audit);
            getView().findViewById(R.id.done).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_next).setVisibility(View.GONE);

            lit_comments_count =(TextView) getView().findViewById(R.id.lit_comments_count);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);
            btn_availability =(LinearLayout) getView().findViewById(R.id.btn_availability);
            btn_display =(LinearLayout) getView().findViewById(R.id.btn_display);

            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            if(optimus.getForm() !=null && optimus.getForm().data.get("rating") != null && optimus.getForm().data.get("rating").asDouble() < 5) {
                getView().findViewById(R.id.btn_edit_form).setVisibility(Common.setEditButtonVisibility(OptionID));

            }
            getView().findViewById(R.id.btn_edit_form).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (optimus.getVisit() != null &&
                            (optimus.getForm().for_option_id != optimus.getVisit().OptionID || optimus.getForm().for_item_id != optimus.getVisit().delivery_place.DeliveryPlaceID)) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.no_editing_rights), 2);
                        return;
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                    StoreAuditAddFragment fragment = new StoreAuditAddFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_, fragment, "storeAuditAddFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });

            btn_availability.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StoreAuditAvailabilityFragment fragment = new StoreAuditAvailabilityFragment();
                    fragment.mFragment = StoreAuditViewFragment.this;
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_, fragment, "storeAuditAvailabilityFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });
            btn_display.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StoreAuditDisplayFragment fragment = new StoreAuditDisplayFragment();
                    fragment.mFragment = StoreAuditViewFragment.this;
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_, fragment, "storeAuditDisplayFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });

            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ThreadFragment thrf = ThreadFragment.newInstance();
                        thrf.sender_id = optimus.getUser_2().id;
                        thrf.receiver_id = optimus.getForm().form_id;
                        thrf.type_id = 3;
                        thrf.option_id = (int) OptionID;
                        thrf.show(getFragmentManager(), "threadFragment");
                    } catch (Exception ex) {
                        optimus.AddError("StoreAuditViewFragment btn_comments", ex.getMessage(), ex);
                    }
                }
            });

            getComments();

            bind_data();

            RxBus.subscribe(0, this,  new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!isAdded()) return;
                        String action = ((EventData) o).message;


                        if (action == "MESSAGE_RECEIVED" || action == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });



        }catch (Exception ex) {
            optimus.AddError("StoreAuditViewFragment", ex.getMessage(), ex);
        }

    }


    private void getComments() {
        try {
            if(optimus.getForm() != null && optimus.getForm().form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                Cursor dt = DL_Messages.GET_UnreadCommentsCount(OptionID, optimus.getForm().form_id);
                try {
                    if (dt.getCount() > 0) {
                        lit_comments_count.setText(String.valueOf(dt.getCount()));
                        lit_comments_count.setVisibility(View.VISIBLE);
                    }
                } finally {
                    dt.close();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("StoreAuditViewFragment getComments", ex.getMessage(), ex);
        }

    }



    private void bind_data() {
        try{
            if(optimus.getForm() == null || optimus.getForm().form_id ==0 )return;

            if(optimus.getForm().data.get("rating") != null) {

                getView().findViewById(R.id.approval).setVisibility(View.VISIBLE);
                ((RatingBar) getView().findViewById(R.id.ocena_proizvoda)).setRating((float) optimus.getForm().data.get("rating").asDouble());
                ((TextView) getView().findViewById(R.id.txt_correction_date)).setText(df.format(optimus.getForm().data.get("correction_date").asLong()));
                ((TextView) getView().findViewById(R.id.note)).setText(optimus.getForm().data.get("final_note").asText());
            }
        } catch (Exception ex) {
            optimus.AddError("StoreAuditViewFragment bind_data", ex.getMessage(), ex);
        }
    }


}
