/*
 * Adds a fourth value, set by the constructor, to Triplet's three.
 */
package com.brivirio.messenger.utils;

public class Quartet<F, S, T, Q> extends Triplet<F, S, T> {
    private Q quart;

    public Quartet(F first, S second, T third, Q quart) {
        super(first, second, third);
        this.quart = quart;
    }
}
