/*
 * Serializable answer to the pack ownership query, pairing a username with whether that user has
 * the pack. Setters return this, so calls can be chained.
 */
package com.brivirio.messenger.common.server.response;

import java.io.Serializable;

public class HasPack implements Serializable {

    private String username;
    private boolean hasPack;

    public String getUsername() {
        return username;
    }

    public HasPack setUsername(String username) {
        this.username = username;
        return this;
    }

    public boolean isHasPack() {
        return hasPack;
    }

    public HasPack setHasPack(boolean hasPack) {
        this.hasPack = hasPack;
        return this;
    }
}
