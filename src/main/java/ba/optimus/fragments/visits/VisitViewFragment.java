package ba.optimus.fragments.visits;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.VisitsActivityAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Location;
import ba.optimus.models.Visit;

import com.fasterxml.jackson.databind.JsonNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Full-screen dialog showing one saved visit, loaded by the "_id" argument. It has two pages
 * (details and activities) switched by tab buttons or by swiping, and a comment badge that is
 * refreshed when message events arrive.
 */
public class VisitViewFragment extends BaseDialogFragment {

    public static VisitViewFragment newInstance() {
        return new VisitViewFragment();
    }

    Long _id;
    SwipeRefreshLayout swipeRefreshLayout;
    VisitsActivityAdapter mAdapter;
    ListView list;
    Visit visit;
    Client client;
    DeliveryPlace deliveryPlace;
    Location location;

    RelativeLayout btn_comments;
    Button btn_submit;
    TextView btn_details;
    TextView btn_activities;

    TextView lit_comments_count;

    TextView lit_client;
    TextView lit_delivery_place;
    TextView lit_contact;
    TextView lit_action_reason;
    TextView lit_action_result;
    TextView lit_startedtime;
    TextView lit_endedtime;
    TextView lit_note;
    TextView lit_user_name;

    ViewPager viewPager;

    private SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * The same option id goes to the comment thread and to the unread count query, so the badge
     * counts the comments that thread shows.
     */
    Long OptionID = 9L;

    public VisitViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built, or the full-screen theme is
        // not applied.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppFullScreenDialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visit_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // With no arguments _id stays null. A missing key inside the bundle gives 0 instead.
            Bundle bundle = getArguments();
            if (bundle != null) {
                _id = bundle.getLong("_id", 0);
            }

            lit_client = getView().findViewById(R.id.lit_client);
            lit_delivery_place = getView().findViewById(R.id.lit_delivery_place);
            lit_contact = getView().findViewById(R.id.lit_contact);
            lit_action_reason = getView().findViewById(R.id.lit_action_reason);
            lit_action_result = (TextView) getView().findViewById(R.id.lit_action_result);
            lit_startedtime = (TextView) getView().findViewById(R.id.lit_startedtime);
            lit_endedtime = (TextView) getView().findViewById(R.id.lit_endedtime);
            lit_note = (TextView) getView().findViewById(R.id.lit_note);
            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);

            lit_user_name = (TextView) getView().findViewById(R.id.lit_user_name);

            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);
            btn_submit = (Button) getView().findViewById(R.id.btn_submit);
            btn_details = (TextView) getView().findViewById(R.id.btn_details);
            btn_activities = (TextView) getView().findViewById(R.id.btn_activities);

            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            list = getView().findViewById(R.id.list);


            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ThreadFragment f = ThreadFragment.newInstance();
                        // The current user is the sender and the visit id is the receiver, so the
                        // thread is tied to this visit.
                        f.sender_id = optimus.getUser_2().id;
                        f.receiver_id = visit.VisitID;
                        f.type_id = 3;
                        f.option_id = OptionID.intValue();
                        f.show(getFragmentManager(), "threadFragment");
                    } catch (Exception ex) {
                        optimus.AddError("VisitViewFragment", ex.getMessage(), ex);
                    }

                }
            });

            btn_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing the other tab first keeps the border on exactly one tab.
                        btn_activities.setBackgroundResource(0);

                        viewPager.setCurrentItem(0);

                        set_border(v);
                    } catch (Exception ex) {
                        optimus.AddError("VisitViewFragment btn_start", ex.getMessage(), ex);
                    }

                }
            });

            btn_activities.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        btn_details.setBackgroundResource(0);

                        viewPager.setCurrentItem(1);

                        set_border(v);
                    } catch (Exception ex) {
                        optimus.AddError("VisitViewFragment btn_start", ex.getMessage(), ex);
                    }

                }
            });

            // Hidden until getComments confirms the visit has a positive VisitID.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            VisitViewFragment.viewPagerAdapter adapter = new VisitViewFragment.viewPagerAdapter();

            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            // With only a few pages, a limit of 7 keeps every page attached, so destroyItem is
            // never called. The default PagerAdapter implementation throws, and this adapter
            // cannot recreate a page after removing it.
            viewPager.setOffscreenPageLimit(7);

            viewPager.setAdapter(adapter);
            // Keeps the tab border in step when the page changes by swiping rather than by
            // tapping.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    switch (position) {
                        case 0:
                            try {
                                btn_activities.setBackgroundResource(0);

                                set_border(btn_details);
                            } catch (Exception ex) {
                                optimus.AddError("VisitViewFragment onPageSelected", ex.getMessage(), ex);
                            }
                            break;
                        case 1:
                            try {
                                btn_details.setBackgroundResource(0);

                                set_border(btn_activities);
                            } catch (Exception ex) {
                                optimus.AddError("VisitViewFragment onPageSelected", ex.getMessage(), ex);
                            }
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The database reads run off the main thread. The views are filled in onPostExecute.
            DetailsTask task = new DetailsTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Events can arrive after the dialog is detached, so isAdded is checked before
            // touching views.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if(!VisitViewFragment.this.isAdded()) return;
                        EventData data = (EventData) o;
                        if (data.message == "MESSAGE_RECEIVED" || data.message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("VisitViewFragment onReceive", ex.getMessage(), ex);
                    }
                }

            });
        } catch (Exception ex) {
            optimus.AddError("VisitViewFragment", ex.getMessage(), ex);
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
     * The comment button appears only for a visit with a positive VisitID. The badge shows the
     * number of rows from the unread query and stays hidden at zero. If this runs before
     * DetailsTask has set visit, the resulting exception is caught and logged.
     */
    public void getComments() {
        try {
            if (visit.VisitID > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                Cursor commentscursor = null;
                lit_comments_count.setVisibility(View.GONE);
                commentscursor = DL_Messages.GET_UnreadCommentsCount(OptionID, visit.VisitID);
                if (commentscursor.getCount() > 0) {
                    lit_comments_count.setText(Integer.toString(commentscursor.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                commentscursor.close();
            }
        } catch (Exception ex) {
            optimus.AddError("VisitViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Setting a background drawable can replace the view's padding with the drawable's padding.
     * The padding is saved first and applied again so the tab does not change size.
     */
    private void set_border(final View v) {
        try {
            int _pandingtop = v.getPaddingTop();
            int _pandingleft = v.getPaddingLeft();
            int _pandingright = v.getPaddingRight();
            int _pandingbottom = v.getPaddingBottom();

            v.setBackgroundResource(R.drawable.btn_border);
            v.setPadding(_pandingleft, _pandingtop, _pandingright, _pandingbottom);
        } catch (Exception ex) {
            optimus.AddError("VisitViewFragment set_border", ex.getMessage(), ex);
        }
    }

    /**
     * The pages are the ViewPager's own children from the layout; nothing is inflated here. Page
     * order is child order, and child 0 (details) and child 1 (activities) match the tab buttons.
     */
    class viewPagerAdapter extends PagerAdapter {

        public viewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The existing child is returned as the page object, which is why isViewFromObject can
            // compare by identity.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    class DetailsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The visit's OptionID decides what ItemID refers to. 38 means a client, 18 a delivery
            // place whose client is then looked up through ClientID, and 31 a location. Any other
            // value leaves client, deliveryPlace and location null.
            visit = DL_Visits.GET(_id);
            if (visit != null) {
                if (visit.OptionID == 38) {
                    client = DL_Clients.GetByClientID(visit.ItemID);
                }
                if (visit.OptionID == 18) {
                    deliveryPlace = DL_Clients.GetByDeliveryPlaceID(visit.ItemID);
                    client = DL_Clients.GetByClientID(deliveryPlace.ClientID);
                }
                if (visit.OptionID == 31) {
                    location = DL_Clients.GET_Location_ByID(visit.ItemID);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {

                // startDT and endDT are in milliseconds, so dividing by 1000 gives seconds. For
                // example, 1,930,000 - 1,000,000 = 930,000 ms, which gives 930 s.
                btn_submit.setText(Common.convertDurationtoString((visit.endDT - visit.startDT) / 1000));
                // location visits have no client
                if (client != null) {
                    lit_client.setText(client.Name);
                }
                lit_startedtime.setText(Common.converMillisecondstoDate(visit.startDT));
                lit_endedtime.setText(Common.converMillisecondstoDate(visit.endDT));
                lit_note.setText(visit.Note);
                if (deliveryPlace != null) {
                    lit_delivery_place.setText(deliveryPlace.Name);
                }
                // A location name goes into the delivery place field. Only one of deliveryPlace or
                // location is loaded for a given OptionID.
                if (location != null) {
                    lit_delivery_place.setText(location.Name);
                }

                if (visit.data != null) {//Contacts
                    String data = visit.data;
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("contacts")) {
                        // Only the first contact is shown.
                        JSONObject firstContact = (JSONObject) jsonObject.getJSONArray("contacts").get(0);
                        lit_contact.setText(firstContact.getString("name"));
                    }
                    //reasons
                    if (jsonObject.has("action_reasons")) {
                        String _option_name = "";
                        // The names are joined with ", ", so ["A", "B"] shows "A, B". An empty
                        // array sets empty text.
                        for (int j = 0; j < jsonObject.getJSONArray("action_reasons").length(); j++) {
                            if (j > 0) {
                                _option_name += ", ";
                            }
                            _option_name += jsonObject.getJSONArray("action_reasons").getJSONObject(j).getString("name");
                        }
                        lit_action_reason.setText(_option_name);
                    }
                    //results
                    if (jsonObject.has("action_results")) {
                        String _option_name = "";
                        for (int j = 0; j < jsonObject.getJSONArray("action_results").length(); j++) {
                            if (j > 0) {
                                _option_name += ", ";
                            }
                            _option_name += jsonObject.getJSONArray("action_results").getJSONObject(j).getString("name");
                        }
                        lit_action_result.setText(_option_name);
                    }
                }

                //get user name
                if (optimus.getUser_2().data.get("shared") != null) {
                    if (optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                        // The first entry whose id matches the visit's UserID wins. With no match,
                        // the field keeps its layout text.
                        for (JsonNode item : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                            if (visit.UserID == item.get("id").asLong()) {
                                lit_user_name.setText(item.get("name").asText());
                                break;
                            }
                        }
                    }
                }

                // Activities are selected by the visit's user and its start-to-end time range.
                Cursor cursor = DL_Visits.GET_Visit_Activities(visit.UserID, visit.startDT, visit.endDT);
                mAdapter = new VisitsActivityAdapter(getActivity(), cursor, VisitViewFragment.this, true);
                list.setAdapter(mAdapter);

                swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
                // Refresh is disabled because this view has no reload action.
                swipeRefreshLayout.setEnabled(false);

                // Runs last because getComments needs visit to be set.
                getComments();
            } catch (Exception ex) {
                optimus.AddError("VisitViewFragment", ex.getMessage(), ex);
            }
        }
    }
}
