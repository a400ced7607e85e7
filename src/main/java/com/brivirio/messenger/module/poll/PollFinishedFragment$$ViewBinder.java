/*
 * Connects the views of the results layout to `PollFinishedFragment`. `bind` runs through twelve
 * view ids in turn, and `unbind` clears the same twelve fields. For each id it looks the view up
 * in `source`, casts it where the field has a narrower type than `View`, and writes it straight
 * into the target's field, which is why those fields are protected rather than private. The
 * details view and the restart button also get click listeners that call the fragment's
 * `details()` and `pollRestart()`.
 */
package com.brivirio.messenger.module.poll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.CircleDisplay;

public class PollFinishedFragment$$ViewBinder<T extends PollFinishedFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // `findRequiredView` fails binding when the id is absent from the layout, and the quoted
    // description names the field in that error.
    view = finder.findRequiredView(source, R.id.voteName, "field 'mVoteName'");
    target.mVoteName = finder.castView(view, R.id.voteName, "field 'mVoteName'");
    view = finder.findRequiredView(source, R.id.voteWinner, "field 'mVoteWinner'");
    target.mVoteWinner = finder.castView(view, R.id.voteWinner, "field 'mVoteWinner'");
    view = finder.findRequiredView(source, R.id.voteWinnerCount, "field 'mVoteWinnerCount'");
    target.mVoteWinnerCount = finder.castView(view, R.id.voteWinnerCount, "field 'mVoteWinnerCount'");
    view = finder.findRequiredView(source, R.id.voteAdminAnswersContainer, "field 'mAnswersContainer'");
    target.mAnswersContainer = finder.castView(view, R.id.voteAdminAnswersContainer, "field 'mAnswersContainer'");
    view = finder.findRequiredView(source, R.id.resultLabel, "field 'mResultLabel'");
    target.mResultLabel = finder.castView(view, R.id.resultLabel, "field 'mResultLabel'");
    view = finder.findRequiredView(source, R.id.voteWinnerProgress, "field 'mWinnerProgress'");
    target.mWinnerProgress = finder.castView(view, R.id.voteWinnerProgress, "field 'mWinnerProgress'");
    // `mDetails` is declared as a plain `View`, so no cast is needed. The description lists both
    // the field and the click method bound to this id.
    view = finder.findRequiredView(source, R.id.details, "field 'mDetails' and method 'details'");
    target.mDetails = view;
    // The debouncing listener swallows a click that arrives while an earlier one is still being
    // handled, so a double tap cannot open two info dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.details();
      }
    });
    view = finder.findRequiredView(source, R.id.poll_stopped_manually, "field 'mPollStoppedManually'");
    target.mPollStoppedManually = view;
    view = finder.findRequiredView(source, R.id.poll_result_not_published, "field 'mPollNotPublished'");
    target.mPollNotPublished = view;
    view = finder.findRequiredView(source, R.id.votePlurals, "field 'mVotePlurals'");
    target.mVotePlurals = finder.castView(view, R.id.votePlurals, "field 'mVotePlurals'");
    // The cast result is stored as a `Button`, while the click listener is attached to the uncast
    // view. Both refer to the same object.
    view = finder.findRequiredView(source, R.id.pollRestart, "field 'mRestart' and method 'pollRestart'");
    target.mRestart = finder.castView(view, R.id.pollRestart, "field 'mRestart'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pollRestart();
      }
    });
    view = finder.findRequiredView(source, R.id.winner_container, "field 'mWinnerContainer'");
    target.mWinnerContainer = view;
  }

  /**
   * Clears every bound field so the fragment does not keep references to the view tree after its
   * views are gone.
   */
  @Override
  public void unbind(T target) {
    target.mVoteName = null;
    target.mVoteWinner = null;
    target.mVoteWinnerCount = null;
    target.mAnswersContainer = null;
    target.mResultLabel = null;
    target.mWinnerProgress = null;
    target.mDetails = null;
    target.mPollStoppedManually = null;
    target.mPollNotPublished = null;
    target.mVotePlurals = null;
    target.mRestart = null;
    target.mWinnerContainer = null;
  }
}
