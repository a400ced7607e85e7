/*
 * Manager that reports named user actions to Google Analytics as events in the "Action" category.
 * It uses the application's default Tracker, obtained once at construction. It needs nothing from
 * other managers, so its allManagersCreated hook is empty.
 */
package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.core.CoreService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsManager extends BaseManager {

    private Tracker mTracker;

    public AnalyticsManager(CoreService coreService, BriviRioApplication application) {
        super(coreService);
        // Obtain the shared Tracker instance.
        mTracker = application.getDefaultTracker();
    }

    public void sendAction(String name) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(name)
                .build());
    }

    @Override
    public void allManagersCreated() {

    }
}
