/*
 * Deserialization target whose items list is returned as stored; it has no default, so it stays
 * null until setItems or a deserializer fills it.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of contacts/exists: the subset of the sent hashes that belong to registered users.
 */
public class HashChecksResult implements Serializable {

    private List<String> items;

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
}
