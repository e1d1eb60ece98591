/*
 * Shows a full-screen transparent dialog from which the user picks a plan type, then opens the
 * plan editor for it. If the global process has logged steps, it shows no choices: after a short
 * delay it pops the back stack, dismisses itself and opens `ProcessRunningFragment`. Otherwise it
 * lists quarterly and monthly rows. The chosen row's tag becomes the editor's `document_type_id`
 * before the editor is added to `fl_container` on the back stack.
 */
package ba.optimus.fragments.plans;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ba.optimus.fragments.processes.ProcessRunningFragment;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.helpers.AnimatedLinearLayout;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import java.util.ArrayList;
import java.util.List;

public class PlanTypeFragment extends BaseDialogFragment {

    LayoutInflater layoutInflater;
    AnimatedLinearLayout ll_container;
    ScrollView sv_container;


    /**
     * Choices shown as rows, filled in `createItems` only when no process with steps is present.
     */
    ArrayList<item> items = new ArrayList<item>();


    public static PlanTypeFragment newInstance() {
        return new PlanTypeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `ColorDrawable(0)` is fully transparent, so only the inflated layout is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return inflater.inflate(R.layout.process_type, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            layoutInflater = getActivity().getLayoutInflater();

            ll_container = (AnimatedLinearLayout) getView().findViewById(R.id.ll_container);
            ll_container.setAnimationsEnabled(true);

            sv_container = (ScrollView) getView().findViewById(R.id.sv_container);

            // Turns the close button by 45 degrees around its center over 500 ms and keeps it
            // there once finished.
            RotateAnimation anim = new RotateAnimation(0.0f, 45.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(500);
            anim.setFillAfter(true);
            getView().findViewById(R.id.btn_close).startAnimation(anim);

            getView().findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            createItems();
        } catch (Exception ex) {
            optimus.AddError("PlanTypeFragment", ex.getMessage(), ex);
        }
    }

    private void createItems() {
        try {

            // A present process with at least one logged step diverts to the running-process
            // screen instead of listing plan types.
            if (optimus.getProcess() != null && optimus.getProcess().log.get("steps").size() > 0) {


                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed task may run after the fragment has left its activity, in
                        // which case it does nothing.
                        if (getActivity() == null) {
                            return;
                        }

                        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            if (!(fragment instanceof StartFragment)) {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment);
                            }
                        }

                        getActivity().getSupportFragmentManager().popBackStackImmediate();

                        ProcessRunningFragment fr = new ProcessRunningFragment();

                        // The activity is kept in a local before `dismiss()`, so the following
                        // transaction does not depend on this fragment still being attached.
                        FragmentActivity activity = getActivity();
                        dismiss();

                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fr, "processRunningFragment").addToBackStack(null).commit();

                    }
                }, 50);
            } else {
                // The third argument becomes the row tag and is mapped to the editor's
                // `document_type_id`: 1 for quarterly, 2 for monthly.
                items.add(new item(getString(R.string.btn_plan_quarterly), "v", 1));
                items.add(new item(getString(R.string.btn_plan_monthly), "v", 2));

                // Clears any earlier rows before adding one per item.
                ll_container.removeAllViews();
                for (item x : items) {
                    View row = layoutInflater.inflate(R.layout.row_simple_text, ll_container, false);
                    ((TextView) row.findViewById(R.id.title)).setText(x.title);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The activity is read before `dismiss()` for the same reason as
                                // in the delayed task above.
                                FragmentActivity activity = getActivity();
                                dismiss();
                                PlanEditFragment fragment = PlanEditFragment.newInstance();

                                // The tag holds the item's int tag; any value other than 1 or 2
                                // leaves `document_type_id` at 0.
                                switch ((int) v.getTag()) {
                                    case 1:
                                        fragment.document_type_id = 1;
                                        break;
                                    case 2:
                                        fragment.document_type_id = 2;
                                        break;
                                }


                                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                                for (Fragment fr : fragments) {
                                    if (!(fr instanceof StartFragment)) {
                                        activity.getSupportFragmentManager().beginTransaction().remove(fr);
                                    }
                                }

                                activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment, "PlanEditFragment").addToBackStack(null).commit();

                            } catch (Exception ex) {
                                optimus.AddError("createItems click", ex.getMessage(), ex);
                            }
                        }
                    });
                    row.setTag(x.tag);
                    ll_container.addView(row);
                }
                // Delayed so the newly added rows are laid out before scrolling to the bottom.
                sv_container.postDelayed(new Runnable() {
                    public void run() {
                        sv_container.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100L);
            }
        } catch (Exception ex) {
            optimus.AddError("createItems", ex.getMessage(), ex);
        }
    }

    /**
     * One choice: `title` is the row text and `tag` is stored on the row to tell the click handler
     * which plan type was picked.
     */
    private class item {
        public String title;
        public int tag;

        public item(String title, String image_tag, int tag) {
            this.title = title;
            this.tag = tag;
        }
    }
}
