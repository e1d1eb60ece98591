/*
 * Shows a client's account summary in a full-screen dialog. A background task posts the client ID
 * to reports/GET_Client_Accounts, and the reply fills four currency fields and a statement list.
 * onViewCreated wires the refresh button and the pager, then starts the first load; each refresh
 * starts a new LongTask. The task reads ClientID and list from the fragment, and it must find the
 * fragment still added when it finishes, or it leaves the views untouched. The pager's pages are
 * views already placed inside the ViewPager in the layout.
 */
package ba.optimus.fragments.clients;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.ClientSOAAdapter;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFinanceFragment extends BaseDialogFragment {
    private ListView list;
    /**
     * Stays 0 unless the arguments carry an "ID" above zero; it is sent as client_id on every
     * request.
     */
    private Long ClientID = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen dialog theme; setStyle takes effect only if called before the dialog is
        // created, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_clients_finance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // A missing, zero or negative ID keeps ClientID at 0, so the request then goes out
            // with client_id 0.
            if ((getArguments() != null) && (getArguments().getLong("ID", 0) > 0)) {
                ClientID = getArguments().getLong("ID", 0);
            }
            getView().findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh task per click, because an AsyncTask instance can execute only once.
                    LongTask obj = new LongTask();
                    obj.execute();
                }
            });
            list = (ListView) getView().findViewById(R.id.LTTransactions);


            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
            // Keeps pages within 12 of the current one alive; the adapter does not override
            // destroyItem, so pages are not torn down for layouts of up to 13 pages.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(adapter);
            LongTask obj = new LongTask();
            obj.execute();


        } catch (Exception ex) {
            optimus.AddError("ClientFinanceFragment", ex.getMessage(), ex);
        }
    }

    ViewPager viewPager;

    /**
     * Runs one fetch: onPreExecute builds the body and checks preconditions on the main thread,
     * doInBackground posts it, and onPostExecute parses the reply and binds it.
     */
    private class LongTask extends AsyncTask<Void, Void, String> {
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            try {
                if (!isAdded()) {
                    // Cancelling before the background step starts means onPostExecute is not
                    // reached; no loading indicator has been shown yet at this point.
                    cancel(true);
                    return;
                }
                jsonObject = new JSONObject();
                // Request body; for ClientID 42 it is {"doe":0,"client_id":42}.
                jsonObject.put("doe", 0);
                jsonObject.put("client_id", ClientID);

                if (!Common.isNetworkAvailable()) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.no_connectivity), Toast.LENGTH_LONG);
                    cancel(true);
                    return;
                }
                Notifications.showLoading(getActivity());
            } catch (JSONException ex) {
                optimus.AddError("ClientFinanceFragment", ex.getMessage(), ex);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String json = "";
            try {
                json = new CustomHttpClient().post(
                        optimus.URL + "reports/GET_Client_Accounts",
                        jsonObject.toString());
            } catch (Exception ex) {
                Notifications.hideLoading(getActivity());
                Notifications.showNotification(getActivity(), "", getString(R.string.internal_error), Toast.LENGTH_LONG);
                optimus.AddError("ClientFinanceFragment", ex.getMessage(), ex);
            }
            // Stays the empty string when the post throws; new JSONObject("") in onPostExecute
            // then throws, so that case ends in the catch block there.
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            try {
                if (!isAdded()) {
                    cancel(true);
                    return;
                }
                // Each amount defaults to 0 when its key holds JSON null, so a client with no
                // figures shows four zero amounts; a key that is absent altogether makes get
                // throw, and control lands in the catch.
                Double Total = 0d, Paid = 0d, Due = 0d, Owed = 0d;

                JSONObject responseObject = new JSONObject(
                        json);
                responseObject = responseObject.getJSONObject("obj");
                if (responseObject.get("Total") != JSONObject.NULL)
                    Total = responseObject.getDouble("Total");
                if (responseObject.get("Paid") != JSONObject.NULL)
                    Paid = responseObject.getDouble("Paid");
                if (responseObject.get("Owed") != JSONObject.NULL)
                    Owed = responseObject.getDouble("Owed");
                if (responseObject.get("Due") != JSONObject.NULL)
                    Due = responseObject.getDouble("Due");
                if (responseObject.get("LastPayment") != JSONObject.NULL)
                    responseObject.getDouble("LastPayment");

                TextView txtFinanceTotal, txtFinancePaid, txtFinanceOwed, txtFinanceDue;
                txtFinanceTotal = (TextView) getView().findViewById(R.id.FFTotal);
                txtFinancePaid = (TextView) getView().findViewById(R.id.FFPaid);
                txtFinanceOwed = (TextView) getView().findViewById(R.id.FFOwed);
                txtFinanceDue = (TextView) getView().findViewById(R.id.FFDue);
                txtFinanceTotal.setText(Common.GenerateFormatCurrency(Total));
                txtFinancePaid.setText(Common.GenerateFormatCurrency(Paid));
                txtFinanceOwed.setText(Common.GenerateFormatCurrency(Owed));
                txtFinanceDue.setText(Common.GenerateFormatCurrency(Due));

                ObjectMapper mapper = new ObjectMapper();
                // ReportDetail is read again with Jackson because ClientSOAAdapter takes a
                // JsonNode rather than an org.json value.
                JsonNode jsonObject = mapper.readTree(responseObject.get("ReportDetail").toString());
                ClientSOAAdapter adapter = new ClientSOAAdapter(getActivity(), jsonObject);
                list.setAdapter(adapter);

            } catch (Exception ex) {
                Notifications.showNotification(getActivity(), "", getString(R.string.internal_error), Toast.LENGTH_LONG);
                optimus.AddError("ClientFinanceFragment", ex.getMessage(), ex);
            }
            // Runs after both the success path and the catch block; the isAdded early return above
            // skips it.
            Notifications.hideLoading(getActivity());
        }
    }


    // Pages are the ViewPager's own child views from the layout.
    class viewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Returns the child view at that index without adding it to the container, because the
            // view is already there.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity match, since instantiateItem hands back the page view itself as the key.
            return view == object;
        }
    }
}
