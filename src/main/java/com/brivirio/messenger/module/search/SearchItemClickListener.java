/*
 * Callbacks for taps on a search result, one for the item itself and one for its select control,
 * each with the item and its adapter position.
 */
package com.brivirio.messenger.module.search;

import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;

public interface SearchItemClickListener {
  void onItemClick(SearchItem item, int position);
  void onItemSelectClick(SearchItem item, int position);
}
