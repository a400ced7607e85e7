/*
 * Recycler adapter that shows profile avatars as thumbnails and forwards clicks and long clicks to
 * an optional listener. Every position reports TYPE_AVATAR, so onCreateViewHolder builds
 * ProfileAvatarViewHolder rows and onBindViewHolder loads each avatar's URL through the
 * application's shared image loader. The listener can be set at any time because each click reads
 * it when it happens.
 */
package com.brivirio.messenger.module.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;

import java.util.List;

public class ProfileAvatarAdapter extends ArrayRecyclerAdapter<ProfileAvatar, RecyclerView.ViewHolder> {

    private static final int TYPE_ADD = 0;
    private static final int TYPE_AVATAR = 1;

    private ImageLoader mImageLoader;

    private OnAvatarActionListener mOnAvatarActionListener;

    public ProfileAvatarAdapter(List<ProfileAvatar> items) {
        super(items);

        // The image loader is fetched once from the application object, at construction.
        mImageLoader = BriviRioApplication.getImageLoader();
    }

    public void setOnAvatarActionListener(OnAvatarActionListener onAvatarActionListener) {
        mOnAvatarActionListener = onAvatarActionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_AVATAR:
                View avatarView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_avatar,
                        parent, false);
                return new ProfileAvatarViewHolder(avatarView);
        }
        // Reached only for a view type other than TYPE_AVATAR, which getItemViewType never
        // returns.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_AVATAR;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == TYPE_AVATAR) {

            final ProfileAvatarViewHolder avatarViewHolder = (ProfileAvatarViewHolder)holder;
            // Captured as final so the listeners below report the avatar bound at this moment;
            // rebinding the holder replaces both listeners.
            final ProfileAvatar profileAvatar = getItemAtPosition(position);
            // The image is requested at an ImageSize of 128 by 128 into the holder's avatar view.
            mImageLoader.displayImage(profileAvatar.getAvatarUrl(), avatarViewHolder.avatarView, false,
                    null, new ImageSize(128, 128));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener makes the click do nothing.
                    if (mOnAvatarActionListener != null) {
                        mOnAvatarActionListener.onAvatarClick(profileAvatar);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnAvatarActionListener != null) {
                        // The listener decides whether the long press is consumed; with no
                        // listener it returns false, so the press goes on to normal handling.
                        return mOnAvatarActionListener.onAvatarLongClick(profileAvatar);
                    }
                    return false;
                }
            });
        }
    }
}
