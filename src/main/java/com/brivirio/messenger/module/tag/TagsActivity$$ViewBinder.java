/*
 * Connects the views of TagsActivity's layout to its fields, and clears them again. bind looks up
 * each of five ids and casts the view where the field is narrower than View, as for the
 * RecyclerView and the nav bar ViewGroup. unbind sets the same five fields back to null.
 */
package com.brivirio.messenger.module.tag;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

/** Generated class from Butter Knife. Do not modify! */
public class TagsActivity$$ViewBinder<T extends com.brivirio.messenger.module.tag.TagsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the source, and it uses the quoted field
    // description in that error message.
    view = finder.findRequiredView(source, R.id.recyclerTags, "field 'mRecyclerTags'");
    target.mRecyclerTags = finder.castView(view, R.id.recyclerTags, "field 'mRecyclerTags'");
    view = finder.findRequiredView(source, R.id.nav_bar_circle, "field 'mNavBarCircle'");
    target.mNavBarCircle = view;
    view = finder.findRequiredView(source, R.id.bottomMenu, "field 'mBottomMenu'");
    target.mBottomMenu = view;
    view = finder.findRequiredView(source, R.id.nav_bar_container, "field 'mNavBarContainer'");
    target.mNavBarContainer = finder.castView(view, R.id.nav_bar_container, "field 'mNavBarContainer'");
    view = finder.findRequiredView(source, R.id.bottom_container, "field 'mBottomContainer'");
    target.mBottomContainer = view;
  }

  @Override public void unbind(T target) {
    target.mRecyclerTags = null;
    target.mNavBarCircle = null;
    target.mBottomMenu = null;
    target.mNavBarContainer = null;
    target.mBottomContainer = null;
  }
}
