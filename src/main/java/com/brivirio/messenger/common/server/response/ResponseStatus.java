/*
 * Holds one status string filled through setStatus; isOk compares it with STATUS_OK, and toString
 * quotes it and prints null when unset.
 */
package com.brivirio.messenger.common.server.response;

import java.io.Serializable;

/**
 * Plain status answer of the account API, such as {"status": "OK"}.
 */
public class ResponseStatus implements Serializable {

    public static final String STATUS_OK = "OK";

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * True only for the status "OK" in any letter case; a missing status is not ok.
     */
    public boolean isOk() {
        // Calling equalsIgnoreCase on the constant lets a null status return false without a
        // NullPointerException.
        return STATUS_OK.equalsIgnoreCase(status);
    }

    @Override
    public String toString() {
        return "ResponseStatus{status='" + status + "'}";
    }
}
