/*
 * Binds a list of ApiSticker items to preview rows. Each row's icon is loaded from the sticker's
 * icon link through the application-wide image loader, and the sticker itself is attached to the
 * icon view so code holding only that view can recover the sticker behind it.
 */
package com.brivirio.messenger.module.stickershop.pack.preview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiSticker;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;

import java.util.List;

public class StickerPreviewAdapter extends ArrayRecyclerAdapter<ApiSticker, StickerPreviewViewHolder> {

    private ImageLoader mImageLoader;

    public StickerPreviewAdapter(List<ApiSticker> data) {
        super(data);

        mImageLoader = BriviRioApplication.getImageLoader();
    }

    @Override
    public StickerPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPreviewViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_sticker_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(StickerPreviewViewHolder previewViewHolder, int position) {
        ApiSticker apiSticker = getItemAtPosition(position);

        mImageLoader.displayImage(apiSticker.getIconLink(), previewViewHolder.icon);
        // The sticker is stored under the R.string.emoji_item key rather than as the plain tag, so
        // any untagged or differently keyed data on the view stays untouched.
        previewViewHolder.icon.setTag(R.string.emoji_item, apiSticker);
    }
}
