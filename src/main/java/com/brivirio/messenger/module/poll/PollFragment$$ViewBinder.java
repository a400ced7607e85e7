/*
 * Finds each view of the poll screen by id inside the given source and stores it in the matching
 * field of a PollFragment. Each id must be present, and each view except two is cast to the
 * field's declared type. The details view also gets a click listener that calls the fragment's
 * details method. unbind later clears the same fields so the fragment keeps no views after its
 * layout is gone.
 */
package com.brivirio.messenger.module.poll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class PollFragment$$ViewBinder<T extends PollFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent, and the quoted field name goes into that error
    // message; castView then converts the view to the field's type, such as TextView or ViewGroup.
    view = finder.findRequiredView(source, R.id.voteName, "field 'mVoteName'");
    target.mVoteName = finder.castView(view, R.id.voteName, "field 'mVoteName'");
    view = finder.findRequiredView(source, R.id.voteAdminAnswersContainer, "field 'mAnswersContainer'");
    target.mAnswersContainer = finder.castView(view, R.id.voteAdminAnswersContainer, "field 'mAnswersContainer'");
    view = finder.findRequiredView(source, R.id.votesCount, "field 'mVotesCount'");
    target.mVotesCount = finder.castView(view, R.id.votesCount, "field 'mVotesCount'");
    view = finder.findRequiredView(source, R.id.noVote, "field 'mNoVote'");
    target.mNoVote = finder.castView(view, R.id.noVote, "field 'mNoVote'");
    view = finder.findRequiredView(source, R.id.votesNoCount, "field 'mNoVoteCount'");
    target.mNoVoteCount = finder.castView(view, R.id.votesNoCount, "field 'mNoVoteCount'");
    view = finder.findRequiredView(source, R.id.endOfVotingDate, "field 'mEndOfVotingDate'");
    target.mEndOfVotingDate = finder.castView(view, R.id.endOfVotingDate, "field 'mEndOfVotingDate'");
    view = finder.findRequiredView(source, R.id.endOfVotingTime, "field 'mEndOfVotingTime'");
    target.mEndOfVotingTime = finder.castView(view, R.id.endOfVotingTime, "field 'mEndOfVotingTime'");
    // The stop control and the details view are declared as plain View fields, so they are stored
    // without a cast.
    view = finder.findRequiredView(source, R.id.stopVote, "field 'mStopVote'");
    target.mStopVote = view;
    view = finder.findRequiredView(source, R.id.answersLabel, "field 'mAnswersLabel'");
    target.mAnswersLabel = finder.castView(view, R.id.answersLabel, "field 'mAnswersLabel'");
    view = finder.findRequiredView(source, R.id.votesCountLabel, "field 'mVotesCountLabel'");
    target.mVotesCountLabel = finder.castView(view, R.id.votesCountLabel, "field 'mVotesCountLabel'");
    view = finder.findRequiredView(source, R.id.endOfVotingLabel, "field 'mEndOfVotingLabel'");
    target.mEndOfVotingLabel = finder.castView(view, R.id.endOfVotingLabel, "field 'mEndOfVotingLabel'");
    // One lookup serves both the mDetails field and the details click method, which is why the
    // description names both.
    view = finder.findRequiredView(source, R.id.details, "field 'mDetails' and method 'details'");
    target.mDetails = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap opens the info dialog
    // once instead of twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.details();
      }
    });
  }

  /**
   * Nulls every field that bind assigned; the click listener stays attached to the details view
   * itself.
   */
  @Override public void unbind(T target) {
    target.mVoteName = null;
    target.mAnswersContainer = null;
    target.mVotesCount = null;
    target.mNoVote = null;
    target.mNoVoteCount = null;
    target.mEndOfVotingDate = null;
    target.mEndOfVotingTime = null;
    target.mStopVote = null;
    target.mAnswersLabel = null;
    target.mVotesCountLabel = null;
    target.mEndOfVotingLabel = null;
    target.mDetails = null;
  }
}
