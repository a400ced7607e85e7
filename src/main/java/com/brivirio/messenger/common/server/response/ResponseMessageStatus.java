/*
 * Holds a status and a message, filled through setters. Callers test isOk rather than comparing
 * strings, and the message is text only with no part in isOk.
 */
package com.brivirio.messenger.common.server.response;

import java.io.Serializable;

/**
 * Status answer of the sticker shop with a text message, for example the payment check:
 * {"status": "OK", "message": "..."}.
 */
public class ResponseMessageStatus implements Serializable {

    public static final String STATUS_OK = "OK";

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * True only for the status "OK" in any letter case.
     */
    public boolean isOk() {
        // Called on the constant, so a null status gives false instead of throwing; for example
        // "ok" and "OK" pass, "OKAY" does not.
        return STATUS_OK.equalsIgnoreCase(status);
    }

    @Override
    public String toString() {
        return "ResponseMessageStatus{status='" + status + "', message='" + message + "'}";
    }
}
