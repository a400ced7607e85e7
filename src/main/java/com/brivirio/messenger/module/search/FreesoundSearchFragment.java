/*
 * Searches Freesound. search returns at once while a request is pending; otherwise it sets
 * mLoading, lets the base class reset or keep the cached list, then calls searchFreeSound with the
 * adapter's item count as the offset. Only the list half of the returned pair is used.
 */
package com.brivirio.messenger.module.search;

import androidx.core.util.Pair;

import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;

import java.util.List;

public class FreesoundSearchFragment extends AbstractMediaSearchFragment {
    @Override
    protected void search(String query){
        logger.debug("search {}", mLoading);
        if(mLoading){
            return;
        }
        mLoading = true;
        // This must run before the offset is read, because it may clear the list and so reset the
        // offset to 0.
        super.search(query);
        logger.debug("FreesoundSearchFragment search, offset {}", mAdapter.getItemCount());
        mSearchManager.searchFreeSound(query, mAdapter.getItemCount(), new FacadeCallback<Pair<Boolean, List<SearchItem>>>() {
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
