/*
 * Keeps the local greenDAO contact table in step with the device address book, the server's phone
 * and hash registry, XMPP vcards and the XMPP block list, and answers the app's contact queries.
 * Most of the sync work is queued on the connection thread through runOnConnectionThread with a
 * JobPriority. One sync chain runs like this: updateFromPhoneBook reconciles the rows and then
 * calls checkPhoneOnServer, which passes newly found users to updateContactInfoFromServer, then
 * updateContactsInfo, then updateContactVcard. The lock mSyncFindOrCreate keeps phone book
 * reconciliation and hash-based contact creation apart, and two volatile flags stop overlapping
 * server checks. Duplicate rows are merged by moving their messages and bubble members before
 * deletion, and Android intents and picker URIs are turned into contact data.
 */
package com.brivirio.messenger.core.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.BubbleMemberDao;
import com.brivirio.messenger.common.db.dao.ContactDao;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.local.ContactForAttach;
import com.brivirio.messenger.common.local.ContactValueSelection;
import com.brivirio.messenger.common.local.Profile;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.HashChecksResult;
import com.brivirio.messenger.common.server.facade.impl.PhoneChecksResult;
import com.brivirio.messenger.common.server.facade.impl.StringValueResponse;
import com.brivirio.messenger.common.server.response.ResponseStatus;
import com.brivirio.messenger.core.CoreJob;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.builder.ContactBuilder;
import com.brivirio.messenger.core.event.contact.ContactOnlineStatusEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.event.contact.ContactsUpdateFromBookEvent;
import com.brivirio.messenger.core.event.contact.ContactsUpdateFromServerEvent;
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.core.extension.attachment.ContactType;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.CollectionUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.PhoneUtil;
import com.brivirio.messenger.utils.PrintUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.UserHashUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Built with the CoreService before its peer managers exist. The peer-manager fields stay null
 * until allManagersCreated runs, so any path that notifies, subscribes or touches avatars and
 * bubbles needs that call first.
 */
public class ContactsManager extends BaseManager {
    /**
     * Batch size for the RawId IN queries in updateFromPhoneBook. With 1200 phone book entries,
     * two batches of 500 are queried inside the loop, and the remaining 200 are queried after it.
     */
    private static final int MAX_CONTACTS_COUNT_PER_REQUEST  = 500;

    /**
     * Contacts whose last server update is at least this old are refreshed by
     * updateBriviRioUsersInfo. At 12:00 this selects rows updated at or before 11:50.
     */
    private static final long MANUAL_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    /**
     * Set to true by updateContactsInfo while vcards load and false when that loop ends. While it
     * is true, a queued checkPhoneOnServer run returns without work. The empty-list and error
     * paths of checkPhoneOnServer also clear it.
     */
    private volatile boolean mIsUpdateInProcess = false;
    /**
     * Set when a hash existence check starts and cleared on success, on error or when there are no
     * hashes. A second checkWhoDeleted run that starts in the meantime returns at once. It is
     * volatile because the facade callback may clear it from another thread.
     */
    private volatile boolean checkWhoDeletedInProgress = false;
    /**
     * Shared by updateFromPhoneBook, findOrCreateContact and findContactOld. A contact created on
     * demand from a hash therefore cannot interleave with the read-compare-write pass over the
     * phone book rows.
     */
    private final Object mSyncFindOrCreate = new Object();

    /**
     * Pattern for the vcard BDAY field, which is eight digits of day, month and year. For example,
     * "05031990" parses to 5 March 1990.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("ddMMyyyy");
    private ContactDao mContactDao;

    private NotificationManager mNotificationManager;
    private ConnectionManager   mConnectionManager;
    private BubbleManager       mBubbleManager;
    private AvatarManager       mAvatarManager;
    private SystemAttachmentManager mSystemAttachmentManager;
    private ActivityManager mActivityManager;

    /**
     * Only the DAO is taken here, because the other managers are resolved later in
     * allManagersCreated.
     */
    public ContactsManager(CoreService coreService) {
        super(coreService);
        mContactDao = mCoreService.getDaoSession().getContactDao();
    }

    @Override
    public void allManagersCreated() {
        mActivityManager = mCoreService.getActivityManager();
        mNotificationManager = mCoreService.getNotificationManager();
        mConnectionManager = mCoreService.getConnectionManager();
        mBubbleManager = mCoreService.getBubbleManager();
        mAvatarManager = mCoreService.getAvatarManager();
        mSystemAttachmentManager = mCoreService.getSystemAttachmentManager();
    }

    @Override
    public void onConnected() {
        super.onConnected();
    }

    /**
     * Starts a server check of known hashes, then queues the reconciliation at HIGHEST priority.
     * The reconciliation matches each device contact to stored rows, adopts or renames matches,
     * inserts new numbers and flags vanished numbers as outside the phone book. It then posts
     * ContactsUpdateFromBookEvent and queues checkPhoneOnServer. The whole pass holds
     * mSyncFindOrCreate.
     */
    public void updateFromPhoneBook() {
        logger.debug("loadContacts updateFromPhoneBook");
        checkWhoDeleted();

        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                synchronized (mSyncFindOrCreate) {
                    // The own phone from settings. Numbers it contains are neither renamed nor
                    // inserted, so the user's own entry in the address book never becomes a
                    // contact row.
                    String mySetting = mSettingsHelperPref.getSetting("my_phone", "");
                    String countryCode = PhoneUtil.getCountryCode(mySetting);
                    long time = System.currentTimeMillis();

                    // Read before any row changes. It is true when at least one user is already
                    // known from the phone book. checkPhoneOnServer shows new-user notifications
                    // only when this is true.
                    boolean hasBrivirio = mContactDao.queryBuilder()
                        .where(ContactDao.Properties.IsBubbleContact.eq(true), ContactDao.Properties.IsInPhoneBook.eq(true))
                        .count() > 0;

                    List<Contact> contacts = ContactsUtil.loadContacts(getContext(), countryCode);

                    // Stored rows with the same raw ids as the device contacts are fetched in
                    // batches of MAX_CONTACTS_COUNT_PER_REQUEST. This keeps each IN clause
                    // bounded, and the query after the loop picks up the remainder.
                    List<Long> rawIds = new ArrayList<>();
                    List<Contact> dbContacts;
                    List<Contact> updateContacts = new ArrayList<>();
                    dbContacts = new ArrayList<>();
                    for (Contact contact : contacts) {
                        rawIds.add(contact.getRawId());

                        if (rawIds.size() >= MAX_CONTACTS_COUNT_PER_REQUEST) {
                            dbContacts.addAll(mContactDao.queryBuilder().where(ContactDao.Properties.RawId.in(rawIds)).list());
                            rawIds.clear();
                        }
                    }
                    dbContacts.addAll(mContactDao.queryBuilder().where(ContactDao.Properties.RawId.in(rawIds)).list());

                    // A snapshot of the whole table. It is used for the "phone already stored"
                    // test and for name matching by phone, whatever the raw id or flags.
                    List<Contact> allBdContacts = mContactDao.queryBuilder().list();

                    List<String> allPhones = new ArrayList<>();
                    for (Contact contact : allBdContacts) {
                        allPhones.add(contact.getPhoneNumber());
                    }

                    // Rows outside the phone book are added as candidates. A contact first created
                    // from a hash can then be adopted when the same number appears in the address
                    // book, and getFromBd gives it the device raw id.
                    dbContacts.addAll(mContactDao.queryBuilder().where(ContactDao.Properties.IsInPhoneBook.eq(false)).list());

                    List<Contact> insertContacts = new ArrayList<>();

                    // Each device contact is checked twice: a raw-id match may be adopted, and a
                    // phone-only match may be renamed. Both updates are only collected here and
                    // written after the loop.
                    for (Contact contact : contacts) {
                        // getFromBd needs a matching raw id or a row outside the phone book.
                        // getFromBdByPhone matches any stored row by phone alone and is used only
                        // for renaming.
                        Contact bdContact = getFromBd(contact, dbContacts);
                        Contact bdContactByPhone = getFromBdByPhone(contact, allBdContacts);
                        String contactPhone = contact.getPhoneNumber();

                        // A row with the same phone takes the device name when the names differ,
                        // unless the number belongs to the user. Contacts with a null device name
                        // never cause a rename.
                        if (bdContactByPhone != null && contact.getName() != null)
                            if (!contact.getName().equals(bdContactByPhone.getName())) {
                                if (!mySetting.contains(contactPhone)) {
                                    logger.debug("updateFromPhoneBook:name changed old {},new {}", bdContactByPhone.getName(), contact.getName());
                                    bdContactByPhone.setName(contact.getName());
                                    updateContacts.add(bdContactByPhone);
                                }
                            }

                        // The matched row takes the device phone and name and is marked as in the
                        // phone book. It is saved later by updateInTx(dbContacts), which writes
                        // every candidate row, changed or not.
                        if (bdContact != null) {
                            bdContact.setPhoneNumber(contactPhone);
                            bdContact.setName(contact.getName());
                            bdContact.setIsInPhoneBook(true);

                        } else if (!mySetting.contains(contactPhone) && !allPhones.contains(contactPhone)) {
                            // Only numbers with no stored row at all are inserted. If a stored row
                            // has the number but a different raw id, it is neither adopted nor
                            // duplicated.
                            insertContacts.add(contact);
                        }
                    }

                    // Rows marked as in the phone book whose number no longer appears in the
                    // device list are flagged as outside the phone book, not deleted. Their
                    // messages and bubble memberships stay attached.
                    List<Contact> bdContactsForHide = mContactDao.queryBuilder().where(ContactDao.Properties.IsInPhoneBook.eq(true)).list();
                    List<Contact> hideContacts = new ArrayList<>();
                    for (Contact contact : bdContactsForHide) {
                        if (!containsContact(contact, contacts)) {
                            logger.debug("hideInList id {} phone {} name {}", contact.getId(), contact.getPhoneNumber(), contact.getName());
                            hideContacts.add(contact);
                        }
                    }

                    // Writes happen in this order: renames, adopted candidates, new rows, then
                    // hidden rows. The hide flags are applied one row at a time after the bulk
                    // writes.
                    mContactDao.updateInTx(updateContacts);
                    mContactDao.updateInTx(dbContacts);
                    mContactDao.insertInTx(insertContacts);

                    for (Contact contact : hideContacts) {
                        contact.setIsInPhoneBook(false);
                        mContactDao.update(contact);
                    }

                    // Listeners hear about the phone book changes before the server check is
                    // queued. That check reads the rows just written.
                    mEventBus.post(new ContactsUpdateFromBookEvent());
                    checkPhoneOnServer(hasBrivirio);
                    logger.debug("updateFromPhoneBook: end, time {}", System.currentTimeMillis() - time);
                }
            }

            @Override
            public String getLogString() {
                return "updateFromPhoneBook";
            }
        }, JobPriority.HIGHEST);
    }

    /**
     * Matches by phone string only; raw ids are ignored. Each entry in contacts needs a non-null
     * phone number, because equals is called on it.
     */
    private boolean containsContact(Contact contact, List<Contact> contacts) {
        if (contact == null) return false;
        for (Contact c : contacts)
            if (c.getPhoneNumber().equals(contact.getPhoneNumber())) return true;

        return false;
    }

    /**
     * A candidate matches when its phone equals the device phone and its raw id equals the device
     * raw id. For candidates outside the phone book, the raw id is overwritten first, so any such
     * row with the same phone always matches. For example, a stored in-book row with phone P and
     * raw id 7 does not match a device entry with phone P and raw id 9, and null is returned.
     */
    private Contact getFromBd(Contact contact, List<Contact> bdContacts) {
        Contact matchPhone = null;

        for (Contact c : bdContacts) {
            if (c != null && c.getPhoneNumber() != null && c.getPhoneNumber().equals(contact.getPhoneNumber())) {

                if (!c.getIsInPhoneBook())
                    c.setRawId(contact.getRawId());
                if (c.getRawId().equals(contact.getRawId())) {
                    matchPhone = c;
                    break;
                }
            }
        }

        return matchPhone;
    }

    /**
     * Returns the first stored row with an equal phone, whatever its raw id or flags, or null when
     * none has it.
     */
    private Contact getFromBdByPhone(Contact contact, List<Contact> bdContacts) {
        Contact matchPhone = null;

        for (Contact c : bdContacts) {
            if (c != null && c.getPhoneNumber() != null && c.getPhoneNumber().equals(contact.getPhoneNumber())) {

                matchPhone = c;
                break;
            }
        }
        return matchPhone;
    }

    /**
     * Refreshes users whose last vcard load is older than MANUAL_UPDATE_INTERVAL. The user's own
     * row is excluded and no new-user notifications are shown. The same rows then get their
     * blocked flag from the server block list.
     */
    public void updateBriviRioUsersInfo() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                long oldTime = System.currentTimeMillis() - MANUAL_UPDATE_INTERVAL;
                // get old updated contacts
                List<Contact> contacts = mContactDao.queryBuilder().where(ContactDao.Properties.LastServerUpdate.le(oldTime), ContactDao.Properties.IsBubbleContact.eq(true), ContactDao.Properties.IsMe.eq(false)).list();
                updateContactInfoFromServer(contacts, false);
                updateBlockedList(contacts);
            }

            @Override
            public String getLogString() {
                return "updateBriviRioUsersInfo()";
            }
        }, JobPriority.MIDDLE);
    }

    /**
     * Queries every known user except the user, then hands the list to the private overload, which
     * queues a second LOWEST job to do the date check.
     */
    public void checkForBirthday() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                List<Contact> contacts = mContactDao.queryBuilder().where(ContactDao.Properties.IsBubbleContact.eq(true),
                    ContactDao.Properties.IsMe.eq(false)).list();

                checkForBirthday(contacts);
            }

            @Override
            public String getLogString() {
                return "checkForBirthday()";
            }
        }, JobPriority.LOWEST);
    }

    /**
     * Notifies for contacts in the phone book whose birthday month and day equal today's. The day
     * key is stored on the row, so each contact is notified at most once per key value.
     */
    private void checkForBirthday(List<Contact> contacts) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                Calendar todayCalendar = Calendar.getInstance();
                int todayMonth = todayCalendar.get(Calendar.MONTH);
                int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
                int todayYear = todayCalendar.get(Calendar.YEAR);
                // Example: on 12 March 2024, Calendar.MONTH is 2 (zero-based), so the key is 12 +
                // (2 << 1) + (2024 << 2) = 12 + 4 + 8096 = 8112.
                int todayBirthdayKey = todayDay + (todayMonth << 1) + (todayYear << 2);
                for (Contact contact : contacts) {
                    if (contact.getLastBirthdayNotif() != todayBirthdayKey && !contact.getIsMe()
                        && contact.getIsInPhoneBook()) {
                        Date birthday = contact.getBirthday();
                        if (birthday != null) {
                            // The calendar is reused for the birthday only after today's month,
                            // day and year were read into locals, so the comparison still uses
                            // today's values.
                            todayCalendar.setTime(birthday);
                            int birthdayMonth = todayCalendar.get(Calendar.MONTH);
                            int birthdayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
                            // The year is ignored, so a birthday of 29 February matches only in
                            // years where that date exists.
                            if (todayMonth == birthdayMonth && todayDay == birthdayDay) {
                                mNotificationManager.showBirthDayContact(contact);
                                contact.setLastBirthdayNotif(todayBirthdayKey);
                                mContactDao.update(contact);
                            }
                        }
                    }
                }
            }

            @Override
            public String getLogString() {
                return "checkForBirthdays()";
            }
        }, JobPriority.LOWEST);
    }

    /**
     * Exact match on the stored hash. Unlike findOrCreateContact, no domain suffix is removed, so
     * the caller must pass the bare hash. The first matching row is taken through
     * CollectionUtils.findFirst.
     */
    public synchronized Contact getContactByHash(String hash) {

        return CollectionUtils.findFirst(mContactDao.queryBuilder().where(ContactDao.Properties.UserHash.eq(hash)).list());
    }

    public synchronized Contact findOrCreateContact(String hash, String name) {

        synchronized (mSyncFindOrCreate) {
            String userHash = hash.replace("@messenger.example", "");

            // A null name becomes "", so the builder and the later blank-name check in
            // updateContactVcard never see null.
            if (name == null) name = "";

            List<Contact> list = mContactDao.queryBuilder().where(ContactDao.Properties.UserHash.eq(userHash)).list();
            Contact contact = !list.isEmpty() ? list.get(0) : null;

            if (contact == null) {
                contact = new ContactBuilder()
                    .initDefaults()
                    .withPhoneNumber("")
                    .withUserHash(userHash)
                    .withName(name)
                    .withInPhoneBook(false)
                    .withIsBubbleContact(true)
                    .withNickname(name)
                    .build();

                // The insert must come first, because greenDAO puts the new key on the entity.
                // updateContactVcard later calls update, which needs that key.
                long id = mContactDao.insert(contact);
                logger.debug("findOrCreateContact created contact id {}, hash {}, phone {}, name {}", id, userHash, null, name);
                // Runs synchronously and does nothing when the connection is down. The new row is
                // returned either way, possibly without vcard data.
                updateContactsInfo(Collections.singletonList(contact));
            }
            return contact;
        }
    }

    /**
     * Looks up the phone column with the suffix-stripped hash, for rows whose phone field holds
     * that string.
     */
    @Deprecated
    public Contact findContactOld(String hash) {

        synchronized (mSyncFindOrCreate) {
            String phone = hash.replace("@messenger.example", "");

            List<Contact> list = mContactDao
                .queryBuilder()
                .where(ContactDao.Properties.PhoneNumber.eq(phone))
                .list();

            return !list.isEmpty() ? list.get(0) : null;
        }
    }

    /**
     * Sends the hash of every known user except the user to the server. Any hash missing from the
     * reply clears that contact's user flag, and listed hashes keep it. Each contact is written in
     * its own transaction and followed by a ContactsUpdateFromServerEvent.
     */
    private void checkWhoDeleted() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                // Returns early while an earlier check is still waiting for its server reply.
                if (checkWhoDeletedInProgress) return;
                checkWhoDeletedInProgress = true;

                final List<String> phones = new ArrayList<>();
                final List<Contact> contacts = mContactDao.queryBuilder().where(ContactDao.Properties.IsBubbleContact.eq(true),
                    ContactDao.Properties.IsMe.eq(false)).list();

                for (Contact contact : contacts) {
                    phones.add(contact.getUserHash());
                }

                if (!phones.isEmpty()) {
                    // The callback lists the hashes that still exist. Rows with a null hash are
                    // sent as null entries.
                    getPhoneFacade().checkHashesExists(phones, new FacadeCallback<HashChecksResult>() {

                        @Override
                        public void onSuccess(HashChecksResult res) {
                            for (Contact contact : contacts) {
                                List<Contact> changedContacts = new ArrayList<>();
                                String userHash = contact.getUserHash();
                                // Exact string membership. A contact counts as removed only when
                                // its hash is absent from the returned items.
                                if (!res.getItems().contains(userHash)) {
                                    contact.setIsBubbleContact(false);
                                    logger.debug("contact with id {}, name {}, hash {} not brivirio", contact.getId(), ContactsUtil.getContactName(contact), contact.getUserHash());
                                } else {
                                    contact.setIsBubbleContact(true);
                                    contact.setUserHash(userHash);
                                }
                                changedContacts.add(contact);
                                if (!changedContacts.isEmpty()) {
                                    mContactDao.updateInTx(changedContacts);
                                    mEventBus.post(new ContactsUpdateFromServerEvent());
                                }
                            }

                            checkWhoDeletedInProgress = false;
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            checkWhoDeletedInProgress = false;
                        }
                    });
                } else {
                    checkWhoDeletedInProgress = false;
                    logger.debug("phones is empty");
                }
            }

            @Override
            public String getGroup() {
                return "checkWhoDeleted";
            }

            @Override
            public String getLogString() {
                return "checkWhoDeleted";
            }
        }, JobPriority.MAX);
    }

    /**
     * Sends every phone book number except the user's own and receives a hash for each registered
     * number. A registered number is merged into a row outside the phone book that already has
     * that hash, or marked as a new user on its own row. Newly found users then get vcards and, if
     * hasBrivirio is set, notifications.
     */
    private void checkPhoneOnServer(final boolean hasBrivirio) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                // Skipped while updateContactsInfo is loading vcards. The next phone book sync
                // queues a new check.
                if (mIsUpdateInProcess) {
                    return;
                }

                final List<String> phones = new ArrayList<>();

                final List<Contact> contacts = mContactDao.queryBuilder()
                    .where(ContactDao.Properties.IsInPhoneBook.eq(true), ContactDao.Properties.IsMe.eq(false)).list();

                for (Contact contact : contacts) {
                    if (contact.getPhoneNumber() != null) {
                        // Commas are removed from the number sent to the server, so "+1555,0001"
                        // is sent as "+15550001".
                        phones.add(contact.getPhoneNumber().replace(",", ""));
                    }
                }
                logger.debug("checkPhoneOnServer, phones size {}, needFireNewBriviRioNotification {}", phones.size(), hasBrivirio);

                if (!phones.isEmpty()) {
                    getPhoneFacade().checkPhones(phones, new FacadeCallback<PhoneChecksResult>() {
                        @Override
                        public void onSuccess(PhoneChecksResult res) {
                            // Maps hash to a row outside the phone book, so rows created from chat
                            // before the number was in the address book can be found. If two such
                            // rows share a hash, the one listed later wins.
                            List<Contact> notInBookContacts = mContactDao.queryBuilder()
                                .where(ContactDao.Properties.IsInPhoneBook.eq(false), ContactDao.Properties.IsMe.eq(false)).list();

                            Map<String, Contact> bookedHashContacts = new HashMap<>();
                            for (Contact contact : notInBookContacts) {
                                bookedHashContacts.put(contact.getUserHash(), contact);
                            }
                            logger.debug("hash: not phone book contacts size: {}", notInBookContacts.size());

                            List<Contact> updatedInPhoneBook = new ArrayList<>();

                            // Example: phone book row A has phone P, and row B outside the phone
                            // book holds hash H. When the server maps P to H, B takes A's name,
                            // raw id and phone, and A's messages and members move to B. A is then
                            // deleted, so the row holding the chat history survives.
                            for (Contact contact : contacts) {
                                String phone = contact.getPhoneNumber();
                                String hash = res.findHash(phone);
                                if (hash != null) {
                                    Contact notBookContact = bookedHashContacts.get(hash);
                                    if (notBookContact != null) {
                                        notBookContact.setName(contact.getName());
                                        notBookContact.setRawId(contact.getRawId());
                                        notBookContact.setIsInPhoneBook(true);
                                        notBookContact.setIsBubbleContact(true);
                                        notBookContact.setPhoneNumber(contact.getPhoneNumber());
                                        mContactDao.updateInTx(notBookContact);

                                        // B is saved before the move, then A, returned by
                                        // mergeFromTo, is deleted.
                                        Contact removed = mergeFromTo(contact, notBookContact);
                                        mContactDao.delete(removed);
                                        logger.debug("hash: merged contact with duplicate hashes, {}, {}", notBookContact.getPhoneNumber(), notBookContact.getUserHash());
                                    } else {
                                        // Only contacts that are bubble contacts for the first
                                        // time are collected. These alone get a vcard load and,
                                        // when hasBrivirio is set, a notification.
                                        if (!contact.getIsBubbleContact()) {
                                            contact.setIsBubbleContact(true);
                                            contact.setUserHash(hash);
                                            updatedInPhoneBook.add(contact);
                                        }
                                    }
                                }
                            }
                            // Only contacts that just became users are written here; merged rows
                            // were written above. The event is posted even when the list is empty.
                            mContactDao.updateInTx(updatedInPhoneBook);
                            mEventBus.post(new ContactsUpdateFromServerEvent());
                            logger.debug("checkPhoneOnServer needFireNewBriviRioNotification {}", hasBrivirio);
                            // Queued at LOW priority with the fresh users, who get a birthday
                            // check, vcard loading, presence subscription and, with hasBrivirio, a
                            // notification.
                            updateContactInfoFromServer(updatedInPhoneBook, hasBrivirio);

                            // An account sync request is made only when at least one new user was
                            // found.
                            if (!updatedInPhoneBook.isEmpty()) {
                                AndroidUtil.requestSyncAccount(getContext());
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            mIsUpdateInProcess = false;
                        }
                    });
                } else {
                    mIsUpdateInProcess = false;
                    logger.debug("phones is empty");
                }
            }

            @Override
            public String getLogString() {
                return "checkPhoneOnServer()";
            }
        }, JobPriority.MAX);
    }

    /**
     * Queues a birthday check, then loads vcards, subscribes, and announces the update.
     * New-contact notifications follow only when hasBriviRio is set.
     */
    public void updateContactInfoFromServer(final List<Contact> contacts, final boolean hasBriviRio) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                // Queues a separate birthday job. The vcard update below runs in this job on the
                // same objects.
                checkForBirthday(contacts);

                updateContactsInfo(contacts);

                mActivityManager.subscribe(contacts);
                mEventBus.post(new ContactsUpdateFromServerEvent());

                // Notifies for every contact in the list, whether or not its vcard loaded.
                if (hasBriviRio) {
                    for (Contact contact : contacts) {
                        mNotificationManager.showNewBriviRioContact(contact);
                        logger.debug("updateContactInfoFromServer fire notification for {}", ContactsUtil.getContactName(contact));
                    }
                }
            }

            @Override
            public String getLogString() {
                return "updateContactInfoFromServer()";
            }
        }, JobPriority.LOW);
    }

    /**
     * Runs on the caller's thread. It loads vcards for all rows whose hash is in hashList, and
     * unknown hashes are ignored.
     */
    public void updateContactsFromServer(List<String> hashList) {
        List<Contact> contacts = mContactDao.queryBuilder().where(ContactDao.Properties.UserHash.in(hashList)).list();
        updateContactsInfo(contacts);
    }

    public void updateContactInfoFromProfile(final Contact contact) {
        updateContactInfoFromProfile(contact, JobPriority.MIDDLE);
    }

    /**
     * Queues a vcard refresh for one contact at the given priority. The Sync variant below does
     * the same work on the caller's thread.
     */
    public void updateContactInfoFromProfile(final Contact contact, int priority) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                updateContactsInfo(Collections.singletonList(contact));
            }

            @Override
            public String getLogString() {
                return "updateContactInfoFromProfile";
            }
        }, priority);
    }

    public void updateContactInfoFromProfileSync(final Contact contact) {
        updateContactsInfo(Collections.singletonList(contact));
    }

    /**
     * Loads vcards one by one on the current thread. It returns early when ConnectionManager
     * reports no connection, and skips a contact when the XMPP client is not connected at its
     * turn. A load error is logged and the contact is passed on with a null vcard, which
     * updateContactVcard ignores.
     */
    private void updateContactsInfo(List<Contact> contacts) {
        if (!mConnectionManager.isConnected()) {
            logger.error("updateContactsInfo, but not connected");
            return;
        }
        mActivityManager.fixSomeActivity("updateContactsInfo");

        mActivityManager.subscribe(contacts);
        for (Contact contact : contacts) {
            // The flag is raised inside the loop. It stays false when no contact is processed, for
            // example with an empty list or a dropped XMPP connection.
            if (mXmppClient.isConnected()) {
                mIsUpdateInProcess = true;

                String userPhone = contact.getUserHash();
                // The vcard is requested by the JID that UserHashUtils builds from the contact.
                userPhone = UserHashUtils.getUserHashJidFrom(contact);
                logger.debug("checkPhoneOnServer() for " + userPhone);

                VCard vCard = null;
                try {
                    vCard = mXmppClient.getVCardManager().loadVCard(userPhone);
                } catch (Exception e) {
                    logger.error("updateContactsInfo vcard error", e);
                }
                updateContactVcard(contact, vCard);
            }
        }
        // Cleared after the loop, so a later checkPhoneOnServer can run again.
        mIsUpdateInProcess = false;
    }

    /**
     * Without a vcard, or without both first name and nickname, the contact is left untouched.
     * LastServerUpdate then stays old, so updateBriviRioUsersInfo selects it again.
     */
    public void updateContactVcard(Contact contact, final VCard vCard) {
        // && binds tighter than ||, so the contact is skipped when the vcard is null or when both
        // first name and nickname are null. A vcard with only a first name is still applied.
        if (vCard == null || vCard.getFirstName() == null && vCard.getNickName() == null) {
            return;
        }

        // Stamped before any field is parsed, so a vcard with bad optional fields still counts as
        // fresh for ten minutes.
        contact.setLastServerUpdate(System.currentTimeMillis());
        contact.setIsBubbleContact(true);

        String status = vCard.getField("STATUS");
        contact.setStatus(status);

        String email = vCard.getEmailHome();
        contact.setEmail(email);

        // A null vcard key or a null stored key clears verification without a message. Two keys
        // that differ clear verification, save a key-changed system message and mark the contact's
        // bubbles for sending. Equal keys keep the verified state.
        String pubKey = vCard.getField("PUBKEY");
        if (pubKey == null || contact.getPublicKey() == null) {
            contact.setIsVerified(false);
        } else if (!pubKey.equals(contact.getPublicKey())) {
            mSystemAttachmentManager.savePublicKeyChangedMessage(contact);
            mBubbleManager.markForSendBubbleMembersWithContact(contact);
            contact.setIsVerified(false);
        }
        // The vcard key always replaces the stored one, including with null.
        contact.setPublicKey(pubKey);

        // Nickname prefers the vcard nickname, then the first name, then "". The display name is
        // filled only when blank, so a name from the phone book takes precedence.
        String nickname = vCard.getNickName() != null ? vCard.getNickName() : vCard.getFirstName();
        if (nickname == null) {
            nickname = "";
        }
        contact.setNickname(nickname);
        if (StringUtils.isBlank(contact.getName())) {
            contact.setName(nickname);
        }

        String avatar = vCard.getField("AVATAR");
        contact.setAvatarUrl(avatar);

        String birthday_ = vCard.getField("BDAY");
        // An absent BDAY keeps the stored birthday. An unparsable value, such as "1990-03-05"
        // against the ddMMyyyy pattern, clears it to null.
        if (birthday_ != null) {
            Date birthday;
            try {
                birthday = mDateFormat.parse(birthday_);
            } catch (ParseException e) {
                logger.error("While parse user birthday ", e);
                birthday = null;
            }
            contact.setBirthday(birthday);
        }

        String avatarList = vCard.getField("AVATAR_LIST");

        // A blank avatar list is stored as null rather than as an empty or whitespace string.
        if (StringUtils.isNotBlank(avatarList)) {
            contact.setAvatarsList(avatarList);
        } else {
            contact.setAvatarsList(null);
        }

        String rotationPeriod = vCard.getField("ROTATION_PERIOD");
        // "3600" is stored as 3600, and a blank field becomes 0. A value that is not a number
        // leaves the previous period unchanged. getContactsWithRotationPeriod excludes rows whose
        // period is 0.
        if (StringUtils.isNotBlank(rotationPeriod)) {
            try {
                contact.setAvatarRotationPeriod(Long.parseLong(rotationPeriod));
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Error while decode FIELD_ROTATION_PERIOD " + rotationPeriod, e);
            }
        } else {
            contact.setAvatarRotationPeriod(0L);
        }

        String rotationStart = vCard.getField("ROTATION_START");
        if (StringUtils.isNotBlank(rotationStart)) {
            try {
                // Any fraction is dropped before parsing as epoch milliseconds, so "12345.678"
                // becomes new Date(12345). A blank field clears the start, and a bad value leaves
                // it unchanged.
                if (rotationStart.contains(".")) {
                    rotationStart = rotationStart.split("\\.")[0];
                }
                long l = Long.parseLong(rotationStart);
                contact.setAvatarRotationStart(new Date(l));
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Error while decode FIELD_ROTATION_START " + rotationStart, e);
            }
        } else {
            contact.setAvatarRotationStart(null);
        }

        // The row is saved first. The avatar manager, the bubble manager and event listeners then
        // receive the updated object.
        mContactDao.update(contact);

        mAvatarManager.scheduleForContact(contact);
        mBubbleManager.onContactUpdated(contact);

        mEventBus.post(new ContactUpdateEvent(contact));
    }

    private Contact changeBlockStatus(final Contact contact, boolean blocked) {
        // Reloads the row by id and writes the flag to the loaded object. The event and the return
        // value use the object passed in. A missing row is only logged.
        Contact c = mContactDao.load(contact.getId());
        if (c != null) {
            c.setIsBlocked(blocked);
            mContactDao.update(c);
            mEventBus.post(new ContactUpdateEvent(contact));

        } else {
            logger.warn("Can't update contact block status " + c);
        }

        return contact;
    }

    public Contact changeVipStatus(final Contact contact, boolean vip) {
        // Same reload-update-post pattern as changeBlockStatus, for the VIP flag.
        Contact c = mContactDao.load(contact.getId());
        if (c != null) {
            c.setIsVip(vip);
            mContactDao.update(c);
            mEventBus.post(new ContactUpdateEvent(contact));

        } else {
            logger.warn("Can't update contact vip status " + c);
        }

        return contact;
    }

    public List<Contact> getNonBriviRioContacts(String filter) {
        // The filter is wrapped as a LIKE pattern: "an" becomes "%an%", and null becomes "%%",
        // which matches any non-null name. % and _ typed in the filter act as wildcards.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsMe.eq(false),
                ContactDao.Properties.IsInPhoneBook.eq(true),
                ContactDao.Properties.IsBubbleContact.eq(false),
                ContactDao.Properties.Name.like(MessageFormat.format("%{0}%", filter != null ? filter : "")))
            .orderDesc(ContactDao.Properties.IsBubbleContact)
            .orderAsc(ContactDao.Properties.Name)
            .list();
    }

    public List<Contact> getContacts(String filter) {
        // Returns all phone book contacts except the user, with app users first and then by name.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsMe.eq(false),
                ContactDao.Properties.IsInPhoneBook.eq(true),
                ContactDao.Properties.Name.like(MessageFormat.format("%{0}%", filter != null ? filter : "")))
            .orderDesc(ContactDao.Properties.IsBubbleContact)
            .orderAsc(ContactDao.Properties.Name)
            .list();
    }

    public List<Contact> getBriviRioContacts(String filter) {
        // Returns phone book contacts who are app users, excluding the user, by name, with the
        // same LIKE filter as getContacts.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsBubbleContact.eq(true),
                ContactDao.Properties.IsMe.eq(false),
                ContactDao.Properties.IsInPhoneBook.eq(true),
                ContactDao.Properties.Name.like(MessageFormat.format("%{0}%", filter != null ? filter : "")))
            .orderAsc(ContactDao.Properties.Name)
            .list();
    }

    public List<Contact> getNotBlockedBriviRioContacts(String filter) {
        // Same as getBriviRioContacts, but without blocked contacts.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsBubbleContact.eq(true),
                ContactDao.Properties.IsMe.eq(false), ContactDao.Properties.IsInPhoneBook.eq(true),
                ContactDao.Properties.IsBlocked.eq(false),
                ContactDao.Properties.Name.like(MessageFormat.format("%{0}%", filter != null ? filter : "")))
            .orderAsc(ContactDao.Properties.Name).list();
    }

    /**
     * Holds the class monitor, so concurrent profile saves cannot create two rows for the user.
     * Name and nickname both come from the profile nickname, and the hash is always taken from the
     * my_hash setting.
     */
    public void updateMyContact(Profile profile, String myPhone) {
        synchronized (ContactsManager.class) {
            String hash = mSettingsHelperPref.getSetting("my_hash", "");
            QueryBuilder<Contact> queryBuilder = mContactDao.queryBuilder();
            queryBuilder.where(ContactDao.Properties.IsMe.eq(true));

            // greenDAO unique returns null when no row matches and throws when more than one
            // matches. The code relies on there being a single row for the user.
            Contact contact = queryBuilder.unique();
            if (contact == null) {
                contact = new ContactBuilder()
                    .initDefaults()
                    .withIsMe(true)
                    .withUserHash(hash)
                    .build();
            }

            contact.setName(profile.getNickname());
            contact.setNickname(profile.getNickname());
            contact.setAvatarUrl(profile.getAvatarUrl());
            contact.setPhoneNumber(myPhone);
            contact.setStatus(profile.getStatus());
            contact.setUserHash(hash);

            logger.debug("updateMyContact contact exists {}", contact.getId() != null);

            // insertOrReplace inserts a new row or overwrites the existing one by id, so one call
            // covers both first save and update.
            long result = mContactDao.insertOrReplace(contact);

            logger.debug("updateMyContact insertedOrReplacedContactId {}", result);
        }
    }

    /**
     * Returns null until updateMyContact has stored the user's row.
     */
    public Contact getMyContact() {
        QueryBuilder<Contact> builder = mContactDao.queryBuilder();
        builder.where(ContactDao.Properties.IsMe.eq(true));
        return builder.unique();
    }

    public Contact load(long idContact) {
        return mContactDao.load(idContact);
    }


    public void update(Contact contact) {
        mContactDao.update(contact);
    }

    public void refresh(Contact contact) {
        mContactDao.refresh(contact);
    }

    /**
     * Needs the user's row to exist, because its id is read directly. The id comparison uses
     * Long.equals, so a null argument gives false.
     */
    public boolean isMe(Long aLong) {
        final Contact me = getMyContact();
        if (me.getId().equals(aLong))
            return true;
        else return false;
    }

    /**
     * Reads the picked contact's name and _ID from the URI. Stored users with the same raw id mark
     * the result and their phones as app users. All email, organization, phone and website rows
     * are collected, and phones are de-duplicated by digits.
     */
    public ContactForAttach getContactByUri(Uri uri) {
        ContactForAttach contactForAttach = new ContactForAttach();

        Set<String> phones = new HashSet<>();
        final Context context = getContext();
        Cursor cursor = context.getContentResolver().query(uri,
            new String[]{ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
            null, null, null);

        if (cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            contactForAttach.setName(name);
            long idRaw = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            Set<String> phonesFromBubble = new HashSet<>();
            // Phones are compared as digits only. "+1 (555) 000-1" and "15550001" both become
            // "15550001", so device rows and stored rows match despite formatting.
            List<Contact> list = mContactDao.queryBuilder().where(ContactDao.Properties.RawId.eq(idRaw)).list();
            if (list != null) {
                for (Contact contact : list) {
                    if (contact.getIsBubbleContact()) {
                        String phone = contact.getPhoneNumber().replaceAll("[^0-9]", "");
                        phonesFromBubble.add(phone);
                        contactForAttach.setIsBriviRio(true);
                    }
                }
            }
            // The first cursor is closed only after its name and id are read. The photo URI comes
            // from the same id.
            Uri uriFromID = ContactsUtil.getPhotoUriFromID(idRaw, context);
            if (uriFromID != null) contactForAttach.setAvatar(uriFromID.toString());
            String[] arr = new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE};
            cursor.close();
            // Data rows are selected by display name, not by contact id, so every contact with
            // exactly this name adds its rows.
            Cursor cursor2 = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                arr, ContactsContract.Data.DISPLAY_NAME + " = ?", new String[]{name}, null);
            if (cursor2.moveToFirst()) {
                int mimcolumnIndex = cursor2.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int columnIndex = cursor2.getColumnIndex(ContactsContract.Data.DATA1);
                do {
                    String mime = cursor2.getString(mimcolumnIndex);

                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime)) {
                        String email = cursor2.getString(columnIndex);
                        contactForAttach.getContacts().add(new ContactValueSelection(ContactType.EMAIL, email));
                    }
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime)) {
                        String org = cursor2.getString(columnIndex);
                        contactForAttach.getContacts().add(new ContactValueSelection(ContactType.ORGANIZATION, org));
                    }
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime)) {
                        String phone = cursor2.getString(columnIndex).replaceAll("[^0-9]", "");
                        // The phones set keeps one entry per digit string across both phone mime
                        // types.
                        if (!phones.contains(phone)) {
                            ContactValueSelection phoneItem = new ContactValueSelection(ContactType.PHONE, phone);
                            if (phonesFromBubble.contains(phone)) {
                                phoneItem.setIsBriviRio(true);
                            }
                            contactForAttach.getContacts().add(phoneItem);
                            phones.add(phone);
                        }
                    }
                    // This directory-type mime string is handled exactly like a phone row.
                    if ("vnd.android.cursor.dir/phone_v2".equalsIgnoreCase(mime)) {
                        String phone = cursor2.getString(columnIndex).replaceAll("[^0-9]", "");
                        if (!phones.contains(phone)) {
                            ContactValueSelection phoneItem = new ContactValueSelection(ContactType.PHONE, phone);
                            if (phonesFromBubble.contains(phone)) {
                                phoneItem.setIsBriviRio(true);
                            }
                            contactForAttach.getContacts().add(phoneItem);
                            phones.add(phone);
                        }
                    }
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime)) {
                        String web = cursor2.getString(columnIndex);
                        contactForAttach.getContacts().add(new ContactValueSelection(ContactType.WEB, web));
                    }
                } while (cursor2.moveToNext());
            }
            cursor2.close();
        } else {
            cursor.close();
        }
        return contactForAttach;
    }

    public Intent createIntentForAddContact(String contactName, List<ContactItem> items, String avatarUrl) {
        // Builds an insert intent for the system contacts app. The name goes into the NAME extra
        // and each detail becomes a ContentValues data row.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
        Bitmap avatar = null;
        if (StringUtils.isNotBlank(avatarUrl)) {
            // The avatar is loaded synchronously at 128x128, so the caller's thread blocks while
            // it downloads.
            avatar = mCoreService.getImageLoader().loadImageSync(avatarUrl, new ImageSize(128, 128));
        }

        if (avatar != null) {
            // The image is scaled to 512x512 without filtering and stored as a JPEG at quality 90
            // in a Photo data row.
            Bitmap bitmap = Bitmap.createScaledBitmap(
                avatar,
                512,
                512,
                false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] imageInByte = stream.toByteArray();
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, imageInByte);
            contentValues.add(values);
        }

        // Each item becomes one data row by type. Phones are reformatted and typed as mobile, and
        // items of any other type add nothing.
        for (ContactItem item : items) {
            switch (item.getType()) {
                case PHONE: {
                    ContentValues values = new ContentValues();
                    String phone = item.getValue();
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, PhoneUtil.phoneFormatConsiderFormat(phone));
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    contentValues.add(values);
                    break;
                }
                case EMAIL: {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Email.DATA, item.getValue());
                    contentValues.add(values);
                    break;
                }

                case WEB: {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Website.URL, item.getValue());
                    contentValues.add(values);
                    break;
                }
                case ORGANIZATION: {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, item.getValue());
                    contentValues.add(values);
                    break;
                }
            }
        }
        intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contentValues);
        return intent;
    }

    /**
     * Loads the image synchronously at 320x320 and hands the bitmap to the upload facade. The
     * result or error reaches the caller through callback.
     */
    public void uploadContactAvatar(String uri, final FacadeCallback<StringValueResponse> callback) {
        Bitmap bitmap = mCoreService.getImageLoader().loadImageSync(uri, new ImageSize(320, 320));
        getUploadFacade().uploadAvatar(bitmap, callback);
    }

    /**
     * Finds the single row with this hash and does nothing if none exists. A null lastOnline keeps
     * the stored last-online time, while isOnline is always written.
     */
    public void updateContactOnlineStatus(String userHash, boolean isOnline, Date lastOnline) {
        QueryBuilder<Contact> queryBuilder = mContactDao.queryBuilder();
        queryBuilder.where(ContactDao.Properties.UserHash.eq(userHash));

        Contact contact = queryBuilder.unique();
        if (contact != null) {
            if (lastOnline != null) {
                contact.setLastOnline(lastOnline);
            }
            contact.setIsOnline(isOnline);
            mContactDao.update(contact);

            mEventBus.post(new ContactOnlineStatusEvent(contact));
        }
    }

    /**
     * Each contact still flagged as online is set offline with the current time as its last-online
     * time. Each one is updated and announced separately.
     */
    public void toggleAllOnlineToOffline() {
        List<Contact> contacts = mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsOnline.eq(true)).list();

        for (Contact contact : contacts) {
            contact.setIsOnline(false);
            contact.setLastOnline(new Date());
            mContactDao.update(contact);
            mEventBus.post(new ContactOnlineStatusEvent(contact));
        }

        logger.debug("set {} contact to offline ", contacts.size());
    }

    public long getBlockedContactCount() {
        // Counts every blocked row, including non-users and the user's own row, unlike
        // findBlockedContacts.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsBlocked.eq(true))
            .count();
    }

    public long getBriviRioContactCount() {
        // Counts users from the phone book, excluding the user, which is the same set as
        // getBriviRioContacts with no filter.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsBubbleContact.eq(true),
                ContactDao.Properties.IsMe.eq(false),
                ContactDao.Properties.IsInPhoneBook.eq(true))
            .count();
    }

    public List<Contact> findBlockedContacts() {
        // Returns blocked users except the user, by name. Phone book membership is not required
        // here.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsBlocked.eq(true),
                ContactDao.Properties.IsMe.eq(false),
                ContactDao.Properties.IsBubbleContact.eq(true))
            .orderDesc(ContactDao.Properties.IsBubbleContact)
            .orderAsc(ContactDao.Properties.Name)
            .list();
    }

    public List<Contact> findUnBlockedContacts(String filter) {
        // Returns unblocked users except the user, whether in the phone book or not, with the LIKE
        // name filter.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsBlocked.eq(false),
                ContactDao.Properties.IsMe.eq(false),
                ContactDao.Properties.IsBubbleContact.eq(true),
                ContactDao.Properties.Name.like(MessageFormat.format("%{0}%", filter != null ? filter : "")))
            .orderDesc(ContactDao.Properties.IsBubbleContact)
            .orderAsc(ContactDao.Properties.Name)
            .list();
    }

    public Contact find(long id) {
        // Query by id using unique, so it returns null when absent. load above goes through the
        // DAO's key lookup instead.
        return mContactDao.queryBuilder().where(ContactDao.Properties.Id.eq(id)).unique();
    }

    public Contact findByPhone(String value) {
        // Exact string match on the stored phone, returning the first row or null. Formatting
        // differences such as spaces make the lookup fail.
        final List<Contact> list =
            mContactDao
                .queryBuilder()
                .where(ContactDao.Properties.PhoneNumber.eq(value))
                .limit(1)
                .list();

        if (!list.isEmpty()) {
            return list.get(0);
        }

        return null;
    }

    public void deleteMyAccount(final AccountDeleteListener accountDeleteListener) {
        // On success, the session is disconnected, tokens and settings are cleared and the
        // database is removed before the listener is told. On error, nothing happens and the
        // listener is never called.
        mCoreService.getApiFacade().deleteAccount(new FacadeCallback<ResponseStatus>() {
            @Override
            public void onSuccess(ResponseStatus status) {
                mConnectionManager.forceDisconnect(false);
                mCoreService.getTokenKeeper().clear();
                mCoreService.getSettingsHelperPref().clear();
                mCoreService.getBriviRioApplication().removeDataBase();
                accountDeleteListener.onAccountDeleted();
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
    }

    /**
     * Finds rows whose user hash equals the given phone string. mergeContacts uses it to catch
     * rows that stored a phone in the hash field. A blank phone gives an empty list.
     */
    private List<Contact> findByHash(List<Contact> list, String phoneNumber) {
        List<Contact> result = new ArrayList<>();
        if (StringUtils.isBlank(phoneNumber)) {
            return result;
        }

        for (Contact contact : list) {
            if (phoneNumber.equals(contact.getUserHash())) {
                result.add(contact);
            }
        }
        return result;
    }

    /**
     * Returns rows with the same phone other than the contact itself. The phone must be non-null,
     * and every row needs a non-null id.
     */
    private List<Contact> findByPhoneAndNotId(List<Contact> list, String phoneNumber, Long contactId) {
        List<Contact> result = new ArrayList<>();
        for (Contact contact : list) {
            if (phoneNumber.equals(contact.getPhoneNumber())
                && !contact.getId().equals(contactId)) {
                result.add(contact);
            }
        }
        return result;
    }

    /**
     * The hash counterpart of findByPhoneAndNotId, with the same non-null requirements.
     */
    private List<Contact> findByUserHashAndNotId(List<Contact> list, String userHash, Long contactId) {
        List<Contact> result = new ArrayList<>();
        for (Contact contact : list) {
            if (userHash.equals(contact.getUserHash())
                && !contact.getId().equals(contactId)) {
                result.add(contact);
            }
        }
        return result;
    }

    /**
     * Runs on the caller's thread over the whole table. Each contact not yet merged takes in its
     * duplicates by three rules: a hash equal to its phone, the same phone, or the same hash.
     * Their messages and members move to it, and the duplicates are deleted together at the end.
     */
    public void mergeContacts() {
        long startTime = System.currentTimeMillis();

        List<Contact> contacts = mContactDao.queryBuilder().list();
        List<Contact> mergeContacts = new ArrayList<>();

        logger.debug("mergeContacts: Merge contacts started, contact count {}", contacts.size());

        // Example: rows A(id 1) and B(id 2) share phone P. A is visited first, so B is merged into
        // A and queued for deletion. When the loop reaches B, it is skipped, so B never absorbs A.
        for (Contact contact : contacts) {
            if (mergeContacts.contains(contact)) {
                logger.debug("mergeContacts: Already merged : {}", PrintUtils.formatString(contact));
                continue;
            }

            String phone = contact.getPhoneNumber();

            if (StringUtils.isNotBlank(phone)) {
                Contact merged;

                List<Contact> hashContacts = findByHash(contacts, phone);
                if (!hashContacts.isEmpty()) {
                    logger.debug("mergeContacts: FOUND duplicates for {} by phone in hashes", PrintUtils.formatString(contact));

                    for (Contact duplicatedContact : hashContacts) {
                        // findByHash does not exclude the contact itself, so a row whose hash
                        // equals its own phone is skipped here.
                        if (duplicatedContact.getId().equals(contact.getId())) continue;
                        merged = mergeFromTo(duplicatedContact, contact);
                        if (merged != null) {
                            mergeContacts.add(merged);
                        }
                    }
                }
                hashContacts.clear();

                List<Contact> phoneContacts = findByPhoneAndNotId(contacts, phone, contact.getId());
                if (!phoneContacts.isEmpty()) {
                    logger.debug("mergeContacts: FOUND duplicates for {} by phone", PrintUtils.formatString(contact));

                    for (Contact duplicatedContact : phoneContacts) {
                        merged = mergeFromTo(duplicatedContact, contact);
                        if (merged != null) {
                            mergeContacts.add(merged);
                        }
                    }
                }
                phoneContacts.clear();
            }

            String userHash = contact.getUserHash();

            if (StringUtils.isNotBlank(userHash)) {
                Contact merged;

                List<Contact> hashContacts = findByUserHashAndNotId(contacts, userHash, contact.getId());
                if (!hashContacts.isEmpty()) {
                    logger.debug("mergeContacts: FOUND duplicates for {} by hash", PrintUtils.formatString(contact));

                    for (Contact duplicatedContact : hashContacts) {
                        merged = mergeFromTo(duplicatedContact, contact);
                        if (merged != null) {
                            mergeContacts.add(merged);
                        }
                    }
                }
                hashContacts.clear();
            }
        }

        logger.debug("mergeContacts: Total merged contacts count {}", mergeContacts.size());

        // Deletion waits until all moves are done, so duplicates found by several rules are still
        // present during the loop.
        if (!mergeContacts.isEmpty()) {
            mContactDao.deleteInTx(mergeContacts);
        }

        long endTime = System.currentTimeMillis();
        long allTime  = endTime - startTime;
        logger.debug("mergeContacts: Merge completed, time {}", allTime);
    }

    /**
     * Moves messages and bubble members of the first contact to the second one.
     * The first contact itself is not deleted here.
     *
     * @param from ToMerge contact
     * @param to   Target contact
     * @return move from Contact, or null if merging failed
     */
    private Contact mergeFromTo(Contact from, Contact to) {
        try {
            logger.debug("mergeFromTo: Merge from [{}] to [{}]", PrintUtils.formatString(from), PrintUtils.formatString(to));

            // If either side is the user's row, the target becomes the user's row, so the
            // surviving row keeps that flag.
            if (from.getIsMe() || to.getIsMe()) {
                to.setIsMe(true);
                mContactDao.update(to);
            }

            MessageDao mesDao = mCoreService.getDaoSession().getMessageDao();
            BubbleMemberDao memberDao = mCoreService.getDaoSession().getBubbleMemberDao();

            // Messages and members are moved one update at a time without a transaction. If an
            // exception occurs partway, rows already moved stay with the target.
            List<Message> messages = mesDao.queryBuilder().where(MessageDao.Properties.ContactId.eq(from.getId())).list();
            logger.debug("mergeFromTo: Found messages to merge : {}", messages.size());
            for (Message message : messages) {
                message.setContact(to);
                mesDao.update(message);
            }

            List<BubbleMember> members = memberDao.queryBuilder().where(BubbleMemberDao.Properties.ContactId.eq(from.getId())).list();
            logger.debug("mergeFromTo: Found members to merge : {}", members.size());
            for (BubbleMember member : members) {
                member.setContact(to);
                memberDao.update(member);
            }

            logger.debug("mergeFromTo: merge from OK {} to {}", PrintUtils.formatString(from), PrintUtils.formatString(to));

            // On success the source contact is returned so the caller can delete it.
            return from;
        } catch (Exception e) {
            // Failure returns null, so mergeContacts does not queue this source for deletion.
            logger.debug("mergeFromTo: merge from ERROR {} to {}", PrintUtils.formatString(from), PrintUtils.formatString(to));

            logger.error("mergeFromTo: Error while merge contact", e);
            return null;
        }
    }

    public long getExcludeMuteCount() {
        // Counts rows flagged as excluded from mute.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsExcludeMute.eq(true))
            .count();
    }

    public List<Contact> getExcludeMute() {
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.IsExcludeMute.eq(true))
            .list();
    }

    public List<Contact> getContactsWithRotationPeriod() {
        // Both conditions are needed, because updateContactVcard writes 0 when there is no
        // rotation period.
        return mContactDao.queryBuilder()
            .where(ContactDao.Properties.AvatarRotationPeriod.isNotNull(),
                ContactDao.Properties.AvatarRotationPeriod.notEq(0L))
            .list();
    }

    public void updateVerified(final Contact contact, boolean isVerified) {
        // Runs on the caller's thread, with one row update and one event.
        contact.setIsVerified(isVerified);
        mContactDao.update(contact);
        mEventBus.post(new ContactUpdateEvent(contact));
    }

    /**
     * Fetches the server block list and sets each given contact's flag by whether its JID is on
     * it. Events are posted inside the loop, and the rows are written in one transaction
     * afterwards. If the fetch fails, nothing is written.
     */
    public void updateBlockedList(final List<Contact> contacts) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    List<String> blockedList = mXmppClient.getBlockingCommandManager().getBlockList();
                    logger.debug("updateBlockedList {}, {}", blockedList.size(), blockedList);

                    for (Contact contact : contacts) {
                        // Membership is an exact string match against the JID built by
                        // JidUtils.jidFrom.
                        if (blockedList.contains(JidUtils.jidFrom(contact))) {
                            contact.setIsBlocked(true);
                        } else {
                            contact.setIsBlocked(false);
                        }
                        mEventBus.post(new ContactUpdateEvent(contact));
                    }
                    mContactDao.updateInTx(contacts);
                } catch (Exception e) {
                    logger.error("updateBlockedList", e);
                }

            }

            @Override
            public String getLogString() {
                return "updateBlockedList";
            }
        }, JobPriority.MIDDLE);
    }

    /**
     * Marks every JID on the server block list as blocked locally. Unknown JIDs get a row through
     * findOrCreateContact, which also loads a vcard. Contacts not on the list are not unblocked
     * here.
     */
    public void updateBlockedList() {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    List<String> blockedList = mXmppClient.getBlockingCommandManager().getBlockList();
                    logger.debug("updateBlockedList {}, {}", blockedList.size(), blockedList);

                    for (String jid : blockedList) {
                        try {
                            // Empty entries are skipped. A failure for one JID is logged and the
                            // loop goes on to the rest.
                            if (TextUtils.isEmpty(jid)) continue;

                            final String hash = JidUtils.jidMainFrom(jid);
                            // The main JID part is passed as the hash, and findOrCreateContact
                            // strips the messenger domain suffix.
                            Contact contact = findOrCreateContact(hash, "");
                            contact.setIsBlocked(true);
                            mContactDao.update(contact);
                            mEventBus.post(new ContactUpdateEvent(contact));
                        } catch (Exception e) {
                            logger.error("updateBlockedList inner", e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("updateBlockedList", e);
                }

            }

            @Override
            public String getLogString() {
                return "updateBlockedList";
            }
        }, JobPriority.MIDDLE);
    }

    public void updateBlock(final Contact contact, boolean isBlock, ResultListener listener) {
        // A convenience wrapper that blocks or unblocks one contact through the list form.
        updateBlock(Collections.singletonList(contact), isBlock, listener);
    }

    public void updateBlock(final List<Contact> contacts, final boolean isBlocked, final ResultListener listener) {
        // The connection is checked on the caller's thread. When it is down, no job is queued and
        // onFailed is called directly.
        if (mConnectionManager.isConnectedOrShowNeedInternet()) {
            mCoreService.runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    final List<String> jids = JidUtils.getJids(contacts);
                    try {
                        // Fails fast with NotLoggedInException when the session is not
                        // authenticated, before any block command is sent.
                        mXmppClient.throwIfNotAuthenticated();

                        // The server command goes first. Local flags change only after it returns,
                        // so a rejected request leaves the database as it was.
                        if (isBlocked) {
                            mXmppClient.getBlockingCommandManager().blockContacts(jids);
                        } else {
                            mXmppClient.getBlockingCommandManager().unblockContacts(jids);
                        }

                        // Each contact is reloaded by id and its flag is saved, with a
                        // ContactUpdateEvent for each.
                        for (Contact contact : contacts) {
                            changeBlockStatus(contact, isBlocked);
                        }
                        // The exceptions caught below are logged and reported through onFailed.
                        if (listener != null) listener.onEnd();
                    } catch (SmackException.NoResponseException e) {
                        logger.error("updateBlock", e);
                        if (listener != null) listener.onFailed();
                    } catch (XMPPException.XMPPErrorException e) {
                        logger.error("updateBlock", e);
                        if (listener != null) listener.onFailed();
                    } catch (SmackException.NotConnectedException e) {
                        logger.error("updateBlock", e);
                        if (listener != null) listener.onFailed();
                    } catch (InterruptedException e) {
                        logger.error("updateBlock", e);
                        if (listener != null) listener.onFailed();
                    } catch (SmackException.NotLoggedInException e) {
                        logger.error("updateBlock", e);
                        if (listener != null) listener.onFailed();
                    }
                }

                @Override
                public String getLogString() {
                    return "updateBlock";
                }
            }, JobPriority.MAX, new CoreJob.FailedRunnable() {
                @Override
                public void run() {
                    // Runs when the queued job itself fails, so the listener still hears about
                    // failures that happen outside run.
                    if (listener != null) listener.onFailed();
                }
            });
        } else {
            if (listener != null) listener.onFailed();
        }
    }
}
