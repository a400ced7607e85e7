/*
 * Holds the heading text given at construction, which cannot change afterwards.
 */
package com.brivirio.messenger.module.call.info;

/**
 * A day heading in the call history list, such as "Today" or "3. March 2020".
 */
public class CallHeader {

    private final String mName;

    public CallHeader(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
