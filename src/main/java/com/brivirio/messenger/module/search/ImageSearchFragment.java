/*
 * Searches Bing for images. A pending request blocks new searches through mLoading. Otherwise the
 * base step resets or keeps the cached list, and searchBing fetches results from the adapter's
 * current item count. Only the list half of the returned pair reaches onSearchSuccess.
 */
package com.brivirio.messenger.module.search;

import androidx.core.util.Pair;

import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;

import java.util.List;

public class ImageSearchFragment extends AbstractMediaSearchFragment {
    @Override
    protected void search(String query) {
        logger.debug("search {}", mLoading);
        if(mLoading){
            return;
        }
        mLoading = true;
        super.search(query);

        logger.debug("ImageSearchFragment search, offset {}", mAdapter.getItemCount());
        mSearchManager.searchBing(query, mAdapter.getItemCount(), new FacadeCallback<Pair<Boolean, List<SearchItem>>>() {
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
