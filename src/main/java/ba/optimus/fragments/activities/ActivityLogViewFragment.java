package ba.optimus.fragments.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ba.optimus.R;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Location;
import ba.optimus.models.Record;

import com.fasterxml.jackson.databind.JsonNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;

/**
 * Read-only dialog for one activity record, picked by the "_id" argument. The record and its
 * linked client, delivery place or location are loaded off the main thread, and the labels are
 * filled in once loading finishes.
 */
public class ActivityLogViewFragment  extends BaseDialogFragment {
    TextView lit_activity;
    TextView lit_note;
    TextView lit_client;
    TextView lit_comments_count;
    TextView lit_user_name;
    TextView lit_delivery_place;

    SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    TextView lit_startedtime;

    TextView lit_endedtime;

    Long _id;

    Record record;

    RelativeLayout btn_comments;


    Button btn_submit;

    Client client;
    DeliveryPlace deliveryPlace;
    Location location;

    /**
     * This option id is used for both the unread-comment count and the thread opened from
     * btn_comments, so the badge and the thread refer to the same comments. Change both together.
     */
    Long OptionID = 2l;

    public ActivityLogViewFragment() {

        // Required empty public constructor
    }

    public static ActivityLogViewFragment newInstance() {
        return new ActivityLogViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_activity_log_view, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            Bundle arguments = getArguments();
            if (arguments != null) {
                // A missing "_id" key gives 0. Without any arguments, _id stays null.
                _id = arguments.getLong("_id", 0);
            }

            lit_activity = getView().findViewById(R.id.lit_activity);
                lit_client = getView().findViewById(R.id.lit_client);
                lit_delivery_place = getView().findViewById(R.id.lit_delivery_place);

            lit_startedtime = getView().findViewById(R.id.lit_startedtime);

            lit_endedtime = getView().findViewById(R.id.lit_endedtime);
            lit_note = getView().findViewById(R.id.lit_note);

            lit_comments_count = getView().findViewById(R.id.lit_comments_count);
            lit_user_name = getView().findViewById(R.id.lit_user_name);


            btn_comments = getView().findViewById(R.id.btn_comments);
            btn_submit = getView().findViewById(R.id.btn_submit);

            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ThreadFragment threadFragment = ThreadFragment.newInstance();
                        threadFragment.sender_id = optimus.getUser_2().id;
                        threadFragment.receiver_id = record.ID;
                        threadFragment.type_id = 3;
                        threadFragment.option_id = 2;
                        threadFragment.show(getFragmentManager(), "threadFragment");

                    }catch (Exception ex){
                        optimus.AddError("ActivityLogViewFragment setOnClickListener", ex.getMessage(), ex);
                    }

                }
            });
            // The comments button and badge stay hidden until getComments runs after the record
            // loads with a positive ID.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            DetailsTask detailsTask = new DetailsTask();
            // The thread-pool executor lets this load run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Bus events can arrive after the fragment is detached, when its views and
                        // host can no longer be used.
                        if (!isAdded()) {
                            return;
                        }

                        String message = ((EventData) event).message;

                        if (message == "MESSAGE_RECEIVED" || message == "MESSAGE_READ") {
                            //Time to refresh data
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ActivityLogViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });



        }catch (Exception ex){
            optimus.AddError("ActivityLogViewFragment", ex.getMessage(), ex);
        }
    }



    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The comments button is shown only for records with a positive ID. The unread badge is shown
     * only when the query returns at least one row. Callers must run this on the main thread,
     * because it changes views.
     */
    public void getComments(){
        try {
            if(record.ID > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                //GET COMMENTS
                Cursor cursorMessages = DL_Messages.GET_UnreadCommentsCount(OptionID,record.ID);
                if (cursorMessages.getCount() > 0) {
                    // The badge shows the row count, so 3 unread rows show "3".
                    lit_comments_count.setText(Integer.toString(cursorMessages.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception ex){
            optimus.AddError("ActivityLogViewFragment getComments", ex.getMessage(), ex);
        }
    }



    /**
     * The fields written in doInBackground are read in onPostExecute on the main thread. Only one
     * of client/deliveryPlace/location sets is filled for a given OptionID, apart from client also
     * being set for 18.
     */
    private class DetailsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                record = DL_Activity.GET_Record(_id);
                if(record==null) return null;
                // OptionID decides what ItemID points at: 38 is a client, 18 is a delivery place
                // plus its owning client, and 31 is a location.
                if(record.OptionID==38)
                    client = DL_Clients.GetByClientID(record.ItemID);
                if(record.OptionID==18) {
                    deliveryPlace = DL_Clients.GetByDeliveryPlaceID(record.ItemID);
                    if(deliveryPlace!=null)
                        client = DL_Clients.GetByClientID(deliveryPlace.ClientID);
                }
                if(record.OptionID==31)
                    location = DL_Clients.GET_Location_ByID(record.ItemID);
            }catch (Exception ex){
                optimus.AddError("ActivityLogViewFragment doInBackground", ex.getMessage(), ex);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            try {

                // Times are in milliseconds, so dividing by 1000 gives whole seconds. For example,
                // start 1,000,000 and end 1,090,000 gives 90. Any partial second is dropped.
                btn_submit.setText(Common.convertDurationtoString((record.endTime - record.startTime)/1000));

                lit_startedtime.setText(Common.converMillisecondstoDate(record.startTime));
                    lit_endedtime.setText(Common.converMillisecondstoDate(record.endTime));
                lit_note.setText(record.Note);
                    lit_activity.setText(record.ItemName);

                    if(client!=null)
                        lit_client.setText(client.Name);

                    if(deliveryPlace!=null)
                        lit_delivery_place.setText(deliveryPlace.Name);

                    // Delivery place and location share one label. OptionID allows only one of
                    // them to be loaded.
                    if(location!=null)
                        lit_delivery_place.setText(location.Name);


                    // The user name comes from the shared OPTIMUS-USERS list by matching id. With
                    // no match, the label keeps its layout text.
                    if(optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null){
                    for (JsonNode user : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                        if (record.UserID == user.get("id").asLong()) {
                            lit_user_name.setText(user.get("name").asText());
                            break;
                        }
                    }
                }

                // The inventory box is shown only for InventoryOptionID 55 with a positive item id
                // that matches a host id. The host name is shown uppercased.
                if(record.InventoryOptionID==55 && record.InventoryItemID>0 && optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("hosts") != null) {
                    for ( int i = 0; i < optimus.getUser_2().data.get("shared").get("hosts").size(); i++) {
                        if (optimus.getUser_2().data.get("shared").get("hosts").get(i).get("id").asInt() == record.InventoryItemID) {
                            getView().findViewById(R.id.box_inventory).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.lit_item_name)).setText(optimus.getUser_2().data.get("shared").get("hosts").get(i).get("name").asText().toUpperCase());

                            break;
                        }
                    }
                }

                // This must run after the record is set, because getComments reads record.ID.
                getComments();
            }catch (Exception ex){
                optimus.AddError("ActivityLogViewFragment onPostExecute", ex.getMessage(), ex);
            }
        }
    }

}
