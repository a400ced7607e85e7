/*
 * Serializable avatar record holding an id, an image URL and a main flag, with chaining setters
 * for the URL and the flag.
 */
package com.brivirio.messenger.module.profile;

import java.io.Serializable;

public class ProfileAvatar implements Serializable {

    private String uuid;

    private String avatarUrl;
    private boolean main;

    public ProfileAvatar(String uuid, String avatarUrl, boolean main) {
        this.uuid = uuid;
        this.avatarUrl = avatarUrl;
        this.main = main;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isMain() {
        return main;
    }

    /**
     * Changing the URL changes equals and hashCode, so an instance should not be changed while it
     * sits in a hash-based set or map.
     */
    public ProfileAvatar setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    public ProfileAvatar setMain(boolean main) {
        this.main = main;
        return this;
    }

    /**
     * Equality uses only avatarUrl: two avatars with the same URL but different uuid or main flag
     * compare equal, and so do two with null URLs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileAvatar avatar = (ProfileAvatar) o;

        return avatarUrl != null ? avatarUrl.equals(avatar.avatarUrl) : avatar.avatarUrl == null;
    }

    @Override
    public int hashCode() {
        return avatarUrl != null ? avatarUrl.hashCode() : 0;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
