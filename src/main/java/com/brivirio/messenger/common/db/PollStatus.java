/*
 * Two constants, RUNNING and STOPPED, carrying no values or methods.
 */
package com.brivirio.messenger.common.db;

public enum PollStatus {

    RUNNING,
    STOPPED

}
