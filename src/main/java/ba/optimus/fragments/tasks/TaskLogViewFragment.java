/*
 * Shows the log entries of one task for one object. onViewCreated puts object_name in the header,
 * fetches the log as JSON from the task data layer using task_id and object_id, and hands it to a
 * TaskLogAdapter on the list. The three public fields are read only there, so they must be set
 * before the view is created.
 */
package ba.optimus.fragments.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.TaskLogAdapter;
import ba.optimus.data.DL_Tasks;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class TaskLogViewFragment extends BaseFragment {

    public long object_id = 0;
    public long task_id = 0;
    public String object_name = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks_log_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{

            SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
            // Pull-to-refresh only stops the spinner; the log is not fetched again.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
                    pullToRefresh.setRefreshing(false);
                }
            });


            // The no-data panel is hidden regardless of what the log query returns.
            getView().findViewById(R.id.ll_no_data).setVisibility(View.GONE);
            getView().findViewById(R.id.lit_header).setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.lit_header)).setText(object_name);

            JsonNode data = DL_Tasks.GET_Log(task_id, object_id);
            TaskLogAdapter da_comments = new TaskLogAdapter(getActivity(), data, this  );
            // The second lookup returns the same ListView, because findViewById also matches the
            // view it is called on.
            ListView list_data = getView().findViewById(R.id.list_items).findViewById(R.id.list_items);
            list_data.setAdapter(da_comments);

        } catch (Exception ex) {
            optimus.AddError("TaskLogViewFragment onClick", ex.getMessage(), ex);
        }

    }

}
