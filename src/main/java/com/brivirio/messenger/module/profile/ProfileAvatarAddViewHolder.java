/*
 * Recycler holder for a single image view that ButterKnife fills from the item layout.
 */
package com.brivirio.messenger.module.profile;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ProfileAvatarAddViewHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.avatarAdd)
    ImageView avatarAddView;

    public ProfileAvatarAddViewHolder(View itemView) {
        super(itemView);
        // Binding in the constructor sets avatarAddView before any adapter uses the holder, and a
        // layout without the id fails here.
        ButterKnife.bind(this, itemView);
    }
}
