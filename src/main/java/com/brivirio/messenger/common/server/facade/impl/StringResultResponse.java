/*
 * Wraps the single result string of an answer; result stays null until setResult is called, and
 * toString quotes it, printing null literally when unset.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;

/**
 * Answer carrying one string under "result", for example the hash resolved for a phone number.
 */
public class StringResultResponse implements Serializable {

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "StringResultResponse{result='" + result + "'}";
    }
}
