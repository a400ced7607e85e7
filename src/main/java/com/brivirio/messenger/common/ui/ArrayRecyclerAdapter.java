/*
 * Base RecyclerView adapter backed by a List that subclasses bind into view holders. It keeps the
 * list by reference and calls notifyDataSetChanged after each change it makes.
 */
package com.brivirio.messenger.common.ui;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ArrayRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<T> mData;

    public ArrayRecyclerAdapter(List<T> data) {
        mData = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before data arrives.
        return mData != null ? mData.size() : 0;
    }

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    public T getItemAtPosition(int position) {
        return mData != null ? mData.get(position) : null;
    }

    /**
     * Works on the held list in place, so that list must be non-null and modifiable. The same
     * applies to clearAndAddItems.
     */
    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void clearAndAddItems(List<T> stickerPacks) {
        mData.clear();

        if (stickerPacks != null)
            mData.addAll(stickerPacks);

        notifyDataSetChanged();
    }
}
