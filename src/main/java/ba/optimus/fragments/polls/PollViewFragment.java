package ba.optimus.fragments.polls;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Polls;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

/**
 * Read-only view of one poll's recorded answers, chosen by PollID, ClientID, DeliveryPlaceID and
 * DRC from the arguments. Questions are drawn with answers disabled. From here the user can start
 * a new answer or open the comment thread.
 */
public class PollViewFragment extends BaseDialogFragment {
    RelativeLayout btn_comments;
    TextView lit_comments_count;
    TextView poll_user;
    TextView poll_date;

    /**
     * Without arguments every id stays 0. A zero ClientID or DeliveryPlaceID skips that check in
     * the add button.
     */
    Long PollID = 0L;
    /**
     * Stays 0 until bindData finds a log row. getComments shows the comments button only once this
     * is above 0.
     */
    Long PollAnswerLogID = 0L;
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;
    Long DRC = 0L;

    public static PollViewFragment newInstance() {
        return new PollViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_poll_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            poll_date = (TextView) getView().findViewById(R.id.poll_date);
            poll_user = (TextView) getView().findViewById(R.id.poll_user);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);
            lit_comments_count = getView().findViewById(R.id.CommentUnreadCount);
            final Bundle bundle = getArguments();
            if (bundle != null) {
                PollID = bundle.getLong("PollID", 0);
                ClientID = bundle.getLong("ClientID", 0);
                DeliveryPlaceID = bundle.getLong("DeliveryPlaceID", 0);
                DRC = bundle.getLong("DRC", 0);
            }

            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ThreadFragment dialog = ThreadFragment.newInstance();
                        dialog.sender_id = optimus.getUser_2().id;
                        // The thread is keyed by the answer log id, with option 81.
                        // GET_UnreadCommentsCount uses the same 81 and id, so the badge and the
                        // thread agree.
                        dialog.receiver_id = PollAnswerLogID;
                        dialog.type_id = 3;
                        dialog.option_id = 81;
                        dialog.show(getFragmentManager(), "threadFragment");
                    } catch (Exception e) {
                        optimus.AddError("PollViewFragment", e.getMessage(), e);
                    }
                }
            });
            // Hidden until getComments confirms an answer log exists.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            getView().findViewById(R.id.BTN_AddNewView).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.BTN_AddNewView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // With no active visit the user is told one is needed. An empty Visit is
                        // set, and the visit editor opens with this fragment as mFragment.
                        if (optimus.getVisit() == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.txt_need_visit), 2);
                            optimus.setVisit(new Visit());
                            VisitEditFragment dialog = VisitEditFragment.newInstance();
                            dialog.mFragment = PollViewFragment.this;
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, dialog, "visitEditFragment").addToBackStack(null).commit();
                        } else if ((optimus.getVisit() != null) &&
                                (((DeliveryPlaceID != 0 && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != DeliveryPlaceID) ||
                                        (ClientID != 0) && optimus.getVisit().client != null && optimus.getVisit().client.ClientID != ClientID))) {
                            // Refused when the active visit belongs to a different delivery place
                            // or client. A zero id here skips that side of the comparison.
                            Notifications.showNotification(getActivity(), "", getString(R.string.txt_cant_add), 2);
                        } else {
                            // The edit fragment receives the same four arguments this view was
                            // opened with.
                            Bundle bundle = new Bundle();
                            bundle.putLong("PollID", PollID);
                            bundle.putLong("ClientID", ClientID);
                            bundle.putLong("DeliveryPlaceID", DeliveryPlaceID);
                            bundle.putLong("DRC", DRC);
                            PollEditFragment dialog = PollEditFragment.newInstance();
                            dialog.setArguments(bundle);
                            // This view is popped before the editor is added, so the editor
                            // replaces it rather than stacking on top.
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, dialog, "PollViewFragment").addToBackStack(null).commit();
                        }
                    } catch (Exception e) {
                        optimus.AddError("PollView btn_add", e.getMessage(), e);
                    }
                }
            });

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Events may arrive after detach, and getComments touches views.
                        if (!isAdded()) {
                            return;
                        }
                        if (((EventData) event).message == "MESSAGE_RECEIVED" ||
                                ((EventData) event).message == "MESSAGE_READ") {
                            // A received or read message can change the unread count, so the badge
                            // is recomputed.
                            getComments();
                        }
                    } catch (Exception e) {
                        optimus.AddError("PollViewFragment onReceive", e.getMessage(), e);
                    }
                }
            });
            bindData();
        } catch (Exception e) {
            optimus.AddError("PollView onViewCreated", e.getMessage(), e);
        }
    }

    /**
     * For each type 4 (percentage) question, each row's value is shown as its share of the row
     * total. An empty field counts as 0. Example: 30 and 10 give a sum of 40, shown as 75% and
     * 25%.
     */
    private void calculate_percentage(final JsonNode questions) {
        try {
            for (JsonNode question : questions) {
                if (question.get("type").asInt() == 4) {
                    //ima prozente :)
                    LinearLayout ll = getView().findViewWithTag(question.get("question_id").asLong());
                    Double sum = 0.0;
                    for (int i = 0; i < ll.getChildCount(); i++) {
                        sum = sum + Double.parseDouble(!TextUtils.isEmpty((((EditText) ll.getChildAt(i).findViewById(R.id.answer_value)).getText()).toString()) ? ((EditText) ll.getChildAt(i).findViewById(R.id.answer_value)).getText().toString() : "0");
                    }
                    // A second pass is needed because every percentage depends on the full sum
                    // from the first loop.
                    for (int i = 0; i < ll.getChildCount(); i++) {
                        Double value = Double.parseDouble(!TextUtils.isEmpty((((EditText) ll.getChildAt(i).findViewById(R.id.answer_value)).getText()).toString()) ? ((EditText) ll.getChildAt(i).findViewById(R.id.answer_value)).getText().toString() : "0");
                        Double percent = value / sum * 100;
                        ((TextView) ll.getChildAt(i).findViewById(R.id.answer_procent)).setText(Math.round(percent) + "%");
                    }
                }
            }

        } catch (Exception e) {
            optimus.AddError("PollViewFragment calculate_percentage", e.getMessage(), e);
        }
    }

    public void getComments() {
        try {
            // The button is shown only when an answer log exists. The badge appears only when the
            // unread cursor has rows.
            if (PollAnswerLogID > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                Cursor unread = DL_Messages.GET_UnreadCommentsCount(81L, PollAnswerLogID);
                if (unread.getCount() > 0) {
                    // The unread count is the number of rows in the cursor.
                    lit_comments_count.setText(Integer.toString(unread.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                unread.close();
            }
        } catch (Exception e) {
            optimus.AddError("PollViewFragment", e.getMessage(), e);
        }
    }

    private void bindData() {
        try {
            // Poll, questions and answer log are read on the io scheduler. All views are built on
            // the main thread.
            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    final ObjectNode objectNode_result = JsonNodeFactory.instance.objectNode();
                    // A failure here is logged and whatever was filled so far is returned, so the
                    // subscriber may see missing keys.
                    try {
                        Cursor cur = DL_Polls.GET(PollID);
                        objectNode_result.put("poll", Common.cur2JsonNode(cur));
                        cur.close();

                        cur = DL_Polls.GET_Questions(PollID);
                        objectNode_result.put("questions", Common.cur2ArrayNode(cur));
                        cur.close();

                        cur = DL_Polls.GET_AnswerLOG(PollID, ClientID, DeliveryPlaceID, DRC);
                        objectNode_result.put("log", Common.cur2ArrayNode(cur));
                        cur.close();


                    } catch (Exception e) {
                        optimus.AddError("PollView call", e.getMessage(), e);
                    }

                    return objectNode_result;
                }
            }).subscribeOn(
                    Schedulers.io())
                    .observeOn(
                            AndroidSchedulers.mainThread())
                    .subscribe(
                            new
                                    Consumer<JsonNode>() {
                                        @Override
                                        public void accept(final JsonNode result) {
                                            try {
                                                // The fragment may have detached while the query ran
                                                // on the io thread.
                                                if (!isAdded()) {
                                                    return;
                                                }
                                                // Only the first log row supplies the answer log id
                                                // used for comments.
                                                if (result.get("log").size() > 0) {
                                                    PollAnswerLogID = result.get("log").get(0).get("answer_log_id").asLong();
                                                }

                                                TextView title = (TextView) getView().findViewById(R.id.item_name);
                                                title.setText(result.get("poll").get("name").asText());

                                                TextView description = (TextView) getView().findViewById(R.id.item_description);
                                                description.setText(result.get("poll").has("description") ? result.get("poll").get("description").asText() : "");
                                                // DRC is treated as milliseconds for the displayed
                                                // date.
                                                poll_date.setText(Common.converMillisecondstoDate(DRC));
                                                if (result.get("log").size() > 0) {
                                                    JsonNode log = result.get("log").get(0);
                                                    Long client_id = log.get("client_id").asLong();
                                                    Long delivery_place_id = log.get("object_id").asLong();
                                                    // A positive object_id is taken as the delivery
                                                    // place. Otherwise the client id is used. Either one
                                                    // overwrites the value from the arguments, and the
                                                    // add button then compares against it.
                                                    if (delivery_place_id > 0) {
                                                        DL_Clients.GetByDeliveryPlaceID(delivery_place_id);
                                                        DeliveryPlaceID = delivery_place_id;
                                                    } else {
                                                        DL_Clients.GetByClientID(client_id);
                                                        ClientID = client_id;
                                                    }
                                                    // The author's name comes from the shared user list.
                                                    // The first entry whose id equals the log's user_id
                                                    // wins.
                                                    for (JsonNode user : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                                                        if (user.get("id").asLong() == log.get("user_id").asLong()) {
                                                            poll_user.setText(user.get("name").asText());
                                                            break;
                                                        }
                                                    }
                                                }

                                                // Numbers questions from 1 for the heading text.
                                                // count - 1 gives each answer container a 0-based
                                                // id.
                                                int count = 0;

                                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                                LinearLayout questionsList = (LinearLayout) getView().findViewById(R.id.question_list);
                                                questionsList.removeAllViews();
                                                if (result.get("questions") != null && result.get("questions").size() > 0) {
                                                    for (JsonNode question : result.get("questions")) {
                                                        View question_row = inflater.inflate(R.layout.list_row_question, questionsList, false);
                                                        TextView question_txt = (TextView) question_row.findViewById(R.id.question_text);
                                                        count++;
                                                        question_txt.setText(String.valueOf(count) + ". " + question.get("text").asText());

                                                        Cursor curAnswers = DL_Polls.GET_Answers(question.get("question_id").asLong());
                                                        // The heading is added only when the question has
                                                        // answer rows.
                                                        if (curAnswers.getCount() > 0) {
                                                            questionsList.addView(question_row);
                                                        }

                                                        switch (question.get("type").asInt()) {
                                                            // single selection
                                                            case 1: {
                                                                RadioGroup answer_row = (RadioGroup) inflater.inflate(R.layout.list_row_answers_radiogroup, questionsList, false);
                                                                answer_row.setId(count - 1);
                                                                // The question_id tag is what calculate_percentage
                                                                // and other lookups use to find this container.
                                                                answer_row.setTag(question.get("question_id").asLong());
                                                                while (curAnswers.moveToNext()) {
                                                                    RadioButton radio_button = (RadioButton) inflater.inflate(R.layout.list_row_answers_radiobutton, answer_row, false);
                                                                    radio_button.setText(curAnswers.getString(curAnswers.getColumnIndex("text")));
                                                                    // RadioGroup tracks its checked button by id, so
                                                                    // each button gets a distinct one: position 0
                                                                    // becomes id 100, position 1 becomes 101.
                                                                    radio_button.setId(curAnswers.getPosition() + 100);
                                                                    radio_button.setTag(curAnswers.getLong(curAnswers.getColumnIndex("answer_id")));
                                                                    // The first button is checked by default. When a
                                                                    // later button that matches the log is added
                                                                    // checked, RadioGroup unchecks the earlier one, so
                                                                    // the logged answer wins.
                                                                    if (answer_row.getChildCount() == 0) {
                                                                        radio_button.setChecked(true);
                                                                    }
                                                                    for (int i = 0; i < result.get("log").size(); i++) {
                                                                        if (result.get("log").get(i).get("answer_id").asLong() == curAnswers.getLong(curAnswers.getColumnIndex("answer_id"))) {
                                                                            radio_button.setChecked(true);
                                                                            break;
                                                                        }
                                                                    }
                                                                    // Disabled so the recorded answers cannot be changed
                                                                    // in this view.
                                                                    radio_button.setEnabled(false);
                                                                    answer_row.addView(radio_button);

                                                                }

                                                                questionsList.addView(answer_row);
                                                            }
                                                            break;
                                                            // multiple selection
                                                            case 2: {
                                                                LinearLayout answer_row = new LinearLayout(getActivity());
                                                                answer_row.setId(count - 1);
                                                                answer_row.setTag(question.get("question_id").asLong());
                                                                answer_row.setOrientation(LinearLayout.VERTICAL);
                                                                while (curAnswers.moveToNext()) {
                                                                    CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.list_row_answers_checkbox, answer_row, false);
                                                                    checkBox.setText(curAnswers.getString(curAnswers.getColumnIndex("text")));
                                                                    checkBox.setId(curAnswers.getPosition() + 100);
                                                                    checkBox.setTag(curAnswers.getLong(curAnswers.getColumnIndex("answer_id")));
                                                                    // Several log rows can match, so more than one box
                                                                    // may end up checked.
                                                                    for (int i = 0; i < result.get("log").size(); i++) {
                                                                        if (result.get("log").get(i).get("answer_id").asLong() == curAnswers.getLong(curAnswers.getColumnIndex("answer_id"))) {
                                                                            checkBox.setChecked(true);
                                                                            break;
                                                                        }
                                                                    }
                                                                    checkBox.setEnabled(false);
                                                                    answer_row.addView(checkBox);

                                                                }
                                                                questionsList.addView(answer_row);
                                                            }
                                                            break;
                                                            // free text
                                                            case 3: {
                                                                EditText editText = (EditText) inflater.inflate(R.layout.list_row_questions_text, questionsList, false);
                                                                editText.setTag(question.get("question_id").asLong());
                                                                // Free-text answers are matched by question_id
                                                                // rather than answer_id. The first matching log row
                                                                // supplies the text.
                                                                for (int i = 0; i < result.get("log").size(); i++) {
                                                                    if (result.get("log").get(i).get("question_id").asLong() == question.get("question_id").asLong()) {
                                                                        editText.setText(result.get("log").get(i).get("free_txt").asText());
                                                                        break;
                                                                    }
                                                                }
                                                                questionsList.addView(question_row);
                                                                editText.setEnabled(false);
                                                                questionsList.addView(editText);
                                                            }
                                                            break;

                                                            // percentages
                                                            case 4: {
                                                                LinearLayout answer_row = new LinearLayout(getActivity());
                                                                answer_row.setId(count - 1);
                                                                answer_row.setTag(question.get("question_id").asLong());
                                                                answer_row.setOrientation(LinearLayout.VERTICAL);
                                                                while (curAnswers.moveToNext()) {
                                                                    LinearLayout percent_row = (LinearLayout) inflater.inflate(R.layout.list_row_answers_number, answer_row, false);
                                                                    percent_row.setOrientation(LinearLayout.HORIZONTAL);
                                                                    ((TextView) percent_row.findViewById(R.id.answer)).setText(curAnswers.getString(curAnswers.getColumnIndex("text")));
                                                                    (percent_row.findViewById(R.id.answer_value)).setTag(curAnswers.getLong(curAnswers.getColumnIndex("answer_id")));
                                                                    // For percentage rows, the number is stored in the
                                                                    // log's free_txt for the matching answer_id.
                                                                    for (int i = 0; i < result.get("log").size(); i++) {
                                                                        if (result.get("log").get(i).get("answer_id").asLong() == curAnswers.getLong(curAnswers.getColumnIndex("answer_id"))) {
                                                                            ((EditText) percent_row.findViewById(R.id.answer_value)).setText(result.get("log").get(i).get("free_txt").asText());
                                                                            break;
                                                                        }
                                                                    }
                                                                    (percent_row.findViewById(R.id.answer_value)).setEnabled(false);
                                                                    answer_row.addView(percent_row);
                                                                }
                                                                questionsList.addView(answer_row);
                                                            }
                                                            break;
                                                        }
                                                        // Each question's answer cursor is closed after its
                                                        // rows are built.
                                                        curAnswers.close();

                                                    }
                                                } else {
                                                    // With no questions, BTN_AccFilter is hidden.
                                                    getView().findViewById(R.id.BTN_AccFilter).setVisibility(View.GONE);

                                                }
                                                // Must run after the rows exist, because it reads
                                                // the EditTexts inside the tagged containers.
                                                calculate_percentage(result.get("questions"));
                                                // Runs after PollAnswerLogID may have been set from
                                                // the log above.
                                                getComments();
                                            } catch (Exception e) {
                                                optimus.AddError("PollView onNext", e.getMessage(), e);
                                            }


                                        }
                                    }, new
                                    Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) throws Exception {
                                            // Only the throwable's message is copied into a new
                                            // Exception, so its original stack trace is not passed
                                            // to AddError.
                                            Exception e = new Exception(throwable.getMessage());
                                            optimus.AddError("PollView Throwable", e.getMessage(), e);
                                        }
                                    }
                    );
        } catch (Exception e) {
            optimus.AddError("PollView", e.getMessage(), e);
        }
    }
}
