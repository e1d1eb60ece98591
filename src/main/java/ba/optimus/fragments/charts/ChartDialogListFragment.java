/*
 * Shows a full-screen dialog listing the rows of one JSON list, chosen by the REPORT_TYPE of a
 * ChartSectionListFragment that the caller stores in the public fragment field. onViewCreated
 * binds the container and posts generate_list 300 ms later. generate_list shows the load_graph
 * indicator, picks the header and list, inflates a legend row and a divider for each element, then
 * hides the indicator.
 */
package ba.optimus.fragments.charts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class ChartDialogListFragment extends BaseDialogFragment {

    /**
     * Receives one legend row plus one divider per list element.
     */
    LinearLayout ll_container;
    /**
     * Must be a ChartSectionListFragment with non-null data, or the list stays empty.
     */
    public Fragment fragment;

    public ChartDialogListFragment() {
        // Required empty public constructor
    }

    public static ChartDialogListFragment newInstance() {
        return new ChartDialogListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.fullscreen_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_chart_list, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Bound here, before the delayed call, so generate_list can clear and fill it.
            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);

            // Handler() binds to the calling thread's looper, here the main thread, so
            // generate_list runs there 300 ms after the view is created.
            new Handler().postDelayed(new Runnable() {
                @Override

                public void run() {
                    generate_list();
                }
            }, 300);
        } catch (Exception exc) {
            optimus.AddError("ChartDialogListFragment", exc.getMessage(), exc);
        }
    }

    private void generate_list() {
        try {
            // The indicator stays visible while rows are built and is hidden on both normal exit
            // paths below.
            getView().findViewById(R.id.load_graph).setVisibility(View.VISIBLE);

            if (fragment != null && fragment instanceof ChartSectionListFragment) {
                if (((ChartSectionListFragment) fragment).data != null) {
                    JsonNode jsonNode = ((ChartSectionListFragment) fragment).jsonNode;
                    ArrayNode local_node = null;

                    LayoutInflater inflater = LayoutInflater.from(getActivity());

                    //remove all previous views
                    ll_container.removeAllViews();
                    //create header
                    switch (((ChartSectionListFragment) fragment).REPORT_TYPE) {
                        // Types 4 to 7 read Product_Categories, Clients, Users and Principals
                        // under MB; the cast expects each List node to be a JSON array.
                        case 4:
                            ((TextView) getView().findViewById(R.id.chartheader))
                                    .setText(getString(R.string.mb_product_categories_));
                            local_node = (ArrayNode) jsonNode.get("MB").get("Product_Categories").get("List");
                            break;
                        case 5:
                            ((TextView) getView().findViewById(R.id.chartheader))
                                    .setText(getString(R.string.mb_clients_));
                            local_node = (ArrayNode) jsonNode.get("MB").get("Clients").get("List");
                            break;
                        case 6:
                            ((TextView) getView().findViewById(R.id.chartheader))
                                    .setText(getString(R.string.mb_users_));
                            local_node = (ArrayNode) jsonNode.get("MB").get("Users").get("List");
                            break;
                        case 7:
                            ((TextView) getView().findViewById(R.id.chartheader))
                                    .setText(getString(R.string.mb_principals_));
                            local_node = (ArrayNode) jsonNode.get("MB").get("Principals").get("List");
                            break;
                    }

                    // Any other report type leaves local_node null, so the indicator is hidden and
                    // no rows are added.
                    if (local_node == null) {
                        getView().findViewById(R.id.load_graph).setVisibility(View.GONE);
                        return;
                    }

                    // Each element gives one row: c2 is the label and the one-based position goes
                    // in the legend box.
                    for (int i = 0; i < local_node.size(); i++) {
                        final View tmpView = inflater.inflate(R.layout.template_report_legend,
                                ll_container, false);

                        ((TextView) tmpView.findViewById(R.id.txt_left))
                                .setText(local_node.get(i).get("c2").asText());
                        ((TextView) tmpView.findViewById(R.id.txt_legend)).setText("" + (i + 1));

                        // Type 4 shows c1 on the right and c0 in the average column; types 5 to 7
                        // swap them. Both values are formatted by Common.GenerateFormat.
                        switch (((ChartSectionListFragment) fragment).REPORT_TYPE) {
                            case 4:
                                ((TextView) tmpView.findViewById(R.id.txt_right))
                                        .setText(Common.GenerateFormat(Double.valueOf(
                                                local_node.get(i).get("c1").asDouble())));
                                ((TextView) tmpView.findViewById(R.id.txt_avg)).setText(Common
                                        .GenerateFormat(Double.valueOf(local_node.get(i).get("c0")
                                                .asDouble())));
                                break;
                            case 5:
                            case 6:
                            case 7:
                                ((TextView) tmpView.findViewById(R.id.txt_right))
                                        .setText(Common.GenerateFormat(Double.valueOf(
                                                local_node.get(i).get("c0").asDouble())));
                                ((TextView) tmpView.findViewById(R.id.txt_avg)).setText(Common
                                        .GenerateFormat(Double.valueOf(local_node.get(i).get("c1")
                                                .asDouble())));
                                break;
                        }

                        ll_container.addView(tmpView);
                        ll_container.addView(inflater.inflate(R.layout.template_divider,
                                ll_container, false));
                    }
                }
            }

            // Also reached when fragment or its data is missing, so the indicator is hidden in
            // that case too.
            getView().findViewById(R.id.load_graph).setVisibility(View.GONE);

        } catch (Exception exc) {
            optimus.AddError("ChartDialogListFragment", exc.getMessage(), exc);
        }
    }

}
