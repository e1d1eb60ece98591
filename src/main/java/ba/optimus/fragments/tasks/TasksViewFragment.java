/*
 * Shows one task's detail screen. It loads the task named by the "TaskID" argument, fills the
 * header text and dates, builds one tappable row per task step, and lists the task's objects in a
 * ListView backed by a database cursor. Two tab buttons and a ViewPager, whose pages are the
 * pager's own child views, switch between a general page and an objects page, and the selected
 * button gets a border. An RxBus subscription reacts to task events and rebinds the objects list
 * after logging a step. The conclude button asks for confirmation, writes the completed status and
 * removes the fragment.
 */
package ba.optimus.fragments.tasks;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.adapters.ObjectsAdapter;
import ba.optimus.data.DL_Tasks;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Task;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;

public class TasksViewFragment extends BaseFragment {


    ViewPager viewPager;

    TextView btn_conclude, btn_objects, btn_general, lit_end_date, lit_start_date, task_name, description;

    LinearLayout ll_container;

    {
        JsonNodeFactory.instance.arrayNode();
    }
    /**
     * Stays null when the fragment has no arguments; the bus handler checks for that before using
     * it.
     */
    Task currentTask;
    /**
     * Defaults to 0 when there are no arguments or the "TaskID" key is absent.
     */
    Long TaskID  = 0L;

    /**
     * Cursor behind the adapter currently shown in the objects list, kept so bind_objects can
     * close it once a newer cursor replaces it.
     */
    private Cursor objectsCursor;

    /**
     * Used for the planned start and completion times, which are passed as Long values, so
     * SimpleDateFormat reads them as milliseconds since the epoch.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Status value that the conclude dialog's "yes" button writes through
     * DL_Tasks.UpdateTaskStatus.
     */
    int completed =7;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_tasks_view, vg, false);
    }

    @Override
    public void onViewCreated(final View vw, Bundle b) {
        super.onViewCreated(vw, b);
        try {

                // The adapter serves views already inside the pager, so it can be set before the
                // task is loaded.
                ViewPagerAdapter adapter= new ViewPagerAdapter();
                 viewPager = getView().findViewById(R.id.pager);

            // Keeps up to 12 pages on each side of the current one attached instead of destroying
            // them, so the layout's own child views stay in place.
            viewPager.setOffscreenPageLimit(12);
                viewPager.setAdapter(adapter);




                 btn_general = vw.findViewById(R.id.btn_general);
                 btn_objects = vw.findViewById(R.id.btn_objects);
                btn_conclude = vw.findViewById(R.id.btn_conclude);

                task_name  = getView().findViewById(R.id.task_name);
                description = getView().findViewById(R.id.description);
                lit_start_date = vw.findViewById(R.id.lit_start_date);
                lit_end_date = vw.findViewById(R.id.lit_end_date);
                ll_container = vw.findViewById(R.id.ll_container);


            Bundle getbdl =  getArguments();
            if(getbdl != null) {

                // Reads the ID with a default of 0 and loads the matching task from DL_Tasks.
                TaskID = getbdl.getLong("TaskID", 0l);
                currentTask  = DL_Tasks.GET_Task(TaskID);

            }

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        try {

                            // Hides both floating buttons on every page change, whichever page is
                            // selected.
                            getView().findViewById(R.id.fab_new_object).setVisibility(View.GONE);
                            getView().findViewById(R.id.fab_new).setVisibility(View.GONE);

                            // Clears the other tab's background and borders the selected one; page
                            // 0 maps to btn_general and page 1 to btn_objects, and any other page
                            // leaves both buttons as they are.
                            switch (i) {
                                case 0:
                                    btn_objects.setBackgroundResource(0);
                                    set_border(btn_general);
                                    break;
                                case 1:
                                    btn_general.setBackgroundResource(0);
                                    set_border(btn_objects);
                                    break;
                                default:
                            }
                        }
                        catch (Exception ex)
                        {
                            optimus.AddError("ExpenseEditFragment onPageSelected", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {


                    }
                });

            // Listens on bus channel 0; each event is expected to be an EventData carrying a
            // message string and an optional JSON node.
            RxBus.subscribe(0, this, new Consumer<Object >() {
                @Override
                public void accept(Object eventData) {
                    try {

                        // Skips events that arrive while the fragment is not attached, since the
                        // handlers below use its views and activity.
                        if(!TasksViewFragment.this.isAdded()) {
                            return;
                        }

                        final EventData data = (EventData) eventData;

                        if (currentTask == null) return;

                        Integer option_id = 0;
                        if ("TASK_UPDATED".equals(data.message)) {

                            // Reloads the task so later events use fresh data; the header views
                            // are not rebound here.
                            currentTask  = DL_Tasks.GET_Task(TaskID);
                        }

                        if ("TASK_LOG_ADDED".equals(data.message)) {

                            DL_Tasks.check_task_status(TaskID);
                        }




                        // Reads option_id only when the node carries one. For example, a node
                        // {"option_id": 3} gives 3; a missing node or key leaves 0, so nothing is
                        // logged.
                        if (data.node != null && data.node.has("option_id")) {
                            option_id = data.node.get("option_id").asInt();
                        }



                            if (option_id > 0) {
                                // check_log returns the step to log for this option, or null when
                                // there is nothing to record, which ends handling of the event.
                                JsonNode step = DL_Tasks.check_log(data.node, option_id, currentTask.TaskID);
                                if (step == null)
                                    return;
                                DL_Tasks.AddTaskLog(currentTask.TaskID, step);
                                // Rebuilds the objects list so it reflects the new log entry.
                                bind_objects();
                            }


                    } catch (Exception e) {
                        optimus.AddError("ProcessRunningFragment onReceive", e.getMessage(), e);
                    }
                }
            });


            btn_conclude.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Full-screen dialog with a transparent background and no dimming, so the
                        // layout of dialog_notification draws the visible frame.
                        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_notification);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        TextView title = dialog.findViewById(R.id.title);
                        title.setText(R.string.conclude_work_processs);
                        TextView text = dialog.findViewById(R.id.text);
                        text.setText(R.string.are_yu_shure_conclude_process);
                        TextView dialogButton = dialog.findViewById(R.id.btn_yes);
                        dialogButton.setText(R.string.yes);
                        TextView btn_no = dialog.findViewById(R.id.btn_no);
                        btn_no.setText(R.string.no);

                        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // Writes the completed status first, then dismisses the dialog and
                                // removes this fragment from the activity's fragment manager.
                                DL_Tasks.UpdateTaskStatus(completed, TaskID);
                                dialog.dismiss();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(TasksViewFragment.this).commit();

                            }
                        });


                        dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                            }
                        });


                        dialog.show();


                    } catch (Exception e) {
                        optimus.AddError("ProcessRunningFragment btn_conclude", e.getMessage(), e);
                    }

                }
            });


                bind_data();
                bind_objects();

            } catch (Exception e) {
            optimus.AddError("TasksViewFragment", e.getMessage(), e);
        }
    }


    private void bind_data()
    {
        try {

            // The conclude button shows only when the task has no "steps" entry or an empty one;
            // tasks with steps hide it.
            if(currentTask.data.get("steps") == null || currentTask.data.get("steps").size() == 0) {
                btn_conclude.setVisibility(View.VISIBLE);
            }
            else
            {
                btn_conclude.setVisibility(View.GONE);
            }


            task_name.setText(currentTask.Name);
            description.setText(currentTask.Description);

            // A date is shown only when its key exists and holds a value above 0, otherwise the
            // layout's text stays.
            if(currentTask.data.has("planed_start_time")  && currentTask.data.get("planed_start_time").asLong() > 0)
                lit_start_date.setText(dtf.format(currentTask.data.get("planed_start_time").asLong()));

            if(currentTask.data.has("completition_time") && currentTask.data.get("completition_time").asLong() > 0)
                lit_end_date.setText(dtf.format(currentTask.data.get("completition_time").asLong()));


            btn_general.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        btn_objects.setBackgroundResource(0);
                        // Moving the pager also fires onPageSelected, which clears the other
                        // button and hides the floating buttons.
                        viewPager.setCurrentItem(0);
                        set_border(v);




                    }
                    catch (Exception ex) {
                        optimus.AddError("TasksViewFragment btn_general", ex.getMessage(), ex);
                    }
                }
            });

            btn_objects.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        btn_general.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(v);


                    }
                    catch (Exception ex) {
                        optimus.AddError("TasksViewFragment btn_objects", ex.getMessage(), ex);
                    }
                }
            });

            // The pull-to-refresh lives inside the list_objects page; its handler only stops the
            // spinner, so a pull does not reload anything.
            final SwipeRefreshLayout pullToRefresh =getView().findViewById(R.id.list_objects).findViewById(R.id.pullToRefresh);
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override public void onRefresh() {
                    pullToRefresh.setRefreshing(false);
                }
            });



            LayoutInflater inflater = LayoutInflater.from(getActivity());

             ll_container = getView().findViewById(R.id.ll_container);
            JsonNode steps = currentTask.data.get("steps");

            // Each step node becomes one item_run_step row showing its "name" and "description" in
            // upper case and a bold "+" on an add icon.
            for (JsonNode file : steps) {
                View child = inflater.inflate(R.layout.item_run_step, ll_container, false);

                ((TextView) child.findViewById(R.id.names)).setText(file.get("name").asText().toUpperCase());
                ((TextView) child.findViewById(R.id.descriptions)).setText(file.get("description").asText().toUpperCase());

                ((TextView) child.findViewById(R.id.btn_more)).setBackgroundResource(R.drawable.icon_add);
                ((TextView) child.findViewById(R.id.btn_more)).setTypeface(null, Typeface.BOLD);
                ((TextView) child.findViewById(R.id.btn_more)).setText("+");
                child.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {



                            // Once the task is done, a tap only shows a notification and does not
                            // run the step.
                            if (currentTask.done) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.are_yu_shure_conclude_process), 2);
                                return;
                            }


                                 // The row's tag holds its step node, read when the tap happens,
                                 // which is why setting the tag after the listener still works.
                                 DL_Tasks.run_step((ObjectNode)view.getTag(), getActivity(), TasksViewFragment.this);


                        } catch (Exception ex) {
                            optimus.AddError("TasksViewFragment onClick", ex.getMessage(), ex);
                        }
                    }
                });
                child.setTag(file);

                ll_container.addView(child);


            }



        } catch (Exception e) {
            optimus.AddError("TasksViewFragment", e.getMessage(), e);
        }

    }

    private void bind_objects()
    {
        try {

            Cursor fcursor = DL_Tasks.GET_Objects(TaskID);

            ObjectsAdapter adapter = new ObjectsAdapter(getActivity(),  fcursor, TaskID);

            final ListView rv = getView().findViewById(R.id.list_objects).findViewById(R.id.list_obj);
            rv.setAdapter(adapter);
            // Closes the previous cursor only after the list has switched adapters, and skips it
            // when it is the same object or already closed.
            if (objectsCursor != null && objectsCursor != fcursor && !objectsCursor.isClosed()) {
                objectsCursor.close();
            }
            objectsCursor = fcursor;


        } catch (Exception ex) {
            optimus.AddError("TasksViewFragment bind_objects", ex.getMessage(), ex);
        }

    }

    private void set_border(View view)
    {
        try {

             int paddingTop = view.getPaddingTop();
             int paddingLeft = view.getPaddingLeft();
             int paddingRight =view.getPaddingRight();
             int paddingBottom = view.getPaddingBottom();

        view.setBackgroundResource(R.drawable.btn_round_border_up_bottom);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom); }
        catch (Exception ex)
        {
            optimus.AddError("TasksViewFragment set_border", ex.getMessage(), ex);
        }
    }


        /**
         * Serves the pager's existing child views as its pages instead of creating new ones, so
         * the page count follows the layout.
         */
        class ViewPagerAdapter extends PagerAdapter {



            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                // Returns the child already at this index; nothing is added to the container.
                return TasksViewFragment.this.viewPager.getChildAt(position);
            }




            @Override
            public int getCount() {
                // The page count equals the number of child views the pager holds.
                return TasksViewFragment.this.viewPager.getChildCount();

            }



            @Override
            public boolean isViewFromObject(final View view, final Object object) {
                // Pages are the views themselves, so identity comparison matches a page to its
                // view.
                return view == object;
            }
        }
}
