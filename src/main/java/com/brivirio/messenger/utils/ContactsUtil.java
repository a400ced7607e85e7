/*
 * Builds the app's contact list from the device address book and provides the helpers that display
 * those contacts: initials, sort order, group headers and online status. loadContacts reads phone
 * rows from other accounts, normalizes each number to a region, and keeps one Contact per distinct
 * number. It then calls setNames, which fills in display names with a second query keyed by
 * contact id. configure must run before getUserOnlineStatus or getsOnlineStatus, because those
 * read the static status text and colour span it sets. getContactFrom maps an incoming chat
 * message to a stored contact through the application's ContactsManager.
 */
package com.brivirio.messenger.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.builder.ContactBuilder;
import com.brivirio.messenger.core.manager.ContactsManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ContactsUtil {

    private static final Logger logger = LoggerProvider.getLogger(ContactsUtil.class.getSimpleName());

    /**
     * Selection for the phone query: rows whose account_type equals the app's own account type
     * string are skipped, so only numbers from other accounts are loaded.
     */
    private static final String WHERE_MODIFIED = "account_type != 'com.brivirio.messenger.account'";

    /**
     * Column order matters: callers read index 0 as the contact id with getLong(0) and index 1 as
     * the number with getString(1).
     */
    private static String[] projectionPhones =
            new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * Index 0 is the contact id and index 1 the display name, as read in setNames.
     */
    private static String[] projectionNames =
            new String[]{ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME};

    /**
     * These three are written only by configure and stay null until it has run.
     */
    private static String sOnlineStatus;
    private static ForegroundColorSpan sOnlineColorSpan;
    private static String sOfflinePattern;

    /**
     * Caches the online colour span and both status strings from resources, so getUserOnlineStatus
     * does not need a Context on each call.
     */
    public static void configure(Context ctx) {
        sOnlineColorSpan = new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.contact_online));
        sOnlineStatus = ctx.getString(R.string.status_online);
        sOfflinePattern = ctx.getString(R.string.pattern_last_time_online);
    }

    /**
     * Returns the number from the first phone row of the contact, with all spaces removed, or null
     * when the contact has no phone row.
     */
    public static String findPhoneNumberByContactId(Context context, Long contactId) {
        ContentResolver cr = context.getContentResolver();

        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(contactId)};

        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projectionPhones, selection, selectionArgs, null);
        String result = null;
        if (phones.moveToFirst()) {
            // Get the contact's phone number without spaces
            result = phones.getString(1);
            if (result != null) {
                result = result.replaceAll(" ", "");
            }
            phones.close();
        }
        return result;
    }

    public static List<Contact> loadContacts(Context context, String countryCodeLocal) {
        // The device locale's country is the fallback region, used when no entry in country_codes
        // matches countryCodeLocal.
        String countryCode = context.getResources().getConfiguration().locale.getCountry();

        String[] codes = context.getResources().getStringArray(R.array.country_codes);
        // Entries have the form "prefix,region". With countryCodeLocal "7", an entry "7,ru" yields
        // "RU". There is no break, so if several entries match, the last one wins.
        for (String code : codes) {
            if (code.startsWith(countryCodeLocal + ",")) {
                countryCode = code.split(",")[1].toUpperCase();
            }
        }

        HashMap<String, Contact> phoneBookContacts = new HashMap<>();
        Cursor c = null;
        try {
            // Holds every normalized number already taken, so a number that appears under two
            // contacts is kept only for the first contact the cursor returns.
            Set<String> usedPhones = new HashSet<>();
            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projectionPhones, WHERE_MODIFIED, null, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    Long rawId = c.getLong(0);
                    String phoneNumber = c.getString(1);
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }
                    try {
                        // Normalizes the number for the chosen region. If this throws, the error
                        // is logged and the raw number is used for the key and the contact.
                        phoneNumber = PhoneUtil.proceedPhoneWithRegion(phoneNumber, countryCode);
                    } catch (Exception e) {
                        logger.error("Error while proceed phone from book " + phoneNumber, e);
                    }

                    // Key "contactId_number", for example "42_+15551234"; setNames later splits on
                    // "_" to recover the id.
                    String key = rawId + "_" + phoneNumber;

                    Contact contact = phoneBookContacts.get(key);
                    // A new contact is created only when both the key and the number are unseen,
                    // so each normalized number maps to exactly one Contact.
                    if (contact == null && !usedPhones.contains(phoneNumber)) {
                        phoneBookContacts.put(key, new ContactBuilder().initDefaults()
                                .withRawId(rawId)
                                .withInPhoneBook(true)
                                .withAvatar(null)
                                .withName("")
                                .withPhoneNumber(phoneNumber)
                                .build());
                        usedPhones.add(phoneNumber);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading is only logged at debug level; contacts collected before
            // the failure are still named and returned.
            logger.debug("loadContacts error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Names are filled in afterwards, because the phone rows carry no display name; every
        // contact starts with the empty name set by the builder.
        setNames(phoneBookContacts, context);

        return new ArrayList<>(phoneBookContacts.values());
    }

    /**
     * Looks up the contact with the highest id.
     *
     * @param context the context used to get the ContentResolver
     * @return Uri of the newest contact, or null if none was found
     */
    public static Uri getNewestContactUri(Context context) {
        // -1 marks "no contact found" and leads to the null return.
        int contactId = -1;

        String[] projection = new String[]{ContactsContract.Contacts._ID};
        // Sorting by _ID descending puts the highest id in the first row, so only moveToFirst is
        // needed.
        String sortOrder = ContactsContract.Contacts._ID + " DESC";
        final Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection,
                null,
                null,
                sortOrder);
        int idColumnIndex = -1;
        try {
            // If the column cannot be resolved, the index stays -1 and the method skips reading
            // the cursor and returns null.
            idColumnIndex = cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (idColumnIndex != -1) {
            if (cur.moveToFirst()) {
                contactId = cur.getInt(idColumnIndex);
            }
            cur.close();
        }
        if (contactId != -1) {
            return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Integer.toString(contactId));
        }
        return null;
    }

    /**
     * Builds one Data query covering all loaded contact ids, restricted to structured-name rows,
     * and copies each returned display name onto every Contact whose raw id matches that row's
     * contact id.
     */
    private static void setNames(HashMap<String, Contact> phoneBookContacts, Context context) {
        StringBuilder selection = new StringBuilder()
                .append(ContactsContract.Data.CONTACT_ID).append(" IN (");

        int count = 0;
        for (Map.Entry<String, Contact> contact : phoneBookContacts.entrySet()) {
            count++;
            // The id is the part of the map key before "_". Two keys with the same id, such as one
            // contact with two numbers, add that id twice, which the IN list tolerates.
            selection.append(contact.getKey().split("_")[0]);

            // A separator follows every id except the last, giving for example "contact_id IN (3,
            // 7) AND mimetype = '...'".
            if (count < phoneBookContacts.size()) {
                selection.append(", ");
            }
        }

        selection.append(") AND ")
                .append(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE).append(" = '")
                .append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("'");

        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                ContactsUtil.projectionNames, selection.toString(), null, null);

        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                Long rawId = c.getLong(0);
                String phoneBookContactName = c.getString(1);

                // Every contact is scanned for each name row, so a contact id with several numbers
                // gets the same name on each of its Contact objects.
                for (Map.Entry<String, Contact> contact : phoneBookContacts.entrySet()) {
                    Contact bubbleContact = contact.getValue();
                    if (bubbleContact != null && bubbleContact.getRawId().equals(rawId)) {
                        bubbleContact.setName(phoneBookContactName);
                    }
                }
            }
        }
        c.close();
    }

    /**
     * Tests whether the contact has a photo by opening its photo directory stream and closing it
     * at once. The contact's URI, not the photo URI, is returned on success; an IOException from
     * opening yields null.
     */
    public static Uri getPhotoUriFromID(Long contactId, Context context) {
        final Uri ContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        try {
            InputStream avatarDataStream = context.getContentResolver().openInputStream(
                    Uri.withAppendedPath(ContactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));
            avatarDataStream.close();
        } catch (IOException e) {
            return null;
        }
        return ContactUri;
    }

    /**
     * Sorts the given list in place by name and returns that same list.
     */
    public static List<Contact> sort(List<Contact> contacts) {
        Collections.sort(contacts, new ContactComparator());
        return contacts;
    }

    public static String extractFirstLetter(Contact contact) {
        return extractFirstLetter(contact.getName());
    }

    public static String extractFirstLetter(Bubble contact) {
        return extractFirstLetter(BubbleUtils.getBubbleName(contact));
    }

    public static String extractFirstLetter(String name) {
        // Empty or null names yield "?"; otherwise the first character is upper-cased, so "anna"
        // gives "A".
        return TextUtils.isEmpty(name)? "?": name.substring(0, 1).toUpperCase();
    }

    public static String extractAvatarName(Contact contact) {
        return extractAvatarName(contact.getName());
    }

    /**
     * Builds up to two initials from the first two space-separated words: "John Smith" gives "JS",
     * "Madonna" gives "M", and null gives "". Further words are ignored.
     */
    public static String extractAvatarName(String name) {
        if (name == null) return "";
        String[] split = name.split(" ");
        // A name without spaces splits into one element, so only one initial is produced.
        if (split.length < 2) return extractFirstLetter(split[0]);

        return extractFirstLetter(split[0]) + extractFirstLetter(split[1]);
    }

    public static List<Contact> filterOnlyBriviRio(List<Contact> contacts) {
        List<Contact> filtered = new ArrayList<>();
        for (Contact contact : contacts) {
            // Keeps the original order; only contacts whose getIsBubbleContact is true pass.
            if (contact.getIsBubbleContact()) filtered.add(contact);
        }
        return filtered;
    }

    /**
     * Expects a list already sorted by name. It returns each index where the first letter changes,
     * mapped to that letter; for Alex, Anna, Bob it returns {0:"A", 2:"B"}. LinkedHashMap keeps
     * the indices in ascending order.
     */
    public static Map<Integer, String> getGroupStartPositions(List<Contact> contacts) {
        Map<Integer, String> groupStartPositions = new LinkedHashMap<Integer, String>();
        String prevFirstLetter = null;

        for (int i = 0; i < contacts.size(); i++) {
            final String firstLetter = extractFirstLetter(contacts.get(i));

            // String equality is used, so the first element always opens a group, because
            // prevFirstLetter starts as null.
            if (!firstLetter.equals(prevFirstLetter)) {
                groupStartPositions.put(i, firstLetter);
            }

            prevFirstLetter = firstLetter;
        }
        return groupStartPositions;
    }

    /**
     * Online contacts get the cached online text coloured with the online span. Offline contacts
     * get the offline pattern filled with their formatted last-online time, or an empty string
     * when that time is unknown.
     */
    public static CharSequence getUserOnlineStatus(Contact c) {
        final String status;
        final boolean isOnline = c.getIsOnline();
        if (isOnline) {
            status = sOnlineStatus;
        } else {
            final Date lastOnline = c.getLastOnline();
            // The pattern's first placeholder receives getFormatInterval's output, for example
            // "14:05" for a time earlier today.
            status = lastOnline != null ? MessageFormat.format(sOfflinePattern, DateTimeUtils.getFormatInterval(lastOnline)) : "";
        }
        Spannable spanned = new SpannableString(status);
        if (isOnline) {
            // The span covers the whole text. The same span instance is reused on every call,
            // because configure creates it only once.
            spanned.setSpan(sOnlineColorSpan, 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanned;
    }

    /**
     * Phone-book contacts show their address-book name. Others show their nickname alone when they
     * have no number, or the formatted number followed by " ~" and the nickname.
     */
    public static String getContactName(Contact contact) {
        if (contact.getIsInPhoneBook()) {
            return contact.getName();
        } else if (TextUtils.isEmpty(contact.getPhoneNumber())) {
            return contact.getNickname();
        } else {
            return PhoneUtil.phoneFormat(contact.getPhoneNumber()) + " ~" + contact.getNickname();
        }
    }

    private static class ContactComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            // Plain String.compareTo is case-sensitive, so every upper-case initial sorts before
            // any lower-case one; for example "Zed" comes before "adam".
            return (lhs.getName().compareTo(rhs.getName()));
        }
    }

    public static String getContactNameOf(Message message) {
        if (message != null && message.getContact() != null) {
            return message.getContact().getName();
        }
        // "." is returned when the message or its contact is null.
        return ".";
    }

    public static String getsOnlineStatus() {
        return sOnlineStatus;
    }

    /**
     * Resolves the sender of a chat or group-chat stanza to a stored contact, creating one if
     * needed; any other message type returns null.
     */
    public static Contact getContactFrom(org.jivesoftware.smack.packet.Message msg) {
        final ContactsManager contactsManager = BriviRioApplication.getInstance().getCoreService().getContactsManager();

        Contact contact = null;
        switch (msg.getType()) {
            case chat:
                // For one-to-one chat, the main part of the sender address plus a fixed domain
                // suffix forms the login looked up in ContactsManager.
                String login = JidUtils.jidMainFrom(msg.getFrom()) + "@messenger.example";
                contact = contactsManager.findOrCreateContact(login, null);
                break;
            case groupchat:
                // For group chat, the member part of the sender address is used as the login
                // instead.
                String member = JidUtils.jidMember(msg.getFrom());
                contact = contactsManager.findOrCreateContact(member, null);
                break;
        }
        return contact;
    }
}
