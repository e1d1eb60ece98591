/*
 * Collects recipients, a subject and a message in a full-screen dialog and, for an order, builds
 * an HTML summary file that it hands to an external mail app through the system chooser.
 * onViewCreated reads the OptionID and _id arguments, then sets up the token address field, a
 * one-entry spinner and the send button, which starts the inner Process task. Process copies the
 * field values on the UI thread in onPreExecute. Its doInBackground builds the HTML lines and a
 * filtered address list, writes the lines to a temp file in the external cache and launches the
 * send intent. When the chooser returns, onActivityResult closes the dialog.
 */
package ba.optimus.fragments.mail;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import ba.optimus.R;
import ba.optimus.data.DL_Orders;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ContactsCompletionView;
import ba.optimus.helpers.Person;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MailSendFragment extends BaseDialogFragment {
  EditText txb_message, txb_subject;
  ContactsCompletionView txb_emailaddress;
  /**
   * One formatter instance is used from the background task, and SimpleDateFormat is not
   * thread-safe, so every use below is wrapped in synchronized(dtf).
   */
  SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
  Spinner sp_options;
  SpinnerItem[] option_items;
  SpinnerAdapter adapter_options;
  /**
   * OptionID selects what gets exported. Only 6 produces an attachment; with any other value
   * attachment_data stays empty and pressing send starts no intent. It defaults to 0 when the
   * argument is absent.
   */
  public int OptionID = 0;
  /**
   * _id is the key passed to DL_Orders.GET when OptionID is 6.
   */
  public Long _id = 0l;

  public MailSendFragment() {
  }

  public static MailSendFragment newInstance() {
    return new MailSendFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The full-screen dialog theme is set in onCreate so that it is in place before the dialog
    // window is built.
    setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_email_send, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    try {
      // The get() != null check tells a missing key apart from a stored 0, so absent arguments
      // keep the field defaults.
      if (getArguments() != null && getArguments().get("OptionID") != null) {
        OptionID = getArguments().getInt("OptionID");
      }

      if (getArguments() != null && getArguments().get("_id") != null) {
        _id = getArguments().getLong("_id");
      }

      txb_emailaddress = (ContactsCompletionView) getView().findViewById(R.id.txb_emailaddress);
      // The suggestion adapter starts with an empty Person array, so the field offers no
      // suggestions from here.
      final ArrayAdapter<Person> adapter = new ArrayAdapter<Person>(getActivity(), android.R.layout.simple_spinner_item, new Person[]{});
      txb_emailaddress.setAdapter(adapter);
      txb_emailaddress.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
      // With duplicates off, the same Person cannot be tokenised twice, which keeps repeated
      // addresses out of EXTRA_EMAIL.
      txb_emailaddress.allowDuplicates(false);

      txb_message = (EditText) getView().findViewById(R.id.txb_message);
      txb_subject = (EditText) getView().findViewById(R.id.txb_subject);

      sp_options = (Spinner) getView().findViewById(R.id.sp_options);
      // The spinner holds a single fixed entry with id 0.
      option_items = new SpinnerItem[1];
      option_items[0] = new SpinnerItem(0l, "Interni MAIL klijent");
      adapter_options = new SpinnerAdapter(getActivity(), R.layout.spinner_item, option_items);
      sp_options.setAdapter(adapter_options);

      getView().findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel with other
          // AsyncTasks instead of queueing it on the default serial executor.
          new Process().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      });

    } catch (Exception ex) {
      // Any failure during setup is only logged, which can leave the dialog partly wired, for
      // example with no click listener on the send button.
      optimus.AddError("MailSendFragment onViewCreated", ex.getMessage(), ex);
    }
  }

  /**
   * Runs one send attempt. The view reads happen in onPreExecute, and the HTML building and
   * address filtering happen in doInBackground.
   */
  private class Process extends AsyncTask<Void, Void, Void> {
    List<Person> emails;
    String subject = "";
    String message = "";

    @Override
    protected void onPreExecute() {
      try {
        // The views are read here on the UI thread, so doInBackground works only with these copied
        // values. getObjects returns the tokens currently in the address field.
        emails = txb_emailaddress.getObjects();
        message = txb_message.getText().toString();
        subject = txb_subject.getText().toString();
      } catch (Exception ex) {
        optimus.AddError("MailSendFragment onPreExecute", ex.getMessage(), ex);
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        List<String> attachment_data = new ArrayList<String>();

        // Only orders (option 6) are exported as an HTML attachment
        if (OptionID == 6) {
          // If no order is found for _id, attachment_data stays empty, and that later suppresses
          // sending entirely.
          Order item = DL_Orders.GET(_id);
          if (item != null) {
            attachment_data.add("<!DOCTYPE HTML>");
            attachment_data.add("<html>");
            attachment_data.add("<head>");
            attachment_data.add("<title></title>");
            attachment_data.add("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" />");
            attachment_data.add("<meta name=\"viewport\" content=\"width=device-width\" />");
            attachment_data.add("<meta name=\"format-detection\" content=\"address=no\" />");
            attachment_data.add("<meta name=\"format-detection\" content=\"telephone=no\" />");
            attachment_data.add("<meta name=\"format-detection\" content=\"email=no\" />");
            attachment_data.add("</head>");
            attachment_data.add("<body style=\"font-family: 'Roboto', Arial, sans-serif; font-size:12px; font-weight: 300; color: #333333; line-height: 14px; padding: 4px;\">");

            // Order values are concatenated into the markup as they are, so a null field appears
            // as the text "null".
            attachment_data.add("<p>ID: <strong>" + item.OrderID + "</strong></p>");

            if (item.client != null) {
              attachment_data.add("<p>Kupac: <strong>" + item.client.Name + "</strong></p>");
            }

            if (item.delivery_place != null) {
              attachment_data.add("<p>Dostavno mjesto: <strong>" + item.delivery_place.Name + "</strong></p>");
            }

            // The creator line comes from the current user returned by optimus.getUser_2(), not
            // from the order.
            attachment_data.add("<p>Narudzbu kreirao: <strong>" + optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name + "</strong></p>");
            synchronized (dtf) {
              attachment_data.add("<p>Datum narudzbe: <strong>" + dtf.format(item.OrderDate) + "</strong></p>");
              attachment_data.add("<p>Datum isporuke: <strong>" + dtf.format(item.DeliveryDate) + "</strong></p>");
              attachment_data.add("<p>Datum placanja: <strong>" + dtf.format(item.PaymentDate) + "</strong></p>");
            }
            attachment_data.add("<p>Nacin placanja: <strong>" + item.PaymentMethodName + "</strong></p>");
            // Relations is parsed as JSON. Each of the four keys adds a paragraph only when it is
            // present, and a parse failure skips all four without stopping the rest of the
            // document.
            try {
              ObjectMapper objectMapper = new ObjectMapper();
              JsonNode relations = objectMapper.readTree(item.Relations);
              if (relations.get("Direction_Name") != null) {
                attachment_data.add("<p>Pravac: <strong>" + relations.get("Direction_Name").asText() + "</strong></p>");
              }
              if (relations.get("OrderTypeName") != null) {
                attachment_data.add("<p>Tip narudzbe: <strong>" + relations.get("OrderTypeName").asText() + "</strong></p>");
              }
              if (relations.get("Warehouse_Name") != null) {
                attachment_data.add("<p>Skladiste: <strong>" + relations.get("Warehouse_Name").asText() + "</strong></p>");
              }
              if (relations.get("OrderStatusName") != null) {
                attachment_data.add("<p>Status: <strong>" + relations.get("OrderStatusName").asText() + "</strong></p>");
              }
            } catch (Exception ex) {

            }
            attachment_data.add("<p>Nota: <strong>" + item.Note + "</strong></p>");

            // The header has twelve columns, and each item row below emits its cells in the same
            // order.
            attachment_data.add("<table cellpadding='5' cellspacing='5'>");
            attachment_data.add("<tr>");
            attachment_data.add("<th>Artikal</th>");
            attachment_data.add("<th>Sifra</th>");
            attachment_data.add("<th>Barcode</th>");
            attachment_data.add("<th>Kolicina</th>");

            attachment_data.add("<th>VPC</th>");
            attachment_data.add("<th>MPC</th>");
            attachment_data.add("<th>%</th>");
            attachment_data.add("<th>Rabat</th>");

            attachment_data.add("<th>Total</th>");
            attachment_data.add("<th>Porez</th>");
            attachment_data.add("<th>Ukupno</th>");
            attachment_data.add("<th>Nota</th>");
            attachment_data.add("</tr>");

            // Each OrderItem adds one row. Numeric values go through Common.GenerateFormat, and
            // the discount percentage gets a literal % appended.
            for (OrderItem i : item.items) {
              attachment_data.add("<tr>");
              attachment_data.add("<td>" + i.ProductName + "</td>");
              attachment_data.add("<td>" + i.Code + "</td>");
              attachment_data.add("<td>" + i.Barcode + "</td>");
              attachment_data.add("<td>" + Common.GenerateFormat(i.Quantity) + "</td>");
              attachment_data.add("<td>" + Common.GenerateFormat(i.Price_WS) + "</td>");
              attachment_data.add("<td>" + Common.GenerateFormat(i.Price_RT) + "</td>");

              attachment_data.add("<td>" + Common.GenerateFormat(i.DiscountPercentage) + "%</td>");
              attachment_data.add("<td>" + Common.GenerateFormat(i.DiscountTotal) + "</td>");

              attachment_data.add("<td>" + Common.GenerateFormat(i.Total) + "</td>");
              attachment_data.add("<td>" + Common.GenerateFormat(i.TaxTotal) + "</td>");
              attachment_data.add("<td>" + Common.GenerateFormat(i.GrandTotal) + "</td>");
              attachment_data.add("<td>" + i.Note + "</td>");
              attachment_data.add("</tr>");
            }
            attachment_data.add("</table>");


            attachment_data.add("</body>");
            attachment_data.add("</html>");
          }
        }
        // Only addresses that pass Common.isValidEmail are kept. For example, three tokens with
        // one malformed address yield a two-element recipient list.
        List<String> z_emails = new ArrayList<String>();
        for (int i = 0; i < emails.size(); i++) {
          if (Common.isValidEmail(emails.get(i).getEmail())) {
            z_emails.add(emails.get(i).getEmail());
          }
        }
        // Sending requires at least one valid address and a non-empty attachment. In practice that
        // means OptionID 6 with an order that exists.
        if (z_emails.size() > 0 && attachment_data.size() > 0) {
          // createTempFile inserts a generated part between "order" and ".html", so repeated sends
          // do not overwrite each other's files.
          File cacheFile = File.createTempFile("order", ".html", getActivity().getExternalCacheDir());
          // Writing in UTF-8 matches the charset declared in the document's meta tag.
          OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(cacheFile), StandardCharsets.UTF_8.name());
          osw.write(TextUtils.join("", attachment_data));
          osw.close();
          cacheFile.deleteOnExit();

          Intent emailIntent = new Intent(Intent.ACTION_SEND);

          emailIntent.setData(Uri.parse("mailto:"));
          emailIntent.setType("message/rfc822");
          // EXTRA_EMAIL takes a String array, so the filtered list is converted to one here.
          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, z_emails.toArray(new String[z_emails.size()]));
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

          // The message text is parsed as HTML, so any markup the user typed becomes formatting
          // and plain line breaks collapse.
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
          // The attachment is exposed through a FileProvider URI. The authority, package name plus
          // ".FileProvider", must match a provider declared with that authority, or getUriForFile
          // throws and the error is logged below.
          emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".FileProvider", cacheFile));

          try {
            // Request code 200 routes the chooser's return to onActivityResult, which closes this
            // dialog.
            startActivityForResult(Intent.createChooser(emailIntent, ""), 200);
          } catch (ActivityNotFoundException e) {
            // cannot send email for some reason
            optimus.AddError("MailSendFragment doInBackground", e.getMessage(), e);
          }
        }
      } catch (Exception ex) {
        optimus.AddError("MailSendFragment doInBackground", ex.getMessage(), ex);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void products) {

    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The dialog is dismissed whatever the request code or result, so it also closes when the user
    // backs out of the chooser.
    dismiss();
  }
}
