/*
 * Logs and requests a JVM garbage collection through System.gc each time the base timer fires
 * onTimerWithDivider, using a divider of 50.
 */
package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.core.CoreService;

public class SystemManager extends BaseManager {
    public SystemManager(CoreService coreService) {
        super(coreService);
        setTimerDivider(50);
    }

    @Override
    public void allManagersCreated() {

    }

    @Override
    public void onTimerWithDivider() {
        logger.debug("GC must run");
        System.gc();
    }
}
