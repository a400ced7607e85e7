/*
 * Shows a list of polls, either every visible poll or those of one chat bubble, split into the
 * user's own polls and others' polls, each group under a text header and sorted by due date.
 * updateAdapter rebuilds the list on resume and whenever the event bus reports a poll update for
 * the bubble or one of its siblings. Long-pressing a finished poll starts an action mode. The
 * selection list is shared by reference with PollsAdapter, and the delete action hides the
 * selected polls through PollManager and drops them from the list.
 */
package com.brivirio.messenger.module.poll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.poll.PollByBubbleUpdatedEvent;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.PollManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PollsActivity extends BaseActivity implements OnPollClickListener, ActionMode.Callback {
    /**
     * startFor sets only the bubble id and startForAll sets only the flag; onCreate reads both,
     * falling back to 0 and false.
     */
    private static final String ARG_KEY_BUBBLE_ID = "arg_key_bubble_id";
    private static final String ARG_KEY_FOR_ALL = "arg_key_for_all";

    @Bind(R.id.recyclerView)
    RecyclerView mRecyclerView;
    private PollsAdapter mPollsAdapter;
    private boolean mForAll;
    private PollManager mPollManager;
    /**
     * The adapter is given this same list object, so toggling a poll here shows as a checked row
     * after notifyDataSetChanged; it is emptied when the action mode ends.
     */
    private List<Poll> mSelectedPolls = new ArrayList<>();
    private ActionMode mActionMode;
    private Bubble mBubble;

    public static void startFor(final Context context, final Bubble bubble) {
        final Intent i = new Intent(context, PollsActivity.class);
        i.putExtra(ARG_KEY_BUBBLE_ID, bubble.getId());
        context.startActivity(i);
    }

    public static void startForAll(final Context context) {
        final Intent i = new Intent(context, PollsActivity.class);
        i.putExtra(ARG_KEY_FOR_ALL, true);
        context.startActivity(i);
    }

    /**
     * Refreshes when the event's bubble id matches this screen's bubble or any child of its parent
     * bubble; when no bubble was resolved in onCreate, every event is ignored.
     */
    public void onEventMainThread(final PollByBubbleUpdatedEvent event) {
        if (mBubble == null) return;

        if (mBubble.getId().equals(event.getData())) {
            updateAdapter();
        } else if (mBubble.getParent() != null) {
            for (final Bubble b : mBubble.getParent().getChildren()) {
                if (b.getId().equals(event.getData())) {
                    updateAdapter();
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_votes);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.polls);
        // Registered before the poll update below is requested, and unregistered in onDestroy.
        getCoreService().getEventBus().register(this);
        final long bubbleId = getIntent().getLongExtra(ARG_KEY_BUBBLE_ID, 0);
        mForAll = getIntent().getBooleanExtra(ARG_KEY_FOR_ALL, false);
        mPollManager = getCoreService().getPollManager();
        mBubble = getCoreService().getBubbleManager().getBubble(bubbleId);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPollsAdapter = new PollsAdapter(new ArrayList<>(), getDesignType());
        mPollsAdapter.setOnPollClickListener(this);
        mPollsAdapter.setSelectedPolls(mSelectedPolls);
        mRecyclerView.setAdapter(mPollsAdapter);

        // No update is requested when no bubble was found for the id.
        if (mBubble != null) {
            mPollManager.updatePollsByMainBubble(mBubble);
        }
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        final MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_poll_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        menu.findItem(R.id.actionPollDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionPollDelete) {
            // A copy is passed because mode.finish() runs onDestroyActionMode, which clears
            // mSelectedPolls while the hide call is still pending.
            removePolls(new ArrayList<>(mSelectedPolls));
            mode.finish();
        }

        return false;
    }

    /**
     * On success only the polls returned in data are removed from the adapter's rows; on error the
     * rows stay as they are and a toast is shown.
     */
    private void removePolls(final List<Poll> polls) {
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();

        mPollManager.hidePolls(polls, new FacadeCallback<List<Poll>>() {
            @Override
            public void onSuccess(final List<Poll> data) {
                progressDialog.cancel();
                mPollsAdapter.setSelectedPolls(mSelectedPolls);
                mPollsAdapter.getData().removeAll(data);
                mPollsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(final Throwable error) {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Error while delete poll", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Clears the shared selection and leaves multi-choice mode so that taps open polls again;
        // the redraw shows every row unchecked.
        mSelectedPolls.clear();
        mPollsAdapter.setMultiChoiceMode(false);
        mPollsAdapter.setSelectedPolls(mSelectedPolls);
        mPollsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        getCoreService().getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAdapter();
    }

    /**
     * Admin polls and other polls are split, each group is sorted, and a header string is added
     * only for a non-empty group. Example: two admin polls and one other give five rows: the
     * my-polls header, two polls, the other-polls header and one poll.
     */
    private void updateAdapter() {
        final List<Poll> polls;
        if (mForAll) {
            polls = mPollManager.getAllVisiblePolls();
        } else {
            polls = mPollManager.getVisiblePollsByMainBubble(mBubble);
        }

        // The list from getData is edited in place before notifyDataSetChanged. It mixes String
        // headers and Poll items, which PollsAdapter tells apart by type.
        final List<Object> data = mPollsAdapter.getData();
        data.clear();
        final List<Poll> othersPolls = new ArrayList<>();
        final List<Poll> myPolls = new ArrayList<>();

        for (final Poll poll : polls) {
            if (mPollManager.isAdmin(poll)) {
                myPolls.add(poll);
            } else {
                othersPolls.add(poll);
            }
        }

        Collections.sort(myPolls, new PollActualComparator());
        Collections.sort(othersPolls, new PollActualComparator());

        if (!myPolls.isEmpty()) {
            data.add(getString(R.string.my_polls));
            data.addAll(myPolls);
        }

        if (!othersPolls.isEmpty()) {
            data.add(getString(R.string.other_polls));
            data.addAll(othersPolls);
        }

        mPollsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPollClick(final Poll poll) {
        PollActivity.startFor(this, poll);
    }

    @Override
    public void onPollLongClick(final Poll poll) {
        // Only finished polls can start a selection; a long press on a running poll does nothing.
        if (!mPollManager.isFinished(poll)) {
            return;
        }

        if (mPollsAdapter.isMultiChoiceModeEnabled()) {
            return;
        }

        mPollsAdapter.setMultiChoiceMode(true);
        // mActionMode must be set before onPollChecked, which sets its title or finishes it.
        mActionMode = startSupportActionMode(this);
        onPollChecked(poll);
    }

    @Override
    public void onPollChecked(final Poll poll) {
        if (!mPollManager.isFinished(poll)) {
            return;
        }

        if (mSelectedPolls.contains(poll)) {
            mSelectedPolls.remove(poll);
        } else {
            mSelectedPolls.add(poll);
        }

        mPollsAdapter.notifyDataSetChanged();

        // The title is the selection count, e.g. 3 for three checked polls. Unchecking the last
        // poll finishes the mode, which then runs onDestroyActionMode.
        if (mSelectedPolls.size() > 0) {
            mActionMode.setTitle(String.valueOf(mSelectedPolls.size()));
        } else {
            mActionMode.finish();
        }
    }

    /**
     * Orders polls by PollManager's due date with the latest first: date2.compareTo(date1) places
     * a poll due later ahead of one due earlier.
     */
    public class PollActualComparator implements Comparator<Poll> {

        @Override
        public int compare(Poll poll1, Poll poll2) {
            Date date1 = mPollManager.getDueDate(poll1);
            Date date2 = mPollManager.getDueDate(poll2);

            return date2.compareTo(date1);
        }
    }
}
