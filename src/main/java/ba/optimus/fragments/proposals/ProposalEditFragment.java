/*
 * Shows a full-screen dialog for creating or editing a proposal and keeps its state in the shared
 * form returned by optimus.getForm(). On opening, bindData does one of two things: when that
 * form's option id matches OptionID it restores the widgets from it, and otherwise it builds a new
 * form that wraps an empty Proposal and a start location. Most edits are written into the form's
 * data node and passed back through optimus.setForm as they happen, which keeps the form current
 * between saves. These include the client pick, both dates, the discount, the type, the
 * show-discount box and the three debounced text fields. Products are added through the search
 * view's suggestions and DialogProductProposal, and bindProducts redraws the item rows from the
 * form's data.items. save checks the input, rebuilds the form data from the widgets and stores it
 * with DL_Forms.AddOrUpdate.
 */
package ba.optimus.fragments.proposals;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Distributors;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ContactsCompletionView;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.Person;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.DialogProductProposal;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Distributor;
import ba.optimus.models.Form;
import ba.optimus.models.Location;
import ba.optimus.models.Proposal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tokenautocomplete.TokenCompleteTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The widget fields below are looked up in onViewCreated and are null before it runs, so bindData,
 * bindProducts and save all depend on that call having completed.
 */
public class ProposalEditFragment extends BaseDialogFragment {
    public Fragment fragment;
    EditText txb_description;
    EditText txb_delivery_address;
    EditText txb_proposal_receiver;
    AutoCompleteTextView txb_client;
    /**
     * Formats the millisecond timestamps shown in the two date labels as two-digit day, two-digit
     * month and four-digit year joined by dots.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    TextView lit_proposal_date;
    TextView lit_proposal_end;
    TextView lit_proposal_discount;
    /**
     * Calendar shared by both date pickers. Each pick overwrites its year, month and day and keeps
     * the time of day it was created with.
     */
    Calendar c;
    ContactsCompletionView txb_emailaddress;
    SpinnerItem[] type_items;
    SpinnerAdapter adapter_type;
    Spinner sp_type;
    LinearLayout ll_container;
    SearchView mSearchView;
    SimpleCursorAdapter mAdapterProducts;
    SimpleCursorAdapter mAdapterClients;
    /**
     * Holds the last non-empty search text, or null when the box is empty. onQueryTextChange
     * compares against it to skip repeat lookups, and handler reads it to run the product query.
     */
    String mCurFilter;
    CheckBox chk_show_discount;
    /**
     * Every DetailsTextWatcher adds itself here from its constructor, so onDestroy can cancel the
     * timers that still have a write pending.
     */
    final List<DetailsTextWatcher> detailsWatchers = new ArrayList<>();

    /**
     * Form id of the proposal being edited, copied in by bindData. It stays 0 for a new form, and
     * that makes save send status new instead of edited.
     */
    Long ID = 0L;
    Long ProposalDate = System.currentTimeMillis();
    /**
     * Defaults to one day after now: 24 * 60 * 60 * 1000 = 86,400,000 ms. bindData replaces it
     * when the form stores proposal_end.
     */
    Long ProposalEnd = System.currentTimeMillis() + (24 * 60 * 60 * 1000L);
    /**
     * Option id stamped on each form this screen creates or saves. bindData reuses the shared form
     * only when its option_id equals this value.
     */
    Integer OptionID = 34;
    /**
     * Loaded from the form's locked flag. While it is true, save shows a notification and stores
     * nothing.
     */
    Boolean locked = false;
    /**
     * Proposal-wide discount percentage. bindProducts adds it to each item's user discount when it
     * computes prices.
     */
    Double proposal_discount = 0d;

    public static ProposalEditFragment newInstance() {
        return new ProposalEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built, for the full-screen theme to
        // take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_proposal_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null && getArguments().getLong("_id", 0) > 0) {
                getArguments().getLong("_id", 0);
            }

            // c starts at the current time, and both date pickers below open on its day.
            c = Calendar.getInstance();

            txb_description = (EditText) getView().findViewById(R.id.txb_description);
            txb_delivery_address = (EditText) getView().findViewById(R.id.txb_delivery_address);
            txb_proposal_receiver = (EditText) getView().findViewById(R.id.txb_proposal_receiver);
            txb_client = (AutoCompleteTextView) getView().findViewById(R.id.txb_client);
            lit_proposal_date = (TextView) getView().findViewById(R.id.lit_proposal_date);
            lit_proposal_end = (TextView) getView().findViewById(R.id.lit_proposal_end);
            lit_proposal_discount = (TextView) getView().findViewById(R.id.lit_proposal_discount);
            chk_show_discount = (CheckBox) getView().findViewById(R.id.chk_show_discount);
            txb_emailaddress = (ContactsCompletionView) getView().findViewById(R.id.txb_emailaddress);
            // Suggestions start from an empty Person array. With the Delete style a clicked token
            // is removed, and allowDuplicates(false) keeps one address from being added twice.
            txb_emailaddress.setAdapter(new ArrayAdapter<Person>(getActivity(), android.R.layout.simple_spinner_item, new Person[0]));
            txb_emailaddress.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
            txb_emailaddress.allowDuplicates(false);

            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);
            sp_type = (Spinner) getView().findViewById(R.id.sp_type);

            // Clears whatever the layout placed in the item container, so bindProducts starts from
            // an empty list.
            ll_container.removeAllViews();

            mAdapterClients = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.cell_simple_list,
                    null,
                    new String[]{
                            "name",
                            "type",
                            "code"
                    },
                    new int[]{
                            R.id.txb_title,
                            R.id.txb_type,
                            R.id.txb_code
                    },
                    0);

            // Runs the client lookup with the field's current trimmed text, not the constraint it
            // is handed. On an exception the error is logged and null is returned, which leaves
            // the drop-down without rows.
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {

                @Override
                public Cursor runQuery(CharSequence s) {
                    try {
                        return DL_Clients.GET_With_DeliveryPlaces_And_Objects(
                                txb_client.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("ProposalEditFragment mAdapterClients", ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            // Sets the text put into the field when a suggestion is picked: the row's name column,
            // or an empty string if that column is missing.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor c) {
                    try {
                        String columnName = "name";
                        String stateName = c.getString(c.getColumnIndexOrThrow(columnName));
                        return stateName;
                    } catch (Exception e) {
                        return "";
                    }
                }
            });

            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_list_bg));
            txb_client.setAdapter(mAdapterClients);
            txb_client.setThreshold(0);
            // Resolves the picked row by the text of its type label and stores a JSONObject tag
            // holding id, name and parent_option_id. It then copies these into the shared form.
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The tag is cleared first, so a row whose type matches none of the four
                        // labels leaves no tag. The form then gets parent_option_id 0, parent_id 0
                        // and the typed text as parent_name.
                        txb_client.setTag(null);
                        String type = ((TextView) view.findViewById(R.id.txb_type)).getText().toString();
                        // Each branch looks the id up through a different data call and writes its
                        // own parent_option_id (38, 18, 31 or 39). save and bindData read the same
                        // three keys back.
                        if (type.equals(getString(R.string.client))) {
                            Client client = DL_Clients.GET(id);
                            JSONObject tag = new JSONObject();
                            tag.put("id", client.ClientID);
                            tag.put("name", client.Name);
                            tag.put("parent_option_id", 38);
                            txb_client.setTag(tag);
                        }
                        if (type.equals(getString(R.string.delivery_address))) {
                            DeliveryPlace deliveryPlace = DL_Clients.GET_BY_id(id);
                            JSONObject tag = new JSONObject();
                            tag.put("id", deliveryPlace.DeliveryPlaceID);
                            tag.put("name", deliveryPlace.Name);
                            tag.put("parent_option_id", 18);
                            txb_client.setTag(tag);
                        }
                        if (type.equals(getString(R.string.object))) {
                            Location location = DL_Clients.GET_LOCATION_BY_id(id);
                            JSONObject tag = new JSONObject();
                            tag.put("id", location.LocationID);
                            tag.put("name", location.Name);
                            tag.put("parent_option_id", 31);
                            txb_client.setTag(tag);
                        }
                        if (type.equals(getString(R.string.distributor))) {
                            Distributor distributor = DL_Distributors.GET(id);
                            JSONObject tag = new JSONObject();
                            tag.put("id", distributor.DistributorID);
                            tag.put("name", distributor.Name);
                            tag.put("parent_option_id", 39);
                            txb_client.setTag(tag);
                        }

                        ((ObjectNode) optimus.getForm().data).put("parent_option_id", txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getInt("parent_option_id") : 0);
                        ((ObjectNode) optimus.getForm().data).put("parent_id", txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getLong("id") : 0);
                        ((ObjectNode) optimus.getForm().data).put("parent_name", txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getString("name") : txb_client.getText().toString());
                        // The form's for_option_id and for_item_id mirror the same tag, so the
                        // form's link fields stay in step with parent_option_id and parent_id in
                        // its data.
                        optimus.getForm().for_option_id = txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getInt("parent_option_id") : 0;
                        optimus.getForm().for_item_id = txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getInt("id") : 0;
                        // Hands the edited form back to optimus.setForm, which every listener on
                        // this screen does after changing the form in place.
                        optimus.setForm(optimus.getForm());

                    } catch (Exception ex) {
                        optimus.AddError("onViewCreated txb_client", ex.getMessage(), ex);
                    }
                }
            });
            txb_client.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emptying the field drops the tag, so save then reports that no client was
                    // chosen. Editing the text without emptying it keeps the earlier tag.
                    if (TextUtils.isEmpty(txb_client.getText().toString())) {
                        txb_client.setTag(null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Three proposal types with ids 1 to 3. bindData selects an entry by these ids, and
            // save reads the id and name of the selected entry.
            type_items = new SpinnerItem[3];
            type_items[0] = new SpinnerItem(1L, getString(R.string.estimation));
            type_items[1] = new SpinnerItem(2L, getString(R.string.price_offer));
            type_items[2] = new SpinnerItem(3L, getString(R.string.quotation));

            adapter_type = new SpinnerAdapter(getActivity(), R.layout.spinner_simple_item, type_items);
            sp_type.setAdapter(adapter_type);

            // Product suggestions for the search view, showing name, code and barcode. It starts
            // without a cursor; handler supplies one after each debounced query.
            mAdapterProducts = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.cell_simple_list,
                    null,
                    new String[]{
                            "name",
                            "code",
                            "barcode"
                    },
                    new int[]{
                            R.id.txb_title,
                            R.id.txb_type,
                            R.id.txb_code
                    },
                    0) {
                // changeCursor keeps the adapter's default, so a cursor replaced this way is
                // closed by the adapter.
                @Override
                public void changeCursor(Cursor cursor) {
                    super.changeCursor(cursor);
                }
            };

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);

            // The search box starts expanded so it is ready for typing.
            mSearchView.setIconified(false);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int position) {
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        // Without an adapter or a cursor there is no row to read, so the click is
                        // ignored.
                        if (mSearchView.getSuggestionsAdapter() == null || mSearchView.getSuggestionsAdapter().getCursor() == null) {
                            return true;
                        }
                        JSONObject tag = new JSONObject();
                        // Moves the suggestions cursor to the clicked row to read its product_id,
                        // which is the only key handed to the product dialog.
                        mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                        tag.put("product_id", mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("product_id")));
                        // The dialog edits items in the shared form. Its reload callback passes
                        // the form back to setForm and redraws the item rows.
                        new DialogProductProposal().showDialog(getActivity(), tag, new callBackFunction(){
                            @Override
                            public void reload() {
                                optimus.setForm(optimus.getForm());
                                bindProducts();
                            }
                        });

                        // Empties the box and drops focus so the suggestion list closes after a
                        // pick.
                        mSearchView.setQuery("", false);
                        mSearchView.clearFocus();
                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                    }
                    return true;
                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {

                        // Empty text becomes null, so an empty box and a cleared box count as the
                        // same filter.
                        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                        // Don't do anything if the filter hasn't actually changed.
                        if (mCurFilter == null && newFilter == null) {
                            return true;
                        }

                        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                            return true;
                        }

                        // Debounces the lookup. Any pending message 1 is removed and a new one is
                        // posted 500 ms later, so typing t, te, tea within half a second runs a
                        // single query for tea.
                        mCurFilter = newFilter;
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 500);
                        return true;
                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                        return true;
                    }
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only drops focus; products are picked from the suggestions, not
                    // by submitting.
                    mSearchView.clearFocus();
                    return true;
                }

            });
            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            mSearchView.clearFocus();
            // Before Lollipop the text in the search box is set to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            // Gives the search suggestion drop-down the same background as the client drop-down.
            // The null check covers a search view without that inner text view.
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
            if (searchAutoComplete != null) {
                searchAutoComplete.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_list_bg));
            }

            // The labels show the default dates until bindData replaces them with stored ones.
            lit_proposal_date.setText(df.format(ProposalDate));
            lit_proposal_end.setText(df.format(ProposalEnd));

            // The picker opens on c's day. The chosen year, month and day go straight into c's
            // fields, so ProposalDate keeps the time of day c already held.
            final DatePickerDialog datePickerDialogProposalDate = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
                    try {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        ProposalDate = c.getTimeInMillis();
                        lit_proposal_date.setText(df.format(ProposalDate));

                        ((ObjectNode) optimus.getForm().data).put("proposal_date", ProposalDate);
                        optimus.setForm(optimus.getForm());
                    } catch (Exception ex) {
                        optimus.AddError("ProposalEditFragment datePickerDialogProposalDate", ex.getMessage(), ex);
                    }
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            lit_proposal_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both pickers are shown under the same fragment tag.
                    datePickerDialogProposalDate.show(getFragmentManager(), "0");
                }
            });

            // Writes ProposalEnd, its label and proposal_end in the same way the start picker
            // handles ProposalDate.
            final DatePickerDialog datePickerDialogProposalEnd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
                    try {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        ProposalEnd = c.getTimeInMillis();
                        lit_proposal_end.setText(df.format(ProposalEnd));

                        ((ObjectNode) optimus.getForm().data).put("proposal_end", ProposalEnd);
                        optimus.setForm(optimus.getForm());
                    } catch (Exception ex) {
                        optimus.AddError("ProposalEditFragment datePickerDialogProposalEnd", ex.getMessage(), ex);
                    }
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            lit_proposal_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePickerDialogProposalEnd.show(getFragmentManager(), "0");
                }
            });

            lit_proposal_discount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // A plain untitled dialog, prefilled with the current discount formatted
                        // by Common.GenerateFormat.
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_proposal_discount);
                        final EditText txb_proposal_discount = (EditText) dialog.findViewById(R.id.txb_proposal_discount);
                        txb_proposal_discount.setText(Common.GenerateFormat(proposal_discount));
                        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The isAdded check skips the update once the fragment is no
                                // longer attached to its activity. The dialog is dismissed in
                                // either case.
                                if (isAdded() && lit_proposal_discount != null) {
                                    // If Common.isNumeric accepts the text, every character other
                                    // than digits and dots is stripped before parsing, so 7.5
                                    // gives 7.5. Otherwise the discount becomes 0.
                                    proposal_discount = (Common.isNumeric(txb_proposal_discount.getText().toString()) ? Double.valueOf(txb_proposal_discount.getText().toString().replaceAll("[^0-9.]", "")) : 0);
                                    lit_proposal_discount.setText(Common.GenerateFormat(proposal_discount));
                                    // Item prices depend on proposal_discount, so the rows are
                                    // redrawn right after it changes.
                                    bindProducts();

                                    ((ObjectNode) optimus.getForm().data).put("proposal_discount", proposal_discount);
                                    optimus.setForm(optimus.getForm());
                                }

                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();


                    } catch (Exception ex) {
                        optimus.AddError("ProposalEditFragment lit_proposal_discount", ex.getMessage(), ex);
                    }
                }
            });

            // The numbers 1, 2 and 3 tell each watcher which form key it writes.
            txb_description.addTextChangedListener(new DetailsTextWatcher(txb_description, 1));
            txb_delivery_address.addTextChangedListener(new DetailsTextWatcher(txb_delivery_address, 2));
            txb_proposal_receiver.addTextChangedListener(new DetailsTextWatcher(txb_proposal_receiver, 3));
            // Writes the box's current checked state, which equals b inside this callback.
            chk_show_discount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    ((ObjectNode) optimus.getForm().data).put("show_discount", chk_show_discount.isChecked());
                    optimus.setForm(optimus.getForm());
                }
            });


            // The listener is attached from a posted runnable, so it only starts listening after
            // onViewCreated has returned. Each selection it then sees writes the item's id and
            // name into the form.
            sp_type.post(new Runnable() {
                public void run() {
                    sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                ((ObjectNode) optimus.getForm().data).put("type_id", ((SpinnerItem) sp_type.getSelectedItem()).getId());
                                ((ObjectNode) optimus.getForm().data).put("type_name", ((SpinnerItem) sp_type.getSelectedItem()).getName());
                                optimus.setForm(optimus.getForm());

                            } catch (Exception ex) {
                                optimus.AddError("RefundEditFragment onReceive", ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
                }
            });

            // The save button is shown and wired before bindData runs, so bindData can hide it
            // again for synced forms.
            getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    save();
                }
            });
            // Must run after every view and listener above is set up, because it writes into them.
            // Its setText calls also fire the text watchers, which write the same values back 1500
            // ms later.
            bindData();
        } catch (Exception ex) {
            optimus.AddError("ProposalEditFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending debounced text writes and queued product lookups so none runs after the
        // fragment is destroyed.
        for (DetailsTextWatcher watcher : detailsWatchers) {
            watcher.timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        try {
            // A new form (form_id 0) that already has items goes to
            // Common.check_section_is_for_close. Any other form is dropped from optimus. If
            // data.items is missing, the exception lands in the catch below and the form is kept.
            if (optimus.getForm() != null && optimus.getForm().form_id == 0 && optimus.getForm().data.get("data").get("items").size() > 0) {
                Common.check_section_is_for_close(getActivity(), this);
            } else {
                optimus.setForm(null);
            }
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment onDestroy", ex.getMessage(), ex);
        }

    }

    /**
     * Rebuilds the item rows from the form's data.items array. It can be called repeatedly because
     * the container is emptied first.
     */
    public void bindProducts() {
        try {
            ll_container.removeAllViews();
            if (optimus.getForm() == null) {
                return;
            }
            // Returns with an empty list when the form or its data.items is missing. A missing
            // data node throws instead, and the catch below logs it.
            if (optimus.getForm().data.get("data").get("items") == null) {
                return;
            }
            LayoutInflater vi = LayoutInflater.from(getActivity());
            for (JsonNode node : optimus.getForm().data.get("data").get("items")) {
                View child = vi.inflate(R.layout.cell_proposal_product, ll_container, false);
                // Each row shows the name, the note (empty when absent) and a line with wholesale
                // price, user discount, item discount_percentage (0 when absent) and proposal
                // discount. Only the user and proposal discounts enter the prices.
                String product_name = node.get("product_name").asText();
                ((TextView) child.findViewById(R.id.txb_note)).setText(node.get("note") != null ? node.get("note").asText() : "");
                ((TextView) child.findViewById(R.id.txb_name)).setText(product_name);
                ((TextView) child.findViewById(R.id.txt_discount)).setText(Html.fromHtml(
                        Common.GenerateFormat(node.get("price_ws").asDouble()) + "&nbsp;&nbsp;&nbsp;" +
                                Common.GenerateFormat(node.get("user_discount_percentage").asDouble()) + "%&nbsp;&nbsp;&nbsp;" +
                                Common.GenerateFormat((node.has("discount_percentage") ? node.get("discount_percentage").asDouble() : 0)) + "%&nbsp;&nbsp;&nbsp;" +
                                Common.GenerateFormat(proposal_discount) + "%"
                ));


                // Unit price after the two discounts are summed. For example, price_ws 100, user
                // discount 10 and proposal discount 5 give 100 * (1 - 15 / 100) = 85, and quantity
                // 2 makes the row total 170.
                Double item_price_total = node.get("price_ws").asDouble() * (1 - ((node.get("user_discount_percentage").asDouble() + proposal_discount) / 100));
                Double _price_total = item_price_total * node.get("quantity").asDouble();
                ((TextView) child.findViewById(R.id.txb_quantity)).setText("x " + Common.GenerateFormat(node.get("quantity").asDouble()));
                ((TextView) child.findViewById(R.id.txb_price_total)).setText(Common.GenerateFormat(_price_total));
                ((TextView) child.findViewById(R.id.txt_price)).setText(Common.GenerateFormat(node.get("price_ws").asDouble() * (1 - ((node.get("user_discount_percentage").asDouble() + proposal_discount) / 100))));
                // First two letters of the product name as the avatar text
                if (product_name.length() > 1) {
                    // For example, Cement gives Ce. A name of one character or none is used as it
                    // stands.
                    product_name = product_name.substring(0, 2);
                }
                ((TextView) child.findViewById(R.id.lit_avatar)).setText(product_name);
                // The row's tag carries its product_id for the click handler below.
                child.setTag(node.get("product_id").asLong());
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (optimus.getForm() == null) {
                                return;
                            }
                            // Rows of a synced form don't open the product dialog.
                            if (optimus.getForm().sync) {
                                return;
                            }

                            JSONObject tag = new JSONObject();
                            tag.put("product_id", view.getTag());
                            new DialogProductProposal().showDialog(getActivity(), tag, new callBackFunction() {
                                @Override
                                public void reload() {
                                    optimus.setForm(optimus.getForm());
                                    bindProducts();
                                }
                            });
                        } catch (Exception ex) {
                            optimus.AddError("ProposalEditFragment bindProducts", ex.getMessage(), ex);
                        }
                    }
                });
                ll_container.addView(child);

                // A dashed separator follows each row.
                ll_container.addView(vi.inflate(R.layout.dashed_item_line, ll_container, false));
            }


            return;
        } catch (Exception ex) {
            optimus.AddError("ProposalEditFragment bindProducts", ex.getMessage(), ex);
        }
    }

    /**
     * Restores the widgets when the shared form exists and belongs to this option id. Otherwise it
     * starts a new form and leaves the widgets at their defaults.
     */
    private void bindData() {
        try {
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {
                txb_client.setTag(null);
                // ID takes the stored form id, so save later reports this proposal as edited once
                // that id is above 0.
                ID = optimus.getForm().form_id;
                txb_emailaddress.clear();
                // Each stored address becomes a token, with the address used for both Person
                // values.
                if (optimus.getForm().data.get("email_address") != null) {
                    for (JsonNode email : optimus.getForm().data.get("email_address")) {
                        Person person = new Person(email.asText(), email.asText());
                        txb_emailaddress.addObject(person);
                    }
                }

                // The discount is read before bindProducts below, which needs it for the prices.
                if (optimus.getForm().data.get("proposal_discount") != null) {
                    proposal_discount = optimus.getForm().data.get("proposal_discount").asDouble();
                }

                if (optimus.getForm().data.get("description") != null) {
                    txb_description.setText(optimus.getForm().data.get("description").asText());
                }
                if (optimus.getForm().data.get("delivery_address") != null) {
                    txb_delivery_address.setText(optimus.getForm().data.get("delivery_address").asText());
                }
                if (optimus.getForm().data.get("proposal_receiver") != null) {
                    txb_proposal_receiver.setText(optimus.getForm().data.get("proposal_receiver").asText());
                }
                if (optimus.getForm().data.get("locked") != null) {
                    locked = optimus.getForm().data.get("locked").asBoolean();
                }
                if (optimus.getForm().data.get("show_discount") != null) {
                    chk_show_discount.setChecked(optimus.getForm().data.get("show_discount").asBoolean());
                }


                if (optimus.getForm().data.get("proposal_date") != null) {
                    ProposalDate = optimus.getForm().data.get("proposal_date").asLong();
                    lit_proposal_date.setText(df.format(ProposalDate));
                }
                if (optimus.getForm().data.get("proposal_end") != null) {
                    ProposalEnd = optimus.getForm().data.get("proposal_end").asLong();
                    lit_proposal_end.setText(df.format(ProposalEnd));
                }

                // Selects the spinner entry whose id matches type_id. An unknown id leaves the
                // spinner on its first entry.
                if (optimus.getForm().data.get("type_id") != null) {
                    for (int i = 0; i < type_items.length; i++) {
                        if (type_items[i].getId() == optimus.getForm().data.get("type_id").asLong()) {
                            sp_type.setSelection(i);
                            break;
                        }
                    }
                }

                // Rebuilds the client tag from parent_id, parent_name and parent_option_id. The
                // client pick listener and save write these three keys together, and this code
                // expects them to be present together.
                if (optimus.getForm().data.get("parent_id") != null) {
                    JSONObject tag = new JSONObject();
                    tag.put("id", optimus.getForm().data.get("parent_id").asLong());
                    tag.put("name", optimus.getForm().data.get("parent_name").asText());
                    tag.put("parent_option_id", optimus.getForm().data.get("parent_option_id").asInt());
                    txb_client.setTag(tag);
                    txb_client.setText(optimus.getForm().data.get("parent_name").asText());
                }
                lit_proposal_discount.setText(Common.GenerateFormat(proposal_discount));

                bindProducts();

                // A synced form opens read-only: the save button and search box are hidden, inputs
                // are disabled and the three labels stop responding to clicks.
                if (optimus.getForm().sync) {
                    getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                    txb_client.setEnabled(false);
                    txb_description.setEnabled(false);
                    txb_delivery_address.setEnabled(false);
                    txb_proposal_receiver.setEnabled(false);
                    txb_emailaddress.setEnabled(false);
                    txb_client.setEnabled(false);
                    sp_type.setEnabled(false);
                    chk_show_discount.setEnabled(false);
                    mSearchView.setVisibility(View.GONE);
                    // Posted so that it runs after the setText above, which can open the client
                    // drop-down.
                    txb_client.post(new Runnable() {
                        public void run() {
                            txb_client.dismissDropDown();
                        }
                    });
                    lit_proposal_date.setClickable(false);
                    lit_proposal_end.setClickable(false);
                    lit_proposal_discount.setClickable(false);
                }
            } else {

                // For a new form, the data node holds an empty Proposal under the key data.
                // Converting it through JSON puts its items at data.items, where bindProducts and
                // save look for them.
                JsonNodeFactory factory = JsonNodeFactory.instance;
                ObjectNode parent = factory.objectNode();
                parent.put("data", optimus.mapperTemp.readTree(optimus.mapperTemp.writeValueAsString(new Proposal())));
                ObjectNode start_location = factory.objectNode();
                start_location.put("dt", System.currentTimeMillis());
                // Coordinates are stored as longs scaled by 1E7. A latitude of 43.8563 becomes
                // 438563000, and digits past the seventh decimal are cut off.
                start_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E7));
                start_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E7));
                start_location.put("accuracy", optimus.get_current_location().getAccuracy());
                start_location.put("provider", optimus.get_current_location().getProvider());
                parent.put("start_location", start_location);
                Form form = new Form();
                // The new form is owned by the account and user returned by optimus.getUser_2().
                form.account_id = optimus.getUser_2().account_id;
                form.user_id = optimus.getUser_2().id;
                form.data = parent;
                form.option_id = OptionID;
                form.doe = System.currentTimeMillis();
                optimus.setForm(form);

                // Keeps the soft keyboard hidden when a new proposal opens.
                if (getDialog() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

            }
        } catch (Exception ex) {
            optimus.AddError("ProposalEditFragment bindData", ex.getMessage(), ex);
        }

    }

    /**
     * Checks, in this order, that a form exists, that it isn't locked, that a client with a tag is
     * chosen and that the proposal has items. Each failure after the first shows a notification
     * and returns. It then replaces the form's data with a node built from the widgets and stores
     * the form through DL_Forms.AddOrUpdate.
     */
    private void save() {
        try {

            if (optimus.getForm() == null) {
                return;
            }

            if (locked) {
                Notifications.showNotification(getActivity(), "", getString(R.string.can_not_editovati), 2);
                return;
            }

            if (TextUtils.isEmpty(txb_client.getText().toString()) || txb_client.getTag() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.enter_for_what_client), 2);
                return;
            }


            // Items are read from the form rather than the widgets, because DialogProductProposal
            // edits them there.
            Proposal proposal = optimus.mapperTemp.treeToValue(optimus.getForm().data.get("data"), Proposal.class);
            if (proposal.items.size() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.u_listi_nemate_ni_jednu_roba), 2);
                return;
            }

            JsonNodeFactory factory = JsonNodeFactory.instance;
            ObjectNode parent = factory.objectNode();
            // The new data node repeats the client link, text fields, type, dates and discount, so
            // bindData can restore every widget from it.
            parent.put("id", ID);
            parent.put("parent_option_id", txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getInt("parent_option_id") : 0);
            parent.put("parent_id", txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getLong("id") : 0);
            parent.put("parent_name", txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getString("name") : txb_client.getText().toString());

            parent.put("description", txb_description.getText().toString());
            parent.put("delivery_address", txb_delivery_address.getText().toString());
            parent.put("proposal_receiver", txb_proposal_receiver.getText().toString());
            parent.put("option_id", OptionID);
            parent.put("type_id", ((SpinnerItem) sp_type.getSelectedItem()).getId());
            parent.put("type_name", ((SpinnerItem) sp_type.getSelectedItem()).getName());
            parent.put("proposal_date", ProposalDate);
            parent.put("proposal_end", ProposalEnd);
            parent.put("proposal_discount", proposal_discount);
            parent.put("show_discount", chk_show_discount.isChecked());

            // Unlike start_location, the save location is stored as plain degrees.
            parent.put("form_latitude", optimus.get_current_location().getLatitude());
            parent.put("form_longitude", optimus.get_current_location().getLongitude());
            // Converts the proposal back to a tree so the stored node has the same shape
            // treeToValue just read.
            parent.put("data", optimus.mapperTemp.readTree(optimus.mapperTemp.writeValueAsString(proposal)));
            parent.put("locked", locked);
            parent.put("status", (ID == 0 ? "new" : "edited"));


            // Tokens whose address fails Common.isValidEmail are skipped without notice, and the
            // rest keep their order.
            List<Person> email_address = txb_emailaddress.getObjects();
            ArrayNode email_addressNode = factory.arrayNode();
            for (int i = 0; i < email_address.size(); i++) {
                if (Common.isValidEmail(email_address.get(i).getEmail()) == false) {
                    continue;
                }
                email_addressNode.add(email_address.get(i).getEmail());
            }
            parent.put("email_address", email_addressNode);

            // A parent_id of 0 or less ends the save without any notification. The form is still
            // unchanged at this point, since it is modified only after this check.
            if (parent.get("parent_id").asLong() <= 0) {
                return;
            }
            // From here the shared form is updated in place: it becomes active and unsynced, and
            // it gets the new data, time and link fields.
            optimus.getForm().active = true;
            optimus.getForm().data = parent;
            optimus.getForm().doe = System.currentTimeMillis();
            optimus.getForm().option_id = OptionID;
            optimus.getForm().for_option_id = txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getInt("parent_option_id") : 0;
            optimus.getForm().for_item_id = txb_client.getTag() != null ? ((JSONObject) txb_client.getTag()).getLong("id") : 0;
            optimus.getForm().sync = false;


            // A result above 0 counts as saved, so the shared form is cleared and the screen is
            // popped. Otherwise an error notice is shown and the form keeps the new data.
            if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.saved), 0);
                optimus.setForm(null);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.error_saving), 1);
            }

        } catch (Exception ex) {
            optimus.AddError("ProposalEditFragment save", ex.getMessage(), ex);
        }
    }

    /**
     * Runs the debounced product lookup when it receives message 1 and ignores any other message.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Single quotes are doubled, so it's is passed as it''s. swapCursor hands back the
                // previous cursor without closing it, which is why it is closed below.
                Cursor oldCursor = mAdapterProducts.swapCursor(DL_Products.GET(mCurFilter != null ? mCurFilter.replaceAll("'", "''") : mCurFilter,
                        false,
                        false,
                        0L,
                        0L,
                        0L,
                        false,
                        false,
                        0,
                        0L,
                        false,
                        false,
                        true));
                if (oldCursor != null) {
                    oldCursor.close();
                }
                return;
            }
        }
    };

    /**
     * Debounces one of the three text fields: 1500 ms after the last edit, that field's current
     * text is written into the form data.
     */
    private class DetailsTextWatcher implements TextWatcher {
        private Timer timer = new Timer();
        private int mType;

        public DetailsTextWatcher(EditText textField, int type) {
            mType = type;
            detailsWatchers.add(this);
        }

        public void afterTextChanged(Editable s) {

            // A cancelled Timer can't schedule again, so each edit cancels the pending write and
            // starts a fresh Timer. Only the last edit in a 1500 ms gap reaches the form.
            timer.cancel();
            timer = new Timer();
            // The Timer's background thread hands the write to the UI thread through handler.
            // Field 1 writes description, 2 writes delivery_address and 3 writes proposal_receiver.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                    try {

                        // Ends quietly when the form has no data. If the form itself is null, the
                        // call throws and the error is logged below.
                        if (optimus.getForm().data == null) {
                            return;
                        }
                        if (mType == 1) {
                            ((ObjectNode) optimus.getForm().data).put("description", txb_description.getText().toString());
                        }
                        if (mType == 2) {
                            ((ObjectNode) optimus.getForm().data).put("delivery_address", txb_delivery_address.getText().toString());
                        }
                        if (mType == 3) {
                            ((ObjectNode) optimus.getForm().data).put("proposal_receiver", txb_proposal_receiver.getText().toString());
                        }
                        optimus.setForm(optimus.getForm());

                    } catch (Exception ex) {
                        optimus.AddError("ProposalEditFragment PriceTextWatcher", ex.getMessage(), ex);
                    }
                        }
                    });
                }
            }, 1500);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
