/*
 * Generic wrapper for a response whose data field holds a DataArray of items. It has only a getter
 * and a setter.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import java.io.Serializable;

/**
 * Response объект для списков
 */
public class ResponseItems<T> implements Serializable {

    private DataArray<T> data;

    public DataArray<T> getData() {
        return data;
    }

    public void setData(DataArray<T> data) {
        this.data = data;
    }
}
