/*
 * Feeds a grid of media thumbnails to a RecyclerView. Each bind loads the item's image at 256x256
 * and tags the view with a transition name from SelectionEditActivity.generateTag. It shows the
 * check mark and overlay when the item is in a selection list the caller owns, and routes taps to
 * a listener. The multi-choice flag decides whether a tap toggles selection or opens the item. The
 * selection list is held by reference, so callers must notify the adapter after changing it.
 */
package com.brivirio.messenger.module.gallery;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.gallery.entity.MediaItem;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.List;

public class ThumbAdapter extends ArrayRecyclerAdapter<MediaItem, ThumbAdapter.GalleryViewHolder> {
    /**
     * Click and long-click handlers are attached only if this is set before binding; rows bound
     * while it is null get no handlers.
     */
    private OnMediaItemClickListener mOnMediaItemClickListener;
    /**
     * setSelectedItems stores the given list itself, so additions and removals made elsewhere show
     * up on the next bind.
     */
    private List<MediaItem> mSelectedThumbItems;
    private ImageLoader mImageLoader;
    /**
     * When true, a tap reports onThumbChecked instead of onThumbClick. It is read at click time,
     * so toggling it needs no rebind.
     */
    private boolean isMultiChoiceMode;

    public ThumbAdapter(List<MediaItem> data) {
        super(data);
        mImageLoader = BriviRioApplication.getImageLoader();
    }


    @Override
    public ThumbAdapter.GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_gallery_thumb, parent, false);
        return new GalleryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ThumbAdapter.GalleryViewHolder holder, final int position) {
        final MediaItem thumbItem = getData().get(position);
        if (thumbItem != null) {
            ImageLoadingListenerAdapter listener = new ImageLoadingListenerAdapter() {
                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    Drawable drawable = AppCompatResources.getDrawable(view.getContext(), R.drawable.ic_crop_original_vector);
                    ((ImageView) view).setImageDrawable(drawable);
                }
            };
            mImageLoader.displayImage(thumbItem.getPath(), holder.mThumbView, false, listener, new ImageSize(256, 256), true);

            // The same string serves as both the shared-element transition name and the view tag,
            // tying this view to its item for the screen opened by a tap.
            String transitionName = SelectionEditActivity.generateTag(thumbItem);
            ViewCompat.setTransitionName(holder.mThumbView, transitionName);
            holder.mThumbView.setTag(transitionName);
            holder.mThumbView.setLegacyVisibilityHandlingEnabled(true);
        }

        // With no selection list, the check mark and overlay keep whatever visibility the recycled
        // view last had.
        if (mSelectedThumbItems != null) {
            // contains uses MediaItem.equals, so an equal item from another list also counts as
            // selected.
            boolean selected = mSelectedThumbItems.contains(thumbItem);
            holder.checkView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            holder.blackoutView.setVisibility(!selected ? View.INVISIBLE : View.VISIBLE);
        }
        if (mOnMediaItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMultiChoiceMode) {
                        mOnMediaItemClickListener.onThumbChecked(thumbItem, position);
                    } else {
                        // Passes the thumbnail as the only shared view for the transition that
                        // follows the tap.
                        mOnMediaItemClickListener.onThumbClick(thumbItem, position, Collections.singletonList((View) holder.mThumbView));
                    }

                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnMediaItemClickListener.onThumbLongClick(thumbItem, position);
                    // Returning true consumes the long press so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    public void setListener(OnMediaItemClickListener listener) {
        mOnMediaItemClickListener = listener;
    }


    public void setSelectedItems(List<MediaItem> selectedItems) {
        this.mSelectedThumbItems = selectedItems;
    }


    public void setMultiChoiceModeEnabled(boolean yesNo) {
        isMultiChoiceMode = yesNo;
    }


    public boolean isMultiChoiceModeEnabled() {
        return isMultiChoiceMode;
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.thumb)
        SimpleDraweeView mThumbView;
        @Bind(R.id.check)
        View checkView;
        @Bind(R.id.blackout)
        View blackoutView;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            // Fills the three annotated fields from itemView through the matching view binder.
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void clear() {
        // Clears the shared selection list itself, so the caller's list is emptied too.
        mSelectedThumbItems.clear();
        setData(null);
    }
}
