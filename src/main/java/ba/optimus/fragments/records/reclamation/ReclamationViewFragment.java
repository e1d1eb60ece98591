package ba.optimus.fragments.records.reclamation;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.fragments.records.refund.RefundViewFragment;

/**
 * A reclamation record (document type 4 of the records form, option 82) shown by local _id: the same view
 * as a refund, with its products, photos, status and comments, under the reclamation title.
 */
public class ReclamationViewFragment extends RefundViewFragment {

    public static ReclamationViewFragment newInstance() {
        return new ReclamationViewFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.title_top)).setText(R.string.reclamation);
    }
}
