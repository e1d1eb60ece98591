/*
 * Shows a full-screen dialog that lists the record types the user may create, or switches to the
 * running-process screen when a process already has logged steps. onViewCreated finds the views,
 * animates and wires the close icon, and then calls createItems. createItems either posts a
 * delayed switch to ProcessRunningFragment or builds one cell per permitted record type. Each
 * cell's integer tag tells its click handler which edit fragment to add to the fl_container host
 * once the dialog has dismissed itself. The items list and the views found in onViewCreated are
 * shared state, so createItems must run after they are set.
 */
package ba.optimus.fragments.records;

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

import ba.optimus.R;
import ba.optimus.fragments.processes.ProcessRunningFragment;
import ba.optimus.fragments.records.line_of_credit.LineOfCreditEditFragment;
import ba.optimus.fragments.records.line_of_credit_by_product.LineOfCreditByProductEditFragment;
import ba.optimus.fragments.records.reclamation.ReclamationEditFragment;
import ba.optimus.fragments.records.refund.RefundEditFragment;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.helpers.AnimatedLinearLayout;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import java.util.ArrayList;

public class RecordTypeFragment extends BaseDialogFragment
{
    /**
     * Builds the dialog with no arguments; the caller shows it through a fragment manager.
     */
    public static RecordTypeFragment newInstance()
    {
        return new RecordTypeFragment();
    }

    AnimatedLinearLayout ll_container;
    ScrollView sv_container;
    LayoutInflater layoutInflater;

    /**
     * Filled by createItems in the order of its permission checks, and that order is the order of
     * the cells on screen.
     */
    ArrayList<item> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title fullscreen theme lets the dialog cover the whole screen; onCreateView then
        // makes its window background transparent.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A transparent window background leaves only the inflated layout's own drawing visible.
        // getDialog() is non-null here only because the fragment is shown as a dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return inflater.inflate(R.layout.record_type_dialog_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            // Kept for createItems, which inflates one cell per record type with it.
            layoutInflater = getActivity().getLayoutInflater();

            ll_container = ((AnimatedLinearLayout) getView().findViewById(R.id.ll_container));
            // Set here, before createItems adds any cells to this container.
            ll_container.setAnimationsEnabled(true);

            sv_container = ((ScrollView) getView().findViewById(R.id.sv_container));

            // Turns the close icon from 0 to 45 degrees around its own centre over 500 ms.
            // setFillAfter keeps it at 45 degrees after the animation ends.
            RotateAnimation rotate = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(500);
            rotate.setFillAfter(true);
            getView().findViewById(R.id.iv_close).startAnimation(rotate);

            getView().findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            // Runs last because it relies on layoutInflater, ll_container and sv_container, which
            // are all set above.
            createItems();
        }
        catch (Exception ex)
        {
            // Any failure in this setup is logged, and the dialog stays open in whatever state it
            // reached.
            optimus.AddError("RecordTypeFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Either redirects to the running process or fills ll_container with a tappable cell per
     * permitted type. Any exception is logged rather than thrown.
     */
    private void createItems()
    {
        try
        {
            // The redirect applies only when a process exists and its "steps" log has at least one
            // entry. Otherwise the record-type list is built.
            if ((optimus.getProcess() != null) && (optimus.getProcess().log.get("steps").size() > 0))
            {
                // A process is already running: show it instead of the record types
                final Handler handler = new Handler();
                // Deferred 50 ms so the switch happens after onViewCreated has returned.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The dialog may be detached by the time this runs; returning avoids using
                        // a null activity.
                        if (getActivity() == null)
                        {
                            return;
                        }

                        for (Fragment f : getActivity().getSupportFragmentManager().getFragments())
                        {
                            if (!(f instanceof StartFragment))
                            {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(f);
                            }
                        }
                        // Immediately pops the top back-stack entry before the process screen is
                        // added.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();

                        Fragment processFragment = new ProcessRunningFragment();

                        // Captured before dismiss so the transaction below still has an activity
                        // once this dialog is being removed.
                        final FragmentActivity activity = getActivity();

                        dismiss();

                        // Added to the back stack under the tag "processRunningFragment", so
                        // pressing back undoes the addition.
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, processFragment, "processRunningFragment").addToBackStack(null).commit();
                    }
                }, 50);
            }
            else
            {
                // A type is listed only when its option passes the "add" permission check. If all
                // four checks fail, the list stays empty and no cell is shown. Tags 1 to 4 match
                // the switch cases in the click handler.
                if (Common.check_option_permission(87L, "add", "true"))
                {
                    // The "v" argument is accepted by the item constructor but not stored.
                    items.add(new item(getString(R.string.type_name_1) + " / " + getString(R.string.type_name_5), "v", 1));
                }

                if (Common.check_option_permission(88L, "add", "true"))
                {
                    items.add(new item(getString(R.string.type_name_2), "v", 2));
                }

                if (Common.check_option_permission(109L, "add", "true"))
                {
                    items.add(new item(getString(R.string.type_name_3), "v", 3));
                }

                if (Common.check_option_permission(114L, "add", "true"))
                {
                    items.add(new item(getString(R.string.DocumentMove), "v", 4));
                }

                // Clears any previous cells so the container holds exactly the entries of items.
                ll_container.removeAllViews();

                for (item i : items)
                {
                    // Inflated against ll_container for its layout parameters but not attached
                    // yet; addView below attaches it.
                    View v = layoutInflater.inflate(R.layout.record_type_dialog_fragment_cell, ll_container, false);

                    ((TextView) v.findViewById(R.id.tv_title)).setText(i.title);

                    v.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                // Taken before dismiss so the transactions below still have a host
                                // activity.
                                final FragmentActivity activity = getActivity();

                                dismiss();

                                // Reads the Integer set by setTag below and unboxes it. For
                                // example, tag 2 leads to LineOfCreditEditFragment, and tag 4,
                                // labelled DocumentMove, opens ReclamationEditFragment. A tag
                                // outside 1 to 4 only dismisses the dialog.
                                switch ((int) view.getTag())
                                {
                                    case 1:
                                    {
                                        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                                            if (!(f instanceof StartFragment)) {
                                                activity.getSupportFragmentManager().beginTransaction().remove(f);
                                            }
                                        }
                                        // Added to the back stack under the tag
                                        // "RefundEditFragment", so back returns to the screen
                                        // underneath.
                                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new RefundEditFragment(), "RefundEditFragment").addToBackStack(null).commit();
                                        break;
                                    }
                                    case 2:
                                    {
                                        for (Fragment f : activity.getSupportFragmentManager().getFragments())
                                        {
                                            if (!(f instanceof StartFragment))
                                            {
                                                activity.getSupportFragmentManager().beginTransaction().remove(f);
                                            }
                                        }
                                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new LineOfCreditEditFragment(), "LineOfCreditEditFragment").addToBackStack(null).commit();
                                        break;
                                    }
                                    case 3:
                                    {
                                        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                                            if (!(f instanceof StartFragment)) {
                                                activity.getSupportFragmentManager().beginTransaction().remove(f);
                                            }
                                        }
                                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new LineOfCreditByProductEditFragment(), "LineOfCreditByProductEditFragment").addToBackStack(null).commit();
                                        break;
                                    }
                                    case 4:
                                    {
                                        for (Fragment f : activity.getSupportFragmentManager().getFragments())
                                        {
                                            if (!(f instanceof StartFragment))
                                            {
                                                activity.getSupportFragmentManager().beginTransaction().remove(f);
                                            }
                                        }
                                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new ReclamationEditFragment(), "ReclamationEditFragment").addToBackStack(null).commit();
                                        break;
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // Failures while switching screens are logged; by then the dialog
                                // has already been dismissed.
                                optimus.AddError("createItems click", ex.getMessage(), ex);
                            }
                        }
                    });

                    // Setting the tag after the listener is fine, because the listener reads the
                    // view's tag only when it is clicked.
                    v.setTag(i.tag);

                    ll_container.addView(v);
                }

                // Waits 100 ms so the new cells are laid out before the scroll view jumps to its
                // bottom edge.
                sv_container.postDelayed(new Runnable() {
                    public void run() {
                        sv_container.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("createItems", ex.getMessage(), ex);
        }
    }

    /**
     * Holds one list entry: the shown title and the tag that selects the screen to open.
     */
    private class item
    {
        public String title;

        public int tag;

        /**
         * subTitle is accepted but dropped; only title and tag are kept.
         */
        public item(String title, String subTitle, int tag)
        {
            this.title = title;
            this.tag = tag;
        }
    }
}
