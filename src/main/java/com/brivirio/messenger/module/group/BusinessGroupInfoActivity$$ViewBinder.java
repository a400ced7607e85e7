/*
 * Connects the business group-info layout's views to the activity's fields and sets up its touch
 * handlers. The avatar image gets both a tap handler and a long-press handler. The full-screen
 * area and the large image inside it share one tap handler, so tapping either closes the enlarged
 * avatar. unbind clears every field that bind set.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BusinessGroupInfoActivity$$ViewBinder<T extends com.brivirio.messenger.module.group.BusinessGroupInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // blurred_image
    view = finder.findRequiredView(source, R.id.blurred_image, "field 'mBlurredImage'");
    target.mBlurredImage = finder.castView(view, R.id.blurred_image, "field 'mBlurredImage'");
    // image
    view = finder.findRequiredView(source, R.id.image, "field 'mGroupImageView', method 'onImageClick', and method 'onImageLongClick'");
    target.mGroupImageView = finder.castView(view, R.id.image, "field 'mGroupImageView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClick();
      }
    });
    // The long-press listener returns the activity's result, which decides whether Android treats
    // the press as consumed and skips the normal click.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onImageLongClick();
      }
    });
    // groupName
    view = finder.findRequiredView(source, R.id.groupName, "field 'mGroupNameView'");
    target.mGroupNameView = finder.castView(view, R.id.groupName, "field 'mGroupNameView'");
    // groupCreated
    view = finder.findRequiredView(source, R.id.groupCreated, "field 'mCreated'");
    target.mCreated = finder.castView(view, R.id.groupCreated, "field 'mCreated'");
    // largeImageArea
    view = finder.findRequiredView(source, R.id.largeImageArea, "field 'mLargeImageArea' and method 'onProfileLargeImageClick'");
    // The field is typed as a plain View, so it is assigned directly without castView.
    target.mLargeImageArea = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileLargeImageClick();
      }
    });
    // profileLargeImage
    view = finder.findRequiredView(source, R.id.profileLargeImage, "field 'mProfileLargeImage' and method 'onProfileLargeImageClick'");
    target.mProfileLargeImage = finder.castView(view, R.id.profileLargeImage, "field 'mProfileLargeImage'");
    // Same handler as the surrounding area, so a tap on the image itself, not only on the margin
    // around it, also hides the overlay.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileLargeImageClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Nulls the six view fields so the activity holds no views after teardown.
    target.mBlurredImage = null;
    target.mGroupImageView = null;
    target.mGroupNameView = null;
    target.mCreated = null;
    target.mLargeImageArea = null;
    target.mProfileLargeImage = null;
  }
}
