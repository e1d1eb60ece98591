/*
 * Shows one announcement as a title, an HTML description with images, and a list of attached file
 * names. DL_Forms.GET loads it using the _id set before the view is created. Each file name
 * becomes a clickable row whose tag holds the name. A click opens FileViewFragment on a path built
 * from the user's account id, the form id and the URL-encoded name. When the screen was opened
 * from an ApprovementFragment, dismissing it makes that fragment reload its list.
 */
package ba.optimus.fragments.announcement;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.approvement.ApprovementFragment;
import ba.optimus.fragments.web.FileViewFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.PicassoImageGetter;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.JsonNode;

import io.reactivex.functions.Consumer;

public class AnnouncementViewFragment extends DialogFragment {

    Form form;
    public Fragment fragment;
    /**
     * Id of the form to show; it must be set before onViewCreated runs, since that is the only
     * place it is read, and the default of 0 is passed to DL_Forms.GET as is.
     */
    public Long _id = 0L;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);

    }

    public static AnnouncementViewFragment newInstance() {
        return new AnnouncementViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_announcement_view, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            final TextView title = (TextView) getView().findViewById(R.id.lit_header_title);
            final TextView description = (TextView) getView().findViewById(R.id.lit_description);
            final LinearLayout files = (LinearLayout) getView().findViewById(R.id.ll_container);

            // form.data is read as JSON with title, description and files keys; any failure while
            // reading it falls to the catch and leaves the rest of the view unfilled.
            form = DL_Forms.GET(_id);

            title.setText(form.data.get("title").asText());
            PicassoImageGetter imageGetter = new PicassoImageGetter(description, getActivity().getBaseContext());
            Spannable html;
            // From API 24 the flag-taking fromHtml overload is used in legacy mode, and older
            // versions use the overload without flags; both pass the image getter so images in the
            // description are loaded into the text view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                html = (Spannable)Html.fromHtml(form.data.get("description").asText(),Html.FROM_HTML_MODE_LEGACY,imageGetter,null);
            } else {
                html = (Spannable)Html.fromHtml(form.data.get("description").asText(), imageGetter, null);
            }
            description.setText(html);
            LayoutInflater vi = LayoutInflater.from(getActivity());
            // Clearing first keeps rows from piling up if the view is built again.
            files.removeAllViews();
            for (JsonNode file : form.data.get("files")) {
                TextView temp_btn = (TextView) vi.inflate(R.layout.item_announcement_file, files, false);
                temp_btn.setText(file.asText());
                // The tag carries the raw file name so the click handler can rebuild the path from
                // the clicked view alone.
                temp_btn.setTag(file.asText());
                temp_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            FileViewFragment newFragment = FileViewFragment.newInstance();
                            // The file name is URL encoded before it is appended to the path.
                            newFragment.file_path = "https://files.app.example/"+optimus.getUser_2().account_id+"/Announcements/"+form.form_id+"/"+Uri.encode(v.getTag().toString());
                            // The viewer is added over R.id.container and put on the back stack,
                            // so Back returns to this announcement.
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment, "fileViewFragment").addToBackStack(null).commit();
                        } catch (Exception e) {
                            optimus.AddError("AnnouncementViewFragment lit_file_name onClick",e.getMessage(),e);
                        }
                    }
                });
                files.addView(temp_btn);
            }



            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            RxBus.subscribe(0,this, new Consumer<Object>() {
                @Override
                public void accept(Object object) throws Exception {
                    try {
                        if (!isAdded()) return;
                        String message = ((EventData) object).message;

                    } catch (Exception e) {
                        optimus.AddError("AnnouncementViewFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        }catch(Exception e){
            optimus.AddError("AnnouncementViewFragment onViewCreated",e.getMessage(),e);
        }




    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only an ApprovementFragment caller is told to reload; any other caller, or none, is left
        // alone.
        if(fragment!=null && fragment instanceof ApprovementFragment){
            ((ApprovementFragment)fragment).restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
