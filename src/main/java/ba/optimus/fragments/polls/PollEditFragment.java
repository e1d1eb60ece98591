/*
 * Shows one poll as a full-screen dialog in which the user answers its questions and attaches
 * photos, then stores the answers and photos in the local database. bindData reads the poll, its
 * questions and any earlier answer log on an IO thread, then builds one input block per question
 * inside questions_wrapper on the main thread. savePoll later walks that same view tree, using the
 * tags set during building to turn each filled control into an AnswerLog, all inside one database
 * transaction. ClientID, DeliveryPlaceID and LocationID come from the arguments and can be
 * overwritten by bindData (from the answer log) and by bindTimers (from the current visit) before
 * savePoll reads them. Photos from the camera or gallery wait in memory in documents until
 * savePoll writes them, and the second page's grid shows them.
 */
package ba.optimus.fragments.polls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Polls;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.AnswerLog;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static ba.optimus.helpers.Notifications.hideLoading;
import static ba.optimus.helpers.Notifications.showLoading;
import static ba.optimus.helpers.Notifications.showNotification;

/**
 * Full-screen dialog fragment with two pager pages, questions on page 0 and photos on page 1,
 * whose tab buttons are kept in sync with the pager.
 */
public class PollEditFragment  extends BaseDialogFragment {
    /**
     * Returns a fragment with no arguments; callers attach a Bundle with keys such as PollID,
     * ClientID, DeliveryPlaceID, LocationID, DRC and global before showing it.
     */
    public static PollEditFragment newInstance() {
        return new PollEditFragment();
    }

    /**
     * Elapsed-realtime stamp of the last accepted save tap, used to drop repeated taps that come
     * within two seconds.
     */
    private long mLastClickTime = 0;

    ViewPager viewPager;
    TextView btn_photos;
    TextView btn_poll;

    /**
     * Ids that tie the saved answers to a poll and to a client, delivery place or location; 0
     * means "not set", and each may be replaced by arguments, by the earlier answer log or by the
     * active visit.
     */
    Long PollID = 0l;
    Long ClientID = 0l;
    Long DeliveryPlaceID = 0l;
    Long LocationID = 0l;
    Long DRC = 0l;
    /**
     * Value of frequency_recording read from the poll's data JSON, or 0 when the key is absent;
     * savePoll passes it to AnswerLog.get_id for every stored answer.
     */
    Integer Frequency = 0;
    /**
     * When true the poll is not tied to a visit: onStart skips the visit check, and both the save
     * button and savePoll skip their checks for a visit or an owner id.
     */
    Boolean global = false;

    /**
     * Formats dates chosen in date-type answers as two-digit day, two-digit month and four-digit
     * year separated by dots.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat format_hours = new SimpleDateFormat("HH:mm");

    GridView grid_images;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    static final int CAPTURE_IMAGE_REQUEST = 100;
    static final int CAPTURE_IMAGE_REQUEST_GALLERY = 200;
    /**
     * Target file for the camera capture, created before the camera starts and read again in
     * onActivityResult; it is kept in the saved state so it survives the host being recreated
     * while the camera app is open.
     */
    Uri fileUri;
    public Fragment fragment;
    /**
     * Photos attached during this edit, held in memory and shown by ImageAdapter; they reach the
     * database only when savePoll succeeds.
     */
    ArrayList<Document> documents= new ArrayList<Document>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with the app theme lets the dialog take the whole screen with the normal
        // app look instead of a small floating window.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.AppTheme;
        setStyle(style, theme);
        // Restores the pending camera file so that a result arriving after recreation still knows
        // where the picture was written.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera target Uri; onCreate reads it back under the same key.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout holds the pager, the tab buttons, the questions wrapper, the photo grid and
        // the save and photo buttons that onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_poll_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            // The visit banner goes into a child fragment under a fixed tag; looking it up first
            // stops a second copy being added when the view is rebuilt, and
            // executePendingTransactions attaches it right away.
            FragmentManager fm = getChildFragmentManager();
            VisitInProgressFragment visitInProgressFragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
            if (visitInProgressFragment == null) {
                visitInProgressFragment = new VisitInProgressFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.visit_in_progress, visitInProgressFragment, "visitInProgressFragment");
                ft.commit();
                fm.executePendingTransactions();
            }

            // Each argument is read only when its key is present, so a missing key keeps the field
            // at 0 or false.
            if(getArguments() !=null && getArguments().get("ClientID") !=null)
                ClientID = getArguments().getLong("ClientID");
            if(getArguments() !=null && getArguments().get("DeliveryPlaceID") !=null)
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");
            if(getArguments() !=null && getArguments().get("LocationID") !=null)
                LocationID = getArguments().getLong("LocationID");
            if(getArguments() !=null && getArguments().get("PollID") !=null)
                PollID = getArguments().getLong("PollID");
            if(getArguments() !=null && getArguments().get("DRC") !=null)
                DRC = getArguments().getLong("DRC");
            if(getArguments() !=null && getArguments().get("global") !=null)
                global = getArguments().getBoolean("global");

            // Starts the asynchronous load, which fills the question views later on the main
            // thread, so the rest of this method runs before any question view exists.
            bindData();

            grid_images = getView().findViewById(R.id.grid_memento);

            // The adapter shows the pager's own child views from the layout, and an offscreen
            // limit of 12 keeps every page within 12 of the current one alive, so for a pager of
            // up to 13 children no page is ever destroyed.
            viewPagerAdapter mAdapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(mAdapter);
            btn_poll = view.findViewById(R.id.btn_poll);
            btn_photos = view.findViewById(R.id.btn_photos);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // Page 0 is the poll and page 1 the photos; the rounded background is
                        // moved to the tab that matches the page, whether the page changed by
                        // swipe or by tap.
                        switch (position) {
                            case 0: {
                                btn_photos.setBackgroundResource(0);
                                set_border(btn_poll);
                                break;
                            }
                            case 1: {
                                btn_poll.setBackgroundResource(0);
                                set_border(btn_photos);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PollEditFragment onPageSelected", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int position) {

                }
            });


            // Tab taps clear the other tab's background, switch the page and outline the tapped
            // tab, which gives the same result as swiping.
            btn_poll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        btn_photos.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(v);
                    }catch(Exception ex){optimus.AddError("TasksFragment btn_active", ex.getMessage(), ex);}
                }
            });
            btn_photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        btn_poll.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(v);
                    }catch(Exception ex){optimus.AddError("TasksFragment btn_done", ex.getMessage(), ex);}
                }
            });
            // The photo button first jumps to the photos page so the new picture is visible, then
            // offers a full-screen chooser between camera and gallery.
            View btn_photo = getView().findViewById(R.id.take_photo_button);
            btn_photo.setVisibility(View.VISIBLE);

            btn_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_poll.setBackgroundResource(0);
                    viewPager.setCurrentItem(1);
                    set_border(btn_photos);

                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.dialog_picture);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(true);

                    // A user setting hides the gallery option so that only the camera can be used,
                    // while its click listener is still attached below.
                    if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) {
                        dialog.findViewById(R.id.dp_gallery).setVisibility(View.GONE);
                    }
                    dialog.findViewById(R.id.dp_gallery).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Gallery pick returns a content Uri in the result intent, which
                            // onActivityResult passes on as intent.getData().
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_GALLERY);
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.dp_camera).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The output file is created before the camera starts and passed as
                            // EXTRA_OUTPUT, so the picture is written there and the result intent
                            // carries no image; onActivityResult reads it back from fileUri.
                            fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                            intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                            startActivityForResult(intentPicture, CAPTURE_IMAGE_REQUEST);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });



            View btnSave = getView().findViewById(R.id.btn_save_poll);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps less than 2000 ms after the last accepted one are ignored; for example,
                    // a tap at 10000 ms of elapsed time is accepted, one at 11500 ms is dropped
                    // and one at 12100 ms is accepted.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // A poll that is not global needs at least one positive owner id (client,
                    // delivery place or location) before it can be saved; otherwise the user is
                    // asked to pick a client.
                    if (!global && !global &&  ClientID <= 0 && DeliveryPlaceID <= 0 && LocationID <=0 ) {
                        showNotification(getActivity(), "", getString(R.string.client_fill), 0);
                    } else {
                        savePoll();
                    }

                }
            });


            //keep the keyboard hidden on open
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }catch(Exception ex){ optimus.AddError("PollEdit", ex.getMessage(), ex); }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The visit check runs on every start for polls tied to a visit, so returning to the
        // screen checks again that the poll still applies to the current visit.
        if(!global)
            bindTimers();
    }

    /**
     * Loads the poll row, its questions and the answers already logged for this poll and owner on
     * an IO thread, then builds one input block per question on the main thread and fills in
     * logged answers.
     */
    private void bindData(){
        try{
            Observable
                    .fromCallable(new Callable<JsonNode>() {
                        @Override
                        public JsonNode call() {
                            // Any database or JSON failure below is logged and the partly filled
                            // node is still returned, so the main-thread step must cope with
                            // missing keys.
                            ObjectNode objRet =  JsonNodeFactory.instance.objectNode();
                            Cursor cur;
                            try{
                                cur = DL_Polls.GET(PollID);
                                objRet.put("poll", Common.cur2JsonNode(cur));
                                cur.close();

                                cur = DL_Polls.GET_Questions(PollID);
                                objRet.put("questions", Common.cur2ArrayNode(cur));
                                cur.close();

                                cur = DL_Polls.GET_AnswerLOG(PollID, ClientID, DeliveryPlaceID, DRC);
                                objRet.put("log", Common.cur2ArrayNode(cur));
                                cur.close();

                               // The poll's data column holds JSON text; frequency_recording is
                               // parsed from it on the IO thread and stored in the field that
                               // savePoll later reads.
                               if(optimus.mapperTemp.readTree(objRet.get("poll").get("data").asText()).has("frequency_recording"))
                                   Frequency = optimus.mapperTemp.readTree(objRet.get("poll").get("data").asText()).get("frequency_recording").asInt();
                            }catch (Exception e){
                                optimus.AddError("PollEdit call", e.getMessage(), e);
                            }
                            return objRet;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            t -> {
                                try{
                                    // The load may finish after the fragment has been removed, in
                                    // which case there is no view to fill and the result is
                                    // dropped.
                                    if (!isAdded()) return;

                                    ((TextView) getView().findViewById(R.id.poll_title)).setText(t.get("poll").get("name").asText());
                                    ((TextView) getView().findViewById(R.id.poll_desc)).setText(t.get("poll").has("description") && !t.get("poll").get("description").isNull() ? t.get("poll").get("description").asText() : "");

                                    // When answers were logged before, the first log row picks the
                                    // owner: a positive object_id is used as the delivery place
                                    // id, otherwise its client_id becomes ClientID.
                                    if(t.get("log").size()>0){
                                        JsonNode object = t.get("log").get(0);
                                        long IDClient = object.get("client_id").asLong();
                                        long IDDP = object.get("object_id").asLong();
                                        if(IDDP>0){
                                            DL_Clients.GetByDeliveryPlaceID(IDDP);
                                            DeliveryPlaceID = IDDP;
                                        }
                                        else{
                                            DL_Clients.GetByClientID(IDClient);
                                            ClientID = IDClient;
                                        }

                                    }

                                    // Clearing the wrapper first means a repeated load rebuilds
                                    // the questions instead of adding a second copy.
                                    LayoutInflater lInflater = LayoutInflater.from(getActivity());
                                    LinearLayout parent = getView().findViewById(R.id.questions_wrapper);
                                    parent.removeAllViews();
                                    if(t.get("questions")!=null && t.get("questions").size()>0){
                                        int i = 0;
                                        for (JsonNode question : t.get("questions")){
                                            // Each header is numbered from 1 by the running index
                                            // i, so the third question reads "3. " followed by its
                                            // text.
                                            View v_question = lInflater.inflate(R.layout.list_item_question, parent, false);
                                            ((TextView) v_question.findViewById(R.id.textview_first_line)).setText((i + 1) + ". " + question.get("text").asText());
                                            Cursor cur_answ = DL_Polls.GET_Answers(question.get("question_id").asLong());
                                            // The header is added here only when the question has
                                            // answer rows; type 3 adds its header itself further
                                            // down.
                                            if(cur_answ.getCount()>0)
                                                parent.addView(v_question);


                                            // Question types: 4 is a group of numeric free answers
                                            // with percentages, 3 is a single typed text field, 2
                                            // is multi-select checkboxes and 1 is a single-select
                                            // radio group; any other type adds no input view.
                                            switch(question.get("type").asInt()){
                                                case 4:{
                                                    //FREE ANSWER
                                                    LinearLayout wrapper = new LinearLayout(getActivity());
                                                    wrapper.setId(i);
                                                    wrapper.setTag(question.get("question_id").asLong());
                                                    wrapper.setOrientation(LinearLayout.VERTICAL);

                                                    while (cur_answ.moveToNext()) {
                                                        View v = lInflater.inflate(R.layout.list_item_free_answer, wrapper, false);
                                                        LinearLayout item = (LinearLayout)v;
                                                        item.setOrientation(LinearLayout.HORIZONTAL);
                                                        ((TextView) item.findViewById(R.id.answer_text)).setText(cur_answ.getString(cur_answ.getColumnIndex("text")));
                                                        // The answer id is kept as the tag of the row's
                                                        // EditText, which savePoll reads as the AnswerID for
                                                        // the entered text.
                                                        item.findViewById(R.id.save).setTag(cur_answ.getLong(cur_answ.getColumnIndex("answer_id")));

                                                        // A logged answer fills the row only when its
                                                        // answer_id matches this row and it carries
                                                        // free_txt; the first match wins.
                                                        for(int j =0; j<t.get("log").size(); j++){
                                                            if(t.get("log").get(j).get("answer_id").asLong() == cur_answ.getLong(cur_answ.getColumnIndex("answer_id")) && t.get("log").get(j).has("free_txt")){
                                                                ((EditText) item.findViewById(R.id.save)).setText( t.get("log").get(j).get("free_txt").asText());
                                                                break;
                                                            }
                                                        }
                                                        ((EditText) item.findViewById(R.id.save)).addTextChangedListener(new CustomTextWatcher((EditText) item.findViewById(R.id.save)));
                                                        // Each row gets its own watcher, so editing any
                                                        // value recomputes the percentages of every row in
                                                        // the same question.
                                                        wrapper.addView(item);
                                                    }
                                                    parent.addView(wrapper);
                                                    break;
                                                }
                                                case 3:{
                                                    //FREE ANSWER WITH TYPE
                                                    final EditText editText = (EditText) lInflater.inflate(R.layout.list_item_edittext, parent, false);

                                                    // The question id sits on the EditText itself,
                                                    // because savePoll handles a bare EditText child as
                                                    // one whole question.
                                                    editText.setTag(question.get("question_id").asLong());

                                                    // input_type_id from the question's JSON data picks
                                                    // the keyboard; if the key is missing, or the value
                                                    // is not 1 to 5, the layout's own input type stays.
                                                    if(optimus.mapperTemp.readTree(question.get("data").asText()).has("input_type_id")){
                                                        switch(optimus.mapperTemp.readTree(question.get("data").asText()).get("input_type_id").asInt()){
                                                            case 1:{ //Text
                                                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                                                break;
                                                            }
                                                            case 2:{ //Integer
                                                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                                break;
                                                            }
                                                            case 3:{ //Date
                                                                // For date answers the field cannot take focus, so a
                                                                // tap opens a date picker that starts at today and
                                                                // writes the chosen day back as text through df.
                                                                final Calendar myCalendar = Calendar.getInstance();
                                                                editText.setFocusable(false);
                                                                editText.setOnClickListener(new View.OnClickListener() {
                                                                    public void onClick(View v) {
                                                                        DatePickerDialog datepickerdialog =  DatePickerDialog.newInstance(
                                                                                new DatePickerDialog.OnDateSetListener() {
                                                                                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                                                                        // The time is set to 00:00:00 so that only the
                                                                                        // chosen day shows in the formatted text.
                                                                                        myCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                                                                        editText.setText(df.format(myCalendar.getTimeInMillis()));
                                                                                    }
                                                                                }
                                                                                ,myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)
                                                                        );
                                                                        datepickerdialog.show(getFragmentManager() , "");
                                                                    }
                                                                });
                                                                break;
                                                            }
                                                            case 4:{ //Signed decimal
                                                                editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                                                                break;
                                                            }
                                                            case 5:{ //Phone
                                                                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                                                                break;
                                                            }
                                                            default: {}
                                                        }
                                                    }
                                                    // The first logged row with the same question id
                                                    // that carries free_txt fills the field.
                                                    for(int j =0; j<t.get("log").size(); j++){
                                                        if((t.get("log").get(j).get("question_id").asLong() == question.get("question_id").asLong() ) && t.get("log").get(j).has("free_txt")){
                                                            editText.setText( t.get("log").get(j).get("free_txt").asText());
                                                            break;
                                                        }
                                                    }
                                                    // Header and field are added as two separate
                                                    // children of the wrapper, so the field is its own
                                                    // child for savePoll to find.
                                                    parent.addView(v_question);
                                                    parent.addView(editText);
                                                    break;
                                                }
                                                case 2:{
                                                    //MULTI SELECT
                                                    LinearLayout wrapper = new LinearLayout(getActivity());
                                                    wrapper.setId(i);
                                                    wrapper.setTag(question.get("question_id").asLong());
                                                    wrapper.setOrientation(LinearLayout.VERTICAL);

                                                    while (cur_answ.moveToNext()) {
                                                        CheckBox checkBox = (CheckBox) lInflater.inflate(R.layout.list_item_single_answer, wrapper, false);

                                                        checkBox.setText(cur_answ.getString(cur_answ.getColumnIndex("text")));
                                                        checkBox.setId(cur_answ.getPosition()+100);
                                                        checkBox.setTag(cur_answ.getLong(cur_answ.getColumnIndex("answer_id")));
                                                        for(int j =0; j<t.get("log").size(); j++){
                                                            if(t.get("log").get(j).get("answer_id").asLong() == cur_answ.getLong(cur_answ.getColumnIndex("answer_id"))){
                                                                checkBox.setChecked(true);
                                                                break;
                                                            }
                                                        }
                                                        wrapper.addView(checkBox);
                                                    }
                                                    parent.addView(wrapper);
                                                    break;
                                                } case 1:{
                                                    //SINGLE SELECT
                                                    RadioGroup radioGroup = (RadioGroup) lInflater.inflate(R.layout.list_item_multi_answer, parent, false);
                                                    // The group's id is the question index and its tag
                                                    // the question id; RadioGroup is a LinearLayout, so
                                                    // savePoll handles it in the same branch as the
                                                    // other wrappers.
                                                    radioGroup.setId(i);
                                                    radioGroup.setTag(question.get("question_id").asLong());

                                                    while (cur_answ.moveToNext()) {
                                                        RadioButton radioButton = (RadioButton) lInflater.inflate(R.layout.list_item_multi_answer_radiobutton, radioGroup, false);
                                                        radioButton.setText(cur_answ.getString(cur_answ.getColumnIndex("text")));
                                                        radioButton.setId(cur_answ.getPosition()+100);
                                                        radioButton.setTag(cur_answ.getLong(cur_answ.getColumnIndex("answer_id")));
                                                        //first selected by default
                                                        if (radioGroup.getChildCount() == 0)
                                                            radioButton.setChecked(true);
                                                        // Adding a checked button to a RadioGroup unchecks
                                                        // the one checked before, so a logged answer
                                                        // replaces the default first choice and ends up the
                                                        // only one selected.
                                                        for(int j =0; j<t.get("log").size(); j++){
                                                            if(t.get("log").get(j).get("answer_id").asLong() == cur_answ.getLong(cur_answ.getColumnIndex("answer_id"))){
                                                                radioButton.setChecked(true);
                                                                break;
                                                            }
                                                        }
                                                        radioGroup.addView(radioButton);
                                                    }

                                                    parent.addView(radioGroup);
                                                    break;
                                                }
                                            }
                                            // Each answer cursor is closed once its question's
                                            // views are built, whatever the question type.
                                            cur_answ.close();
                                            i++;
                                        }
                                        // Percentages are only filled in when logged values were
                                        // loaded; with an empty log every field is blank and the
                                        // watchers fill them in as the user types.
                                        if(t.get("log").size()>0)
                                            calculate_percentage(t.get("questions"));
                                    }else{
                                        // A poll without questions cannot be saved, so the save
                                        // button is hidden.
                                        getView().findViewById(R.id.btn_save_poll).setVisibility(View.GONE);
                                    }
                                }catch (Exception ex){
                                    optimus.AddError("PollEdit onNext", ex.getMessage(), ex);
                                }
                            }, throwable -> {

                                Exception x = new Exception(throwable.getMessage());
                                optimus.AddError("PollEdit Throwable", x.getMessage(), x);
                            }
                    );
        }catch (Exception ex){
            optimus.AddError("PollEdit bindData", ex.getMessage(), ex);
        }
    }

    /**
     * Checks that the poll applies to the active visit, first through its delivery place and then
     * through its client, and closes the dialog if it does not; when it does, copies the visit's
     * client, delivery place and location ids into the fields savePoll uses.
     */
    public void bindTimers() {

        try{
            if(optimus.getVisit() == null) return;
            // Without a visit nothing is checked or copied; a null cursor also skips the check and
            // keeps the current ids.
            Cursor cur = DL_Polls.GET_PollDeliveryPlaces(PollID, "");
            if(cur != null){
                boolean blnExist = false;

                while (cur.moveToNext()) {
                    if( (optimus.getVisit().delivery_place != null &&
                                cur.getLong(cur.getColumnIndex("delivery_place_id")) == optimus.getVisit().delivery_place.DeliveryPlaceID) ){
                        blnExist = true;
                        break;
                    }
                }
                cur.close();

                //check clients
                if(!blnExist){
                    // The client lookup runs only when no delivery place matched, and is filtered
                    // by the trimmed client name, or by an empty string when the visit has no
                    // client.
                    Cursor cur_client = DL_Polls.GET_PollClients(PollID, optimus.getVisit().client != null ? optimus.getVisit().client.Name.trim() : "");
                    while (cur_client.moveToNext()) {
                        if( (optimus.getVisit().client != null &&
                                cur_client.getLong(cur_client.getColumnIndex("client_id")) == optimus.getVisit().client.ClientID)){
                            blnExist = true;
                            break;
                        }
                    }
                    cur_client.close();
                }


                // The poll is unavailable for this visit, so the user is told and the dialog
                // closes before any id is overwritten.
                if(!blnExist) {
                    showNotification(getActivity(), "", getString(R.string.vm_taskUnavailable), 2);
                    dismiss();
                    return;
                }

                // Each id is taken from the visit only when that part of the visit exists, so a
                // visit without a location keeps the LocationID from the arguments.
                if(optimus.getVisit().client != null)   ClientID = optimus.getVisit().client.ClientID;
                if(optimus.getVisit().delivery_place != null)   DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                if(optimus.getVisit().location != null)  LocationID = optimus.getVisit().location.LocationID;
            }

        }catch(Exception ex){
            optimus.AddError("PollEditFragment bindTimers", ex.getMessage(), ex);
        }
    }

    /**
     * Turns every filled control in questions_wrapper into AnswerLog rows and writes them with the
     * attached photos inside one transaction; a blank or missing answer stops the save and rolls
     * back everything written so far.
     */
    private void savePoll() {
        try {
            // A poll tied to a visit cannot be saved once the visit is gone.
            if(optimus.getVisit() == null && !global){
                showNotification(getActivity(), "", getString(R.string.task_deleted_message), 2);
                return;
            }
            showLoading(getActivity());

            ViewGroup container = (ViewGroup) getView().findViewById(R.id.questions_wrapper);
            // One timestamp is shared by every answer row of this save and is also sent in the
            // broadcast, so all rows of one save carry the same DRC.
            Long dtPoll = System.currentTimeMillis();
            // Ending this transaction without setTransactionSuccessful makes SQLite roll back
            // every row written inside it, which is how each early return below undoes a
            // half-finished save.
            optimus.dbHelper.getDB().beginTransaction();

            for (int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                AnswerLog log = new AnswerLog();

                // Later owner checks override earlier ones: a delivery place takes its client from
                // the database, and a location is stored as a negative ObjectID with ClientID
                // kept; for example LocationID 15 gives ObjectID -15.
                if(ClientID>0)
                     log.ClientID = ClientID;
                if(DeliveryPlaceID>0){
                    log.ObjectID = DeliveryPlaceID;
                    log.ClientID = DL_Clients.GetByDeliveryPlaceID(log.ObjectID).ClientID;
                }
                if(LocationID>0){
                    log.ObjectID = -1l * LocationID;
                    log.ClientID = ClientID;
                }
                log.PollID = PollID;
                log.Sync = 0;
                log.DRC = dtPoll;
                // LinearLayout children are the answer wrappers and the RadioGroup; their tag
                // gives the question, and their children give the chosen answers.
                if(v instanceof LinearLayout){
                    log.QuestionID = (Long) v.getTag();

                    //checkboxes, radio buttons and free answers
                    for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                        View v1 = ((ViewGroup) v).getChildAt(j);
                        // The same AnswerLog is reused for every checked box, so each checked
                        // answer overwrites AnswerID, gets its id from get_id and is written as
                        // its own row.
                        if (v1 instanceof CheckBox) {
                            if (((CheckBox) v1).isChecked()) {
                                log.AnswerID = (Long) v1.getTag();
                                log.get_id(Frequency);
                                DL_Polls.AddOrUpdate(log);
                            }
                        }
                        if (v1 instanceof RadioButton) {
                            if (((RadioButton) v1).isChecked()) {
                                log.AnswerID = (Long) v1.getTag();
                                log.get_id(Frequency);
                                DL_Polls.AddOrUpdate(log);
                            }
                        }
                        // Nested LinearLayouts are the free-answer rows; every EditText directly
                        // inside one must be filled, and its text is stored with the answer id
                        // from its tag.
                        if (v1 instanceof LinearLayout) {
                            for (int jj = 0; jj < ((ViewGroup) v1).getChildCount(); jj++) {
                                View v11 = ((ViewGroup) v1).getChildAt(jj);
                                if (v11 instanceof EditText) {
                                    // One empty value in the group stops the save for the whole
                                    // poll and rolls back rows already written.
                                    if(((EditText)v11).getText().toString().equals("")){
                                        hideLoading(getActivity());
                                        showNotification(getActivity(), "", getString(R.string.field_fill), 2);
                                        if(optimus.dbHelper.getDB().inTransaction())
                                            optimus.dbHelper.getDB().endTransaction();
                                        return;
                                    }
                                    log.FreeText = ((EditText)v11).getText().toString();
                                    log.AnswerID = (Long) v11.getTag();
                                    log.get_id(Frequency);
                                    DL_Polls.AddOrUpdate(log);
                                }
                            }
                        }
                    }

                    // An AnswerID of 0 after all children were scanned is taken to mean no option
                    // was checked for this question.
                    if (log.AnswerID== 0 && log.QuestionID > 0) {
                        hideLoading(getActivity());
                        showNotification(getActivity(), "", getString(R.string.field_fill), 2);
                        if(optimus.dbHelper.getDB().inTransaction())
                            optimus.dbHelper.getDB().endTransaction();
                        return;
                    }
                }
                // A bare EditText is a typed free answer for one question; its tag gives the
                // question id and its text is stored as FreeText.
                if (v instanceof EditText) {
                    if(((EditText)v).getText().toString().equals("")) {
                        hideLoading(getActivity());
                        showNotification(getActivity(), "", getString(R.string.field_fill), 2);
                        if(optimus.dbHelper.getDB().inTransaction())
                            optimus.dbHelper.getDB().endTransaction();
                        return;
                    }else {
                        log.FreeText = ((EditText) v).getText().toString();
                        log.QuestionID = (Long) v.getTag();
                        log.get_id(Frequency);
                        DL_Polls.AddOrUpdate(log);
                    }
                }

            }

            // Photos are written inside the same transaction, so a failed answer save also drops
            // them.
            for (Document item : documents)
                DL_Documents.AddOrUpdate(item);

            // Marking the transaction successful before ending it is what commits the rows;
            // without it endTransaction would roll them back.
            optimus.dbHelper.getDB().setTransactionSuccessful();
            if(optimus.dbHelper.getDB().inTransaction()) optimus.dbHelper.getDB().endTransaction();

            // After a successful save the active visit is locked and stored again through
            // setVisit.
            if(optimus.getVisit() != null){
                optimus.getVisit().Locked = true;
                optimus.setVisit(optimus.getVisit());
            }

            hideLoading(getActivity());
            showNotification(getActivity(), "", getString(R.string.poll_save_ok), 0);

            // Other screens learn of the save through the POLL_SAVED broadcast, which carries the
            // save time, the poll id and option 33.
            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("dt", dtPoll);
            data.put("id", PollID);
            data.put("option_id", 33);

            Common.send_broadcast("POLL_SAVED", data, null);
            // The dialog closes by popping the activity's back stack at once.
            getActivity().getSupportFragmentManager().popBackStackImmediate();

        } catch(Exception ex){
            // Any failure clears the loading indicator, reports a general error and rolls back an
            // open transaction, so a failed save leaves no partial rows.
            hideLoading(getActivity());
            showNotification(getActivity(), "", getString(R.string.general_message_error), 1);
            optimus.AddError("PollEdit savePoll", ex.getMessage(), ex);
            if(optimus.dbHelper.getDB().inTransaction())
                optimus.dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Watches one row's EditText in a type-4 free-answer group and refreshes the percentage shown
     * in every row of that group.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;

        public CustomTextWatcher(EditText e) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            try {
                // The EditText's parent is its row and the row's parent is the question wrapper,
                // whose tag is the question id.
                LinearLayout parentLayout = (LinearLayout)((ViewGroup) mEditText.getParent()).getParent();
                Long PollQuestionID = (Long) parentLayout.getTag();

                // The wrapper is found again by that tag from the fragment's root view, and
                // findViewWithTag returns the first view whose tag equals it.
                LinearLayout wrapper = getView().findViewWithTag(PollQuestionID);
                // Each row shows its share of the group total: values 30 and 10 give a sum of 40,
                // so the rows show 75% and 25%; blank fields count as 0, and when all are 0, 0/0
                // gives NaN, which Math.round turns into 0%; text that is not a number throws, and
                // the error is logged.
                Double sum = 0.0;
                for (int i = 0; i < wrapper.getChildCount(); i++) {
                    sum += Double.parseDouble((TextUtils.isEmpty(((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString())) ? "0" : ((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString());
                }
                for (int i = 0; i < wrapper.getChildCount(); i++) {
                    Double curr_Val = Double.parseDouble((TextUtils.isEmpty(((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString())) ? "0" : ((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString());
                    ((TextView) wrapper.getChildAt(i).findViewById(R.id.textview_third_line)).setText((Math.round(curr_Val / sum * 100)) + "%");
                }
            }catch(Exception ex){
                optimus.AddError("PollEditFragment afterTextChanged", ex.getMessage(), ex);
            }
        }
    }

    //percentage text
    private void calculate_percentage(JsonNode questions){
        try{
            for (JsonNode question : questions){
                // Only type-4 groups show percentages; each is found by its question id and
                // computed the same way as in CustomTextWatcher.
                if(question.get("type").asInt() == 4){ //FREE ANSWER - percentage numbers and total
                    LinearLayout wrapper = getView().findViewWithTag(question.get("question_id").asLong());
                    Double sum = 0.0;
                    for (int i = 0; i < wrapper.getChildCount(); i++) {
                        sum += Double.parseDouble((TextUtils.isEmpty(((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString())) ? "0" : ((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString());
                    }
                    for (int i = 0; i < wrapper.getChildCount(); i++) {
                        Double curr_Val = Double.parseDouble((TextUtils.isEmpty(((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString())) ? "0" : ((EditText) wrapper.getChildAt(i).findViewById(R.id.save)).getText().toString());
                        ((TextView) wrapper.getChildAt(i).findViewById(R.id.textview_third_line)).setText((Math.round(curr_Val / sum * 100)) + "%");
                    }
                }
            }
        }catch(Exception ex){
            optimus.AddError("PollEditFragment calculate_percentage", ex.getMessage(), ex);
        }
    }

    /**
     * Sets the rounded tab background on the given view while keeping its padding.
     */
    private void set_border(View v){
        try{
            int paddingTop = v.getPaddingTop();
            int paddingLeft = v.getPaddingLeft();
            int paddingRight = v.getPaddingRight();
            int paddingBottom= v.getPaddingBottom();

            // Setting a background drawable can replace the view's padding with the drawable's
            // own, so the padding read above is put back right after.
            v.setBackgroundResource(R.drawable.tab_round);
            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }catch(Exception ex){
            optimus.AddError("TasksFragment set_border", ex.getMessage(), ex);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try{
            // The camera result has no image in the intent, so the picture is read from the
            // fileUri chosen before the camera started.
            if (requestCode == CAPTURE_IMAGE_REQUEST) {
                if (getActivity().RESULT_OK == resultCode) {
                    // Option 33 matches the option_id sent in the save broadcast; camera captures
                    // pass 1 and gallery picks 2 as the fourth argument.
                    Document document = DL_Documents.create_document_from_media(fileUri, 33, PollID, 1, 1, 0,"");
                    if (document.image != null && document.image.length > 0) {
                        // A document is kept only when image bytes were read; the grid is
                        // refreshed either way.
                        documents.add(document);
                    }
                    bindPhotos();
                } else {
                    getActivity();
                }
            }

            if (requestCode == CAPTURE_IMAGE_REQUEST_GALLERY) {
                if (getActivity().RESULT_OK == resultCode) {
                    Document document = DL_Documents.create_document_from_media(intent.getData(), 33, PollID, 2, 1, 0,"");
                    if (document.image != null && document.image.length > 0) {
                        documents.add(document);
                    }
                    bindPhotos();
                } else {
                    getActivity();
                }
            }
        }catch(Exception ex){
            optimus.AddError("PollEditFragment onActivityResult", ex.getMessage(), ex);
        }
    }
    /**
     * Shows the documents list in the photo grid, creating the adapter on first use and afterwards
     * pointing it at the list again and redrawing.
     */
    public void bindPhotos(){
        try{
            // The grid is looked up in onViewCreated, so a result handled before that point finds
            // no grid, and the error is caught and logged.
            if(grid_images.getAdapter() ==null) {
                grid_images.setAdapter(new ImageAdapter(getActivity(), documents));
            }else{
                ((ImageAdapter)grid_images.getAdapter()).items = documents;
                ((ImageAdapter)grid_images.getAdapter()).notifyDataSetChanged();
            }
        }catch(Exception ex){
            optimus.AddError("PollEditFragment bindPhotos", ex.getMessage(), ex);
        }
    }
    /**
     * Grid adapter for the attached photos; each cell shows local bytes when they exist and
     * otherwise loads the image from the server by document id.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Document> items;
        private LayoutInflater mInflater;

        public ImageAdapter(Context c , ArrayList<Document> item) {
            context = c;
            this.items = item;
            mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return items.size();
        }
        /**
         * Items are identified by position, and both the item and its id are just that index.
         */
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            // Each cell is inflated anew rather than reusing convertView, so every click listener
            // below is bound to the current position.
            v = mInflater.inflate(R.layout.list_item_picture, parent, false);

            try {
                if (items.get(position).image != null && items.get(position).image.length > 0) {
                    Glide.with(context).load(items.get(position).image).
                            apply(new RequestOptions().override(120, 120).fitCenter()).
                            into(((ImageView) v.findViewById(R.id.image_image)));

                } else {
                    // Without local bytes the image is requested from the image service with a
                    // JSON param of document id, item id, option 0 and a height of 128, with width
                    // 0.
                    data_fetcher.load_from_response(context, ((ImageView) v.findViewById(R.id.image_image)), optimus.URL_Image + "GET?param={\"id\":" + items.get(position).DocumentID + ",\"item_id\":" + items.get(position).ItemID + ",\"option_id\":" + 0 + ",\"h\":" + 128 + ",\"w\":" + 0 + ",\"transparent\":true}");
                }
                // The position is stored in the content description so that the click handlers can
                // find the document again.
                v.findViewById(R.id.image_image).setContentDescription(Integer.toString(position));
                v.findViewById(R.id.image_image).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view1) {
                        try {
                            Bundle args = new Bundle();
                            args.putLong("_id", items.get(Integer.parseInt(view1.getContentDescription().toString()))._id);
                            args.putByteArray("data", items.get(Integer.parseInt(view1.getContentDescription().toString())).image);

                            ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance();
                            imageDialogFragment.setArguments(args);
                            imageDialogFragment.show(getFragmentManager(), "imageDialogFragment");
                        } catch (Exception ex) {
                            optimus.AddError("PollEditFragment getView", ex.getMessage(), ex);
                        }
                    }
                });
                // A long press removes that photo from the in-memory list and redraws the grid;
                // nothing was written to the database yet, so nothing else needs undoing.
                v.findViewById(R.id.image_image).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        //remove document
                        try {
                            Document document = documents.get(Integer.parseInt(view.getContentDescription().toString()));
                            documents.remove(document);
                            bindPhotos();
                        } catch (Exception ex) {
                            optimus.AddError("PollEditFragment getView setOnLongClickListener", ex.getMessage(), ex);
                        }
                        return true;
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("PollEditFragment getView", ex.getMessage(), ex);
            }
            return v;
        }
    }
    /**
     * Pager adapter over the pager's own child views, so the pages come from the layout rather
     * than being created here.
     */
    class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
