/*
 * Base for core managers. The constructor caches shared services from CoreService: settings, DAO
 * session, event bus and XMPP client. Subclasses may override empty hooks for connection events,
 * application load and divided timer ticks; allManagersCreated is the only hook they must
 * implement. onTimerTick counts external ticks and calls onTimerWithDivider once per mTimerDivider
 * ticks.
 */
package com.brivirio.messenger.core.manager;

import android.content.Context;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.impl.PhoneFacade;
import com.brivirio.messenger.common.server.facade.impl.UploadFacade;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.XmppClient;
import com.brivirio.messenger.utils.DebugUtils;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;

public abstract class BaseManager {

    /**
     * The logger is named by the runtime subclass's simple name, so each manager logs under its
     * own name.
     */
    protected final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());
    protected CoreService mCoreService;
    protected SettingsHelperPref mSettingsHelperPref;
    protected EventBus mEventBus;
    protected XmppClient mXmppClient;
    private DaoSession mDaoSession;
    /**
     * With the default of 5, onTimerWithDivider fires on every 5th tick.
     */
    private int mTimerDivider = 5;
    private int mTimerCount = 0;

    /**
     * Shared services are read from coreService here, so CoreService must already provide them
     * before any manager is constructed.
     */
    protected BaseManager(CoreService coreService) {
        DebugUtils.fixCreate(this);
        this.mCoreService = coreService;
        mSettingsHelperPref = mCoreService.getSettingsHelperPref();
        this.mDaoSession = mCoreService.getDaoSession();
        mEventBus = mCoreService.getEventBus();
        mXmppClient = mCoreService.getXmppClient();
        logger.debug("Manager : {} created", getClass().getSimpleName());
    }

    @Override
    protected void finalize() throws Throwable {
        // Pairs with the fixCreate call in the constructor and runs when the garbage collector
        // finalizes this object.
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    public void onConnected() {

    }

    public void onConnectionError(Exception e) {

    }
    public void onConnection() {

    }

    public void onTimerWithDivider() {

    }

    public abstract void allManagersCreated();

    public void onApplicationLoaded() {

    }

    public UploadFacade getUploadFacade() {
        return mCoreService.getUploadFacade();
    }

    public PhoneFacade getPhoneFacade() {
        return mCoreService.getPhoneFacade();
    }

    protected DaoSession getDaoSession() {
        return mDaoSession;
    }

    protected Context getContext() {
        return mCoreService.getContext();
    }

    /**
     * Does not reset the count. If the new divider is at or below the current count, the next tick
     * fires at once.
     */
    protected void setTimerDivider(int mTimerTickCount) {
        this.mTimerDivider = mTimerTickCount;
    }

    /**
     * Example with divider 5: ticks 1 to 4 only increment the count, and tick 5 resets it to 0 and
     * calls the hook. A divider of 1 or less fires on every tick.
     */
    public final void onTimerTick() {
        mTimerCount++;
        if(mTimerCount >= mTimerDivider) {
            mTimerCount = 0;
            onTimerWithDivider();
        }
    }
}
