/*
 * Callback that receives the BucketItem tapped in the bucket grid.
 */
package com.brivirio.messenger.module.gallery;

import com.brivirio.messenger.module.gallery.entity.BucketItem;

public interface OnBucketClickListener {
  void onBucketClick(BucketItem bucketItem);
}
