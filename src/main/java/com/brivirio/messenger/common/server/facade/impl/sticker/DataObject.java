/*
 * Generic holder for one payload of type T, returned as stored; toString uses the payload's own
 * toString and prints data=null when unset.
 */
package com.brivirio.messenger.common.server.facade.impl.sticker;

import java.io.Serializable;

/**
 * Response объект для одиночных объектов: the payload sits under the "data" field.
 */
public class DataObject<T> implements Serializable {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "DataObject{data=" + data + '}';
    }
}
