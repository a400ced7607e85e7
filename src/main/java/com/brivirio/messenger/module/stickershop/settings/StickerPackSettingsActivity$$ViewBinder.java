/*
 * Resolves the recyclerView id in the activity's layout, casts it to RecyclerView and assigns it
 * to mRecyclerView; unbind sets the field back to null. A layout without that id makes the
 * required lookup fail, naming the field in the error.
 */
package com.brivirio.messenger.module.stickershop.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class StickerPackSettingsActivity$$ViewBinder<T extends StickerPackSettingsActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
        target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    }

    @Override public void unbind(T target) {
        target.mRecyclerView = null;
    }
}
