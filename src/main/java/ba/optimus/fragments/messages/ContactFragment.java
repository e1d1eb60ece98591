/*
 * Shows one colleague's contact card together with a message thread with them, in a dark dialog.
 * The caller sets UserID (and optionally activity) before showing. onViewCreated wires the dial
 * and email buttons, embeds a ThreadFragment between the current user and UserID, then runs
 * bindData. bindData finds UserID in the current user's shared "OPTIMUS-USERS" list and fills the
 * name, phone, button tags and avatar. Both buttons read their target from the tag bindData sets,
 * so without a match they do nothing. Dismissing finishes the host activity when it is a
 * NotificationActivity.
 */
package ba.optimus.fragments.messages;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.activities.notifications.NotificationActivity;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;

public class ContactFragment extends BaseDialogFragment {

    /**
     * Id of the colleague to show; if it stays 0 or matches no shared user, the card stays blank.
     */
    public Long UserID = 0L;
    /**
     * Host activity set by the caller; it is used only to decide whether to finish it on dismiss.
     */
    public AppCompatActivity activity = null;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        try {
            if (activity != null) {
                if (activity instanceof NotificationActivity) {
                    // A screen opened from a notification closes together with this dialog.
                    activity.finish();
                }
            }

        } catch (Exception ex) {
            optimus.AddError("ContactFragment", ex.getMessage(), ex);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            getView().findViewById(R.id.btn_mobile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The tag is the mobile number set by bindData. ACTION_DIAL only opens the
                        // dialer with the number filled in and places no call.
                        if (view.getTag() != null && !TextUtils.isEmpty(view.getTag().toString())) {
                            Uri number = Uri.parse("tel:" + view.getTag().toString());
                            final Intent intent = new Intent(Intent.ACTION_DIAL, number);

                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ContactFragment btn_mobile", ex.getMessage(), ex);
                    }
                }


            });

            getView().findViewById(R.id.btn_emailaddress).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (view.getTag() != null && !TextUtils.isEmpty(view.getTag().toString())) {
                            // The address comes from the tag as a mailto URI; subject and body are
                            // left empty and the user picks the mail app from a chooser.
                            Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", view.getTag().toString(), null));
                            Email.putExtra(Intent.EXTRA_SUBJECT, "");
                            Email.putExtra(Intent.EXTRA_TEXT, "");

                            startActivity(Intent.createChooser(Email, ""));
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ContactFragment btn_emailaddress", ex.getMessage(), ex);
                    }
                }


            });


            // The thread runs from the logged-in user to UserID; the numeric type and option
            // values are passed unchanged.
            ThreadFragment threadFragment = new ThreadFragment();
            threadFragment.sender_id = optimus.getUser_2().id;
            threadFragment.receiver_id = UserID;
            threadFragment.type_id = 1;
            threadFragment.option_id = 0;

            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
            childFragmentTransaction.replace(R.id.frl, threadFragment);
            // The child fragment is placed in R.id.frl; commit is asynchronous, so the thread view
            // appears after this method returns.
            childFragmentTransaction.commit();

            // Runs after the button listeners are set; it only supplies their tags.
            bindData();

        } catch (Exception ex) {
            optimus.AddError("ContactFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindData() {
        try {

            // The user's data must contain a "shared" object; without it get returns null, and the
            // exception is caught below, leaving the card blank.
            if (optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                for (JsonNode jn_contact : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                    // asLong is compared with the unboxed UserID, so the match is numeric; the
                    // first matching entry wins.
                    if (jn_contact.get("id").asLong() == UserID) {

                        ((TextView) getView().findViewById(R.id.txv_name)).setText(jn_contact.get("name").asText());
                        // The phone is optional in the shared list; without one the field is empty and
                        // the call button dials nothing.
                        ((TextView) getView().findViewById(R.id.txv_phone)).setText(jn_contact.path("mobile").asText());
                        getView().findViewById(R.id.btn_mobile).setTag(jn_contact.path("mobile").asText());
                        getView().findViewById(R.id.btn_emailaddress).setTag(jn_contact.get("email_address").asText().replace(" ", ""));


                        // The avatar comes from the image service keyed by UserID, using the
                        // request wrapper that Common builds, and is drawn circle-cropped.
                        RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity())
                                .load(Common.get_glider_url_with_header(optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + UserID + ",\"option_id\":3,\"h\":256,\"w\":0,\"transparent\":true}"));
                        RequestOptions requestOptions = new RequestOptions();
                        requestBuilder.apply(RequestOptions.circleCropTransform())
                                .into((ImageView) getView().findViewById(R.id.imageView));

                        // Stops at the first match, so duplicate ids after it are ignored.
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            optimus.AddError("ContactFragment bindData", ex.getMessage(), ex);
        }
    }
}
