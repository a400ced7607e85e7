/*
 * Avatar callbacks; the long-click result reports whether the press was consumed.
 */
package com.brivirio.messenger.module.profile;

public interface OnAvatarActionListener {
    void onAvatarAddClick();
    void onAvatarClick(ProfileAvatar profileAvatar);
    boolean onAvatarLongClick(ProfileAvatar profileAvatar);
}
