/*
 * Shows the items of one route order in a full-screen dialog and lets the user confirm the order
 * as delivered. The caller sets node (an order with "Items"), RouteID and optionally fragment
 * before the view is created. The OK button opens a non-cancelable confirmation dialog. If
 * confirmed, DL_Routes.ORDER_DELIVERED stores the delivery, and only a result of 1 broadcasts
 * "DISPATCH_UPDATED" and closes both dialogs. Back is intercepted in onCreateDialog: it asks
 * before closing, and on confirmation refreshes a ProductsFragment caller.
 */
package ba.optimus.fragments.products.delivery;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.adapters.Products.delivery.OrderAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.fragments.products.dispatch.ProductsFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrderFragment extends BaseDialogFragment {
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Order JSON from the caller; bindData reads its "Items" and the whole node is passed to
     * ORDER_DELIVERED.
     */
    public ObjectNode node = null;
    /**
     * Calling fragment; it is used only on the back-press path, and only when it is a
     * ProductsFragment.
     */
    public Fragment fragment;
    OrderAdapter mAdapter;
    /**
     * Defaults to 0 until the caller sets it; it is passed unchanged to ORDER_DELIVERED.
     */
    public Long RouteID = 0L;

    public OrderFragment() {

    }

    public static OrderFragment newInstance() {
        return new OrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dispatch_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            swipeRefreshLayout = view.findViewById(R.id.activity_main_swipe_refresh_layout);
            swipeRefreshLayout.setEnabled(false);
            list = view.findViewById(R.id.list);

            bindData();

            // This fragment inflates the same layout as OrderDeliveredFragment but exposes the
            // confirm button instead of the print controls.
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // A separate plain Dialog that cannot be cancelled, so only its OK or
                        // CANCEL button closes it.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(false);

                        TextView title = dialog.findViewById(R.id.title);
                        title.setText(R.string.dialog_title_attention);

                        TextView text = dialog.findViewById(R.id.text);
                        text.setText(R.string.dispatch_order_delivered_question);

                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Any result other than 1 leaves both dialogs open and sends
                                    // nothing, so the user can retry or cancel.
                                    int result = DL_Routes.ORDER_DELIVERED(RouteID, node);
                                    if (result == 1) {
                                        // Same message string that OrdersFragment checks for
                                        // before reloading its order list.
                                        Common.send_broadcast("DISPATCH_UPDATED", null, null);

                                        // The confirmation dialog is closed first, then the
                                        // fragment's own dismiss() closes the order screen.
                                        dialog.dismiss();
                                        dismiss();
                                    }
                                } catch (Exception ex) {
                                    optimus.AddError("Dispatch.OrderFragment dialogButtonOK", ex.getMessage(), ex);
                                }
                            }
                        });
                        dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("Dispatch.OrderFragment btn_save", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("Dispatch.OrderFragment", ex.getMessage(), ex);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns a dialog whose Back key never closes directly but first asks whether to close
        // without saving.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                try {
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(false);

                    TextView title = dialog.findViewById(R.id.title);
                    title.setText(R.string.dialog_title_notice);

                    TextView text = dialog.findViewById(R.id.text);
                    text.setText(R.string.close_without_saving_question);

                    dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // instanceof is already false for null, so the null check adds
                                // nothing to the outcome.
                                if (fragment != null && fragment instanceof ProductsFragment) {
                                    ((ProductsFragment) fragment).bindData();
                                }

                                dialog.dismiss();
                                // Inside the anonymous Dialog, dismiss() resolves to that
                                // enclosing Dialog, closing the full-screen window.
                                dismiss();
                            } catch (Exception ex) {
                                optimus.AddError("DeliveryPlacePlacementAddFragment", ex.getMessage(), ex);
                            }
                        }
                    });
                    dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    optimus.AddError("DeliveryPlacePlacementAddFragment", ex.getMessage(), ex);
                }
            }
        };
    }

    private void bindData() {
        try {
            // With a null node or no "Items", no adapter is set and the list stays empty.
            if (node != null && node.get("Items") != null) {
                mAdapter = new OrderAdapter(getActivity(), node.get("Items"), this);
                list.setAdapter(mAdapter);
            }
        } catch (Exception ex) {
            optimus.AddError("OrderFragment getData", ex.getMessage(), ex);
        }
    }

}
