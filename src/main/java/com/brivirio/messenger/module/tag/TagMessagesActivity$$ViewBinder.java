/*
 * Wires the activity's list and search widgets from its inflated layout. bind looks up each view
 * by id, fails if either one is absent, casts it and stores it in the activity's field. unbind
 * clears both fields so the activity no longer holds the views.
 */
package com.brivirio.messenger.module.tag;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

public class TagMessagesActivity$$ViewBinder<T extends TagMessagesActivity>  implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mRecyclerView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'"), R.id.recyclerView, "field 'mRecyclerView'");
        target.mSearchView = (MaterialSearchView) finder.castView((View) finder.findRequiredView(source, R.id.search_view, "field 'mSearchView'"), R.id.search_view, "field 'mSearchView'");
    }

    @Override
    public void unbind(T target) {
        // Clears both references set in bind.
        target.mRecyclerView = null;
        target.mSearchView = null;
    }
}
