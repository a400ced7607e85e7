/*
 * Integer job priority constants; the private constructor prevents instances.
 */
package com.brivirio.messenger.core.manager;

public class JobPriority {

    public static final int MAX = 100;
    public static final int HIGHEST = 200;
    public static final int MIDDLE = 50;

    public static final int LOW = 10;
    public static final int LOWEST = 1;

    private JobPriority() {
    }

}
