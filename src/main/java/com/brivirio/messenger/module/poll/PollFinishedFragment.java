/*
 * Displays the outcome of a finished poll: its title, the winning answer with its share drawn in a
 * circle and its vote count, then every answer sorted by votes with its voters' names. Notices
 * show whether the poll was stopped manually or its results are unpublished. The poll id travels
 * in the fragment arguments, and `onCreateView` reloads the poll from the poll manager. `initView`
 * renders everything from `mPoll`. While the fragment is started it listens on the event bus, and
 * an update for the same poll replaces `mPoll` and renders again. Restart hands the poll to
 * `NewPollActivity` and closes the host activity.
 */
package com.brivirio.messenger.module.poll;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollAnswer;
import com.brivirio.messenger.common.db.PollVoter;
import com.brivirio.messenger.common.server.facade.impl.poll.PollUpdatedEvent;
import com.brivirio.messenger.common.ui.CircleDisplay;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PollFinishedFragment extends BaseFragment {

    private PollManager mPollManager;

    private ContactsManager mContactsManager;

    private static final String ARG_KEY_POLL_ID = "arg_key_poll_id";

    /**
     * The poll snapshot being rendered. It is loaded in `onCreateView` and replaced wholesale by
     * matching update events.
     */
    private Poll mPoll;

    @Bind(R.id.voteName)
    protected TextView mVoteName;
    @Bind(R.id.voteWinner)
    protected TextView mVoteWinner;
    @Bind(R.id.voteWinnerCount)
    protected TextView mVoteWinnerCount;
    @Bind(R.id.voteAdminAnswersContainer)
    protected ViewGroup mAnswersContainer;
    @Bind(R.id.resultLabel)
    protected TextView mResultLabel;
    @Bind(R.id.voteWinnerProgress)
    protected CircleDisplay mWinnerProgress;
    @Bind(R.id.details)
    protected View mDetails;
    @Bind(R.id.poll_stopped_manually)
    protected View mPollStoppedManually;
    @Bind(R.id.poll_result_not_published)
    protected View mPollNotPublished;
    @Bind(R.id.votePlurals)
    protected TextView mVotePlurals;
    @Bind(R.id.pollRestart)
    protected Button mRestart;

    @Bind(R.id.winner_container)
    protected View mWinnerContainer;

    /**
     * The id is stored as a boxed value and read back with `getLong` in `onCreateView`, with -1 as
     * the default.
     */
    public static PollFinishedFragment createFor(Poll poll) {
        final PollFinishedFragment result = new PollFinishedFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_KEY_POLL_ID, poll.getId());
        result.setArguments(arguments);
        return result;
    }

    /**
     * Called by the event bus on the main thread while registered. Events carrying a different
     * poll id are ignored.
     */
    public void onEventMainThread(PollUpdatedEvent event) {
        if (mPoll.getId().equals(event.getData().getId())) {
            mPoll = event.getData();
            initView();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing `false` for attach leaves attaching the view to the fragment manager.
        final View result = inflater.inflate(R.layout.fragment_vote_finished, container, false);
        ButterKnife.bind(this, result);
        mPollManager = getCoreService().getPollManager();
        mContactsManager = getCoreService().getContactsManager();

        final long voteId = getArguments().getLong(ARG_KEY_POLL_ID, -1);
        mPoll = mPollManager.getPollByInnerId(voteId);

        // The winner circle is only configured here, once per view, before the first render.
        mWinnerProgress.setTouchEnabled(false);
        mWinnerProgress.setDimAlpha(255);
        mWinnerProgress.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        mWinnerProgress.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        mWinnerProgress.setValueWidthPercent(3);
        mWinnerProgress.setInnerCircleColor(ContextCompat.getColor(getContext(), R.color.business_red));

        // `initView` needs both the bound views and `mPoll`, so it runs after both are set.
        initView();
        return result;
    }

    @OnClick(R.id.pollRestart)
    protected void pollRestart() {
        // Restarting needs the bubble the poll belongs to. Without one the tap is only logged and
        // the screen stays open.
        Bubble bubble = mPollManager.findBubbleForPoll(mPoll);
        if (bubble == null) {
            logger.error("restart : bubble for poll not found");
        } else {
            NewPollActivity.startFor(getContext(), bubble, mPoll);
            // Finishing the host activity keeps the old results from sitting under the new poll
            // screen.
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in `onStart` and unregistering in `onStop` limits updates to the time the
        // fragment is visible.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getCoreService().getEventBus().unregister(this);
    }

    @OnClick(R.id.details)
    protected void details() {
        PollInfoDialog.newInstance(mPoll.getDetails(), 1).show(getChildFragmentManager(), null);
    }

    private void initView() {
        mVoteName.setText(mPoll.getTitle());
        // `initView` runs again on every matching update, so the old answer rows must be cleared
        // first or they would be duplicated.
        mAnswersContainer.removeAllViewsInLayout();

        mVoteWinner.setText(null);
        final PollAnswer winner = mPollManager.getWinner(mPoll);

        // Restart is offered only to an admin of a poll with no winner. For example, an admin with
        // no winner sees the button, while a non-admin never does.
        if (winner != null || !mPollManager.isAdmin(mPoll)) {
            mRestart.setVisibility(View.GONE);
        } else {
            mRestart.setVisibility(View.VISIBLE);
        }

        mVoteWinner.setText(winner == null ? getString(R.string.no_winners) : winner.getAnswer());
        final double percent = mPollManager.getPercent(winner);

        // The winner's percent is drawn against a maximum of 100.
        mWinnerProgress.showValue((float) percent, 100f, true);

        // The total drives the plural string as well as the number, so 1 picks the singular form
        // and 0 the zero/other form.
        final int total = winner == null ? 0 : winner.getTotalVoteCount();

        mVoteWinnerCount.setText(String.valueOf(total));
        mVotePlurals.setText(getResources().getQuantityString(R.plurals.votes_plurals, total));

        final List<PollAnswer> answers = mPollManager.getAnswers(mPoll);
        // Returns 1 when `o1` has fewer votes, which moves it later and gives descending order:
        // counts 2, 5, 3 become 5, 3, 2.
        Collections.sort(answers, new Comparator<PollAnswer>() {
            @Override
            public int compare(PollAnswer o1, PollAnswer o2) {
                return o1.getTotalVoteCount() < o2.getTotalVoteCount() ? 1 : -1;
            }
        });
        for (PollAnswer answer : answers) {
            // Voter names are shown only when the answer has voters and the poll is not anonymous.
            addAnswer(answer, mPollManager.hasMyAnswer(answer), !answer.getPollVoterList().isEmpty() && !mPoll.getAnonymous());
        }
        mDetails.setVisibility(TextUtils.isEmpty(mPoll.getDetails()) ? View.GONE : View.VISIBLE);

        mPollStoppedManually.setVisibility(mPollManager.isStoppedManually(mPoll) ? View.VISIBLE : View.GONE);

        final Boolean resultPublished = mPoll.getPublishResults();

        mPollNotPublished.setVisibility(resultPublished ? View.GONE : View.VISIBLE);
        // Unpublished results stay visible to an admin alongside the notice. Anyone else loses the
        // label, winner and answer list.
        if (!resultPublished && !mPollManager.isAdmin(mPoll)) {
            mResultLabel.setVisibility(View.GONE);
            mWinnerContainer.setVisibility(View.GONE);
            mAnswersContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one answer row into `mAnswersContainer`, filling in its text, vote count, voter
     * names and selected state.
     */
    private void addAnswer(PollAnswer answer, boolean isMyAnswer, boolean hasVoters) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_answer_text, mAnswersContainer, false);
        final TextView answerName = (TextView) view.findViewById(R.id.answerName);
        final TextView answerCount = (TextView) view.findViewById(R.id.answerCount);

        // Builds the count text, for example 3 votes becomes "3 " followed by the plural form
        // chosen for 3.
        final String votes = new StringBuilder()
                .append(answer.getTotalVoteCount())
                .append(" ")
                .append(getResources().getQuantityString(R.plurals.votes_plurals, answer.getTotalVoteCount()))
                .toString();

        answerName.setText(answer.getAnswer());
        // The row reads as the count text followed by the percent from
        // `StringUtils.formatForPercent` in parentheses.
        answerCount.setText(MessageFormat.format("{0} ({1})", votes, StringUtils.formatForPercent(mPollManager.getPercent(answer))));

        final TextView answerNames = (TextView) view.findViewById(R.id.answerNames);
        final List<String> names = new ArrayList<>();
        for (PollVoter voter: answer.getPollVoterList()) {
            // Each voter is resolved to a contact by jid, so every voter contributes one name. The
            // current user is shown by their own profile nickname.
            final Contact contact = mContactsManager.findOrCreateContact(voter.getJid(), "");
            if (contact.getIsMe()) {
                names.add(getCoreService().getProfileManager().getMyProfile().getNickname());
            } else {
                names.add(ContactsUtil.getContactName(contact));
            }
        }
        answerNames.setText(TextUtils.join(", ", names));
        // A long press reveals the names line if it has text. Returning false when it is empty
        // leaves the event unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (TextUtils.isEmpty(answerNames.getText())) {
                    return false;
                }

                answerNames.setVisibility(View.VISIBLE);

                return true;
            }
        });
        view.setEnabled(false);

        answerNames.setVisibility(hasVoters ? View.VISIBLE : View.GONE);
        // The selected state marks the row of the answer the current user chose.
        if (isMyAnswer) {
            view.setSelected(true);
        }

        mAnswersContainer.addView(view);
    }
}
