/*
 * Shows wallpaper thumbnails in a RecyclerView, where each item is either an Integer drawable
 * resource ID or a String image URL. onBindViewHolder loads the thumbnail through Fresco according
 * to the item's type. If a listener was set, it reports clicks with the raw item, so the receiver
 * can branch on the same two types.
 */
package com.brivirio.messenger.module.gallery.wallpaper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class WallpapersAdapter extends ArrayRecyclerAdapter<Object, WallpapersAdapter.WallpaperViewHolder> {

    // region Variables

    private WallpapersClickListener mListener;

    // endregion

    // region Constructors

    public WallpapersAdapter(List<Object> wallpapers) {
        super(wallpapers);
    }

    // endregion

    // region Overrides of ArrayRecyclerAdapter

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_gallery_wallpaper, parent, false);
        return new WallpaperViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WallpaperViewHolder holder, int position) {
        final Object wallpaper = getItemAtPosition(position);
        // Local wallpapers are drawable resource IDs and load as Fresco resource requests; remote
        // ones are URL strings that are turned into a URI first.
        if (wallpaper instanceof Integer) {
            int wallpaperResource = (int) wallpaper;
            // The tiled background is previewed by its pattern
            if (wallpaperResource == R.drawable.bg_chat_tiled) {
                // Only the thumbnail swaps resources here; a click still reports the original
                // bg_chat_tiled ID, because wallpaper itself is unchanged.
                wallpaperResource = R.drawable.pattern_message_bg;
            }
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(wallpaperResource).build())
                    .build();
            holder.wallpaperThumb.setController(controller);
        } else if (wallpaper instanceof String) {
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(ImageUtil.getUriForString((String) wallpaper)).build())
                    .build();
            holder.wallpaperThumb.setController(controller);
        }

        // The listener is checked at bind time, so setListener must run before items are bound;
        // the fragment calls it before setAdapter. The click handler captures this item, and
        // rebinding a recycled holder replaces the handler.
        if (mListener != null) {
            holder.wallpaperThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onWallpaperClick(wallpaper);
                }
            });
        }
    }

    // endregion

    // region Public methods

    public void setListener(WallpapersClickListener listener) {
        mListener = listener;
    }

    // endregion

    // region ViewHolders

    class WallpaperViewHolder extends RecyclerView.ViewHolder {

        // region UI

        @Bind(R.id.thumb)
        SimpleDraweeView wallpaperThumb;

        // endregion

        // region Constructors

        public WallpaperViewHolder(View itemView) {
            super(itemView);
            // Fills wallpaperThumb from the inflated item view through the generated view binder.
            ButterKnife.bind(this, itemView);
        }

        // endregion
    }

    // endregion
}
