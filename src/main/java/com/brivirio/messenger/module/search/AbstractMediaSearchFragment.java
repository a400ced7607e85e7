/*
 * Provides the base fragment for paged media search tabs that show results in a grid. Results and
 * the last query are cached in a static map keyed by the concrete class's simple name, so a
 * recreated tab reuses its earlier list as adapter data. A search starts when the view is created
 * or the tab becomes visible and the activity's query is non-blank and differs from the cached
 * one, and again when scrolling reaches the end. Subclasses override search to guard on mLoading,
 * call super and request the next page, reporting back through onSearchSuccess or onSearchFailed.
 */
package com.brivirio.messenger.module.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.ui.OnEndRecyclerListener;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.manager.SearchManager;
import com.brivirio.messenger.module.gallery.GalleryItemDecoration;
import com.brivirio.messenger.module.search.viewer.MediaSearchViewerActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public abstract class AbstractMediaSearchFragment extends BaseFragment implements SearchItemClickListener {
    /**
     * Static, so cached results outlive fragment instances; all access goes through findRecent,
     * which synchronizes on this map.
     */
    private static final HashMap<String, SearchResult> recentItems = new HashMap<>();

    protected SearchManager mSearchManager;
    protected MediaSearchAdapter mAdapter;

    @Bind(R.id.recyclerView)
    protected RecycleViewAutoFit mRecyclerView;

    @Bind(R.id.progressBar)
    ContentLoadingProgressBar mProgressBar;

    private boolean mIsVisibleToUser;

    protected boolean mLoading;

    private List<SearchItem> mSelectedItems;

    /**
     * Returns the cache entry for the key, creating and storing an empty one on first use, so
     * callers never receive null.
     */
    protected SearchResult findRecent(String type){
        synchronized (recentItems){
            SearchResult ret = recentItems.get(type);
            if(ret == null){
                ret = new SearchResult();
                recentItems.put(type, ret);
            }
            return ret;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchManager = getCoreService().getSearchManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_search, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MediaSearchActivity ma = (MediaSearchActivity) getActivity();
        // The same selection list from MediaSearchActivity is handed to the adapter and to the
        // viewer activity.
        mSelectedItems = MediaSearchActivity.getItemsToSend();
        // The cached items list is passed as the adapter's data, so a recreated tab shows earlier
        // results without a new request.
        mAdapter = new MediaSearchAdapter(findRecent(getClass().getSimpleName()).items, mSelectedItems, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.GRID);
        mRecyclerView.addItemDecoration(new GalleryItemDecoration());
        mRecyclerView.addOnScrollListener(new OnEndRecyclerListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            protected void onNeedLoadBefore() {
            }

            @Override
            protected void onNeedLoadMore() {
                MediaSearchActivity activity = (MediaSearchActivity) getActivity();
                if (activity != null) {
                    String query = activity.getQuery();
                    search(query);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        mRecyclerView.setItemAnimator(new SlideInUpAnimator());
        updateView();
        MediaSearchActivity activity = (MediaSearchActivity) getActivity();
        if (activity != null) {
            String query = activity.getQuery();
            String recentQuery = findRecent(getClass().getSimpleName()).query;
            // Searching only for a non-blank query that differs from the cached one means
            // returning to a tab with the same query keeps its results instead of refetching them.
            boolean notEquals = StringUtils.isNotBlank(query) && !query.equals(recentQuery);
            logger.debug("onViewCreated activity non null notEquals {}", notEquals);
            if (notEquals) {
                search(query);
            }
        }
    }

    /**
     * Shared first step of every subclass search. A new non-blank query clears the cached items,
     * so the next offset starts at 0. The same query keeps them, so the next page is appended. For
     * example, after 20 results for "cat", searching "dog" clears the list (offset 0), while "cat"
     * again gives offset 20. The query is stored even when it is blank.
     */
    protected void search(String query){
        SearchResult sr = findRecent(getClass().getSimpleName());
        String recentQuery = findRecent(getClass().getSimpleName()).query;
        boolean notEquals = StringUtils.isNotBlank(query) && !query.equals(recentQuery);
        if(notEquals){
            sr.items.clear();
            updateView();
        }
        sr.query = query;
        // The null check covers searches started while no view is bound.
        if(mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The hint can arrive before the view exists, so the refresh and search run here only when
     * getView is non-null; otherwise onViewCreated performs the same check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;

        if (isVisibleToUser) {
            if (getView() != null) {
                logger.debug("setUserVisibleHint {}", true);
                updateView();
                MediaSearchActivity activity = (MediaSearchActivity) getActivity();

                if (activity != null) {
                    String query = activity.getQuery();
                    String recentQuery = findRecent(getClass().getSimpleName()).query;
                    boolean notEquals = StringUtils.isNotBlank(query) && !query.equals(recentQuery);
                    logger.debug("setUserVisibleHint activity non null notEquals {}", notEquals);
                    if (notEquals) {
                        search(query);
                    }
                }
            }
        }
    }

    protected void updateView() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends a page to the adapter's list and notifies only the inserted range; for example, 20
     * old items plus 10 new gives notifyItemRangeInserted(20, 10). An empty page shows a not-found
     * toast instead. mLoading is cleared on both paths so the next search can run.
     */
    protected void onSearchSuccess(List<SearchItem> newData) {
        mProgressBar.setVisibility(View.INVISIBLE);
        List<SearchItem> old = mAdapter.getData();
        logger.debug("onSearchSuccess new data {}, total data before {}", newData.size(), old.size());
        if(newData == null || newData.size() == 0) {
            mLoading = false;
            Toast.makeText(getContext(), R.string.not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        int oldSize = old.size();
        old.addAll(newData);
        int newSize = old.size();
        mAdapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
        mLoading = false;
    }

    /**
     * Clearing mLoading lets a later scroll or query start a new request.
     */
    protected void onSearchFailed(Throwable e) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mLoading = false;
    }

    @Override
    public void onItemClick(SearchItem searchItem, int index) {
        // Items whose source is "youtube" open their URL in a browser; all others open the viewer
        // at the clicked index, with the full result list and the selection.
        if (searchItem.getSource().equals("youtube")) {
            AndroidUtil.viewInBrowser(getContext(), searchItem.getUrl());
        }
        else {
            MediaSearchViewerActivity.start(mAdapter.getData(), mSelectedItems, index, getActivity());
        }
    }

    @Override
    public void onItemSelectClick(SearchItem searchItem, int index) {
        ((MediaSearchActivity) getActivity()).onItemToggle(searchItem);
        // Only the toggled cell is redrawn, to show its new selection state.
        mAdapter.notifyItemChanged(index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for the viewer request is passed on unchanged and closes the search activity.
        if (resultCode == Activity.RESULT_OK && requestCode == MediaSearchViewerActivity.REQUEST_CODE_MEDIA_SEARCH_VIEWER) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Per-tab cache entry: the last query run and the results gathered for it across pages.
     */
    private class SearchResult {
        String query;
        List<SearchItem> items = new ArrayList<>();
    }
}
