/*
 * Fills the four view fields of SubgroupViewHolder by view ID when ButterKnife.bind runs in the
 * holder's constructor. findRequiredView fails with the given field description if an ID is absent
 * from the row layout. castView converts the found view to each field's declared type. unbind
 * drops the same four references, so the holder stops pointing at its views.
 */
package com.brivirio.messenger.module.group.subgroup;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class SubgroupAdapter$SubgroupViewHolder$$ViewBinder<T extends SubgroupAdapter.SubgroupViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If R.id.avatar is missing from list_item_subgroup, this fails and names avatarView in the
    // message rather than leaving the field null.
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarView'");
    target.avatarView = finder.castView(view, R.id.avatar, "field 'avatarView'");
    view = finder.findRequiredView(source, R.id.shortName, "field 'shortNameView'");
    target.shortNameView = finder.castView(view, R.id.shortName, "field 'shortNameView'");
    view = finder.findRequiredView(source, R.id.name, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.name, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.checkbox, "field 'checkBox'");
  }

  @Override
  public void unbind(T target) {
    // Only the bound fields are cleared; the row view itself is left untouched.
    target.avatarView = null;
    target.shortNameView = null;
    target.nameView = null;
    target.checkBox = null;
  }
}
