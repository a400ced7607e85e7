/*
 * Holds one matched pair from account/contacts, built field by field through the no-argument
 * constructor and setters or in one step with the two-argument constructor.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;

/**
 * One registered number found by account/contacts: the phone number as sent and the user's hash
 * (username).
 */
public class PhoneChecksItem implements Serializable {

    private String phoneNumber;
    /**
     * Holds the hash, not a display name, despite the field name.
     */
    private String username;

    public PhoneChecksItem() {
    }

    public PhoneChecksItem(String phoneNumber, String username) {
        this.phoneNumber = phoneNumber;
        this.username = username;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
