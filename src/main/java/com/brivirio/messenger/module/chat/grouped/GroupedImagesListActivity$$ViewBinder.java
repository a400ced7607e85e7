/*
 * Wires GroupedImagesListActivity's mRecyclerView to the recyclerView view: bind looks it up as a
 * required view through the ButterKnife finder and casts it, and unbind nulls the field so the
 * activity stops holding that view.
 */
package com.brivirio.messenger.module.chat.grouped;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class GroupedImagesListActivity$$ViewBinder<T extends GroupedImagesListActivity> implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
        target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    }

    @Override
    public void unbind(T target)
    {
        target.mRecyclerView = null;
    }
}
