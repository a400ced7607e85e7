/*
 * Manager that holds the contacts manager, the profile manager and the event bus, all read from
 * the core service in allManagersCreated and not in the constructor. scheduleForContact and
 * cancelFor are its per-contact entry points, taking a Contact.
 */
package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.core.CoreService;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class AvatarManager extends BaseManager {
    private ContactsManager mContactsManager;
    private ProfileManager mProfileManager;
    private EventBus mEventBus;

    private Map<Long, Timer> mContactTimerMap = new HashMap<>();

    public AvatarManager(CoreService coreService) {
        super(coreService);
    }

    @Override
    public void allManagersCreated() {
        // Looked up here, following the base class's split between construction and the
        // allManagersCreated hook for cross-manager references.
        mContactsManager = mCoreService.getContactsManager();
        mProfileManager = mCoreService.getProfileManager();
        mEventBus = mCoreService.getEventBus();
        init();
    }

    private void init() {
    }

    public void scheduleForContact(Contact contact) {
    }

    public void cancelFor(Contact contact) {
    }
}
