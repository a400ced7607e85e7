/*
 * Exposes a contacts sync adapter to the system through a bound service. onBind hands out the
 * binder of one shared SyncAdapterImpl, and that adapter forwards each sync to performSync.
 * performSync collects the phone numbers already stored under the app's account type. Then, for
 * each app contact flagged as a bubble contact and in the phone book that has a raw id and whose
 * number is not in that set, it inserts a new raw contact with a name, a phone and a profile data
 * row in one batch.
 */
package com.brivirio.messenger.module.contact;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.utils.PhoneUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ContactsSyncAdapterService extends Service {
    private static final Logger logger = LoggerProvider.getLogger(ContactsSyncAdapterService.class.getName());

    /**
     * Restricts the phone query to rows owned by the app's account type, so only contacts this
     * adapter created count as already synced.
     */
    private static final String WHERE_MODIFIED = "account_type = 'com.brivirio.messenger.account'";

    /**
     * Static, so every service instance returns the binder of the same adapter object.
     */
    private static SyncAdapterImpl sSyncAdapter = null;
    private static ContentResolver mContentResolver = null;

    /**
     * Column order matters: performSync reads the number at index 1.
     */
    private static String[] projectionPhones = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    public ContactsSyncAdapterService() {
        super();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public SyncAdapterImpl(Context context) {
            // The second argument is autoInitialize; when it is true, the framework may handle
            // account initialization requests itself instead of calling onPerformSync.
            super(context, true);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            try {
                // A cancelled sync is only logged here, and the SyncResult is left unchanged.
                ContactsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
            } catch (OperationCanceledException e) {
                Log.i("SyncAdapterImpl", "onPerformSync: " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        ret = getSyncAdapter().getSyncAdapterBinder();
        return ret;
    }

    /**
     * Lazily created on the first bind and then reused for every later bind.
     */
    private SyncAdapterImpl getSyncAdapter() {
        if (sSyncAdapter == null) {
            sSyncAdapter = new SyncAdapterImpl(this);
        }
        return sSyncAdapter;
    }

    private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
        // Stored in a static field that the rest of the sync reuses for the query and the batch
        // writes.
        mContentResolver = context.getContentResolver();
        logger.debug("performSync: {}", account.toString());
        List<Contact> contact = BriviRioApplication.getInstance().getCoreService().getContactsManager().getContacts(null);

        // A null cursor means no numbers are collected, so every qualifying contact is inserted
        // again.
        Cursor c = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projectionPhones, WHERE_MODIFIED, null, null);
        List<String> phones = new ArrayList<>();
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String phone = c.getString(1);
                    // Stored numbers lose their "+" because the inserted phone row prepends one to
                    // the contact's number. For example, a contact number 4915123 is written as
                    // +4915123 and read back here as 4915123, which matches on the next sync.
                    phone = phone.replace("+", "");
                    phones.add(phone);
                }
            }
            c.close();
        }

        // The try encloses the whole loop, so one failing contact, for example a null flag that
        // fails to unbox, stops the sync for all remaining contacts.
        try {
            for (Contact c1 : contact) {
                Long rawId = c1.getRawId();
                Boolean isBubbleContact = c1.getIsBubbleContact();
                Boolean isInPhoneBook = c1.getIsInPhoneBook();
                String num = c1.getPhoneNumber();

                logger.debug("Contact {0} {1} {2}", num, c1.getName(), c1.getRawId());

                // Both flags are Boolean objects unboxed here. The number must match the stored
                // form exactly, with no "+" and no formatting, or the contact is inserted again.
                if (!phones.contains(num) && isBubbleContact && isInPhoneBook && rawId != null) {
                    logger.debug("update is YES brivirio " + c1.getName());

                    ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

                    // Operation 0 creates the raw contact under the sync account. The later
                    // inserts refer to its new id through back reference index 0.
                    operationList.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true))
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build());

                    operationList.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Settings.CONTENT_URI, true))
                            .withValue(ContactsContract.Settings.ACCOUNT_NAME, account.name)
                            .withValue(ContactsContract.Settings.ACCOUNT_TYPE, account.type)
                            .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                            .build());

                    // The back reference fills the raw contact id with the id returned by
                    // operation 0 of this batch.
                    operationList.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, c1.getName())
                            .build());

                    operationList.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.DATA, "+" + num)
                            .build());

                    // A custom profile row holds the bare number, the app name and a localized
                    // "send message" label built from the formatted number.
                    operationList.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.brivirio.messenger.profile")
                            .withValue(ContactsContract.Data.DATA1, num)
                            .withValue(ContactsContract.Data.DATA2, context.getString(R.string.app_name))
                            .withValue(ContactsContract.Data.DATA3, formatSendMessageAction(context, c1))
                            .build());
                    if (operationList.size() > 0) {
                        logger.debug("applyBatch " + operationList.size());
                        // Each contact is applied as its own batch, so contacts processed before a
                        // failure stay inserted.
                        mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
                    }


                } else {
                    logger.debug("update is NO brivirio " + c1.getName());
                }
            }
        } catch (Exception e) {
            logger.error("Error while sync contacts", e);
        }
    }

    private static String formatSendMessageAction(Context context, Contact contact) {
        return MessageFormat.format(context.getString(R.string.contact_add_action_send_message),
                PhoneUtil.phoneFormat(contact.getPhoneNumber()));
    }

    /**
     * Marking the URI as coming from a sync adapter lets these writes go through as the account's
     * sync adapter rather than as a user edit.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon().appendQueryParameter(
                    ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        }
        return uri;
    }
}
