/*
 * Displays one form record read-only in a full-screen dialog. The caller sets _id, and optionally
 * fragment, before the view is created, and onViewCreated loads the record with DL_Forms.GET(_id).
 * The JSON fields of the record are copied into text views: user name, option names joined with
 * commas, type name, and start and end dates and times. On dismiss, an ApprovementFragment caller
 * reloads its list.
 */
package ba.optimus.fragments.approvement;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ApprovementViewFragment extends DialogFragment {

    /**
     * Read once in onViewCreated, so it must be set before the fragment is shown. The default 0L
     * is passed to DL_Forms.GET unchanged.
     */
    public Long _id = 0L;
    /**
     * The screen that opened this view; it is only used in onDismiss, and only when it is an
     * ApprovementFragment.
     */
    public Fragment fragment;
    TextView tv_approvement_username, tv_approvement_option_values, tv_approvement_type, tv_start_date, tv_start_time,
            tv_end_date, tv_end_time;
    Form form;

    /**
     * Both formatters use the device's default locale and time zone, so the same stored value can
     * display differently on devices set to other zones.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    public static  ApprovementViewFragment newInstance() {
        return new ApprovementViewFragment();
    }

    public ApprovementViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_approvement_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            ((TextView)getView().findViewById(R.id.textViewTitle)).setText(getString(R.string.title_approvement_view));
            tv_approvement_username = (TextView)getView().findViewById(R.id.tv_approvement_username);
            tv_approvement_option_values = (TextView)getView().findViewById(R.id.tv_approvement_option_values);
            tv_approvement_type = (TextView)getView().findViewById(R.id.tv_approvement_type);
            tv_start_date = (TextView)getView().findViewById(R.id.tv_start_date);
            tv_end_date = (TextView)getView().findViewById(R.id.tv_end_date);
            tv_start_time = (TextView)getView().findViewById(R.id.tv_start_time);
            tv_end_time = (TextView)getView().findViewById(R.id.tv_end_time);

            // Loaded synchronously on the UI thread. If no form is returned, every text view keeps
            // its layout default and the subscription below is still made.
            form = DL_Forms.GET(_id);

            if(form != null) {

                tv_approvement_username.setText(form.data.get("user_name").asText());
                String tv_approvement_option_valuesString = "";
                // Joins the "name" of each element of approvement_option_values with ", ". For
                // names A, B and C this gives "A, B, C": the separator is added only while i+1 is
                // less than the size, so there is no trailing comma. An empty array gives "".
                for(int i = 0; i < form.data.get("approvement_option_values").size(); i++){
                    tv_approvement_option_valuesString+=form.data.get("approvement_option_values").get(i).get("name").asText();
                     if((i+1) < form.data.get("approvement_option_values").size()) tv_approvement_option_valuesString+=", ";

                }
                tv_approvement_option_values.setText(tv_approvement_option_valuesString);
                tv_approvement_type.setText(form.data.get("approvement_type_name").asText());
                // Each stored value is read as epoch milliseconds. Date and time are separate
                // fields, and each is formatted with its own pattern, for example 14.03.2021 and
                // 09:30.
                tv_start_date.setText(df.format(new Date(form.data.get("start_date").asLong())));
                tv_start_time.setText(tf.format(new Date(form.data.get("start_time").asLong())));
                tv_end_date.setText(df.format(new Date(form.data.get("end_date").asLong())));
                tv_end_time.setText(tf.format(new Date(form.data.get("end_time").asLong())));

                // Keep the soft keyboard hidden
                if (getDialog() != null)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            }

            // Subscribes on channel 0 owned by this fragment. The cast of each event sits inside
            // the try, so a non-EventData event is logged instead of thrown.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                public void accept(Object event) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        String message = ((EventData)event).message;
                    } catch (Exception ex) {
                        optimus.AddError("ApprovementViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        }
        catch(Exception ex) {
            optimus.AddError("ApprovementViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The instanceof test also rejects null. Reloading the caller's list makes it reflect the
        // current data once this view closes.
        if(fragment != null && fragment instanceof ApprovementFragment) {
            ((ApprovementFragment) fragment).restartLoader();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
