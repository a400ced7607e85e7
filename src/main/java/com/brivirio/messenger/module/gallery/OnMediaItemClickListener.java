/*
 * Callbacks for a media thumbnail: checking it, tapping it along with its related views, and
 * long-pressing it, each passing the item's position.
 */
package com.brivirio.messenger.module.gallery;

import android.view.View;

import com.brivirio.messenger.module.gallery.entity.MediaItem;

import java.util.List;

public interface OnMediaItemClickListener {
  void onThumbChecked(MediaItem mediaItem, int position);

  void onThumbClick(MediaItem mediaItem, int position, List<View> views);

  void onThumbLongClick(MediaItem mediaItem, int position);
}
