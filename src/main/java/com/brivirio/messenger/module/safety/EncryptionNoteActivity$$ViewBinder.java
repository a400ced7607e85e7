/*
 * Finds the two ImageViews that EncryptionNoteActivity marks with @Bind by their ids, casts them
 * and stores them in its fields, and unbind clears both fields again.
 */
package com.brivirio.messenger.module.safety;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class EncryptionNoteActivity$$ViewBinder<T extends EncryptionNoteActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails when an id is missing from the layout, and the description string
    // names the field in that error.
    View view;
    view = finder.findRequiredView(source, R.id.verifiedOrange, "field 'mVerifiedOrange'");
    target.mVerifiedOrange = (ImageView) finder.castView(view, R.id.verifiedOrange, "field 'mVerifiedOrange'");
    view = finder.findRequiredView(source, R.id.verifiedGreen, "field 'mVerifiedGreen'");
    target.mVerifiedGreen = (ImageView) finder.castView(view, R.id.verifiedGreen, "field 'mVerifiedGreen'");
  }

  @Override
  public void unbind(T target) {
    target.mVerifiedOrange = null;
    target.mVerifiedGreen = null;
  }
}
