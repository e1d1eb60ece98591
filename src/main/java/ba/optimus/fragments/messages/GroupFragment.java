/*
 * Shows a group conversation in a dark dialog. The caller sets GroupID (and optionally activity)
 * before showing; onViewCreated embeds a ThreadFragment for that group in R.id.frl and then runs
 * bindData. bindData fills the header name and a one-letter badge. When GroupID is 0 they come
 * from the account name; otherwise they come from the matching entry in the user's shared "groups"
 * list, which can also set the badge color. Dismissing finishes the host activity when it is a
 * NotificationActivity or a BlankActivity.
 */
package ba.optimus.fragments.messages;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;
import ba.optimus.activities.notifications.NotificationActivity;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class GroupFragment extends BaseDialogFragment {

    /**
     * Group to show; the default 0 gives an account-wide header.
     */
    public Long GroupID = 0L;
    public AppCompatActivity activity = null;

    public static GroupFragment newInstance() {
        return new GroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        try {

            // The host activity was opened only to show this dialog, so it closes with it.
            if (activity != null) {
                if (activity instanceof NotificationActivity) {
                    activity.finish();
                }

                if (activity instanceof BlankActivity) {
                    activity.finish();
                }

            }

        } catch (Exception ex) {
            optimus.AddError("GroupFragment", ex.getMessage(), ex);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            ThreadFragment threadFragment = new ThreadFragment();
            // Only the group id is set, with no sender or receiver, so the thread is addressed to
            // the group.
            threadFragment.group_id = GroupID;
            threadFragment.type_id = 1;
            threadFragment.option_id = 0;

            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
            childFragmentTransaction.replace(R.id.frl, threadFragment);
            childFragmentTransaction.commit();

            bindData();

        } catch (Exception ex) {
            optimus.AddError("GroupFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindData() {
        try {

            // Header uses the account name and its first letter in upper case; an empty name
            // throws and the catch below skips the group lookup.
            if (this.GroupID == 0){
                ((TextView)getView().findViewById(R.id.txv_name)).setText(optimus.getUser_2().account_name);
                ((TextView)getView().findViewById(R.id.txv_short)).setText(optimus.getUser_2().account_name.substring(0, 1).toUpperCase());
            }


            // The lookup also runs for 0, so a shared group whose id is 0 would replace the
            // account header.
            if (optimus.getUser_2().data.get("shared").get("groups") != null) {
                for(JsonNode jn_group : optimus.getUser_2().data.get("shared").get("groups")){
                    if(jn_group.get("id").asLong() == this.GroupID){


                        ((TextView)getView().findViewById(R.id.txv_name)).setText(jn_group.get("name").asText());

                        // Black is the default badge color, used when the group has no valid
                        // color.
                        getView().findViewById(R.id.txv_short).setBackgroundColor(Color.parseColor("#000000"));

                        // The badge letter is set only for a non-empty name.
                        if (!TextUtils.isEmpty(jn_group.get("name").asText()))
                            ((TextView)getView().findViewById(R.id.txv_short)).setText(jn_group.get("name").asText().substring(0, 1).toUpperCase());

                        try{
                            // Spaces are removed before parsing, so "#FF 00 00" becomes "#FF0000".
                            // An unparsable color throws, and the empty catch keeps the black
                            // default while the name already shown stays.
                            if (jn_group.get("color") != null && !TextUtils.isEmpty(jn_group.get("color").asText()))
                                getView().findViewById(R.id.txv_short).setBackgroundColor(Color.parseColor(jn_group.get("color").asText().replace(" ","")));
                        } catch (Exception ex){}

                        // The first matching group wins.
                        break;
                    }
                }
            }





        } catch (Exception ex) {
            optimus.AddError("GroupFragment bindData", ex.getMessage(), ex);
        }
    }
}
