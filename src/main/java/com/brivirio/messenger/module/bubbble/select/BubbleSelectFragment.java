/*
 * Lists visible bubbles for selection, filtered by the search query, and records which ones the
 * user checks or unchecks. onCreateView creates BubblesAdapter over the base class's mItems before
 * delegating, because the base view setup installs this adapter and loads the first items through
 * getItems. Each check toggle moves the bubble between mSelectedItems and mRemovedItems, refreshes
 * that row and updates the host activity's title and OK view.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.SectioningAdapter;
import com.brivirio.messenger.core.activity.UserTypeData;
import com.brivirio.messenger.core.activity.UserTypeSateEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.module.contact.adapter.Section;
import com.brivirio.messenger.utils.BubbleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Фрагмент списка пузырей
 */
public class BubbleSelectFragment extends BaseBubbleListFragment<Bubble>
        implements BubblesAdapter.BubbleListener {

    private BubbleManager mBubbleManager;
    private BubblesAdapter mAdapter;

    /**
     * Called through the event bus registered in onStart; only successful events have their data
     * read.
     */
    public void onEventMainThread(UserTypeSateEvent event) {
        if (event.isOk()) {
            UserTypeData userTypeData = event.getData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBubbleManager = getCoreService().getBubbleManager();

        mAdapter = new BubblesAdapter(mItems, getActivity());
        mAdapter.setSelectedBubbles(mSelectedItems);
        mAdapter.setBubbleListener(this);
        mAdapter.setOnAlphabetOpenListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected List<Bubble> getItems(String query) {
        List<Bubble> bubbles = mBubbleManager.findVisibleBubbles(true);
        List<Bubble> items = new ArrayList<>();

        Comparator<Bubble> comparator = new Comparator<Bubble>() {
            @Override
            public int compare(Bubble lhs, Bubble rhs) {
                String name1 = BubbleUtils.getBubbleName(lhs);
                String name2 = BubbleUtils.getBubbleName(rhs);

                // compareTo is case sensitive, so uppercase names come first; e.g. "Zed" sorts
                // before "apple".
                return name1.compareTo(name2);
            }
        };

        Collections.sort(bubbles, comparator);

        for (Bubble bubble : bubbles) {
            items.add(bubble);

            List<Bubble> children = new ArrayList<>(bubble.getChildren());

            Collections.sort(children, comparator);

            items.addAll(children);
        }

        // A null or empty query returns every bubble; otherwise names are matched
        // case-insensitively as substrings, e.g. query "WO" keeps "Network".
        if (TextUtils.isEmpty(query)) {
            Collections.sort(items, comparator);
            return items;
        } else {
            List<Bubble> result = new ArrayList<>();

            for (Bubble bubble : items) {
                String name = BubbleUtils.getBubbleName(bubble);

                if (name.toLowerCase().contains(query.toLowerCase())) {
                    result.add(bubble);
                }
            }

            Collections.sort(result, comparator);
            return result;
        }
    }

    @Override
    public SectioningAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected List<Section<Bubble>> getSections() {
        return mAdapter.getSections();
    }

    @Override
    public void setSearchQuery(String query) {
        mAdapter.setSearchQuery(query);
    }

    @Override
    protected void notifyDataChanged() {
        mAdapter.setBubbles(mItems);
    }

    @Override
    protected Map<Integer, String> getIndexes(List<Bubble> list) {
        return BubbleUtils.getGroupStartPositionsSimp(list);
    }

    @Override
    public void onBubbleActionClick(Bubble bubble, BubblesAdapter.BubbleAction action, int sectionIndex, int position) {
        // Only CHECK is handled; other actions do nothing here. Deselecting adds the bubble to
        // mRemovedItems and reselecting takes it out, so a bubble toggled off and on again is not
        // reported as removed.
        switch (action) {
            case CHECK:
                if (mSelectedItems.contains(bubble)) {
                    mSelectedItems.remove(bubble);
                    mRemovedItems.add(bubble);
                } else {
                    mSelectedItems.add(bubble);
                    mRemovedItems.remove(bubble);
                }
                // Only the touched row is rebound, using the section and position the adapter
                // reported.
                mAdapter.notifySectionItemChanged(sectionIndex, position);
                updateSelectedCounter();
                ((DoNotDisturbContactsAndBubblesActivity) getActivity()).updateOkView();
                break;
        }
    }
}
