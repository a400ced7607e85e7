/*
 * Throws PredicateException when the condition is false, with the message prefixed by "Incorrect
 * predicate: ".
 */
package com.brivirio.messenger.utils;

public final class PredicateUtils {

    private PredicateUtils() { }

    public static void checkPredicate(String message, boolean predicate) {
        if (!predicate) {
            throw new PredicateException("Incorrect predicate: " + message);
        }
    }

}
