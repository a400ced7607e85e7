/*
 * Shows one poll on a full screen, picking the screen by the poll's status. `startFor` puts the
 * poll's id into the intent. On first creation `onCreate` reads that id back, loads the poll
 * through the poll manager, and adds exactly one fragment to the container: the voting screen if
 * the poll is running, the results screen if it is stopped, and an empty fragment for any other
 * status. `openFinishedFragment` swaps whatever is in the container for the results screen.
 */
package com.brivirio.messenger.module.poll;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollStatus;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.PollManager;

public class PollActivity extends BaseActivity {

    private PollManager mPollManager;

    private static final String ARG_KEY_VOTE_ID = "arg_key_vote_id";

    /**
     * The id stored here is read back in `onCreate` under the same key, with 0 as the fallback.
     */
    public static void startFor(Context context, Poll poll) {
        final Intent intent = new Intent(context, PollActivity.class);
        intent.putExtra(ARG_KEY_VOTE_ID, poll.getId());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.poll);

        // On recreation the fragment manager restores the previous fragment itself, so adding one
        // here again would stack a second copy in the container.
        if (savedInstanceState == null) {
            final long voteId = getIntent().getLongExtra(ARG_KEY_VOTE_ID, 0);
            mPollManager = getCoreService().getPollManager();
            final Poll poll = mPollManager.getPollByInnerId(voteId);
            final Fragment fragment;
            // Comparing from the constant side means a null status fails both checks and ends in
            // the empty-fragment branch instead of throwing.
            if (PollStatus.RUNNING.equals(poll.getStatus())) {
                fragment = PollFragment.createFor(poll);
            } else if (PollStatus.STOPPED.equals(poll.getStatus())) {
                fragment = PollFinishedFragment.createFor(poll);
            } else {
                fragment = new Fragment();
            }

            // A null name with `POP_BACK_STACK_INCLUSIVE` pops every back-stack entry, so the new
            // fragment starts on an empty stack.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, null)
                    .commit();
        }
    }

    /**
     * Drops the top back-stack entry, then replaces the container contents with a fresh results
     * screen for `poll`. The transaction is not added to the back stack, so Back does not return
     * to the previous fragment.
     */
    public void openFinishedFragment(Poll poll) {
        getSupportFragmentManager().popBackStack();

        PollFinishedFragment fragment = PollFinishedFragment.createFor(poll);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, null).commit();
    }
}
