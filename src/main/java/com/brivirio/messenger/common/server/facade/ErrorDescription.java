/*
 * Plain data holder for one error entry, filled either by a deserializer through the no-argument
 * constructor and setters or directly through the two-argument constructor; toString quotes both
 * values and prints null literally when one is unset.
 */
package com.brivirio.messenger.common.server.facade;

import java.io.Serializable;

/**
 * One entry of the "errors" list in an error body of the account API. message holds the error
 * code, for example WRONG_REG_CODE; field names the request field it refers to, when any.
 */
public class ErrorDescription implements Serializable {

    private String field;
    private String message;

    public ErrorDescription() {
    }

    public ErrorDescription(String field, String message) {
        this.field = field;
        this.message = message;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorDescription{" +
                "field='" + field + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
