/*
 * Serializable privacy settings for a user. They hold one flag for blocking messages from
 * non-contacts and three ContactScope values for who sees last online time, status message and
 * avatar. Every setter returns this, so a whole config can be built in one chained expression, and
 * toString prints all four values for logging.
 */
package com.brivirio.messenger.common.server.response;

import com.brivirio.messenger.common.local.ContactScope;

import java.io.Serializable;

public class UserConfig implements Serializable {

    /* 연락처에 등록되어 있지 않은 사용자의 메시지를 차단할지 허용할지 설정 */
    private boolean blockNotContact;
    /* 마지막 접속 */
    private ContactScope lastOnlineVisibility;
    /* 상태메시지 */
    private ContactScope statusVisibility;
    /* 프로필 사진 */
    private ContactScope avatarVisibility;

    public boolean isBlockNotContact() {
        return blockNotContact;
    }

    public UserConfig setBlockNotContact(boolean blockNotContact) {
        this.blockNotContact = blockNotContact;
        return this;
    }

    /**
     * The three scope fields are object references, so each one stays null until it is set.
     * Readers must allow for null here and in the other two getters.
     */
    public ContactScope getLastOnlineVisibility() {
        return lastOnlineVisibility;
    }

    public UserConfig setLastOnlineVisibility(ContactScope lastOnlineVisibility) {
        this.lastOnlineVisibility = lastOnlineVisibility;
        return this;
    }

    public ContactScope getStatusVisibility() {
        return statusVisibility;
    }

    public UserConfig setStatusVisibility(ContactScope statusVisibility) {
        this.statusVisibility = statusVisibility;
        return this;
    }

    public ContactScope getAvatarVisibility() {
        return avatarVisibility;
    }

    public UserConfig setAvatarVisibility(ContactScope avatarVisibility) {
        this.avatarVisibility = avatarVisibility;
        return this;
    }

    /**
     * Null scopes print as null, which shows which settings were never filled.
     */
    @Override
    public String toString() {
        return "UserConfig{" +
                "blockNotContact=" + blockNotContact +
                ", lastOnlineVisibility=" + lastOnlineVisibility +
                ", statusVisibility=" + statusVisibility +
                ", avatarVisibility=" + avatarVisibility +
                '}';
    }
}
