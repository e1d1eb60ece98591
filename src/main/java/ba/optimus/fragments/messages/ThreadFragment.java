/*
 * Shows one conversation, either a message thread or a comment list, in a dialog with a text box
 * for sending. After newInstance the caller sets the public sender_id, receiver_id, group_id,
 * type_id and option_id fields. A single loader with id 0 fills the ThreadAdapter's cursor;
 * type_id 1 selects DL_Messages.GET_Thread and 3 selects GET_Comments. onLoadFinished calls
 * DL_Messages.SET_Read and broadcasts MESSAGE_READ. Sending stores a Message through
 * DL_Messages.AddOrUpdate and reloads, and a MESSAGE_RECEIVED event from RxBus reloads when one of
 * its messages matches this conversation.
 */
package ba.optimus.fragments.messages;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.messages.ThreadAdapter;
import ba.optimus.data.DL_Messages;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

public class ThreadFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    // This is the Adapter being used to display the list's data.
    ThreadAdapter mAdapter;
    /**
     * Kept so restartLoader can reuse the manager obtained in onViewCreated.
     */
    LoaderManager loaderManager;
    // If non-null, this is the current filter.
    String mCurFilter;
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView txb_message;
    /**
     * These conversation keys are 0 until the caller assigns them. loadInBackground reads them on
     * every load, so a change takes effect at the next restartLoader.
     */
    public Long sender_id = 0L;
    public Long receiver_id = 0L;
    public Long group_id = 0L;
    public Integer type_id = 0;
    public Integer option_id = 0;


    // Factory
    public static ThreadFragment newInstance() {
        return new ThreadFragment();
    }

    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thread, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            list = (ListView) getView().findViewById(R.id.list);

            txb_message = (TextView) getView().findViewById(R.id.txb_message);

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new ThreadAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_0, R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            getView().findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Empty text is ignored; whitespace-only text is not empty and is sent.
                        if (!TextUtils.isEmpty(txb_message.getText().toString())) {
                            Message message = new Message();
                            message.active = true;
                            message.receiver_id = receiver_id;
                            message.sender_id = optimus.getUser_2().id;
                            // One millisecond timestamp fills doe, dos and dou and later
                            // created.dt, so all four agree.
                            long now = System.currentTimeMillis();
                            message.doe = now;
                            message.dos = now;
                            message.dou = now;
                            message.group_id = group_id;
                            // Every message built here has message_id 0 and sync false.
                            message.message_id = 0L;
                            message.option_id = (option_id);
                            message.type_id = (type_id);
                            message.sync = false;

                            ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                            objectNode.put("message", txb_message.getText().toString());

                            // created holds the author's id, full name, send time and current
                            // position. Coordinates are stored as longs in units of 1e-7 degrees;
                            // for example, latitude 43.8563 becomes 438563000.
                            objectNode.put("created", JsonNodeFactory.instance.objectNode());
                            ((ObjectNode) objectNode.get("created")).put("user_id_c", optimus.getUser_2().id);
                            ((ObjectNode) objectNode.get("created")).put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                            ((ObjectNode) objectNode.get("created")).put("dt", message.doe);
                            ((ObjectNode) objectNode.get("created")).put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                            ((ObjectNode) objectNode.get("created")).put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));

                            // read and delivered both start as empty arrays.
                            objectNode.put("read", JsonNodeFactory.instance.arrayNode());
                            objectNode.put("delivered", JsonNodeFactory.instance.arrayNode());

                            message.data = objectNode;

                            // Only a result of 1 clears the box and reloads; any other result
                            // leaves the typed text in place.
                            if (DL_Messages.AddOrUpdate(message) == 1) {
                                txb_message.setText("");

                                // Selects the last row of the list as it stands before the reload,
                                // which may not yet contain the new message.
                                list.setSelection(list.getCount() - 1);

                                restartLoader();
                            }
                        }

                    } catch (Exception ex) {
                        optimus.AddError("ThreadFragment btn_send", ex.getMessage(), ex);
                    }
                }
            });

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    try {
                        if (!isAdded()) return;

                        EventData data = (EventData) o;
                        // Only received events are handled. The loop stops at the first matching
                        // message, so one event triggers at most one reload.
                        if (data.message == "MESSAGE_RECEIVED") {
                            // Reload only if one of the received messages belongs to this thread
                            for (JsonNode x : data.arrayNode) {
                                // A message matches in three cases: it is type 1 and its user_id
                                // equals receiver_id; it is type 1 in this group while group_id is
                                // positive; or it is a type 3 comment with the same option_id and
                                // receiver_id. With group_id 0 the group test can never match.
                                if ((x.get("user_id").asLong() == receiver_id && x.get("type_id").asInt() == 1)
                                        || (group_id > 0 && x.get("group_id").asLong() == group_id && x.get("type_id").asInt() == 1)
                                        || (x.get("type_id").asInt() == 3 && x.get("option_id").asInt() == option_id && x.get("receiver_id").asInt() == receiver_id)) {
                                    restartLoader();
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ThreadFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("ThreadFragment", ex.getMessage(), ex);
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  There
        // is only one Loader, so the ID is ignored.
        return new CursorLoader(getActivity(), null, null, null, null, null) {

            @Override
            public Cursor loadInBackground() {
                // Any type_id other than 1 or 3 yields a null cursor, which leaves the list empty.
                if (type_id == 1) {
                    return DL_Messages.GET_Thread(mCurFilter != null ? mCurFilter : "",
                            sender_id,
                            receiver_id,
                            group_id,
                            type_id);
                } else if (type_id == 3) {
                    return DL_Messages.GET_Comments(mCurFilter != null ? mCurFilter : "",
                            receiver_id,
                            option_id);
                }
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            mAdapter.swapCursor(data);

            // Stopping the spinner is posted to the view's message queue rather than called
            // directly.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // The empty label shows only for a non-null cursor with no rows; a null cursor hides
            // it.
            if (data != null && data.getCount() == 0) {
                getView().findViewById(R.id.txtNone).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.txtNone).setVisibility(View.GONE);
            }

            // For threads, SET_Read gets receiver_id and then sender_id; for comments it gets 0
            // and then receiver_id. Both also pass the group, type and option ids.
            if (type_id == 1) DL_Messages.SET_Read(receiver_id, sender_id, group_id, type_id, option_id);
            if (type_id == 3) DL_Messages.SET_Read(0L, receiver_id, group_id, type_id, option_id);

            // MESSAGE_READ is broadcast after every finished load, even one with nothing new.
            Common.send_broadcast("MESSAGE_READ", null, null);
        } catch (Exception ex) {
            optimus.AddError("ThreadFragment onLoadFinished", ex.getMessage(), ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Shows the spinner, then restarts loader 0. That discards any running load and calls
     * onCreateLoader again, so the new query uses the current field values and mCurFilter.
     */
    public void restartLoader() {
        try {
            swipeRefreshLayout.setRefreshing(true);

            loaderManager.restartLoader(0, null, ThreadFragment.this);
        } catch (Exception ex) {
            optimus.AddError("ThreadFragment restartLoader", ex.getMessage(), ex);
        }
    }
}
