/*
 * Lists the chosen media items as thumbnail cells, with one extra add cell after the last item.
 * getItemViewType picks the cell kind by comparing the position with the data size, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder loads the thumbnail, shows the
 * check mark only on the cell at mSelectedItemPos and attaches click handlers. selectItem moves
 * the mark and rebinds every cell. Both listeners should be set before cells bind, because each
 * bind reads them at that moment.
 */
package com.brivirio.messenger.module.gallery.edit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.OnItemPositionClickListener;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;
import com.brivirio.messenger.module.gallery.entity.ThumbItem;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SelectedThumbAdapter extends ArrayRecyclerAdapter<FullMediaItem, RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_THUMB = 0;
    private static final int VIEW_TYPE_ADD = 1;
    private OnItemPositionClickListener<ThumbItem> mListener;
    /**
     * Position of the marked cell. It starts at 0, so the first thumbnail is marked until
     * selectItem is called.
     */
    private int mSelectedItemPos;
    private View.OnClickListener mAddClickListener;

    public SelectedThumbAdapter(List<FullMediaItem> data) {
        super(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Stays null for any view type other than the two constants, but getItemViewType only
        // returns those two.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_THUMB:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gallery_selected_thumb, parent, false);
                holder = new SelectedThumbViewHolder(view);
                break;
            case VIEW_TYPE_ADD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gallery_add_thumb, parent, false);
                holder = new AddThumbViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SelectedThumbViewHolder) {
            final FullMediaItem fullMediaItem = getData().get(position);
            final SelectedThumbViewHolder thumbViewHolder = (SelectedThumbViewHolder) holder;

            // A null entry skips the image load but still gets its check mark and click handler.
            if (null != fullMediaItem) {
                // Asks for the image to be decoded within 256 by 256 for the small cell.
                BriviRioApplication.getImageLoader().displayImage(fullMediaItem.getFullPath(), thumbViewHolder.mThumbView, false, null, new ImageSize(256, 256), true);
            }

            boolean isSelected = position == mSelectedItemPos;
            thumbViewHolder.checkView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

            if (null != mListener) {
                // The handler captures the item and position of this bind, and those are the
                // values the listener receives.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(fullMediaItem, position);
                    }
                });
            }
        } else if (holder instanceof AddThumbViewHolder) {
            holder.itemView.setOnClickListener(mAddClickListener);
        }
    }

    public void setListener(OnItemPositionClickListener listener) {
        mListener = listener;
    }

    // One extra trailing cell for the "add" button
    @Override
    public int getItemCount() {
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 items, positions 0 to 2 give VIEW_TYPE_THUMB and position 3, the extra cell
        // counted by getItemCount, gives VIEW_TYPE_ADD.
        return position < getData().size() ? VIEW_TYPE_THUMB : VIEW_TYPE_ADD;
    }

    public void selectItem(int selectedItemPos) {
        mSelectedItemPos = selectedItemPos;
        // Rebinds every cell so the old mark is hidden and the new one shown. The position is not
        // checked against the data size.
        notifyDataSetChanged();
    }

    public void setAddClickListener(View.OnClickListener mAddClickListener) {
        this.mAddClickListener = mAddClickListener;
    }

    class AddThumbViewHolder extends RecyclerView.ViewHolder {
        public AddThumbViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class SelectedThumbViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.thumb)
        SimpleDraweeView mThumbView;
        @Bind(R.id.check)
        View checkView;

        public SelectedThumbViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
