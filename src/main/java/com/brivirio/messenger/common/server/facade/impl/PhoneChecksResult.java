/*
 * Holds phone-number and username pairs and looks up one side from the other. A lookup returns the
 * first matching item's value, or null when items, the argument or a match is missing.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;
import java.util.List;

public class PhoneChecksResult implements Serializable {

    private List<PhoneChecksItem> items;

    public List<PhoneChecksItem> getItems() {
        return items;
    }

    public void setItems(List<PhoneChecksItem> items) {
        this.items = items;
    }

    /**
     * Returns the username of the first item whose phone number equals phoneNumber; it locks on
     * this.
     */
    public synchronized String findHash(String phoneNumber) {
        if(items == null || phoneNumber == null) {
            return null;
        }
        for (PhoneChecksItem item : items) {
            if(phoneNumber.equals(item.getPhoneNumber())) {
                return item.getUsername();
            }
        }
        return null;
    }

    /**
     * Reverse of findHash: compares hash with each username and returns that item's phone number.
     */
    public synchronized String findPhone(String hash) {
        if(items == null || hash == null) {
            return null;
        }
        for (PhoneChecksItem item : items) {
            if(hash.equals(item.getUsername())) {
                return item.getPhoneNumber();
            }
        }
        return null;
    }
}
