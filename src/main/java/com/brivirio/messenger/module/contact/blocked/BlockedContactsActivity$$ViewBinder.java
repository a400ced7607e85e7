/*
 * Copies four views found by id in the source into the activity's fields and hooks the add-contact
 * view's click to onAddContactViewClick; unbind clears those same fields. bind has to run before
 * the activity touches any of these views, and onCreate calls it right after setContentView.
 */
package com.brivirio.messenger.module.contact.blocked;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BlockedContactsActivity$$ViewBinder<T extends BlockedContactsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description if the id is absent, and castView
    // checks the view's type, so a layout mismatch shows up at bind time.
    target.mRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'"), R.id.recyclerView, "field 'mRecyclerView'");
    target.mAlphabetRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.indexRecycleView, "field 'mAlphabetRecyclerView'"), R.id.indexRecycleView, "field 'mAlphabetRecyclerView'");
    view = (View) finder.findRequiredView(source, R.id.addContact, "field 'mAddContactView' and method 'onAddContactViewClick'");
    target.mAddContactView = view;
    // The debouncing listener ignores a tap that arrives before the previous one has been handled,
    // so a quick burst of taps opens the picker once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddContactViewClick();
      }
    });
    target.mEmptyView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.emptyView, "field 'mEmptyView'"), R.id.emptyView, "field 'mEmptyView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mAlphabetRecyclerView = null;
    target.mAddContactView = null;
    target.mEmptyView = null;
  }
}
