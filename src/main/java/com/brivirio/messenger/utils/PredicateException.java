/*
 * Unchecked exception that PredicateUtils.checkPredicate throws for a false condition.
 */
package com.brivirio.messenger.utils;

public class PredicateException extends RuntimeException {
    public PredicateException(String message) {
        super(message);
    }
}
