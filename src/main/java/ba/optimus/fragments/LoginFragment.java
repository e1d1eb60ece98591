/*
 * Shows the full-screen login dialog and sends the typed credentials to Common.Login. A language
 * spinner applies the chosen locale to the app's resources and saves the choice in the
 * "optimusprefs" preferences. While the user types, spaces are stripped from the code and password
 * fields. A short press or a long press on the login button picks a server pair (optimus.URL and
 * optimus.URL_Image), stores the DEBUG flag and turns the spinner position into a language code
 * before logging in. During a login attempt the button is hidden and a progress bar is shown; the
 * static resetButton restores them through the static view v.
 */
package ba.optimus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.services.ProximityService;

import java.util.Calendar;
import java.util.Locale;

public class LoginFragment extends BaseDialogFragment {

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }
    /**
     * Holds the view of the most recently created login dialog. resetButton reads it, so
     * onViewCreated must run before resetButton is called, or the posted runnable fails on a null
     * view.
     */
    public static View v;
    /**
     * Not assigned in this class, so the host must set it. If it is null, onCancel skips finish().
     * In the spinner listener the null value throws, and the catch block there logs the error.
     */
    public AppCompatActivity activity;
    /**
     * Each entry's id equals its array index (0..4). The saved-language restore and both login
     * switch statements depend on this order.
     */
    SpinnerItem culture_items[];
    SpinnerAdapter adapter_culture;
    /**
     * Holds the elapsedRealtime, in milliseconds, of the last short press that was accepted. It
     * starts at 0, so the first press is rejected only if the device has been up for less than 2
     * s.
     */
    Long lastClickTime = 0L;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a full-screen theme with no title bar, so the dialog covers the whole screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_login, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the login dialog, for example with the back button, closes the hosting
        // activity too, not just the dialog.
        if (activity != null) activity.finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Makes the window background transparent, so only the layout's own background is drawn
        // behind the form.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            //Nastavi trenutno View na view grešku ukoliko se pojavi
            v = view;

            //Zamjenjuje #YEAR# sa trenutnom godinom
            ((TextView) getView().findViewById(R.id.tv_copyright)).setText(((TextView) getView().findViewById(R.id.tv_copyright)).getText().toString().replace("#YEAR#",Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));

            // Clears the static client and delivery-place selections held in ProximityService
            // whenever the login form is shown.
            ProximityService.client = null;
            ProximityService.deliveryPlace = null;
            ProximityService.mDeliveryPlace = null;

            //Postavi culture_items lazgove
            culture_items = new SpinnerItem[5];
            culture_items[0] = new SpinnerItem(0L, "Bosanski");
            culture_items[1] = new SpinnerItem(1L, "English");
            culture_items[2] = new SpinnerItem(2L, "Hrvatski");
            culture_items[3] = new SpinnerItem(3L, "Srpski");
            culture_items[4] = new SpinnerItem(4L, "Slovenski");
            adapter_culture = new SpinnerAdapter(getActivity(), R.layout.spinner_item_1, culture_items);
            //Postavi u elementu
            final Spinner sp_language = (Spinner)getView().findViewById(R.id.sp_language);
            sp_language.setAdapter(adapter_culture);

            //Set default culture
            SharedPreferences prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            // The -1 default acts as a "never saved" marker, so the selection is restored only
            // when a language was stored earlier. Because ids equal positions, the stored id is
            // used directly as the spinner position.
            if (prefs.getLong("app_language", -1) != -1) {
                sp_language.setSelection((int) prefs.getLong("app_language", 0));
            }

            //Click listener item spinnera (kod otvaranja forme se aktivira)
            sp_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.rgb(0,0,0));
                        SpinnerItem si = (SpinnerItem) adapterView.getSelectedItem();
                        String language = "";
                        // The language code is chosen by comparing the item's display name, not
                        // its id, so these strings must match the names in culture_items exactly.
                        if (si.getName().contentEquals("Bosanski")) {
                            language = "bs";
                        } else if (si.getName().contentEquals("Hrvatski")) {
                            language = "hr";
                        } else if (si.getName().contentEquals("Srpski")) {
                            language = "sr";
                        } else if (si.getName().contentEquals("Slovenski")) {
                            language = "sl";
                        }


                        String languageToLoad = language;
                        // Locale.setDefault changes the JVM default locale. updateConfiguration
                        // then pushes the new locale into the base context's resources, so strings
                        // loaded afterwards use it.
                        Locale locale = new Locale(languageToLoad);
                        Configuration config = new Configuration(activity.getBaseContext()
                                .getResources().getConfiguration());
                        Locale.setDefault(locale);
                        config.setLocale(locale);
                        activity.getBaseContext()
                                .getResources()
                                .updateConfiguration(
                                        config,
                                        activity.getBaseContext()
                                                .getResources()
                                                .getDisplayMetrics());

                        //Set language not working
                        WebView webView = new WebView(getContext());

                        // Constructing a WebView can reset the resources' locale configuration, so
                        // the same locale is applied a second time after it is created.
                        Locale.setDefault(locale);
                        config.setLocale(locale);
                        activity.getBaseContext()
                                .getResources()
                                .updateConfiguration(
                                        config,
                                        activity.getBaseContext()
                                                .getResources()
                                                .getDisplayMetrics());

                        //Čuvanje izbora lazge
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).edit();
                        // Stores the spinner item's id, which the restore step above reads back as
                        // the spinner position on the next launch.
                        editor.putLong("app_language", si.getId());
                        editor.apply();
                    } catch (Exception ex) {
                        optimus.AddError("LoginFragment onItemSelected language", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            //Događaj kod promjene teksta
            ((EditText) getView().findViewById(R.id.et_code)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Kad se promijeni tekst
                    String _text = s.toString();
                    // replaceAll takes a regular expression; a single space removes only space
                    // characters, not tabs or other whitespace. For example, "ab c" becomes "abc".
                    _text = _text.replaceAll(" ", "");

                    //Zamijeni tekst bez razmaka i postavi kursor
                    if (!s.toString().equals(_text)) {
                        ((EditText) getView().findViewById(R.id.et_code)).setText(_text);
                        ((EditText) getView().findViewById(R.id.et_code)).setSelection(_text.length());
                    }
                }
            });

            ((EditText) getView().findViewById(R.id.et_password)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Kad se promijeni tekst
                    String _text = s.toString();
                    // Applies the same space stripping as the code field. For example, "p w"
                    // becomes "pw", and the cursor is moved to the end.
                    _text = _text.replaceAll(" ", "");

                    //Zamijeni tekst bez razmaka i postavi kursor
                    if (!s.toString().equals(_text)) {
                        ((EditText) getView().findViewById(R.id.et_password)).setText(_text);
                        ((EditText) getView().findViewById(R.id.et_password)).setSelection(_text.length());
                    }
                }
            });

            //Događaj kod pritiska na dugme login
            (getView().findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The form is locked first: the button is hidden, the progress bar is
                        // shown and the fields are made unclickable. Each early exit below has to
                        // undo this lock.
                        final ProgressBar loginProgressBar = (ProgressBar)getView().findViewById(R.id.loadingPanel);

                        getView().findViewById(R.id.btn_login).setVisibility(View.GONE);
                        loginProgressBar.setVisibility(View.VISIBLE);
                        loginProgressBar.animate();
                        ((EditText) getView().findViewById(R.id.et_code)).setClickable(false);
                        ((EditText) getView().findViewById(R.id.et_password)).setClickable(false);

                        // Preventing multiple clicks, using threshold of 2 seconds
                        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                            loginProgressBar.setVisibility(View.GONE);
                            getView().findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
                            ((EditText) getView().findViewById(R.id.et_code)).setClickable(true);
                            ((EditText) getView().findViewById(R.id.et_password)).setClickable(true);
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        //Čuvanje izbora debuga u postavke
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).edit();
                        // A short press stores DEBUG as false. The value from optimus.isDebug() is
                        // read after this write and passed to Common.Login.
                        editor.putBoolean("DEBUG", false);
                        editor.apply();
                        String language = "bs";
                        // Positions 0..4 follow the culture_items order. Any other position, such
                        // as no selection, keeps the "bs" default. Here position 1 gives "en".
                        switch(sp_language.getSelectedItemPosition()) {
                            case 0:
                                language = "bs";
                                break;
                            case 1:
                                language = "en";
                                break;
                            case 2:
                                language = "hr";
                                break;
                            case 3:
                                language = "sr";
                                break;
                            case 4:
                                language = "sl";
                                break;
                        }
                        // The server URLs are assigned before applyServerSetting, so it runs with
                        // the values chosen for this kind of press.
                        optimus.URL = "https://mobile-api.vendor.example/api/";
                        optimus.URL_Image = "https://mobile-api.vendor.example/api/Images/";
                        optimus.applyServerSetting(getActivity());
                        String username = ((EditText) getView().findViewById(R.id.et_code)).getText().toString();
                        String password = ((EditText) getView().findViewById(R.id.et_password)).getText().toString();
                        // Empty fields are checked only after the form is locked. That is why this
                        // branch calls resetButton, which re-enables the form through a post to
                        // the main looper.
                        if (username.equals("") || password.equals("")) {
                            Notifications.showNotification(getContext(), "", getContext().getString(R.string.empty_username_password),2);
                            resetButton();
                            return;
                        }

                        // From here the button stays hidden and the fields stay unclickable until
                        // resetButton is called.
                        Common.Login(getActivity(),username, password, language, optimus.isDebug(), getView());
                    } catch(Exception ex) {
                        optimus.AddError("LoginFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Long press logs in against the test server
            (getView().findViewById(R.id.btn_login)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        final ProgressBar loginProgressBar = (ProgressBar)getView().findViewById(R.id.loadingPanel);

                        getView().findViewById(R.id.btn_login).setVisibility(View.GONE);
                        loginProgressBar.setVisibility(View.VISIBLE);
                        loginProgressBar.animate();
                        ((EditText) getView().findViewById(R.id.et_code)).setClickable(false);
                        ((EditText) getView().findViewById(R.id.et_password)).setClickable(false);

                        //Čuvanje izbora debuga u postavke
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).edit();
                        // Setting DEBUG to true here is what optimus.isDebug() is read after,
                        // before Common.Login is called.
                        editor.putBoolean("DEBUG", true);
                        editor.apply();
                        String language = "bs";
                        switch(sp_language.getSelectedItemPosition()) {
                            case 0:
                                language = "bs";
                                break;
                            case 1:
                                language = "en";
                                break;
                            case 2:
                                language = "hr";
                                break;
                            case 3:
                                language = "sr";
                                break;
                            case 4:
                                language = "sl";
                                break;
                        }
                        optimus.URL = "https://test.api.vendor.example/api/";
                        optimus.URL_Image = "https://test.api.vendor.example/api/Images/";
                        optimus.applyServerSetting(getActivity());
                        String username = ((EditText) getView().findViewById(R.id.et_code)).getText().toString();
                        String password = ((EditText) getView().findViewById(R.id.et_password)).getText().toString();
                        if (username.equals("") || password.equals("")) {
                            Notifications.showNotification(getContext(), "", getContext().getString(R.string.empty_username_password),2);
                            resetButton();
                            return true;
                        }

                        Common.Login(getActivity(),username, password, language, optimus.isDebug(), getView());
                    } catch(Exception ex) {
                        optimus.AddError("LoginFragment", ex.getMessage(), ex);
                    }
                    // Returning true consumes the long press, so the normal click handler does not
                    // also run for the same touch. This also happens when an exception was caught.
                    return true;
                }
            });

            if (getDialog() != null) {
                // Keeps the soft keyboard hidden when the dialog window opens, until the user taps
                // a field.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

        } catch (Exception ex) {
            optimus.AddError("LoginFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Expands the credentials block with a height animation. The block is first measured at the
     * parent's exact width and an unspecified height to find its natural height. Its height is
     * then set to 1 and grown in proportion to the interpolated time. On the last frame the height
     * becomes WRAP_CONTENT, so later content changes can still resize the block.
     */
    public void showCredentials() {
        try {
            //Prikazivanje formi za login
            final View _view = getView().findViewById(R.id.ll_credentials);
            _view.setVisibility(View.GONE);
            _view.measure(View.MeasureSpec.makeMeasureSpec(((View) _view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int targetHeight = _view.getMeasuredHeight();

            _view.getLayoutParams().height = 1;
            _view.setVisibility(View.VISIBLE);
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    _view.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int)(targetHeight * interpolatedTime);
                    _view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // 1dp/ms
            a.setDuration((int)(targetHeight / _view.getContext().getResources().getDisplayMetrics().density));
            _view.startAnimation(a);
        } catch (Exception ex) {
            optimus.AddError("LoginFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Static and posted to the main looper, so it can be called from any thread without a
     * LoginFragment instance. It acts on whatever view v points to at the moment the runnable
     * runs.
     */
    public static void resetButton() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ProgressBar loginProgressBar = (ProgressBar)v.findViewById(R.id.loadingPanel);
                loginProgressBar.setVisibility(View.GONE);
                v.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
                ((EditText)v.findViewById(R.id.et_code)).setClickable(true);
                ((EditText)v.findViewById(R.id.et_password)).setClickable(true);
            }
        });
    }
}
