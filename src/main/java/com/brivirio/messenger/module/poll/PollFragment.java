/*
 * Shows one running poll and lets the user vote, add a custom answer, stop the poll or delete
 * answers. createFor puts only the poll id into the arguments. onCreate fetches the managers and
 * reattaches any confirmation dialogs still open. onCreateView binds the views, reloads the poll
 * by that id and draws it with initView. Each user action goes to PollManager with a callback that
 * replaces mPoll and redraws, and PollUpdatedEvent does the same between onStart and onStop.
 * mDestroyed keeps late callbacks from touching views that are gone. Once the manager reports the
 * poll finished, initView hands over to PollActivity's finished screen.
 */
package com.brivirio.messenger.module.poll;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollAnswer;
import com.brivirio.messenger.common.db.PollVoter;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.poll.PollUpdatedEvent;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PollFragment extends BaseFragment implements AbstractDialogFragment.OnDialogButtonClickListener {

    @Bind(R.id.voteName)
    protected TextView mVoteName;
    @Bind(R.id.voteAdminAnswersContainer)
    protected ViewGroup mAnswersContainer;
    @Bind(R.id.votesCount)
    protected TextView mVotesCount;
    @Bind(R.id.noVote)
    protected TextView mNoVote;
    @Bind(R.id.votesNoCount)
    protected TextView mNoVoteCount;
    @Bind(R.id.endOfVotingDate)
    protected TextView mEndOfVotingDate;
    @Bind(R.id.endOfVotingTime)
    protected TextView mEndOfVotingTime;
    @Bind(R.id.stopVote)
    protected View mStopVote;
    @Bind(R.id.answersLabel)
    protected TextView mAnswersLabel;
    @Bind(R.id.votesCountLabel)
    protected TextView mVotesCountLabel;
    @Bind(R.id.endOfVotingLabel)
    protected TextView mEndOfVotingLabel;
    @Bind(R.id.details)
    protected View mDetails;

    /**
     * Kept so the button callbacks can dismiss the dialog that fired them; onCreate looks both up
     * again by tag after the fragment is recreated.
     */
    private StopPollDialog mStopPollDialog;
    private DeleteAnswerDialog mDeleteAnswerDialog;

    private ContactsManager mContactsManager;
    private PollManager mPollManager;

    /**
     * The poll being shown. Every render reads it, and every successful callback or matching
     * update event replaces it.
     */
    private Poll mPoll;
    /**
     * True from onDestroyView until the next onCreateView. Callbacks check it before drawing, but
     * they still store the new poll first.
     */
    private boolean mDestroyed;

    /**
     * Day without a leading zero, full month name and four-digit year, in the default locale.
     */
    public static DateFormat sDateFormat = new SimpleDateFormat("d. MMMM yyyy");

    /**
     * Hour on the 24-hour clock, then minutes.
     */
    private static DateFormat sTimeFormat = new SimpleDateFormat("HH:mm");

    private static final String VOTE_STOP_DIALOG_TAG = "vote_stop_dialog_tag";

    private static final String DELETE_ANSWER_DIALOG_TAG = "delete_answer_dialog_tag";

    /**
     * Request code passed to setTargetFragment. The dialogs' own codes, 50 and 51, are what the
     * button callbacks compare against.
     */
    private static final int REQUEST_CODE_TARGET_DIALOG = 2;
    private static final int REQUEST_CODE_STOP_VOTE_DIALOG = 50;
    private static final int REQUEST_CODE_DELETE_ANSWER_DIALOG = 51;

    /**
     * removeAddAnswerView looks up the add-answer row by this tag.
     */
    private static final String ADD_ANSWER_VIEW_TAG = "ADD_ANSWER";

    private static final String ARG_KEY_POLL_ID = "arg_key_poll_id";

    /**
     * Saved-state key for text typed into the custom-answer editor, so the editor can be restored
     * after recreation.
     */
    private static final String ARG_KEY_SAVE_STATE_CUSTOM_ANSWER = "ARG_KEY_SAVE_STATE_CUSTOM_ANSWER";

    /**
     * Shared by selectAnswer and addNewAnswer. UnknownHostException is itself an IOException, so
     * both network branches give the same need-internet message; any other error shows a toast.
     */
    private FacadeCallback<Poll> onAnswer = new FacadeCallback<Poll>() {
        @Override
        public void onSuccess(Poll result) {
            mPoll = result;
            if (!mDestroyed) {
                initView();
            }
        }

        @Override
        public void onError(Throwable error) {
            if (!mDestroyed) {
                if (error instanceof UnknownHostException) {
                    CommonUtil.showNeedInternet(getContext());
                } else if (error instanceof IOException) {
                    CommonUtil.showNeedInternet(getContext());
                } else {
                    Toast.makeText(getContext(), "Error while answer " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // The redraw rebuilds the rows with selection taken from hasMyAnswer. This clears
                // the highlight that the tap set before the server answered.
                initView();
            }
        }
    };

    /**
     * Called by the event bus on the main thread, and only while registered. Updates for other
     * polls are ignored by comparing ids with equals, and mPoll must already be loaded.
     */
    public void onEventMainThread(PollUpdatedEvent eventMessage) {
        if (mPoll.getId().equals(eventMessage.getData().getId())) {
            mPoll = eventMessage.getData();
            initView();
        }
    }

    /**
     * Only the id travels in the arguments, and onCreateView reloads the poll from PollManager, so
     * a recreated fragment always shows the stored copy.
     */
    public static PollFragment createFor(Poll poll) {
        PollFragment fragment = new PollFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_KEY_POLL_ID, poll.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poll, container, false);
        ButterKnife.bind(this, root);
        // Defaults to -1 when the argument is missing.
        long pollId = getArguments().getLong(ARG_KEY_POLL_ID, -1);
        mPoll = mPollManager.getPollByInnerId(pollId);
        // initView must run first: it appends the add-answer row, which the restore step below
        // then swaps for an editor holding the saved text.
        initView();
        if (savedInstanceState != null) {
            String mAvCustomAnswer = savedInstanceState.getString(ARG_KEY_SAVE_STATE_CUSTOM_ANSWER, "");
            if (!TextUtils.isEmpty(mAvCustomAnswer)) {
                replaceAddAnswerWithEditAnswer(mAvCustomAnswer);
            }
        }
        // Reset here because a recreated view should redraw again when callbacks arrive.
        mDestroyed = false;
        return root;
    }

    @Override
    public void onDestroyView() {
        mDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The ownAnswer view exists only while the editor row is open, so its text is saved even
        // when empty. On restore, empty text is skipped, and the plain add-answer row comes back.
        View ownAnswer = getView().findViewById(R.id.ownAnswer);
        if (ownAnswer != null) {
            outState.putString(ARG_KEY_SAVE_STATE_CUSTOM_ANSWER, ((TextInputLayout) ownAnswer).getEditText().getText().toString());
        }
    }

    @OnClick(R.id.details)
    protected void details() {
        // Shows the poll's details text in a PollInfoDialog with request code 1, hosted in the
        // child fragment manager without a tag.
        PollInfoDialog.newInstance(mPoll.getDetails(), 1).show(getChildFragmentManager(), null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so update events reach this fragment only while it
        // is started.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Rebuilds the whole screen from mPoll. The answer list is cleared before rows are added, so
     * repeated calls never duplicate rows.
     */
    private void initView() {
        if (mPollManager.isFinished(mPoll)) {
            ((PollActivity) getActivity()).openFinishedFragment(mPoll);
        } else {
            // The host activity must be a PollActivity, or this cast throws.
            mVoteName.setText(mPoll.getTitle());
            mAnswersContainer.removeAllViewsInLayout();
            for (PollAnswer answer : mPollManager.getAnswers(mPoll)) {
                boolean hasMyAnswer = mPollManager.hasMyAnswer(answer);
                addAnswer(answer, answer.getTotalVoteCount(), answer.getPollVoterList(), hasMyAnswer);
            }
            addAddAnswerViewIfNeed();
            // The plural form follows the locale's rules for the total; in English, for example, 1
            // picks the singular and 5 the plural.
            mVotesCountLabel.setText(getResources().
                    getQuantityString(R.plurals.votes_plurals, mPoll.getTotalVoteCount().intValue()));
            mVotesCount.setText(String.valueOf(mPoll.getTotalVoteCount()));
            mNoVoteCount.setText(String.valueOf(mPollManager.getNoVotedCount(mPoll)));
            Date dueDate = mPollManager.getDueDate(mPoll);
            mEndOfVotingDate.setText(sDateFormat.format(dueDate));
            mEndOfVotingTime.setText(sTimeFormat.format(dueDate));
            mStopVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopVote();
                }
            });
            // The stop control shows only for admins while the poll is not finished.
            mStopVote.setVisibility(isAdmin() && !isExpired() ? View.VISIBLE : View.GONE);
            // The label for people who have not voted reads differently once the poll is finished.
            mNoVote.setText(isExpired() ? R.string.do_not_voted : R.string.did_not_vote_yet);
            mDetails.setVisibility(TextUtils.isEmpty(mPoll.getDetails()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Appends the tappable add-answer row after all answers, but only when the poll allows custom
     * answers; a tap swaps it for the editor.
     */
    private void addAddAnswerViewIfNeed() {
        if (isAllowCustomAnswer()) {
            View answerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_you_answer, mAnswersContainer, false);
            answerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replaceAddAnswerWithEditAnswer();
                }
            });
            mAnswersContainer.addView(answerView);
        }
    }

    private void replaceAddAnswerWithEditAnswer() {
        replaceAddAnswerWithEditAnswer("");
    }

    /**
     * Builds the editor row, prefilled with text. Cancel removes the editor and re-adds the
     * add-answer row. Submit rejects text that is blank after trimming. Otherwise it asks the
     * manager whether answering is allowed, passing null for a new answer, and sends the untrimmed
     * text. onAnswer then redraws, which removes the editor.
     */
    private void replaceAddAnswerWithEditAnswer(String text) {
        final View answerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_own_answer, mAnswersContainer, false);
        final TextInputLayout name = (TextInputLayout) answerView.findViewById(R.id.ownAnswer);
        name.getEditText().setText(text);
        View cancel = answerView.findViewById(R.id.cancelAnswer);
        View submit = answerView.findViewById(R.id.submitAnswer);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnswersContainer.removeView(answerView);
                addAddAnswerViewIfNeed();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(name.getEditText().getText().toString().trim())) {
                    Toast.makeText(getContext(), R.string.fill_empty_options, Toast.LENGTH_SHORT).show();
                } else {
                    if (mPollManager.allowToAnswer(mPoll, null)) {
                        mPollManager.addNewAnswer(mPoll, name.getEditText().getText().toString(), onAnswer);
                    }
                }
            }
        });
        // Removing the add-answer row first keeps it from showing next to the editor.
        removeAddAnswerView();
        mAnswersContainer.addView(answerView);
    }

    private void removeAddAnswerView() {
        View addAnswerView = mAnswersContainer.findViewWithTag(ADD_ANSWER_VIEW_TAG);
        if (addAnswerView != null) {
            mAnswersContainer.removeView(addAnswerView);
        }
    }

    /**
     * Renders one answer row with its count and voter names. Each voter's id is resolved to a
     * contact; the user's own entry shows the profile nickname, and voters that resolve to null
     * are dropped. For example, voters me and one contact give "nickname, contact name".
     */
    private void addAnswer(final PollAnswer answer, int count, List<PollVoter> names, boolean hasMyAnswer) {
        final View answerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_answer_text, mAnswersContainer, false);
        ((TextView) answerView.findViewById(R.id.answerName)).setText(answer.getAnswer());
        ((TextView) answerView.findViewById(R.id.answerCount)).setText(String.valueOf(count));
        TextView answerNames = (TextView) answerView.findViewById(R.id.answerNames);
        List<String> ns = new ArrayList<>();
        for (PollVoter name : names) {
            Contact contact = mContactsManager.findOrCreateContact(name.getJid(), "");
            if (contact != null) {
                if (contact.getIsMe()) {
                    ns.add(getCoreService().getProfileManager().getMyProfile().getNickname());
                } else {
                    ns.add(ContactsUtil.getContactName(contact));
                }
            }
        }
        answerNames.setText(TextUtils.join(", ", ns));
        // The name list is shown only when the answer has voters and the poll is not anonymous;
        // otherwise its visibility stays as the layout inflated it.
        if (!answer.getPollVoterList().isEmpty() && !mPoll.getAnonymous()) {
            answerNames.setVisibility(View.VISIBLE);
        }
        answerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the row selected at once, before the server replies; the redraw after
                // onAnswer sets the real state.
                answerView.setSelected(true);
                if (mPollManager.allowToAnswer(mPoll, answer)) {
                    mPollManager.selectAnswer(mPoll, answer, onAnswer);
                }
            }
        });
        answerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only admins get the delete confirmation. Returning false for everyone else
                // leaves the long press unconsumed.
                if (mPollManager.isAdmin(mPoll)) {
                    mDeleteAnswerDialog = DeleteAnswerDialog.newInstance(
                            getString(R.string.delete_answer),
                            getString(R.string.are_you_sure_you_want_to_delete_the_answer),
                            answer,
                            REQUEST_CODE_DELETE_ANSWER_DIALOG);
                    // Lets the dialog report its buttons back to this fragment. Its own request
                    // code, 51, picks the delete branch in onButtonTwoClick.
                    mDeleteAnswerDialog.setTargetFragment(PollFragment.this, REQUEST_CODE_TARGET_DIALOG);
                    mDeleteAnswerDialog.show(getFragmentManager(), DELETE_ANSWER_DIALOG_TAG);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Highlights the answers the user has already chosen.
        if (hasMyAnswer) {
            answerView.setSelected(true);
        }
        mAnswersContainer.addView(answerView);
    }

    private void stopVote() {
        mStopPollDialog = StopPollDialog.newInstance(
                getString(R.string.stop_vote),
                getString(R.string.are_you_sure_you_want_to_stop_the_poll),
                REQUEST_CODE_STOP_VOTE_DIALOG);
        // Same pattern as the delete dialog: request code 50 selects the stop branch when a button
        // is pressed.
        mStopPollDialog.setTargetFragment(PollFragment.this, REQUEST_CODE_TARGET_DIALOG);
        mStopPollDialog.show(getFragmentManager(), VOTE_STOP_DIALOG_TAG);
    }

    private boolean isAdmin() {
        return mPollManager.isAdmin(mPoll);
    }

    private boolean isExpired() {
        return mPollManager.isFinished(mPoll);
    }

    private boolean isAllowCustomAnswer() {
        // The poll's per-poll custom-answer setting, unboxed here.
        return mPoll.getCustomAnswer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mPollManager = getCoreService().getPollManager();
        mContactsManager = getCoreService().getContactsManager();

        // Both lookups return null when that dialog is not currently shown.
        mStopPollDialog = (StopPollDialog) getFragmentManager().findFragmentByTag(VOTE_STOP_DIALOG_TAG);
        mDeleteAnswerDialog = (DeleteAnswerDialog) getFragmentManager().findFragmentByTag(DELETE_ANSWER_DIALOG_TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {
        // Button one only dismisses whichever dialog sent it; the poll is left unchanged.
        if (requestCode == REQUEST_CODE_STOP_VOTE_DIALOG) {
            mStopPollDialog.dismiss();
        } else if (requestCode == REQUEST_CODE_DELETE_ANSWER_DIALOG) {
            mDeleteAnswerDialog.dismiss();
        }
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
        // Button two confirms the action.
        if (requestCode == REQUEST_CODE_STOP_VOTE_DIALOG) {
            // Whether to hide the results is read from the dialog's data, and defaults to
            // publishing them.
            final boolean doNotPublishResults = data.getBoolean("ARG_KEY_DO_NOT_PUBLISH_RESULTS", false);
            mPollManager.stopPoll(mPoll, doNotPublishResults, new FacadeCallback<Poll>() {
                @Override
                public void onSuccess(Poll result) {
                    // On success the returned poll is stored and the result dialog is shown. The
                    // redraw then sees the poll as finished and moves to the finished screen.
                    mPoll = result;
                    if (!mDestroyed) {
                        String resultText = doNotPublishResults ? getString(R.string.results_were_not_published) : getString(R.string.the_results_were_published);
                        ResultPublishedDialog.newInstance(
                                getString(R.string.poll_stopped),
                                resultText,
                                555)
                                .show(getFragmentManager(), null);
                        initView();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (!mDestroyed) {
                        if (error instanceof UnknownHostException) {
                            CommonUtil.showNeedInternet(getContext());
                        } else if (error instanceof IOException) {
                            CommonUtil.showNeedInternet(getContext());
                        } else {
                            Toast.makeText(getContext(), "Error while stop vote " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // The dialog is dismissed right away, without waiting for the server.
            mStopPollDialog.dismiss();
        } else if (requestCode == REQUEST_CODE_DELETE_ANSWER_DIALOG) {
            // The answer id comes from the confirmation dialog's data.
            long answerId = data.getLong("arg_key_answer_id");
            mPollManager.deleteAnswer(mPoll, answerId, new FacadeCallback<Poll>() {
                // Success does nothing here, so the deleted row stays on screen until initView
                // runs again.
                @Override
                public void onSuccess(Poll result) {
                }

                @Override
                public void onError(Throwable error) {
                    if (!mDestroyed) {
                        if (error instanceof UnknownHostException) {
                            CommonUtil.showNeedInternet(getContext());
                        } else if (error instanceof IOException) {
                            CommonUtil.showNeedInternet(getContext());
                        } else {
                            Toast.makeText(getContext(), "Error while delete answer " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            mDeleteAnswerDialog.dismiss();
        }
    }

    /**
     * These dialogs have no extra view, so there is nothing to handle.
     */
    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {

    }

}
