/*
 * Reports crashes collected by ACRA to the server. When optimus.getUser_2() is set, it builds a
 * JSON record of the user's name, account name, app version, optimus.IMEI and the full report
 * JSON, and posts it to optimus.URL + "system/SendError" through CustomHttpClient. With no user
 * nothing is sent, and any exception is caught, so send never throws.
 */
package ba.optimus.helpers;

import android.content.Context;

import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

public class OptimusCrashSender implements ReportSender {

    @Override
    public void send(Context content, CrashReportData collectedReportData) throws ReportSenderException {

        try {
            if(optimus.getUser_2() != null) {
                JSONObject data = new JSONObject();
                data.put("DOE", 0);
                data.put("UserName", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                data.put("AccountName", optimus.getUser_2().account_name);
                data.put("Version", optimus.App_Version);
                data.put("IMEI", optimus.IMEI);
                data.put("Message", collectedReportData.toJSON().toString());

                new CustomHttpClient().post(optimus.URL + "system/SendError", data.toString());
            }
        } catch (Exception ex) {
        }
    }
}
