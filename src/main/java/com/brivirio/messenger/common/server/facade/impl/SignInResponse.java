/*
 * Deserialization target for confirm-registration with no constructors of its own, so both fields
 * start null until setters or a deserializer fill them.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;

/**
 * Answer of confirm-registration: the generated account password and the user's hash, which is
 * the login for HTTP Basic and XMPP.
 */
public class SignInResponse implements Serializable {

    /**
     * toString is not overridden, so the default object string never prints the password.
     */
    private String password;
    private String hash;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
