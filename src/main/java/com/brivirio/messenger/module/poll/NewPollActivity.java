package com.brivirio.messenger.module.poll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollAnswer;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.utils.StringUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Creates a poll in a chat: a question, two or more options, whether several options may be
 * picked, whether members may add options, whether votes are anonymous, how many days it runs
 * and a note. The chat's members are its participants. Started with an earlier poll, the form
 * is filled from it, to run it again.
 */
public class NewPollActivity extends BaseActivity {

    private static final String ARG_KEY_BUBBLE_ID = "NewPollActivity.ARG_KEY_BUBBLE_ID";
    private static final String ARG_KEY_POLL_ID = "NewPollActivity.ARG_KEY_POLL_ID";
    private static final String KEY_SAVED_OPTIONS = "NewPollActivity.KEY_SAVED_OPTIONS";
    private static final int MIN_OPTIONS = 2;
    private static final int MIN_DAYS = 1;
    private static final int MAX_DAYS = 30;
    private static final int DEFAULT_DAYS = 1;

    private EditText mQuestionView;
    private LinearLayout mOptionsContainer;
    private CompoundButton mMultipleView;
    private CompoundButton mCustomAnswerView;
    private CompoundButton mAnonymousView;
    private NumberPicker mDaysView;
    private TextView mDueDateView;
    private EditText mNoteView;

    private Bubble mBubble;
    private PollManager mPollManager;
    private BubbleManager mBubbleManager;

    public static void startFor(Context context, Bubble bubble) {
        context.startActivity(prepareFor(context, bubble));
    }

    /**
     * Opens the form filled from an earlier poll of the bubble.
     */
    public static void startFor(Context context, Bubble bubble, Poll poll) {
        Intent intent = prepareFor(context, bubble);
        intent.putExtra(ARG_KEY_POLL_ID, poll.getId());
        context.startActivity(intent);
    }

    private static Intent prepareFor(Context context, Bubble bubble) {
        Intent intent = new Intent(context, NewPollActivity.class);
        intent.putExtra(ARG_KEY_BUBBLE_ID, bubble.getId());
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_new_poll);
        initActionBar(true);
        setTitle(R.string.poll);

        mPollManager = getCoreService().getPollManager();
        mBubbleManager = getCoreService().getBubbleManager();
        mBubble = mBubbleManager.getBubble(getIntent().getLongExtra(ARG_KEY_BUBBLE_ID, -1));
        if (mBubble == null) {
            finish();
            return;
        }

        mQuestionView = (EditText) findViewById(R.id.newPollQuestion);
        mOptionsContainer = (LinearLayout) findViewById(R.id.newPollOptions);
        mMultipleView = (CompoundButton) findViewById(R.id.newPollMultiple);
        mCustomAnswerView = (CompoundButton) findViewById(R.id.newPollCustomAnswer);
        mAnonymousView = (CompoundButton) findViewById(R.id.newPollAnonymous);
        mDaysView = (NumberPicker) findViewById(R.id.newPollDays);
        mDueDateView = (TextView) findViewById(R.id.newPollDueDate);
        mNoteView = (EditText) findViewById(R.id.newPollNote);

        mDaysView.setMinValue(MIN_DAYS);
        mDaysView.setMaxValue(MAX_DAYS);
        mDaysView.setValue(DEFAULT_DAYS);
        mDaysView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDueDate();
            }
        });

        findViewById(R.id.newPollAddOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOptionView(null).requestFocus();
            }
        });

        if (savedInstanceState != null) {
            ArrayList<String> options = savedInstanceState.getStringArrayList(KEY_SAVED_OPTIONS);
            if (options != null) {
                for (String option : options) {
                    addOptionView(option);
                }
            }
        } else if (getIntent().hasExtra(ARG_KEY_POLL_ID)) {
            fillFrom(mPollManager.getPollByInnerId(getIntent().getLongExtra(ARG_KEY_POLL_ID, -1)));
        }
        while (mOptionsContainer.getChildCount() < MIN_OPTIONS) {
            addOptionView(null);
        }
        updateDueDate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(KEY_SAVED_OPTIONS, new ArrayList<>(readOptions(false)));
        super.onSaveInstanceState(outState);
    }

    private void fillFrom(Poll poll) {
        if (poll == null) {
            return;
        }
        mQuestionView.setText(poll.getTitle());
        mNoteView.setText(poll.getDetails());
        mMultipleView.setChecked(Boolean.TRUE.equals(poll.getMultiAnswers()));
        mCustomAnswerView.setChecked(Boolean.TRUE.equals(poll.getCustomAnswer()));
        mAnonymousView.setChecked(Boolean.TRUE.equals(poll.getAnonymous()));
        List<PollAnswer> answers = poll.getPollAnswerList();
        if (answers != null) {
            for (PollAnswer answer : answers) {
                addOptionView(answer.getAnswer());
            }
        }
    }

    private EditText addOptionView(String text) {
        EditText option = new EditText(this);
        option.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        option.setSingleLine(true);
        option.setHint(String.valueOf(mOptionsContainer.getChildCount() + 1));
        if (text != null) {
            option.setText(text);
        }
        mOptionsContainer.addView(option, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return option;
    }

    /**
     * The options in their order, trimmed; blank ones are left out when skipBlank is set.
     */
    private List<String> readOptions(boolean skipBlank) {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < mOptionsContainer.getChildCount(); i++) {
            String option = ((EditText) mOptionsContainer.getChildAt(i)).getText().toString().trim();
            if (!skipBlank || !option.isEmpty()) {
                options.add(option);
            }
        }
        return options;
    }

    private Date getDueDate() {
        return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(mDaysView.getValue()));
    }

    private void updateDueDate() {
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(getDueDate());
        mDueDateView.setText(MessageFormat.format(getString(R.string.poll_will_end_on_template), date));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.action_done, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            createPoll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createPoll() {
        String question = mQuestionView.getText().toString().trim();
        List<String> options = readOptions(true);
        if (StringUtils.isBlank(question) || options.size() < MIN_OPTIONS) {
            Toast.makeText(this, R.string.fill_empty_options, Toast.LENGTH_SHORT).show();
            return;
        }
        String note = mNoteView.getText().toString().trim();
        List<Contact> participants = mBubbleManager.loadContacts(mBubble.getId(), false);

        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();
        mPollManager.createVote(mBubble, question, mCustomAnswerView.isChecked(), mAnonymousView.isChecked(),
                mMultipleView.isChecked(), options, getDueDate(), note, participants, new FacadeCallback<Poll>() {
                    @Override
                    public void onSuccess(Poll response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(NewPollActivity.this, String.valueOf(throwable.getMessage()),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }
}
