/*
 * Runs YouTube searches page by page: a repeated query sends the page token from the previous
 * response, and a new query starts again from the first page. mLoading lets only one request run
 * at a time, and results go to onSearchSuccess before the next token is stored.
 */
package com.brivirio.messenger.module.search;

import androidx.core.util.ObjectsCompat;
import androidx.core.util.Pair;

import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;

import java.util.List;

public class YoutubeSearchFragment extends AbstractMediaSearchFragment {

  /**
   * The page token from the last response is sent with later calls for the same query. It starts as null.
   */
  private String nextPage;

  private String lastQuery;

  @Override
  protected void search(String query) {
    logger.debug("search {}", mLoading);

    // A call made while a request is pending is dropped entirely, even when it carries a new
    // query.
    if (mLoading) {
      return;
    }
    mLoading = true;
    super.search(query);

    // Changing the query resets the token so paging does not continue the old results; for
    // example, searching "cats" twice asks for the second page, and then "dogs" asks for the
    // first.
    if (!ObjectsCompat.equals(query, lastQuery)) {
      nextPage = null;
      lastQuery = query;
    }

    logger.debug("YoutubeSearchFragment search, nextPage {}", nextPage);

    mSearchManager.searchYoutube(query, nextPage, new FacadeCallback<Pair<String, List<SearchItem>>>() {
      @Override
      public void onSuccess(Pair<String, List<SearchItem>> data) {
        onSearchSuccess(data.second);
        nextPage = data.first;
      }

      @Override
      public void onError(Throwable error) {
        error.printStackTrace();
        onSearchFailed(error);
      }
    });
  }
}
