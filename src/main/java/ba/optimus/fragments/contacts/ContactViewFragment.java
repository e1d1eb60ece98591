/*
 * Shows a full-screen dialog with the contact view layout; once its view exists it takes a
 * positive "ID" argument into its ID field, and a missing or non-positive argument leaves ID at 0.
 */
package ba.optimus.fragments.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;

public class ContactViewFragment extends BaseDialogFragment {


    Long ID = 0L;

    public static ContactViewFragment newInstance() {
        return new ContactViewFragment();
    }

    public ContactViewFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same full-screen dialog theme as the edit dialog.
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null && getArguments().getLong("ID", 0) > 0) {
                ID = getArguments().getLong("ID", 0);
            }

            if (ID > 0) {
            }

        } catch (Exception ex) {
        }

    }

}
