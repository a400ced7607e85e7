/*
 * Binds paid sticker packs to settings rows showing icon, title and a visibility checkbox. Every
 * change of a row's checkbox, whether tapped directly or toggled by a tap on the row, is reported
 * to the registered StickerPackListener with that row's pack; the new checked state itself is not
 * passed along.
 */
package com.brivirio.messenger.module.stickershop.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.module.stickershop.pack.StickerPackListener;
import com.brivirio.messenger.module.stickershop.pack.StickerPackSettingsViewHolder;

import java.util.List;

public class StickerPackSettingsAdapter extends ArrayRecyclerAdapter<StickerPack, StickerPackSettingsViewHolder> {

    private StickerPackListener mListener;

    private ImageLoader mImageLoader;

    public StickerPackSettingsAdapter(List<StickerPack> stickerPacks) {
        super(stickerPacks);

        mImageLoader = BriviRioApplication.getImageLoader();
    }

    public void setListener(StickerPackListener listener) {
        mListener = listener;
    }

    @Override
    public StickerPackSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPackSettingsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sticker_pack_settings, parent, false));
    }

    @Override
    public void onBindViewHolder(final StickerPackSettingsViewHolder holder, int position) {
        holder.itemView.getContext();

        final StickerPack stickerPack = getItemAtPosition(position);

        mImageLoader.displayImage(stickerPack.getIconLink(), holder.preview);
        holder.name.setText(stickerPack.getTitle());
        // The old listener is removed before setChecked, otherwise restoring the state of a
        // recycled row could fire the listener of the pack it showed before and report a change
        // the user never made.
        holder.checkbox.setOnCheckedChangeListener(null);
        // A null visibility flag is shown as unchecked.
        holder.checkbox.setChecked(stickerPack.getIsVisible() != null && stickerPack.getIsVisible());
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    mListener.onStickerPackChecked(stickerPack);
                }
            }
        });

        // Tapping anywhere on the row toggles the checkbox, which in turn fires the checked-change
        // listener set above.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkbox.toggle();
            }
        });
    }
}
