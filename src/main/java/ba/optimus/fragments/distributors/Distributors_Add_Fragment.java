/*
 * A frameless dialog where the user picks a distributor from an autocomplete list and adds it to
 * the distributors list of a LocationEditFragment. The text box's tag holds the chosen
 * DistributorID, and 0 means nothing is chosen: picking a suggestion sets it, and emptying the box
 * resets it. Save works only when the caller has set the public fragment field to a
 * LocationEditFragment. It removes any entry with the same ID, appends a new {distributor_id,
 * distributor_name} JSON object, asks that fragment to rebind, then clears the box so another
 * distributor can be picked without closing the dialog.
 */
package ba.optimus.fragments.distributors;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Distributors;
import ba.optimus.fragments.locations.LocationEditFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Distributor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Distributors_Add_Fragment extends BaseDialogFragment {

    AutoCompleteTextView txb_distributors;
    /**
     * Maps each suggestion row's "name" and "code" columns onto the txt_name and txt_code views of
     * the row layout.
     */
    SimpleCursorAdapter mAdapterDistributors;

    public static Distributors_Add_Fragment newInstance() {

        return new Distributors_Add_Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_distributors, container, false);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    // Target fragment that receives the selected distributor
    public Fragment fragment = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            txb_distributors = (AutoCompleteTextView) getView().findViewById(R.id.txb_distributors);
            // The tag starts as the Long 0, the "nothing selected" marker; it must stay a Long
            // because save casts it to Long.
            txb_distributors.setTag(0L);

            mAdapterDistributors = new SimpleCursorAdapter(
                    getActivity(), R.layout.autocompletetextview_clients,
                    null,
                    new String[]{"name", "code"},
                    new int[]{R.id.txt_name, R.id.txt_code}, 0);

            mAdapterDistributors.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // The query ignores the constraint and reads the box's current trimmed
                        // text instead, with 0L as the second argument where the list screen
                        // passes its ClientID. On error it logs the problem and returns null.
                        return DL_Distributors.GET(txb_distributors.getText().toString().trim(),0L);
                    } catch (Exception ex) {

                        optimus.AddError("Distributors_Add_Fragment mAdapterClients", ex.getMessage(), ex);
                        return null;
                    }
                }
            });

            mAdapterDistributors.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor c) {
                    try {
                        // When a suggestion is chosen, its "name" column becomes the box text; if
                        // the column is missing or cannot be read, the box gets "".
                        Integer colIndex = c.getColumnIndexOrThrow("name");
                        return c.getString(colIndex);
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });


            txb_distributors.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drop_down));

            txb_distributors.setAdapter(mAdapterDistributors);
            txb_distributors.setThreshold(0);


            txb_distributors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    try {
                        // id is the row id of the clicked suggestion; the tag changes only if the
                        // lookup finds a Distributor, otherwise the earlier value stays.
                        Distributor distributor = DL_Distributors.GET(id);
                        if (distributor != null) {
                            txb_distributors.setTag(distributor.DistributorID);
                        }

                        // Hides the keyboard once a choice is made, so the save button can be
                        // seen.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_distributors.getWindowToken(), 0);

                    } catch (Exception ex) {
                        optimus.AddError("Distributors_Add_Fragment txb_client", ex.getMessage(), ex);
                    }
                }
            });


            txb_distributors.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                }

                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Only an empty box resets the tag to 0; typing other text keeps the last
                    // chosen ID.
                    if (TextUtils.isEmpty(txb_distributors.getText().toString()))
                        txb_distributors.setTag(0L);


                }
            });


            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Without a target fragment, save does nothing.
                        if (fragment == null) return;

                        // A tag of 0 means no suggestion was picked, so a notification asks the
                        // user to pick one and nothing is added.
                        if ((Long) txb_distributors.getTag() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.select_distributor), 2);
                            return;
                        }

                        // Only a LocationEditFragment target gets the selection; for any other
                        // target type, nothing happens after the checks.
                        if (fragment instanceof LocationEditFragment) {

                            // Replace an existing entry for the same distributor
                            int i = 0;
                            for (JsonNode jsonNode : ((LocationEditFragment) fragment).distributors) {

                                // IDs are compared as long values. For example, with entries for
                                // IDs 5 and 7, saving 7 removes index 1, and the new 7 is appended
                                // at the end, so the list again has two entries.
                                if (jsonNode.get("distributor_id").asLong() == (Long)txb_distributors.getTag()) {
                                    ((LocationEditFragment) fragment).distributors.remove(i);
                                    break;
                                }
                                i++;
                            }

                            // The stored name is the visible box text, which is the name column
                            // placed there when the suggestion was picked.
                            ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                            objectNode.put("distributor_id", (Long)txb_distributors.getTag());
                            objectNode.put("distributor_name", txb_distributors.getText().toString());

                            ((LocationEditFragment) fragment).distributors.add(objectNode);

                            ((LocationEditFragment) fragment).bindDistributors();

                            Toast toast = Toast.makeText(getActivity(), getString(R.string.distributor_added), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // Clears both the tag and the text, so the next save fails the check
                            // above until a new distributor is picked.
                            txb_distributors.setTag(0L);
                            txb_distributors.setText("");
                        }




                    } catch (Exception ex) {
                        optimus.AddError("Distributors_Add_Fragment", ex.getMessage(), ex);
                    }

                }
            });


        } catch (Exception ex) {
            optimus.AddError("Distributors_Add_Fragment", ex.getMessage(), ex);
        }


    }


}
