/*
 * Shows one process, picked by an "_id" argument, as a full-screen dialog and lets the user start
 * it. The start button refuses while a visit is in progress; otherwise it asks for confirmation in
 * a separate dialog. On acceptance the process is loaded and handed to optimus.setProcess, every
 * other fragment except StartFragment instances is removed, the back stack is popped, and
 * ProcessRunningFragment is added. _id is read in onViewCreated, so it is set before any click can
 * use it. Failures are logged through optimus.AddError instead of being thrown.
 */
package ba.optimus.fragments.processes;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;
import java.util.List;

import ba.optimus.data.DL_Process;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Process;

import ba.optimus.R;

public class ProcessViewFragment extends BaseDialogFragment {

    /**
     * Stays 0 unless the "_id" argument is present and positive; a value of -5 or a missing
     * argument leaves it at 0.
     */
    Long _id = 0l;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is the normal dialog style, so the full-screen look comes only from the theme.
        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_process_view, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            // Only positive ids are accepted; zero or negative arguments keep the default.
            if (getArguments() != null && getArguments().getLong("_id", 0) > 0) {
                _id = getArguments().getLong("_id", 0);

            }

            final LinearLayout btn_events = getView().findViewById(R.id.ll_container);
            getView().findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {


                        // An active visit blocks starting a process, and the user only sees a
                        // notification.
                        if (optimus.getVisit() != null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.process_visit_in_progress), 2);
                            return;
                        }

                        // A fresh confirmation dialog is built on every click of the start button.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        // A transparent background with no dimming keeps the screen behind the
                        // confirmation visible as it is.
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_notice);

                        ((TextView) dialog.findViewById(R.id.text)).setText(getString(R.string.process_start_question));


                        ((TextView) dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.action_accept);
                        ((TextView) dialog.findViewById(R.id.dialogButtonCANCEL)).setText(R.string.action_decline);

                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The process is looked up only when the user accepts, using
                                    // the _id captured in onViewCreated.
                                    Process process = DL_Process.GET(_id);
                                    // When no process is found, nothing is stored or navigated,
                                    // but both dialogs are still dismissed below.
                                    if (process != null) {
                                        optimus.setProcess(process);

                                        Fragment fragment;
                                        List fragList = getActivity().getSupportFragmentManager().getFragments();
                                        Iterator itr = fragList.iterator();
                                        while (itr.hasNext()) {
                                            fragment = (Fragment) itr.next();
                                            // Keeps every StartFragment and this fragment. Each
                                            // other fragment is removed in its own transaction;
                                            // commit() schedules the removal rather than running
                                            // it at once.
                                            if (!(fragment instanceof StartFragment) && fragment != ProcessViewFragment.this) {
                                                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                                                trans.remove(fragment);
                                                trans.commit();
                                            }
                                        }
                                        // Pops the top back-stack entry synchronously before the
                                        // running screen is added.
                                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                                        // The running screen goes into R.id.container with the tag
                                        // "PROCESS RUNNING" and joins the back stack, so Back
                                        // returns from it.
                                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, new ProcessRunningFragment(), "PROCESS RUNNING").addToBackStack(null).commit();

                                    }
                                    // Closes the confirmation first, then this dialog fragment.
                                    dialog.dismiss();
                                    dismiss();
                                } catch (Exception ex) {
                                    optimus.AddError("ProcessViewFragment dialogButtonOK", ex.getMessage(), ex);
                                }

                            }
                        });

                        dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });


                        dialog.show();


                    } catch (Exception ex) {
                        optimus.AddError("ProcessViewFragment btn_events", ex.getMessage(), ex);
                    }
                }
            });


            // Runs after the listeners are attached; any exception in this block goes to the outer
            // log call.
            bindData();
        } catch (Exception ex) {
            optimus.AddError("ProcessViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    private void bindData() {

    }


}
