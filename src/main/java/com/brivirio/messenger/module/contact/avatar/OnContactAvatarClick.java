/*
 * Callback for an avatar tap, passing the tapped avatar and the views to share in a transition.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.view.View;

import com.brivirio.messenger.module.profile.ProfileAvatar;

import java.util.List;

public interface OnContactAvatarClick {
    void onContactAvatarClick(ProfileAvatar view, List<View> sharedView);
}
