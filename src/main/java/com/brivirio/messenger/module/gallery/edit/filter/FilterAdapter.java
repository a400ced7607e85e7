/*
 * Shows one preview cell per filter type, each rendering the same source image through that
 * filter. setUri supplies the image and setSelectedFilterType the marked entry, and each bind
 * reads both, so set them before binding. The setters return the adapter so calls can be chained.
 * On bind, a cell gets a check mark if its type is selected and a click handler that forwards the
 * type to the listener. It also starts a square image load whose callback filters the result.
 */
package com.brivirio.messenger.module.gallery.edit.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.utils.ImageProcessingUtils;

import java.util.List;

public class FilterAdapter extends ArrayRecyclerAdapter<FilterType, FilterViewHolder> {
    private ImageLoader mImageLoader = BriviRioApplication.getImageLoader();
    private String mUri;
    private FilterType mSelectedFilterType;
    /**
     * Preview edge in pixels, taken from the thumb column width dimension and truncated to int. It
     * is used for both width and height.
     */
    private int mSize;
    private FilterTypeActionListener mListener;

    public FilterAdapter(Context context, List<FilterType> data) {
        super(data);
        this.mSize = (int) context.getResources().getDimension(R.dimen.gallery_selected_thumb_column_width);
        // NONE is marked first. setSelectedFilterType does not notify, so cells already shown keep
        // their old mark until they are rebound.
        mSelectedFilterType = FilterType.NONE;
    }

    public FilterAdapter setUri(String uri) {
        this.mUri = uri;
        return this;
    }

    public FilterAdapter setSelectedFilterType(FilterType selectedFilterType) {
        mSelectedFilterType = selectedFilterType;
        return this;
    }

    public FilterAdapter setListener(FilterTypeActionListener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    public void onViewRecycled(FilterViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image_filter,
                parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final FilterViewHolder holder, int position) {
        final FilterType item = getItemAtPosition(position);
        final BrivirioImageView image = holder.image;
        holder.check.setVisibility(item.equals(mSelectedFilterType) ? View.VISIBLE : View.INVISIBLE);
        // The tag records which type this cell last bound, so a late image callback can tell
        // whether the cell has been reused.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onFilterTypeClick(item);
                }
            }
        });

        // Load a preview of the image and show it with this item's filter applied
        mImageLoader.loadImageCenterCrop(mUri, new ImageSize(mSize, mSize), new ImageLoadingListenerAdapter() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                super.onLoadingComplete(imageUri, view, bitmap);
                // Comparing references is enough because each enum constant is a single instance.
                // A mismatch means the cell now shows another type, and the loaded bitmap is
                // dropped.
                if (holder.itemView.getTag() != item) {
                    return;
                }
                // Every bind reloads the source image and runs this item's filter on it. The
                // result goes to the image view captured at bind time, if the cell still shows this item.
                Bitmap filterBitmap = ImageProcessingUtils.get(item).processFilter(bitmap);
                image.setImageBitmap(filterBitmap);
            }
        });
    }
}
