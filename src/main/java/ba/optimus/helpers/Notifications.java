/*
 * Shows one app-wide dialog at a time, either a styled notification or a loading indicator,
 * through one static Dialog field. Opening either one dismisses whatever is open, and hideLoading
 * closes whichever is current. The window belongs to the context from optimus.getInstance(); in
 * showNotification, ctx only supplies strings and dimensions. showNotification posts its UI work
 * to the main thread through RxJava and logs failures through optimus.AddError.
 */
package ba.optimus.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ba.optimus.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;

public class Notifications {
    /**
     * The single dialog shared by all three methods; each show replaces it.
     */
    private static Dialog dialog;
    /**
     * The posted action reads these fields when it runs, not the parameters, so it shows the
     * values of the latest call made by then.
     */
    private static String ToastMessage="";
    private static String ToastTitle="";
    private static int ToastType = 0;
    public static void showNotification(final Context ctx, final String title, final String message, final int type){
        ToastMessage=message;
        ToastTitle=title;
        ToastType = type;
        try {
            // Completing on AndroidSchedulers.mainThread() runs the action on the main thread, so
            // callers may call this from any thread.
            Completable.complete()
            .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(new Action() {
                        @Override
                        public void run() throws Exception {
                           try {
                               // Dismisses the earlier notification or loading dialog first, so
                               // only one is on screen.
                               if (dialog != null) {
                                   dialog.dismiss();
                                   dialog = null;
                               }
                               dialog = new Dialog(optimus.getInstance(), R.style.CustomAlertDialog);
                               dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                               // From O on, TYPE_APPLICATION_OVERLAY replaces the older
                               // TYPE_SYSTEM_ALERT for overlay windows.
                               if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                   dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                               else
                                   dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                               dialog.setContentView(R.layout.notification_dialog);
                               dialog.setCancelable(true);
                               dialog.setCanceledOnTouchOutside(true);
                               // A transparent window background leaves only the layout's own
                               // shape visible.
                               dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                               TextView txt_message = dialog.findViewById(R.id.txt_notification_message);
                               TextView txt_title = dialog.findViewById(R.id.txt_type_notification);
                               TextView txt_icon = dialog.findViewById(R.id.txt_icon);
                               LinearLayout body = dialog.findViewById(R.id.notification_body);
                               txt_message.setText(ToastMessage);
                               txt_title.setText(ToastTitle);

                               // Type codes: 0 is success in green, 1 is error in red, 2 is
                               // warning, 4 is an HTML message without an icon, and any other code
                               // is a warning. Every type except 4 replaces the caller's title
                               // with a fixed string. For example, showNotification(ctx, "Saved",
                               // msg, 0) shows the success title, not "Saved".
                               switch (ToastType) {
                                   case 0: {
                                       txt_icon.setTextColor(optimus.getInstance().getResources().getColor(R.color.green));
                                       txt_icon.setText("\ue007");
                                       txt_title.setText(ctx.getString(R.string.str_success));

                                       break;
                                   }
                                   case 1: {
                                       txt_icon.setTextColor(optimus.getInstance().getResources().getColor(R.color.red));
                                       txt_icon.setText("\ue00a");
                                       txt_title.setText(ctx.getString(R.string.str_error));
                                       break;
                                   }
                                   case 2: {
                                       txt_icon.setText("\ue009");
                                       txt_title.setText(ctx.getString(R.string.str_warning));
                                       break;
                                   }
                                   case 4:{
                                       txt_icon.setText("");
                                       txt_icon.setVisibility(View.GONE);
                                       // Only type 4 renders the message as HTML; the others show
                                       // the raw text.
                                       txt_message.setText(Html.fromHtml(ToastMessage));
                                       txt_message.setGravity(Gravity.LEFT);
                                       // getDimension already returns pixels, hence
                                       // COMPLEX_UNIT_PX.
                                       txt_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen._10sdp));
                                       break;
                                   }
                                   default: {
                                       txt_icon.setText("\ue009");
                                       txt_title.setText(ctx.getString(R.string.str_warning));
                                   }
                               }
                               dialog.show();

                               // The listener reads the static field at click time, so it
                               // dismisses whichever dialog is current then.
                               dialog.findViewById(R.id.close_with_notification).setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       dialog.dismiss();
                                   }
                               });
                           }catch (Exception ex){
                               // Errors on the main thread are logged here; the outer catch only
                               // covers setting up the chain.
                               optimus.AddError("showNotification complete",ex.getMessage(),ex);
                           }

                        }
                    })
                    .subscribe();
        } catch (Exception ex) {
            optimus.AddError("showNotification",ex.getMessage(),ex);
        }

    }

    /**
     * Runs on the caller's thread, not posted. It uses TYPE_APPLICATION_OVERLAY from O on and
     * TYPE_SYSTEM_ALERT on older versions. Errors are swallowed.
     */
    public static void showLoading(final Context ctx){
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // Built on the application context of optimus.getInstance(), with the loading theme
            // and the pb_loading layout.
            dialog = new Dialog(optimus.getInstance().getApplicationContext(), R.style.Theme_LoadingDialog);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setContentView(R.layout.pb_loading);
            dialog.show();
        }catch (Exception ex){}
    }
    /**
     * Dismisses whichever dialog is current, including a notification, since both share the field.
     */
    public static void hideLoading(final Context ctx){
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }catch (Exception ex){

        }
    }
}
