package com.brivirio.messenger.module.profile;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.R;

/**
 * One avatar of the profile's avatar list (list_item_profile_avatar).
 */
public class ProfileAvatarViewHolder extends RecyclerView.ViewHolder {

    ImageView avatarView;

    public ProfileAvatarViewHolder(View itemView) {
        super(itemView);
        avatarView = (ImageView) itemView.findViewById(R.id.avatar);
    }
}
