package com.brivirio.messenger.common.retain;

/**
 * Model initialization interface.
 * When passed to {@link RetainFragment} if retained fragment doesn't contain a model, then it creates a new one
 * else it returns an existing one
 */

public interface ModelInitializer<T> {

    /**
     * Runs only while no model is held; returning null makes it run again.
     */
    T initModel();
}
