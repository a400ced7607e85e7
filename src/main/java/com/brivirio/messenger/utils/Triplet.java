/*
 * Extends androidx Pair with a mutable public third value; create infers all three types.
 */
package com.brivirio.messenger.utils;

import androidx.core.util.Pair;

public class  Triplet<F, S, T> extends Pair<F, S> {

    public T third;

    public Triplet(F f, S s, T t) {
        super(f, s);
        third = t;
    }

    public static <A, B, C> Triplet<A, B, C> create(A a, B b, C c) {
        return new Triplet<A, B, C>(a, b, c);
    }
}
