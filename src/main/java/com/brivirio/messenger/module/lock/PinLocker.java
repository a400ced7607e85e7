/*
 * Contract for the PIN lock: storing and checking a PIN, tracking the unlocked state and last
 * activity time, exposing the resumed activity, and enable to start tracking activity lifecycles.
 */
package com.brivirio.messenger.module.lock;

import android.app.Activity;

public abstract class PinLocker {

    public abstract boolean isCorrectPin(String pin);

    public abstract void setPin(String pin);

    public abstract boolean unlock(String pin);

    public abstract void lock();

    public abstract boolean hasPinLock();

    public abstract boolean isUnlocked();

    public abstract Activity getCurrentActivity();

    public abstract void saveLastActiveTime();

    public abstract long readLastActiveTime();

    public abstract void enable();

}
