/*
 * Wraps the single value string of an answer, built empty for a deserializer or directly through
 * the one-argument constructor; toString quotes the value and prints null literally when unset.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;

/**
 * Answer carrying one string under "value", for example the URL of an uploaded file.
 */
public class StringValueResponse implements Serializable {

    private String value;

    public StringValueResponse() {
    }

    public StringValueResponse(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "StringValueResponse{value='" + value + "'}";
    }
}
