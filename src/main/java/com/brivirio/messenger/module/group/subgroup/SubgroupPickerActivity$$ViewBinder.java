/*
 * Binds SubgroupPickerActivity's recycler view, "all" checkbox and two text views by ID. It also
 * attaches a debouncing click listener to the checkbox container that calls
 * addAllCheckBoxContainerClick. This runs when the activity calls ButterKnife.bind(this) in
 * onCreate. unbind clears only the four fields; the container's click listener is not removed.
 */
package com.brivirio.messenger.module.group.subgroup;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class SubgroupPickerActivity$$ViewBinder<T extends SubgroupPickerActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.addAllCheckbox, "field 'mAddAllCheckBox'");
    target.mAddAllCheckBox = finder.castView(view, R.id.addAllCheckbox, "field 'mAddAllCheckBox'");
    view = finder.findRequiredView(source, R.id.subgroupsPickerText, "field 'mText'");
    target.mText = finder.castView(view, R.id.subgroupsPickerText, "field 'mText'");
    view = finder.findRequiredView(source, R.id.subgroupsPickerSubtitle, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.subgroupsPickerSubtitle, "field 'mSubtitle'");
    // The container is looked up only to attach the click handler and is not stored in any field.
    view = finder.findRequiredView(source, R.id.addAllCheckboxContainer, "method 'addAllCheckBoxContainerClick'");
    // DebouncingOnClickListener drops repeat clicks that arrive before the current one finishes,
    // so a fast double tap toggles the "all" checkbox once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addAllCheckBoxContainerClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
    target.mAddAllCheckBox = null;
    target.mText = null;
    target.mSubtitle = null;
  }
}
