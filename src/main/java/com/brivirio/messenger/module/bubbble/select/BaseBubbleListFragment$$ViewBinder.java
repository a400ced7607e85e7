/*
 * Binds BaseBubbleListFragment's four view fields to views looked up by id in the inflated layout,
 * and clears them again on unbind.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BaseBubbleListFragment$$ViewBinder<T extends BaseBubbleListFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView receives the field description for its error message when a view is
        // absent; castView converts the two list views to RecyclerView.
        target.mRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'"), R.id.recyclerView, "field 'mRecyclerView'");
        target.mAlphabetRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.indexRecycleView, "field 'mAlphabetRecyclerView'"), R.id.indexRecycleView, "field 'mAlphabetRecyclerView'");
        target.mProgressBar = (View) finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mEmptyView = (View) finder.findRequiredView(source, R.id.emptyView, "field 'mEmptyView'");
    }

    @Override
    public void unbind(T target) {
        // Nulling the fields drops the fragment's references to the old view hierarchy.
        target.mRecyclerView = null;
        target.mAlphabetRecyclerView = null;
        target.mProgressBar = null;
        target.mEmptyView = null;
    }
}
