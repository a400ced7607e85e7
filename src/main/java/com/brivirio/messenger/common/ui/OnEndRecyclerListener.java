/*
 * Turns vertical scroll events into hooks for reaching the bottom, nearing the top, scrolling up
 * or down, and approaching the end of the loaded items. Subclasses override the empty hooks, which
 * fire again on every qualifying scroll event, so they must tolerate repeats. The helper checks
 * require a LinearLayoutManager.
 */
package com.brivirio.messenger.common.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OnEndRecyclerListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // At the bottom, onScrollToEnd fires only if the adapter has items. The top check also
        // runs here, so a list short enough to show both ends triggers both loads.
        if (!recyclerView.canScrollVertically(1)) {
            boolean isAdapterEmpty = recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0;
            if (!isAdapterEmpty) {
                onScrollToEnd();
            }

            checkIsFirstItem(recyclerView);
        } else if (dy < 0) {
            checkIsFirstItem(recyclerView);
            onScrolledUp();
        } else if (dy > 0) {
            checkIsNeedLoadMore(recyclerView);
            onScrolledDown();
        }
    }

    protected void onScrolledUp() {
    }

    protected void onScrolledDown() {
    }

    private void checkIsFirstItem(RecyclerView recyclerView) {

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

        // An empty list reports NO_POSITION (-1), which also passes this check.
        if (firstVisibleItemPosition <= 10) onNeedLoadBefore();
    }

    private void checkIsNeedLoadMore(RecyclerView recyclerView) {

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

        if (firstVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition != RecyclerView.NO_POSITION) {
            // Loads more when fewer items remain after the last visible one than the span of
            // visible ones: first 20, last 30 and 38 items give 8 after and 10 before, so it
            // fires.
            int itemsBefore = lastVisibleItemPosition - firstVisibleItemPosition;
            int itemsAfter = recyclerView.getAdapter().getItemCount() - lastVisibleItemPosition;

            if (itemsAfter < itemsBefore) {
                onNeedLoadMore();
            }
        }

    }

    protected void onNeedLoadBefore() {

    }

    protected void onNeedLoadMore() {

    }

    protected void onScrollToEnd() {

    }
}
