/*
 * Callback interface with one method, onTimerTickEvent, taking no arguments.
 */
package com.brivirio.messenger.core;

public interface TimerListener {

    void onTimerTickEvent();
}
