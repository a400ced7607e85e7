/*
 * Fills the view fields of CheckBoxBubbleViewHolder from a row view and clears them again.
 * ButterKnife.bind in the holder's constructor uses bind, which finds each field by resource id
 * and then casts it to the field's type.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class CheckBoxBubbleViewHolder$$ViewBinder<T extends CheckBoxBubbleViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup except contactShortName is optional, so a layout missing one of those ids leaves
   * that field null. divider and groupNameContainer are plain View fields and need no cast.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.avatar, null);
    target.avatarView = finder.castView(view, R.id.avatar, "field 'avatarView'");
    view = finder.findOptionalView(source, R.id.name, null);
    target.nameView = finder.castView(view, R.id.name, "field 'nameView'");
    view = finder.findOptionalView(source, R.id.status, null);
    target.statusView = finder.castView(view, R.id.status, "field 'statusView'");
    view = finder.findOptionalView(source, R.id.divider, null);
    target.dividerView = view;
    view = finder.findOptionalView(source, R.id.contentLayout, null);
    target.contentLayout = finder.castView(view, R.id.contentLayout, "field 'contentLayout'");
    view = finder.findOptionalView(source, R.id.groupNameContainer, null);
    target.groupNameContainer = view;
    view = finder.findOptionalView(source, R.id.groupName, null);
    target.groupName = finder.castView(view, R.id.groupName, "field 'groupName'");
    // This is the one required lookup: a layout without contactShortName makes binding fail
    // instead of leaving the field null.
    view = finder.findRequiredView(source, R.id.contactShortName, "field 'mContactShortNameView'");
    target.mContactShortNameView = finder.castView(view, R.id.contactShortName, "field 'mContactShortNameView'");
    view = finder.findOptionalView(source, R.id.checkbox, null);
    target.checkBoxView = finder.castView(view, R.id.checkbox, "field 'checkBoxView'");
  }

  /**
   * Nulls all nine fields bound above, so the holder no longer refers to the row's views.
   */
  @Override public void unbind(T target) {
    target.avatarView = null;
    target.nameView = null;
    target.statusView = null;
    target.dividerView = null;
    target.contentLayout = null;
    target.groupNameContainer = null;
    target.groupName = null;
    target.mContactShortNameView = null;
    target.checkBoxView = null;
  }
}
