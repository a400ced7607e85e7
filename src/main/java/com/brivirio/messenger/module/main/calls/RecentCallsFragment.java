/*
 * Shows the call history as a list in which neighbouring calls with the same contact and initiator
 * fold into one row, and lets the user select rows in an action mode and delete them.
 * updateAdapter is the single refresh path: it sorts the call manager's calls, groups them into
 * CallPair rows, hands them to the adapter and switches between the list and the empty view. It
 * runs on view creation, on resume and on bus events received between onStart and onStop. Taps
 * open call info, start a call or open chat and info screens.
 */
package com.brivirio.messenger.module.main.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.CallPair;
import com.brivirio.messenger.core.event.call.CallCreatedEvent;
import com.brivirio.messenger.core.event.call.CallUpdatedEvent;
import com.brivirio.messenger.core.event.screen.UpdateHomeFragmentEvent;
import com.brivirio.messenger.module.call.info.CallInfoActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.group.BaseGroupInfoActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.main.OnBubbleClickListener;
import com.brivirio.messenger.utils.CollectionUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentCallsFragment extends BaseFragment implements OnBubbleClickListener, RecentCallsAdapter.Listener, ActionMode.Callback {

    @Bind(R.id.recentCallRecyclerView)
    protected RecyclerView mRecyclerView;
    @Bind(R.id.emptyView)
    protected TextView mEmptyView;

    private RecentCallsAdapter mAdapter;
    /**
     * Checked rows. The same list is given to the adapter in onCreateView and in
     * onDestroyActionMode. onCallAction edits it in place and then calls notifyDataSetChanged so
     * the checks are redrawn.
     */
    private List<CallPair> mSelectedCalls = new ArrayList<>();
    /**
     * Set by onLongClick. onCallAction sets its title or finishes it, so a CHECK action expects a
     * long click to have started the mode first.
     */
    private ActionMode mActionMode;

    /**
     * Each of the three handlers rebuilds the list only when the event reports isOk. They are
     * reachable only while the fragment is registered, from onStart to onStop.
     */
    public void onEventMainThread(UpdateHomeFragmentEvent event) {
        if (event.isOk()) {
            updateAdapter();
        }
    }

    public void onEventMainThread(CallCreatedEvent event) {
        if (event.isOk()) {
            updateAdapter();
        }
    }

    public void onEventMainThread(CallUpdatedEvent event) {
        if (event.isOk()) {
            updateAdapter();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mSelectedCalls, across configuration changes. The views
        // and the adapter are still rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_calls, container, false);
        // Binding has to come first, because updateAdapter below sets the visibility of
        // mRecyclerView and mEmptyView.
        ButterKnife.bind(this, view);
        // The adapter starts empty and the updateAdapter call fills it, so the adapter has to
        // exist before that call.
        mAdapter = new RecentCallsAdapter(new ArrayList<CallPair>(), getCoreService().getBubbleManager(), this);
        mAdapter.setListener(this);
        mAdapter.setSelectedCalls(mSelectedCalls);
        updateAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Sorts whatever list the call manager returns, in place. A call with no end time sorts ahead
     * of any call that has one. Otherwise the two calls' starts are compared, which puts later
     * calls first.
     */
    private List<Call> getCalls() {
        List<Call> calls = getCoreService().getCallManager().getCalls();

        Collections.sort(calls, new Comparator<Call>() {
            @Override
            public int compare(Call lhs, Call rhs) {
                if (lhs.getEnd() == null) {
                    return rhs.getEnd() == null ? rhs.getStart().compareTo(lhs.getStart()) : -1;
                } else if (rhs.getEnd() == null) {
                    return 1;
                } else {
                    return rhs.getStart().compareTo(lhs.getStart());
                }
            }
        });

        return calls;
    }

    /**
     * Rebuilds the rows from the sorted calls. A call joins the previous row when it has the same
     * contact id and the same initiator as that row's first call; otherwise it starts a new row.
     * Only neighbours merge: calls A, A, B, A in sorted order give three rows, namely A with one
     * duplicate, then B, then A.
     */
    private void updateAdapter() {
        List<Call> calls = getCalls();
        List<CallPair> callPairs = new ArrayList<>();
        CallPair lastPair = null;
        for (Call call : calls) {
            if (lastPair != null && lastPair.getCall().getContact().getId().equals(call.getContact().getId())
                    && lastPair.getCall().getInitiator() == call.getInitiator()) {
                lastPair.getDuplicates().add(call);
            } else {
                lastPair = new CallPair(call, new ArrayList<Call>());
                callPairs.add(lastPair);
            }
        }
        mAdapter.clearAndAddItems(callPairs);

        if (!calls.isEmpty()) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restyles the empty text for the current design type, then refreshes so that calls
        // changed while the bus was unregistered appear.
        StyleUtils.applyCommonTextColor(getCoreService().getDesignType(), mEmptyView);
        updateAdapter();
    }

    @Override
    public void onBubbleClick(Bubble bubble) {
        // A bubble with a parent opens as a child chat, passing the parent id along with its own
        // id. A top-level bubble passes only its own id.
        if (bubble.getParent() != null) {
            startActivity(BaseChatActivity.prepareFor(getContext(), bubble.getParentId(), bubble.getId()));
        } else {
            startActivity(BaseChatActivity.prepareFor(getContext(), bubble.getId()));
        }
    }

    @Override
    public void onBubbleLongClick(Bubble bubble) {

    }

    @Override
    public void onBubbleAvatarClick(Bubble bubble) {
        switch (bubble.getType()) {
            case SINGLE:
                // For a single chat, the first member's contact id chooses the contact info
                // screen. Types other than SINGLE and GROUP open nothing.
                BubbleMember bubbleMember = CollectionUtils.findFirst(bubble.getBubbleMemberList());
                startActivity(BaseContactInfoActivity.prepareFor(getContext(), bubbleMember.getContactId()));
                break;
            case GROUP:
                startActivity(BaseGroupInfoActivity.prepareFor(getContext(), bubble.getId()));
            default:
                break;
        }
    }

    @Override
    public void onCallClick(Contact contact) {
        getCoreService().getCallManager().startCallActivityFor(getContext(), contact);
    }

    @Override
    public void onClick(CallPair call) {
        CallInfoActivity.startFor(getContext(), call);
    }

    @Override
    public void onLongClick(CallPair call) {
        // Ignored while selection is already running. Otherwise multi-choice mode and check boxes
        // are turned on and the action mode is started before the pressed row is checked, because
        // onCallAction uses mActionMode. The host activity must be a MainActivity for the cast.
        if (mAdapter.isMultiChoiceMode()) {
            return;
        }
        mAdapter.setMultiChoiceMode(true);
        mAdapter.setCheckEnabled(true);
        mActionMode = ((MainActivity) getActivity()).startSupportActionMode(this);
        onCallAction(call, RecentCallsAdapter.CallAction.CHECK);
    }

    @Override
    public void onCallAction(CallPair callPair, RecentCallsAdapter.CallAction callAction) {
        // Only CHECK is handled: it toggles the row in mSelectedCalls and titles the mode with the
        // count. Unchecking the last row, going from 1 to 0, finishes the mode, which leads to
        // onDestroyActionMode resetting the adapter.
        if (RecentCallsAdapter.CallAction.CHECK.equals(callAction)) {
            if (mSelectedCalls.contains(callPair)) {
                mSelectedCalls.remove(callPair);
            } else {
                mSelectedCalls.add(callPair);
            }
            mAdapter.notifyDataSetChanged();
            if (mSelectedCalls.size() > 0) {
                mActionMode.setTitle(String.valueOf(mSelectedCalls.size()));
            } else {
                mActionMode.finish();
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_recent_calls, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Deletion reads mSelectedCalls, so it runs before the mode is finished, because that
            // teardown in onDestroyActionMode clears the list. updateAdapter then shows the
            // remaining calls. Every item, handled or not, is reported as consumed.
            case R.id.actionCallDelete:
                getCoreService().getCallManager().removeCallPairs(mSelectedCalls);
                mode.finish();
                updateAdapter();
            default:
                return true;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets the selection: empties the shared list, turns off check boxes and multi-choice
        // mode, hands the list over again and redraws all rows.
        mSelectedCalls.clear();
        mAdapter.setCheckEnabled(false);
        mAdapter.setMultiChoiceMode(false);
        mAdapter.setSelectedCalls(mSelectedCalls);
        mAdapter.notifyDataSetChanged();
    }
}
