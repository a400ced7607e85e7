/*
 * Shows a sticky-header sectioned list with an alphabet index overlay and tracks selected and
 * removed items; subclasses supply the data. onCreateView binds the views, installs the subclass
 * adapter and loads items for the host activity's current search query. updateViews and updateView
 * later refill the shared mItems and mIndexes in place and let the subclass push them to its
 * adapter. Tapping an index letter fades the overlay out, then scrolls to that letter's section.
 * Event bus registration lasts from onStart to onStop, and the host activity must be a
 * DoNotDisturbContactsAndBubblesActivity.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SectioningAdapter;
import com.brivirio.messenger.common.ui.StickyHeaderLayoutManager;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.manager.ClipboardManager;
import com.brivirio.messenger.module.contact.IndexAdapter;
import com.brivirio.messenger.module.contact.OnAlphabetOpenListener;
import com.brivirio.messenger.module.contact.OnClickIndexListener;
import com.brivirio.messenger.module.contact.adapter.Section;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Базовый фрагмент списка пузырей
 */
public abstract class BaseBubbleListFragment<T> extends BaseFragment implements OnAlphabetOpenListener {
    private StickyHeaderLayoutManager mLayoutManager;

    private ClipboardManager mClipboardManager;
    protected List<T> mItems = new ArrayList<>();
    /**
     * Insertion order of index entries is kept; the same map instance is given to IndexAdapter, so
     * it is only cleared and refilled, never replaced.
     */
    protected Map<Integer, String> mIndexes = new LinkedHashMap<>();
    protected IndexAdapter mIndexAdapter;

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;

    @Bind(R.id.indexRecycleView)
    protected RecyclerView mAlphabetRecyclerView;

    @Bind(R.id.progressBar)
    protected View mProgressBar;

    @Bind(R.id.emptyView)
    protected View mEmptyView;

    /**
     * Held on the fragment, not the view, so a recreated view shows the overlay again when it was
     * open.
     */
    private boolean mIsAlphabetVisible;

    protected Set<T> mSelectedItems = new HashSet<>();

    protected List<T> mRemovedItems = new ArrayList<>();

    /**
     * Replaces the whole selection with the given items; duplicates in the list collapse into one
     * entry.
     */
    public void setSelectedItems(List<T> items) {
        mSelectedItems.clear();

        mSelectedItems.addAll(items);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bubble_list, container, false);
        ButterKnife.bind(this, view);

        mClipboardManager = getCoreService().getClipboardManager();

        mLayoutManager = new StickyHeaderLayoutManager();
        mLayoutManager.setItemPrefetchEnabled(false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // getAdapter is called here, so subclasses must create their adapter before calling
        // super.onCreateView.
        mRecyclerView.setAdapter(getAdapter());
        mRecyclerView.setItemAnimator(null);

        mIndexAdapter = new IndexAdapter(mIndexes, new OnClickIndexListener() {
            @Override
            public void onContactIndexClick(String character) {
                closeAlphabet(character);
            }
        });
        mAlphabetRecyclerView.setAdapter(mIndexAdapter);
        if (mIsAlphabetVisible) {
            mAlphabetRecyclerView.setVisibility(View.VISIBLE);
        }

        // The initial load uses the host activity's query, so a view recreated during a search
        // shows filtered items.
        updateSelectedCounter();
        updateView(getItems(getSearchQuery()));

        return view;
    }

    @NonNull
    protected String getSearchQuery() {
        DoNotDisturbContactsAndBubblesActivity activity =
                (DoNotDisturbContactsAndBubblesActivity) getActivity();

        return activity.getSearchQuery();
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

    protected void updateSelectedCounter() {
        String title = getString(R.string.contacts_activity_title);

        getActivity().setTitle(title);

        if (StringUtils.isBlank(getSearchQuery())) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Returns true when closing the open alphabet overlay used up the back press, false to let the
     * caller handle it.
     */
    public boolean handleBackPressed() {
        if (mAlphabetRecyclerView.getVisibility() == View.VISIBLE) {
            closeAlphabet(null);
            return true;
        }

        return false;
    }

    /**
     * Fades the overlay over 400 ms and only then hides it as INVISIBLE rather than GONE, because
     * onAlphabetNeedOpen reopens only from INVISIBLE. A null character closes the overlay without
     * scrolling.
     */
    private void closeAlphabet(final String character) {
        mIsAlphabetVisible = false;
        mAlphabetRecyclerView.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        mAlphabetRecyclerView.setVisibility(View.INVISIBLE);

                        if (character != null) {
                            scrollToIndex(character);
                        }
                    }
                });
    }

    /**
     * Adapter positions count items plus two extra rows per earlier section; e.g. with sections A
     * (3 items) and B (2 items), letter C gives 5 + 2 * 2 = 9. A letter with no section leaves the
     * list where it is.
     */
    private void scrollToIndex(String character) {
        int position = 0;
        int sectionIndex = 0;
        for (Section<T> section : getSections()) {
            if (section.alpha.equals(character)) {
                // each preceding section adds a header and a footer row
                mRecyclerView.getLayoutManager().scrollToPosition(position + sectionIndex * 2);
                break;
            }
            position += section.items.size();
            ++sectionIndex;
        }
    }

    @Override
    public void onAlphabetNeedOpen() {
        // Opening is skipped unless the overlay is INVISIBLE, so a repeat request while it is
        // shown does nothing; the fade back to full alpha takes 400 ms.
        if (mAlphabetRecyclerView.getVisibility() == View.INVISIBLE) {
            mIsAlphabetVisible = true;
            mAlphabetRecyclerView.setVisibility(View.VISIBLE);
            mAlphabetRecyclerView.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        }
    }

    public void updateViews(String searchQuery) {
        updateView(getItems(searchQuery));
    }

    /**
     * Items and indexes are cleared before being refilled, so the new list fully replaces the old
     * one; both adapters are then told of the change.
     */
    protected void updateView(List<T> items) {
        mProgressBar.setVisibility(View.GONE);
        mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        mItems.clear();
        mIndexes.clear();
        mItems.addAll(items);
        mIndexes.putAll(getIndexes(items));
        notifyDataChanged();
        mIndexAdapter.notifyDataSetChanged();
    }

    protected abstract SectioningAdapter getAdapter();

    public Set<T> getSelectedItems() {
        return mSelectedItems;
    }

    public List<T> getRemovedItems() {
        return mRemovedItems;
    }

    protected abstract List<T> getItems(String query);

    protected abstract void notifyDataChanged();

    protected abstract Map<Integer, String> getIndexes(List<T> list);

    protected abstract List<Section<T>> getSections();

    public abstract void setSearchQuery(String query);
}
