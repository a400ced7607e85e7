/*
 * Feeds the picker grid from a mixed list of Sticker and DrawableRes items. getItemViewType maps
 * each item's class to a view type, and onCreateViewHolder inflates the matching holder layout.
 * onBindViewHolder then loads the image and attaches a click handler that hands the item to the
 * Listener.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.utils.StickerUtils;

import java.util.List;

public class ImageDrawAdapter extends ArrayRecyclerAdapter<Object, RecyclerView.ViewHolder> {
    /**
     * View type ids used only inside this adapter; they are separate from DrawImagePickActivity's
     * constants of the same names.
     */
    private static final int TYPE_STICKER = 0;
    private static final int TYPE_DRAWABLE_RES = 1;

    public interface Listener {
        void onItemClick(Object item);
    }

    /**
     * May be null, in which case clicks are dropped.
     */
    private Listener mListener;

    public ImageDrawAdapter(List<Object> dataSet, Listener listener) {
        super(dataSet);
        mListener = listener;
    }

    /**
     * The dataset must hold only Sticker or DrawableRes items; any other class maps to -1.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItemAtPosition(position);
        if (item instanceof Sticker) {
            return TYPE_STICKER;
        } else if (item instanceof DrawableRes) {
            return TYPE_DRAWABLE_RES;
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_STICKER: {
                return new StickerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_sticker, parent, false));
            }
            case TYPE_DRAWABLE_RES: {
                return new DrawableResViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_drawable_res, parent, false));
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, which matches the item type because holders are created per
        // view type.
        if (holder instanceof StickerViewHolder) {
            StickerViewHolder viewHolder = (StickerViewHolder) holder;
            final Sticker sticker = (Sticker) getItemAtPosition(position);

            StickerUtils.loadStickerImage(viewHolder.icon, sticker);

            // The listener is set again on every bind, so a recycled holder reports the item now
            // at its position, captured in the final local.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onItemClick(sticker);
                }
            });
        } else if (holder instanceof DrawableResViewHolder) {
            DrawableResViewHolder viewHolder = (DrawableResViewHolder) holder;
            final DrawableRes drawableRes = (DrawableRes) getItemAtPosition(position);

            // getId supplies the resource id that is passed straight to the ImageView.
            viewHolder.imageView.setImageResource(drawableRes.getId());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onItemClick(drawableRes);
                }
            });
        }
    }
}
