package ba.optimus.fragments.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ba.optimus.R;
import ba.optimus.data.DL_Orders;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

/**
 * Full-screen dialog showing the order with server id OrderID (set by the caller before show).
 * It hosts OrderViewFragment for the order's local row, so the dialog shows the same items,
 * details, comments and print action as the order view.
 */
public class DialogOrderViewFragment extends BaseDialogFragment {

    public Long OrderID;

    public DialogOrderViewFragment() {
    }

    public static DialogOrderViewFragment newInstance() {
        return new DialogOrderViewFragment();
    }

    /**
     * Shown as a step of the activity's back stack: the order view pops that stack after it starts
     * the editor (Edit), which then closes this dialog and keeps the screen under it.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        show(manager.beginTransaction().addToBackStack(null), tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_order_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // On recreation the child fragment is restored by the fragment manager.
            if (savedInstanceState != null || OrderID == null)
                return;

            Bundle bundle = new Bundle();
            bundle.putLong("_id", DL_Orders.GET_id(OrderID));

            OrderViewFragment fragment = new OrderViewFragment();
            fragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, "ORDERVIEW").commit();
        } catch (Exception e) {
            optimus.AddError("DialogOrderViewFragment", e.getMessage(), e);
        }
    }
}
