/*
 * Searches Giphy. While mLoading is set, search does nothing; otherwise it marks loading, runs the
 * base step, which may clear the list for a new query, and requests results from searchGiphy,
 * offset by the adapter's item count. Both callbacks end in base handlers that clear mLoading.
 */
package com.brivirio.messenger.module.search;

import androidx.core.util.Pair;

import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;

import java.util.List;

public class GifSearchFragment extends AbstractMediaSearchFragment {
    @Override
    protected void search(String query) {
        logger.debug("search {}", mLoading);
        if(mLoading){
            return;
        }
        mLoading = true;
        super.search(query);
        logger.debug("GifSearchFragment search, offset {}", mAdapter.getItemCount());
        mSearchManager.searchGiphy(query, mAdapter.getItemCount(), new FacadeCallback<Pair<Boolean, List<SearchItem>>>() {
            @Override
            public void onSuccess(Pair<Boolean, List<SearchItem>> searchItems) {
                onSearchSuccess(searchItems.second);
            }

            @Override
            public void onError(Throwable e) {
                onSearchFailed(e);
            }
        });
    }
}
