/*
 * Wires a bucket row's views into a BucketViewHolder: bind looks up the image, name and media-icon
 * views by id in source and assigns them to the holder's fields, and unbind clears those fields
 * again.
 */
package com.brivirio.messenger.module.gallery;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BucketAdapter$BucketViewHolder$$ViewBinder<T extends BucketAdapter.BucketViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is not in source, and the quoted text names the field in
    // the error it raises.
    view = finder.findRequiredView(source, R.id.bucketImage, "field 'bucketImageView'");
    target.bucketImageView = finder.castView(view, R.id.bucketImage, "field 'bucketImageView'");
    view = finder.findRequiredView(source, R.id.bucketName, "field 'bucketNameView'");
    target.bucketNameView = finder.castView(view, R.id.bucketName, "field 'bucketNameView'");
    view = finder.findRequiredView(source, R.id.mediaIcon, "field 'mediaIconView'");
    target.mediaIconView = finder.castView(view, R.id.mediaIcon, "field 'mediaIconView'");
  }

  @Override 
  public void unbind(T target) {
    target.bucketImageView = null;
    target.bucketNameView = null;
    target.mediaIconView = null;
  }
}
