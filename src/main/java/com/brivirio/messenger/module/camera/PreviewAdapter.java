/*
 * Shows MediaItems as thumbnail cells inflated from list_item_camera_preview, whose badge views
 * PreviewViewHolder gets through ButterKnife. Each bind starts an image load of the item path at
 * 256 by 256, falling back to a placeholder drawable on failure. It shows the gif badge when
 * GalleryManager says so and the video badge when the item is a video, and it sends clicks to the
 * Listener. Because holders are recycled, every bind resets badge visibility, the click target and
 * the cell margins.
 */
package com.brivirio.messenger.module.camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.gallery.entity.MediaItem;

import java.util.List;

import org.slf4j.Logger;

class PreviewAdapter extends ArrayRecyclerAdapter<MediaItem, PreviewAdapter.PreviewViewHolder> {
    private static final Logger logger = LoggerProvider.getLogger(PreviewAdapter.class);

    private Context mContext;
    private GalleryManager mGalleryManager;

    /**
     * Read once from resources in the constructor. Small pads the outer side of the first and last
     * cells and the top and bottom of every cell; extra small pads the sides between cells. With
     * three items, position 0 gets left small and right extra small, position 2 the reverse, and
     * position 1 extra small on both sides; a single item takes the position 0 branch.
     */
    private int mPaddingSmall;
    private int mPaddingExtraSmall;

    private Listener mListener;

    /**
     * context must be non-null because its resources are read here, and listener is called on
     * every click.
     */
    public PreviewAdapter(List<MediaItem> photos, Context context, GalleryManager galleryManager, Listener listener) {
        super(photos);
        this.mContext = context;
        this.mPaddingSmall = this.mContext.getResources().getDimensionPixelSize(R.dimen.padding_small);
        this.mPaddingExtraSmall = this.mContext.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
        this.mGalleryManager = galleryManager;
        this.mListener = listener;
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_camera_preview, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PreviewViewHolder holder, int position) {
        final View itemView = holder.itemView;
        final ImageView thumb = holder.thumb;
        final MediaItem image = getItemAtPosition(position);

        // On failure logs the URI and view, then casts the view to ImageView and shows the
        // ic_crop_original_vector drawable instead.
        final ImageLoadingListenerAdapter loadingListener = new ImageLoadingListenerAdapter() {
            @Override
            public void onLoadingFailed(String imageUri, View view) {
                logger.error("preview load failed {}, {}", imageUri, view);
                Drawable resource = AppCompatResources.getDrawable(view.getContext(), R.drawable.ic_crop_original_vector);
                ((ImageView) view).setImageDrawable(resource);
            }
        };

        BriviRioApplication.getImageLoader().displayImage(image.getPath(), thumb, false, loadingListener, new ImageSize(256, 256), true);

        // A fresh click listener per bind captures this position's item, so a recycled cell
        // reports the item it now shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPreviewClick(image);
            }
        });

        // Badges are set to VISIBLE or GONE both ways, since a recycled holder keeps the state of
        // its previous item.
        boolean isGif = mGalleryManager.isGif(image.getPath(), image.getMimeType());
        holder.gif.setVisibility(isGif ? View.VISIBLE : View.GONE);
        holder.video.setVisibility(image.isVideo() ? View.VISIBLE : View.GONE);

        // recycle view item margin settings
        if (position == 0) {
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = this.mPaddingSmall;
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).rightMargin = this.mPaddingExtraSmall;
        } else if (position == getItemCount() - 1) {
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = this.mPaddingExtraSmall;
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).rightMargin = this.mPaddingSmall;
        } else {
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin = this.mPaddingExtraSmall;
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).rightMargin = this.mPaddingExtraSmall;
        }
        ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin = this.mPaddingSmall;
        ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin = this.mPaddingSmall;
    }

    /**
     * Fields are filled by ButterKnife.bind in the constructor, before onBindViewHolder reads
     * them.
     */
    protected class PreviewViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.thumb)
        ImageView thumb;
        @Bind(R.id.gif)
        View gif;
        @Bind(R.id.video)
        View video;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

    }

    public interface Listener {
        void onPreviewClick(MediaItem photo);
    }
}
