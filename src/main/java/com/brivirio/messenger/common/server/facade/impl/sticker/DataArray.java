/*
 * Generic holder whose items value has type T and is returned as stored; it stays null until
 * setItems or a deserializer sets it.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import java.io.Serializable;

/**
 * The "data" part of a list answer. T is the list type, whose elements sit under "items".
 */
public class DataArray<T> implements Serializable {

    private T items;

    public T getItems() {
        return items;
    }

    public void setItems(T items) {
        this.items = items;
    }
}
