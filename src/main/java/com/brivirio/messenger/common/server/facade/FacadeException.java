/*
 * Carries a failed facade request to callers as a checked exception, so callers read getCode to
 * tell a status failure from code 0 and can walk getErrors without a null check.
 */
package com.brivirio.messenger.common.server.facade;

import java.util.Collections;
import java.util.List;

/**
 * Failure of a facade request that is not a transport error. code is the HTTP status, or 0 when
 * the failure did not come from a status (for example a response that could not be parsed).
 * errors holds the entries of the error body, never null.
 */
public class FacadeException extends Exception {

    private final int mCode;
    private final List<ErrorDescription> mErrors;

    public FacadeException() {
        // The message stays null, and the null errors list is turned into the empty list by the
        // three-argument constructor.
        this(0, null, null);
    }

    /**
     * A wrapped failure gets code 0 and no error entries, and Throwable builds the message from
     * the cause.
     */
    public FacadeException(Throwable cause) {
        super(cause);
        mCode = 0;
        mErrors = Collections.emptyList();
    }

    public FacadeException(int code, String message, List<ErrorDescription> errors) {
        super(message);
        mCode = code;
        // A non-null list is stored as given, not copied, so later changes to it show through
        // getErrors.
        mErrors = errors == null ? Collections.<ErrorDescription>emptyList() : errors;
    }

    public int getCode() {
        return mCode;
    }

    public List<ErrorDescription> getErrors() {
        return mErrors;
    }
}
