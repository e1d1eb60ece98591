/*
 * Shows a full-screen dialog for creating or viewing a placement record, held as a Jackson
 * ObjectNode with a "data" array of log entries. onViewCreated loads any stored record, fills the
 * placement type, placement category and competition spinners from the database, and restores
 * saved selections. Changes to any spinner rerun find_planogram, which shows a planogram for the
 * current visit when one matches. Saving copies the selections and note into jsonNode and opens
 * PlacementAddLogFragment. An RxBus "PLACEMENT_LOG_ADDED" event makes bindData redraw the log list
 * from jsonNode.
 */
package ba.optimus.fragments.deliveryplaces;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.activities.documents.DocumentActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Planograms;
import ba.optimus.fragments.planogram.PlanogramFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Document;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PlacementAddFragment extends BaseDialogFragment {
    public AppCompatActivity activity;
    /**
     * Row id of the stored placement; 0 means a new record, and any value above 0 makes
     * onViewCreated load the row and bindData lock the inputs.
     */
    public Long _id = 0L;
    /**
     * Only read when deciding whether to hide the save-and-add button: an existing record (_id >
     * 0) with form_id 0 hides it.
     */
    public Long form_id = 0L;
    /**
     * Fallback delivery place id, used by bindTimers only when the parent PlacementFragment's own
     * id resolves to no delivery place.
     */
    public Long DeliveryPlaceID = 0L;
    /**
     * Parent screen; bindTimers reads a delivery place id from it only when it is a
     * PlacementFragment.
     */
    public Fragment fragment = null;
    /**
     * Both formatters are static and shared by every instance; bindData uses them to split a log
     * entry's "dt" millisecond value into date and time text.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    SearchableSpinnerAdapter adapter_categories, adapter_competitions, adapter_placement_category;
    SearchableSpinner sp_categories, sp_competitions, sp_placement_category;
    ArrayList<SpinnerItem> categories_items = new ArrayList<>();
    ArrayList<SpinnerItem> placement_category_items = new ArrayList<>();
    ArrayList<SpinnerItem> competition_items = new ArrayList<>();
    /**
     * The record being edited: the save handler writes the selected ids, names and note into it,
     * and bindData renders its "data" array. It starts empty and is replaced when an existing row
     * is loaded.
     */
    public ObjectNode jsonNode = JsonNodeFactory.instance.objectNode();
    EditText txb_note;
    LinearLayout ll_container;

    public PlacementAddFragment() {
    }

    public static PlacementAddFragment newInstance() {
        return new PlacementAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_Fullscreen_DialogWhenLarge);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_placement_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The in-progress visit panel is added only if it is not already under this tag.
            // executePendingTransactions attaches it before the rest of the setup runs.
            FragmentManager fragMan = getChildFragmentManager();
            VisitInProgressFragment visitInProgressFragment = (VisitInProgressFragment) fragMan.findFragmentByTag("visitInProgressFragment");
            if (visitInProgressFragment == null) {
                visitInProgressFragment = new VisitInProgressFragment();
                FragmentTransaction fragTransaction = fragMan.beginTransaction();
                fragTransaction.add(R.id.visit_in_progress_fragment, visitInProgressFragment, "visitInProgressFragment");
                fragTransaction.commit();
                fragMan.executePendingTransactions();
            }

            ((TextView) getView().findViewById(R.id.toolbar_title)).setText(R.string.label_add_documents);
            getView().findViewById(R.id.btn_visit_details).setVisibility(View.GONE);

            // Existing records replace the empty jsonNode with the JSON stored in the row's "data"
            // column; if the cursor has no row, jsonNode stays empty.
            if (this._id > 0L) {
                Cursor cursor = DL_Additional.GET_Placement(_id);
                if (cursor.moveToFirst()) {
                    jsonNode = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));
                }
                cursor.close();
            }

            txb_note = getView().findViewById(R.id.txb_note);
            sp_competitions = getView().findViewById(R.id.competitions_spinner);
            sp_competitions.setTitle(getString(R.string.label_competition));
            sp_categories = getView().findViewById(R.id.placement_type_spinner);
            sp_categories.setTitle(getString(R.string.label_placement_type));
            sp_placement_category = getView().findViewById(R.id.placement_category_spinner);
            sp_placement_category.setTitle(getString(R.string.label_placement_category));

            Cursor c = DL_Additional.Get_Placement_Types();
            categories_items = new ArrayList<>();
            // Position 0 (-1, "-") is a placeholder that the save handler rejects because its id
            // is below 0. Id 0, "not visible", is a real, accepted choice.
            categories_items.add(new SpinnerItem(-1L, "-", "-"));
            categories_items.add(new SpinnerItem(0L, getString(R.string.label_placement_type_is_not_visible), "-"));
            while (c.moveToNext()) {
                String text = c.getString(c.getColumnIndex("name"));
                try {
                    // Database names are tried as string resource names for translation. An
                    // unknown name makes getIdentifier return 0, so getString throws and the catch
                    // keeps the raw database text.
                    text = getString(getResources().getIdentifier(c.getString(c.getColumnIndex("name")), "string", getActivity().getPackageName()));
                } catch (Exception ex) {
                    text = c.getString(c.getColumnIndex("name"));
                }

                categories_items.add(new SpinnerItem(c.getLong(c.getColumnIndex("placement_type_id")), text, "-"));
            }
            c.close();
            // Types 5 and 6 are appended after the database rows, so they always sit at the end of
            // the list.
            categories_items.add(new SpinnerItem(5L, getString(R.string.label_no_decoration), ""));
            categories_items.add(new SpinnerItem(6L, getString(R.string.delivery_place_placement_eets), ""));
            adapter_categories = new SearchableSpinnerAdapter(getActivity(), categories_items);
            sp_categories.setAdapter(adapter_categories);

            c = DL_Additional.Get_Delivery_Placement_Categories("");
            placement_category_items = new ArrayList<>();

            // Id 0 stands for no placement category; bind_competitions and find_planogram pass
            // this id straight to their queries.
            placement_category_items.add(new SpinnerItem(0L, "-", ""));

            while (c.moveToNext()) {
                placement_category_items.add(new SpinnerItem(c.getLong(c.getColumnIndex("category_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("code"))));
            }
            c.close();

            adapter_placement_category = new SearchableSpinnerAdapter(getActivity(), placement_category_items);
            sp_placement_category.setAdapter(adapter_placement_category);
            // The listener is attached in a posted runnable, so it is not in place during this
            // synchronous setup, including the saved-selection restore further down.
            sp_placement_category.post(new Runnable() {
                public void run() {
                    sp_placement_category.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            try {
                                find_planogram();
                                // The placement category spinner is enabled only for new records
                                // (bindData disables it when _id > 0). Only then does a new
                                // category reload the competition list filtered by it.
                                if (sp_placement_category.isEnabled()) {
                                    bind_competitions();
                                }
                            } catch (Exception ex) {
                                optimus.AddError("PlacementAddFragment sp_placement_category", ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            sp_categories.post(new Runnable() {
                public void run() {
                    sp_categories.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            find_planogram();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });

            // Builds the competition list from the placement category selected at this moment,
            // which is the "-" entry (id 0) because saved selections are restored only later.
            bind_competitions();

            ll_container = getView().findViewById(R.id.ll_container);

            // Existing records opened without a form id cannot add further log entries from here.
            if (_id > 0 && form_id == 0) {
                getView().findViewById(R.id.btn_save_and_add).setVisibility(View.GONE);
            }

            getView().findViewById(R.id.btn_save_and_add).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Competition id 0 is the "-" placeholder that bind_competitions always
                        // puts first, so a competition must be chosen explicitly.
                        if (competition_items.size() == 0 || ((SpinnerItem) sp_competitions.getSelectedItem()).getId() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.msg_competition_must_be_chosen), 2);
                            return;
                        }
                        if (((SpinnerItem) sp_categories.getSelectedItem()).getId() < 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.msg_placement_type_must_be_chosen), 2);
                            return;
                        }

                        // Both ids and display names are stored, so the record carries readable
                        // names alongside the keys.
                        jsonNode.put("category_id", ((SpinnerItem) sp_categories.getSelectedItem()).getId());
                        jsonNode.put("category_name", ((SpinnerItem) sp_categories.getSelectedItem()).getName());

                        jsonNode.put("placement_category_id", ((SpinnerItem) sp_placement_category.getSelectedItem()).getId());
                        jsonNode.put("placement_category_name", ((SpinnerItem) sp_placement_category.getSelectedItem()).getName());

                        jsonNode.put("competition_id", ((SpinnerItem) sp_competitions.getSelectedItem()).getId());
                        jsonNode.put("competition_name", ((SpinnerItem) sp_competitions.getSelectedItem()).getName());


                        jsonNode.put("note", txb_note.getText().toString());

                        PlacementAddLogFragment placementAddLogFragment = PlacementAddLogFragment.newInstance();
                        // Gives the log screen a back reference to this fragment, which owns
                        // jsonNode. The log screen is added over this one on the back stack rather
                        // than replacing it.
                        placementAddLogFragment.fragment = PlacementAddFragment.this;

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, placementAddLogFragment, "placementAddLogFragment")
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception ex) {
                        optimus.AddError("PlacementAddFragment", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.visit_action_bar).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            // Delete is made visible here, but bindData hides it again for new records (_id 0), so
            // only stored placements can be deleted.
            getView().findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_warning);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        TextView title = ((TextView) dialog.findViewById(R.id.title));
                        title.setText(R.string.label_delete_placement_type);

                        TextView text = ((TextView) dialog.findViewById(R.id.text));
                        text.setText(R.string.msg_are_you_sure_delete_placement_type);

                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    // Deletes the stored row, shows a confirmation notice, then
                                    // pops the back stack to leave this screen. An exception is
                                    // logged and the dialog is still dismissed.
                                    DL_Additional.DELETE_Placement(_id);
                                    Notifications.showNotification(getActivity(), getActivity().getString(R.string.msg_data_is_succesfully_deleted), getActivity().getString(R.string.msg_info_delete_placement_type), 0);

                                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                                } catch (Exception ex) {
                                    optimus.AddError("PlacementAddFragment btn_delete dialogButtonOK", ex.getMessage(), ex);
                                }

                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("PlacementAddFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Restores the form only when jsonNode holds a record with a non-empty "data" array. A
            // new record has an empty jsonNode, so the size check short-circuits before "data" is
            // read.
            if (jsonNode != null && jsonNode.size() > 0 && jsonNode.get("data").size() > 0) {
                txb_note.setText(jsonNode.get("note").asText());
                // Each spinner is matched by id, not position. If a saved id is not in the current
                // list, the spinner keeps its default selection.
                for (int i = 0; i < sp_categories.getCount(); i++) {
                    if (jsonNode.get("category_id").asLong() == ((SpinnerItem) sp_categories.getItemAtPosition(i)).getId()) {
                        sp_categories.setSelection(i);
                        break;
                    }
                }
                for (int i = 0; i < sp_placement_category.getCount(); i++) {
                    // The placement category and competition keys are null-checked because stored
                    // records may lack them. "category_id" is read without a check.
                    if (jsonNode.get("placement_category_id") != null && jsonNode.get("placement_category_id").asLong() == ((SpinnerItem) sp_placement_category.getItemAtPosition(i)).getId()) {
                        sp_placement_category.setSelection(i);
                        break;
                    }
                }
                for (int i = 0; i < sp_competitions.getCount(); i++) {
                    if (jsonNode.get("competition_id") != null && jsonNode.get("competition_id").asLong() == ((SpinnerItem) sp_competitions.getItemAtPosition(i)).getId()) {
                        sp_competitions.setSelection(i);
                        break;
                    }
                }
            }
            // bindData renders the log list and locks inputs for existing records. bindTimers then
            // makes sure a visit exists before find_planogram needs one.
            bindData();
            bindTimers();

            find_planogram();

            // Each time a log entry is saved elsewhere and "PLACEMENT_LOG_ADDED" is posted, the
            // list is rebuilt from jsonNode. Events arriving while the fragment is detached are
            // ignored.
            RxBus.subscribe(0, PlacementAddFragment.this, new Consumer<Object>() {
                @Override
                public void accept(Object _object) {
                    String key = "";
                    try {
                        if (!isAdded()) return;
                        key = ((EventData) _object).message;
                        if ("PLACEMENT_LOG_ADDED".equals(key)) {
                            if (isAdded())
                                bindData();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PlacementAddFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("PlacementAddFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The activity and this fragment are passed on as the dialog is destroyed. Any
            // exception is only logged, so teardown continues.
            Common.check_section_is_for_close(getActivity(), PlacementAddFragment.this);
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceAddFragment onDestroy", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the competition spinner for the selected placement category, for example after that
     * category changes.
     */
    private void bind_competitions() {
        try {
            // The listener is removed first, so that setAdapter and setSelection below do not
            // trigger find_planogram with a half-built list.
            sp_competitions.setOnItemSelectedListener(null);
            competition_items = new ArrayList<SpinnerItem>();
            // Placeholder with id 0; the save handler treats this id as no competition chosen.
            competition_items.add(new SpinnerItem(0l, "-", ""));
            Cursor cursor = DL_Additional.Get_Competitions("", ((SpinnerItem) sp_placement_category.getSelectedItem()).getId());
            while (cursor.moveToNext()) {
                competition_items.add(new SpinnerItem(cursor.getLong(cursor.getColumnIndex("competition_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("address"))));
            }
            cursor.close();
            adapter_competitions = new SearchableSpinnerAdapter(getActivity(), competition_items);
            sp_competitions.setAdapter(adapter_competitions);

            // A size of 2 means the placeholder plus exactly one competition, so that competition
            // is selected automatically. With zero or several matches the selection stays on "-".
            if (competition_items.size() == 2) {
                sp_competitions.setSelection(1);
            }
            // Re-attached after a post, like the other spinners, so the selection made above does
            // not fire it. A later user choice refreshes the planogram and moves focus to the
            // note.
            sp_competitions.post(new Runnable() {
                public void run() {
                    sp_competitions.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            find_planogram();
                            txb_note.requestFocus();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });
        } catch (Exception ex) {
            optimus.AddError("PlacementAddFragment bind_competitions", ex.getMessage(), ex);
        }
    }

    /**
     * Looks up a planogram for the current visit's ItemID and OptionID plus the three spinner ids.
     * It shows it in the visit_triology container, or hides the container when nothing matches.
     */
    private void find_planogram() {
        try {
            // Without a visit there are no ItemID/OptionID keys to search by, so the current
            // planogram view is left as it is.
            if (optimus.getVisit() == null) return;

            Cursor c = DL_Planograms.GET(optimus.getVisit().ItemID, optimus.getVisit().OptionID, ((SpinnerItem) sp_competitions.getSelectedItem()).getId(), ((SpinnerItem) sp_placement_category.getSelectedItem()).getId(), ((SpinnerItem) sp_categories.getSelectedItem()).getId());
            // The first lookup uses the selected competition. If it finds no row, or a row whose
            // "documents" JSON array is empty, the lookup is repeated with competition 0. For
            // example, competition 42 without its own planogram falls back to the generic
            // planogram for the same category and type.
            if (c == null || !c.moveToFirst() || optimus.mapperTemp.readTree(c.getString(c.getColumnIndex("documents"))).size() == 0) {
                if (c != null) c.close();
                c = DL_Planograms.GET(optimus.getVisit().ItemID, optimus.getVisit().OptionID, 0L, ((SpinnerItem) sp_placement_category.getSelectedItem()).getId(), ((SpinnerItem) sp_categories.getSelectedItem()).getId());
            }
            if (c != null && c.moveToFirst()) {
                ArrayNode documents = (ArrayNode) optimus.mapperTemp.readTree(c.getString(c.getColumnIndex("documents")));
                if (documents.size() > 0) {
                    getView().findViewById(R.id.visit_triology).setVisibility(View.VISIBLE);

                    FragmentManager fragMan = getChildFragmentManager();
                    // A new PlanogramFragment is created each time and replaces the previous one
                    // under the same tag, carrying the parsed documents array and the planogram
                    // row id.
                    PlanogramFragment planogramFragment = new PlanogramFragment();
                    planogramFragment.documents = documents;
                    planogramFragment.id = c.getLong(c.getColumnIndex("id"));

                    FragmentTransaction fragTransaction = fragMan.beginTransaction();
                    fragTransaction.replace(R.id.visit_triology, planogramFragment, "planogramFragment");
                    fragTransaction.commit();
                    // Runs the replace synchronously, so the planogram fragment is attached before
                    // this method returns.
                    fragMan.executePendingTransactions();
                } else {
                    getView().findViewById(R.id.visit_triology).setVisibility(View.GONE);
                }
            } else {
                getView().findViewById(R.id.visit_triology).setVisibility(View.GONE);
            }

            c.close();
        } catch (Exception ex) {
            optimus.AddError("PlacementStateAddFragment find_planogram", ex.getMessage(), ex);
        }
    }

    /**
     * Runs only if no visit is active. It then creates a blank Visit, fills in the delivery place,
     * client and ids when the parent screen allows, and opens the visit edit screen so the user
     * can complete it.
     */
    public void bindTimers() {
        try {
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.msg_visit_didnt_find_create_new), 2);
                optimus.setVisit(new Visit());
                if (fragment instanceof PlacementFragment) {
                    DeliveryPlace delivery_place = null;
                    // The parent PlacementFragment's delivery place id is tried first. This
                    // fragment's own DeliveryPlaceID is used only if the first lookup yields
                    // nothing.
                    if (((PlacementFragment) fragment).DeliveryPlaceID > 0) {
                        delivery_place = DL_Clients.GetByDeliveryPlaceID(((PlacementFragment) fragment).DeliveryPlaceID);
                    }
                    if (delivery_place == null && DeliveryPlaceID > 0) {
                        delivery_place = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                    }
                    if (delivery_place != null) {
                        optimus.getVisit().delivery_place = delivery_place;
                        optimus.getVisit().client = DL_Clients.GetByClientID(optimus.getVisit().delivery_place.ClientID);
                        // ItemID and OptionID are the keys find_planogram later queries by, so
                        // they must be set here for a planogram to be found.
                        optimus.getVisit().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                        optimus.getVisit().OptionID = 18;
                    }
                }
                VisitEditFragment fragmentVisitEdit = VisitEditFragment.newInstance();
                // The visit editor gets a back reference to this fragment and is stacked above it,
                // so back returns here.
                fragmentVisitEdit.mFragment = PlacementAddFragment.this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentVisitEdit, "visitEditFragment").addToBackStack(null).commit();
            }
        } catch (Exception ex) {
            optimus.AddError("PlacementAddFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Redraws the log list from jsonNode's "data" array and sets the editing state. Called from
     * onViewCreated and after each "PLACEMENT_LOG_ADDED" event.
     */
    public void bindData() {
        try {

            // doInBackground does nothing; the AsyncTask only defers the list rendering to
            // onPostExecute on the UI thread, after the rest of bindData has run.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {


                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        LayoutInflater inflater = LayoutInflater.from(getActivity());

                        ll_container.removeAllViews();
                        // Each element of "data" becomes one row with status, note, contract, and
                        // date and time. The loop re-reads jsonNode at run time, so for a new
                        // record it sees the array put in place further down in bindData.
                        for (int i = 0; i < jsonNode.get("data").size(); i++) {
                            View view = inflater.inflate(R.layout.vi_delivery_place_acitivity_date_log, ll_container, false);
                            String status = jsonNode.get("data").get(i).get("status_name").asText();

                            view.findViewById(R.id.log_circle).setVisibility(View.GONE);
                            ((TextView) view.findViewById(R.id.status)).setText(status);
                            if (jsonNode.get("data").get(i).get("note") != null) {
                                ((TextView) view.findViewById(R.id.note)).setText(jsonNode.get("data").get(i).get("note").asText());
                            }
                            if (jsonNode.get("data").get(i).get("contract_name") != null) {
                                ((TextView) view.findViewById(R.id.contract)).setText(jsonNode.get("data").get(i).get("contract_name").asText());
                            }
                            if (jsonNode.get("data").get(i).get("dt") != null) {
                                ((TextView) view.findViewById(R.id.date)).setText(gDateFormatDataItem.format(jsonNode.get("data").get(i).get("dt").asLong()));
                            }
                            if (jsonNode.get("data").get(i).get("dt") != null) {
                                ((TextView) view.findViewById(R.id.time)).setText(gDateFormatDateItemTime.format(jsonNode.get("data").get(i).get("dt").asLong()));
                            }
                            // When an entry carries "number_of_positions", that labelled value
                            // overwrites the note text set above.
                            if (jsonNode.get("data").get(i).has("number_of_positions")) {
                                ((TextView) view.findViewById(R.id.note)).setText(getActivity().getString(R.string.fragment_sell_in_note_label) + ": " + jsonNode.get("data").get(i).get("number_of_positions").asText());
                            }
                            // The row is tagged with its JSON entry, so handlers can get back to
                            // the data the row shows.
                            view.setTag(jsonNode.get("data").get(i));
                            try {
                                // Documents are linked to a log entry by its dt value. Only the
                                // last matching row is shown, and its first column is read as the
                                // document id.
                                Cursor c = DL_Additional.GET_Placement_Documents(jsonNode.get("data").get(i).get("dt").asLong());
                                if (c.moveToLast()) {
                                    Document item = DL_Documents.GET(c.getLong(0));
                                    if (item != null) {
                                        // Images stored on the device are drawn by Glide, fitted
                                        // into 240×240. Otherwise the image is requested from the
                                        // image server by document and item id.
                                        if (item.image != null && item.image.length > 0) {
                                            Glide
                                                    .with(getActivity())
                                                    .load(item.image)
                                                    .apply(new RequestOptions().fitCenter().override(240, 240))
                                                    .into((ImageView) view.findViewById(R.id.image));
                                        } else {
                                            data_fetcher.load_from_response(getActivity(), view.findViewById(R.id.image), optimus.URL_Image + "GET?param={\"id\":" + item.DocumentID + ",\"item_id\":" + item.ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                                        }
                                        // The image view is tagged with the document's local _id,
                                        // and the click handler passes it to DocumentActivity as
                                        // the "_id" extra.
                                        view.findViewById(R.id.image).setTag(item._id);
                                        view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                Intent DocumentIntent = new Intent(getActivity(), DocumentActivity.class);
                                                DocumentIntent.putExtra("_id", (Long) view.getTag());
                                                getActivity().startActivity(DocumentIntent);
                                            }
                                        });
                                    }
                                }
                                // A failure for one entry is logged and that row is still added,
                                // just without an image.
                                c.close();
                            } catch (Exception ex) {
                                optimus.AddError("PlacementAddFragment", ex.getMessage(), ex);
                            }
                            ll_container.addView(view);

                            // A spacer view is added after every row, so n entries produce 2n
                            // children.
                            ll_container.addView(inflater.inflate(R.layout.vi_empty_horisontal_break, ll_container, false));
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PlacementAddFragment", ex.getMessage(), ex);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Stored records become read-only: all three spinners and the note are disabled. That
            // disabled state is also what stops placement category changes from reloading
            // competitions.
            if (_id > 0) {
                sp_competitions.setEnabled(false);
                sp_categories.setEnabled(false);
                sp_placement_category.setEnabled(false);
                txb_note.setEnabled(false);
            } else {
                // New records cannot be deleted. Each call with _id 0 replaces "data" with a new
                // empty array, which the posted onPostExecute then reads.
                getView().findViewById(R.id.btn_delete).setVisibility(View.GONE);

                jsonNode.put("data", JsonNodeFactory.instance.arrayNode());
            }
            // When shown as a real dialog, its window starts with the soft keyboard hidden.
            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        } catch (Exception ex) {
            optimus.AddError("PlacementAddFragment", ex.getMessage(), ex);
        }
    }
}
