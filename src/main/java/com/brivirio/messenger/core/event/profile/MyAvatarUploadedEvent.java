/*
 * Carries an avatar path string, or an Exception, as a BaseEvent, plus two mutable fields set
 * after construction: a gallery flag and a list of ProfileAvatar. No constructor sets either one,
 * so the flag reads false and the list null until the setters run.
 */
package com.brivirio.messenger.core.event.profile;

import com.brivirio.messenger.core.event.BaseEvent;
import com.brivirio.messenger.module.profile.ProfileAvatar;

import java.util.List;

public class MyAvatarUploadedEvent extends BaseEvent<String> {
    private boolean forGallery;

    public MyAvatarUploadedEvent(String avatarPath) {
        super(avatarPath);
    }

    public MyAvatarUploadedEvent(Exception e) {
        super(e);
    }

    public List<ProfileAvatar> getProfileAvatars() {
        return profileAvatars;
    }

    public void setProfileAvatars(List<ProfileAvatar> profileAvatars) {
        this.profileAvatars = profileAvatars;
    }

    private List<ProfileAvatar> profileAvatars;

    public void setForGallery(boolean forGallery) {
        this.forGallery = forGallery;
    }

    public boolean isForGallery() {
        return forGallery;
    }
}
