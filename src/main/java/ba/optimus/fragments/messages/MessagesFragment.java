/*
 * Lists the latest messages in a pull-to-refresh ListView. restartLoader fetches them with
 * DL_Messages.GET_Last_AS_Json on the thread-pool executor and, when done, sets a new
 * MessagesAdapter on the list. It runs once when the view is created, on each swipe, and on
 * message events delivered through RxBus.
 */
package ba.optimus.fragments.messages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.messages.MessagesAdapter;
import ba.optimus.data.DL_Messages;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;

import io.reactivex.functions.Consumer;

public class MessagesFragment extends BaseFragment {
  MessagesAdapter mAdapter;
  ListView list;
  SwipeRefreshLayout swipeRefreshLayout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_messages, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    try {
      swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
      swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_0, R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
      list = (ListView) getView().findViewById(R.id.list);

      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          MessagesFragment.this.restartLoader();
        }
      });

      // Initial load, so the list fills without waiting for a swipe.
      restartLoader();

      // Subscribes under key 0 with this fragment. The isAdded check skips events that arrive
      // while the fragment is detached, when getActivity would return null.
      RxBus.subscribe(0, this, new Consumer<Object>() {
        @Override
        public void accept(Object o) throws Exception {
          try {
            if (!isAdded()) return;

            EventData data = (EventData) o;
            // Only the received and read events cause a reload; every other event is ignored.
            if (data.message == "MESSAGE_RECEIVED" || data.message == "MESSAGE_READ") {
              MessagesFragment.this.restartLoader();
            }
          } catch (Exception ex) {
            optimus.AddError("MessagesFragment onReceive", ex.getMessage(), ex);
          }
        }
      });
    } catch (Exception ex) {
      optimus.AddError("MessagesFragment", ex.getMessage(), ex);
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
   * Each call starts an independent task, so overlapping refreshes can run at once and whichever
   * finishes last sets the adapter.
   */
  public void restartLoader() {
    try {
      new AsyncTask<Void, Void, ArrayNode>() {
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          // Runs on the UI thread before loading, so swipe-started and programmatic reloads both
          // show the spinner.
          swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(ArrayNode result) {
          try {
            mAdapter = new MessagesAdapter(getActivity(), result, MessagesFragment.this);
            list.setAdapter(mAdapter);

            // The spinner stops only after the adapter has been built and set without an
            // exception.
            swipeRefreshLayout.setRefreshing(false);
          } catch (Exception ex) {
            optimus.AddError("MessagesFragment restartLoader onPostExecute", ex.getMessage(), ex);
          }
        }

        @Override
        protected ArrayNode doInBackground(Void... params) {
          try {
            return DL_Messages.GET_Last_AS_Json();
          } catch (Exception ex) {
            optimus.AddError("MessagesFragment restartLoader doInBackground", ex.getMessage(), ex);
          }
          // On failure the error is logged and null reaches onPostExecute, which passes it to
          // MessagesAdapter as the data.
          return null;
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } catch (Exception ex) {
      optimus.AddError("MessagesFragment restartLoader", ex.getMessage(), ex);
    }
  }

}
