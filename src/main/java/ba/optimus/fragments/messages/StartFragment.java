/*
 * Hosts the messaging screens as three tabs inside a dialog styled with CustomDialog.
 * onViewCreated sets up a FragmentTabHost on the child fragment manager and inflates one
 * tabs_indicator view per tab, each with a title string and an icon glyph. It then adds the
 * Messages, Contacts and Groups fragments in that order.
 */
package ba.optimus.fragments.messages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

public class StartFragment extends BaseDialogFragment {
    private FragmentTabHost mTabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            mTabHost = (FragmentTabHost) getView().findViewById(android.R.id.tabhost);
            // The child fragment manager nests the tab fragments inside this dialog, so their
            // lifecycle follows the dialog's rather than the activity's.
            mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

            // Indicators are inflated without a parent; the tab host attaches each one when it is
            // passed to setIndicator.
            View tabIndicator1 = getActivity().getLayoutInflater().inflate(R.layout.tabs_indicator, null);
            TextView title1 = (TextView) tabIndicator1.findViewById(R.id.title);
            title1.setText(R.string.title_directory);
            TextView icon1 = (TextView) tabIndicator1.findViewById(R.id.icon);
            icon1.setText("{");

            View tabIndicator2 = getActivity().getLayoutInflater().inflate(R.layout.tabs_indicator, null);
            TextView title2 = (TextView) tabIndicator2.findViewById(R.id.title);
            title2.setText(R.string.label_groups);
            TextView icon2 = (TextView) tabIndicator2.findViewById(R.id.icon);
            icon2.setText("|");

            View tabIndicator3 = getActivity().getLayoutInflater().inflate(R.layout.tabs_indicator, null);
            TextView title3 = (TextView) tabIndicator3.findViewById(R.id.title);
            title3.setText(R.string.label_messages);
            TextView icon3 = (TextView) tabIndicator3.findViewById(R.id.icon);
            icon3.setText("\ue000");

            // Tab order follows the addTab calls, not the tag names. The "tab3" messages tab is
            // added first and becomes the current tab, then "tab1" contacts and "tab2" groups.
            mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(tabIndicator3),
                    MessagesFragment.class, null);
            mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(tabIndicator1),
                    ContactsFragment.class, null);
            mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(tabIndicator2),
                    GroupsFragment.class, null);
        } catch (Exception ex) {
            optimus.AddError("StartFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
