/*
 * Carries a ProfileScope constant as BaseEvent payload, or an Exception in its place; the nested
 * enum defines the five values that payload can take.
 */
package com.brivirio.messenger.core.event.profile;

import com.brivirio.messenger.core.event.BaseEvent;

public class MyProfileUploadedEvent extends BaseEvent<MyProfileUploadedEvent.ProfileScope> {
    public MyProfileUploadedEvent(ProfileScope data) {
        super(data);
    }

    public MyProfileUploadedEvent(Exception e) {
        super(e);
    }

    public enum ProfileScope {
        FULL,
        AVATAR,
        STATUS,
        PUBLIC_KEY,
        AVATAR_INFO
    }
}
