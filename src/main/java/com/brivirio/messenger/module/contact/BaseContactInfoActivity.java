package com.brivirio.messenger.module.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.event.contact.ContactOnlineStatusEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.contact.avatar.ContactAvatarsActivity;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the contact details screens. It loads mContact from the intent, asks the server for
 * its fresh profile and last activity, and redraws the screen when the contact changes.
 * Subclasses set their layout in onCreate and fill it in updateView.
 */
public abstract class BaseContactInfoActivity extends BaseActivity {

    private static final String ARG_KEY_CONTACT_ID = "arg_key_contact_id";
    /**
     * BUBBLE and BUSINESS share one screen.
     */
    private static final Map<DesignType, Class> DESIGN_CONTACT_INFO_MAP = new HashMap<>();

    static {
        DESIGN_CONTACT_INFO_MAP.put(DesignType.BUBBLE, ContactInfoActivity.class);
        DESIGN_CONTACT_INFO_MAP.put(DesignType.BUSINESS, ContactInfoActivity.class);
        DESIGN_CONTACT_INFO_MAP.put(DesignType.BUSINESSV2, BusinessContactInfoInfoActivity.class);
    }

    protected Contact mContact;
    /**
     * The contact's current avatar once loaded, or null.
     */
    protected Bitmap mBitmap;
    protected ContactsManager mContactsManager;
    protected BubbleManager mBubbleManager;
    protected ActivityManager mActivityManager;

    /**
     * Opens the details screen of the current design for the contact.
     */
    public static Intent prepareFor(Context context, long contactId) {
        Intent intent = new Intent(context, findContactInfoForDesign());
        intent.putExtra(ARG_KEY_CONTACT_ID, contactId);
        return intent;
    }

    private static Class findContactInfoForDesign() {
        DesignType type = BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting(
                "design_type", Settings.DEFAULT_DESIGN_TYPE);
        Class aClass = DESIGN_CONTACT_INFO_MAP.get(type);
        return aClass != null ? aClass : ContactInfoActivity.class;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ContactUpdateEvent event) {
        if (event.isOk() && isShownContact(event.getData())) {
            mContact = event.getData();
            updateView(mContact);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ContactOnlineStatusEvent event) {
        if (event.isOk() && isShownContact(event.getData())) {
            mContact = event.getData();
            updateLastOnlineView(mContact);
        }
    }

    private boolean isShownContact(Contact contact) {
        return contact != null && mContact != null && mContact.getId() != null
                && mContact.getId().equals(contact.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactsManager = getCoreService().getContactsManager();
        mBubbleManager = getCoreService().getBubbleManager();
        mActivityManager = getCoreService().getActivityManager();

        long contactId = getIntent().getLongExtra(ARG_KEY_CONTACT_ID, -1);
        mContact = mContactsManager.load(contactId);
        if (mContact == null) {
            logger.error("contact {} not found, closing", contactId);
            finish();
            return;
        }
        mContactsManager.updateContactInfoFromProfile(mContact);
        mActivityManager.updateLastActivity(mContact);
    }

    @Override
    public void onStart() {
        super.onStart();
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Fills the whole screen from the contact.
     */
    protected abstract void updateView(Contact contact);

    /**
     * Redraws only the online status / last seen line.
     */
    protected abstract void updateLastOnlineView(Contact contact);

    /**
     * Opens the contact's avatars when there is one to show.
     */
    protected void onProfileAvatarsClick() {
        if (StringUtils.isNotBlank(AvatarUtils.getCurrentAvatarUrl(mContact))) {
            startActivity(ContactAvatarsActivity.prepareFor(this, mContact.getId()));
        }
    }

    /**
     * Starts a mail app addressed to the contact; does nothing without an email.
     */
    protected void sendEmailToContact() {
        String email = mContact.getEmail();
        if (StringUtils.isBlank(email)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.trim(), null));
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            logger.warn("no email app", e);
        }
    }
}
