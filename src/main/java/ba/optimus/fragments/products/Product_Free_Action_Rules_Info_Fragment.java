/*
 * Opens a dialog that lists free-action rules as formatted text. After the view is created,
 * DetailsTask reads the rule rows from DL_Additional.GET_Products_Free_Action_Rules on the thread
 * pool and parses each row's JSON data column with Jackson. It builds one HTML string, which
 * onPostExecute renders into lit_rules through Html.fromHtml. Only rows whose type_id is 0 are
 * shown, each with its name in capitals, then its products and its free products as
 * quantity-and-name lines.
 */
package ba.optimus.fragments.products;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Product_Free_Action_Rules_Info_Fragment extends BaseDialogFragment {

    static Product_Free_Action_Rules_Info_Fragment newInstance() {
        return new Product_Free_Action_Rules_Info_Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Optimus_MaterialDialogSheet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_free_action_rules_info, container, false);
    }

    /**
     * Set by the list fragment that opens this dialog. Nothing in this class reads it.
     */
    public Fragment fragment;
    TextView lit_rules;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // lit_rules must be found before the task starts, because onPostExecute writes into
            // it.
            lit_rules = getView().findViewById(R.id.lit_rules);
            (new DetailsTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Rules_Info_Fragment", ex.getMessage(), ex);
        }
    }

    private class DetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            Cursor c = null;
            try {
                c = DL_Additional.GET_Products_Free_Action_Rules();

                // The text is built by concatenation. An empty cursor returns "", which clears the
                // text view.
                String response = "";

                while (c.moveToNext()) {
                    JsonNode root_json = new ObjectMapper().readTree(c.getString(c.getColumnIndex("data")));

                    // Rows whose data parses to null, or whose type_id is not 0, are skipped. A
                    // row without type_id makes get return null, and the exception ends the whole
                    // loop in the catch below.
                    if(root_json == null || root_json.get("type_id").asInt()!=0) continue;

                    response += "<strong>" + c.getString(c.getColumnIndex("name")).toUpperCase() + "</strong><br /><br />";

                    response += getString(R.string.products_list) + ": <br /><br />";


                    // Example: an entry with quantity 2, product_name Cola and mandatory true
                    // becomes "2x Cola (mandatory) <br />", using the localized mandatory word in
                    // lower case.
                    for (JsonNode product_json : root_json.get("product_array")) {
                        response += product_json.get("quantity").asText() + "x " + product_json.get("product_name").asText();
                        boolean mandatory = product_json.get("mandatory").asBoolean();
                        if(mandatory) {
                            response += " (" + getString(R.string.mandatory).toLowerCase() + ") ";
                        }
                        response += "<br />";
                    }

                    response += "<br /><br /> " + getString(R.string.free_products)  + ": <br /><br />";

                    // The free_products array uses the same line format as product_array.
                    for (JsonNode product_json : root_json.get("free_products")) {
                        response += product_json.get("quantity").asText() + "x " + product_json.get("product_name").asText();
                        boolean mandatory = product_json.get("mandatory").asBoolean();
                        if(mandatory) {
                            response += " (" + getString(R.string.mandatory).toLowerCase() + ") ";
                        }
                        response += "<br />";
                    }

                    response += "<br /><br /><br />";
                }

                return response;
            } catch (Exception ex) {
                // Any exception, including one from a missing JSON field, is logged, and the
                // method falls through to return "", which drops the rows built so far.
                optimus.AddError("Product_Free_Action_Rules_Info_Fragment doInBackground", ex.getMessage(), ex);
            } finally {
                // The cursor is closed on both the success path and the exception path.
                if (c != null) c.close();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // This runs on the main thread, so setting the text directly is allowed.
                lit_rules.setText(Html.fromHtml(response));
            } catch (Exception ex) {
                optimus.AddError("Product_Free_Action_Rules_Info_Fragment onPostExecute", ex.getMessage(), ex);
            }
        }
    }
}
