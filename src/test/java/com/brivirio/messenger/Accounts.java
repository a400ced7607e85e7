/*
 * Drives a sign-up end to end under Robolectric: it starts the launcher activity and clicks
 * through the terms, phone, SMS code and profile screens. After each click it runs the main looper
 * until the expected fragment shows. The SMS code is read from target/servers/rest.log, so the
 * server that writes that log must be running. Contacts are added as rows through the content
 * resolver, where code reading the phone book finds them.
 */
package com.brivirio.messenger;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.signin.SignInPhoneFragment;
import com.brivirio.messenger.module.signin.SignInProfileFragment;
import com.brivirio.messenger.module.signin.SignInSmsCodeFragment;
import com.brivirio.messenger.module.signin.TermsFragment;

import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test steps that a person takes: signing up through the screens, adding someone to the phone book. */
public final class Accounts {

    /**
     * Given to launch in place of System.out, so the activity hops it follows print nothing during
     * tests.
     */
    static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());
    /**
     * Typed into the code field, then put before the number when searching the log and in the
     * returned value.
     */
    static final String COUNTRY = "49";

    private Accounts() {
    }

    /** A phone number (without the country code) that no earlier run used. */
    public static String newPhone() {
        // Microseconds mod 10^8 plus 10^8 always give nine digits, from 100000000 to 199999999;
        // for example, 5000000123 µs gives 123, then 100000123, and so the result is
        // "15100000123".
        return "15" + (System.nanoTime() / 1000 % 100000000L + 100000000L);
    }

    /** Signs up through the screens from the launcher with the phone number and nickname; returns "+49...". */
    public static String signUp(String phone, String nickname) throws Exception {
        // Granted before launch, so the app finds the contacts permission already held.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Follows any activity that the launcher activity starts and returns the last one reached.
        FragmentActivity activity = (FragmentActivity) StartHarness.launch(StartHarness.launcherIntent(), QUIET);
        activity.findViewById(R.id.continueButton).performClick();
        // A click only queues work; waitFor runs the looper until the next fragment is in the
        // container.
        waitFor(() -> shown(activity) instanceof TermsFragment);
        activity.findViewById(R.id.acceptButton).performClick();
        waitFor(() -> shown(activity) instanceof SignInPhoneFragment);
        ((EditText) activity.findViewById(R.id.code)).setText(COUNTRY);
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        // Runs queued main-thread work after the fields are filled and before the click reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shown(activity) instanceof SignInSmsCodeFragment);
        ((TextInputLayout) activity.findViewById(R.id.smsCode)).getEditText().setText(smsCodeFor(COUNTRY + phone));
        activity.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shown(activity) instanceof SignInProfileFragment);
        ((TextInputLayout) activity.findViewById(R.id.profileName)).getEditText().setText(nickname);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up in the fragment's own view, so a button with the same id elsewhere in the
        // activity is not the one clicked.
        shown(activity).getView().findViewById(R.id.continueButton).performClick();
        // A one-element array lets the lambda pass the found intent out, because a lambda may only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] invite = new ShadowActivity.IntentForResult[1];
        // Each call takes one started activity off the queue; the wait ends when one for
        // ContactsActivity shows up.
        waitFor(() -> (invite[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && invite[0].intent.getComponent() != null && invite[0].intent.getComponent().getClassName().equals(ContactsActivity.class.getName()));
        // Answers the contacts screen with a cancelled result, so sign-up goes on without picking
        // anyone.
        shadowOf(activity).receiveResult(invite[0].intent, FragmentActivity.RESULT_CANCELED, null);
        // Each call removes one queued start, so the loop ends once the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // Sign-up counts as finished only when the service is connected and a non-empty my_hash
        // setting is stored.
        waitFor(() -> core.getConnectionManager().isConnected()
                && !core.getSettingsHelperPref().getSetting("my_hash", "").isEmpty());
        // For phone "15100000123" this returns "+4915100000123".
        return "+" + COUNTRY + phone;
    }

    /** Adds a person with one mobile number to the phone's account in the device's phone book, as the contacts app does. */
    public static void addToPhoneBook(String name, String phone) {
        android.content.ContentResolver resolver = BriviRioApplication.getInstance().getContentResolver();
        ContentValues account = new ContentValues();
        // Gives the raw contact an owning account, as entries made by a contacts app have.
        account.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        account.put(ContactsContract.RawContacts.ACCOUNT_NAME, "owner@gmail.com");
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, account);
        // The new raw contact's id is the last path segment of the returned URI; both data rows
        // below link to it.
        long rawId = Long.parseLong(raw.getLastPathSegment());
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        // The name and the number go into separate data rows, each typed by its MIME type.
        nameRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        phoneRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
    }

    /**
     * The fragment now in fragmentContainer, or null when none is there.
     */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String smsCodeFor(String phone) throws Exception {
        // Group 1 captures the digits of the code that follows the number.
        Pattern sms = Pattern.compile("SMS to \\+?" + phone + ": registration code (\\d+)");
        // Rereads the log up to 100 times, 100 ms apart (about 10 s), before failing.
        for (int i = 0; i < 100; i++) {
            List<String> lines = Files.readAllLines(Paths.get("target/servers/rest.log"));
            // Scans from the newest line back, so a number that got several codes gives the latest
            // one.
            for (int j = lines.size() - 1; j >= 0; j--) {
                Matcher m = sms.matcher(lines.get(j));
                if (m.find()) {
                    return m.group(1);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no SMS code for " + phone + " in target/servers/rest.log");
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of idling plus a 50 ms sleep, which is where the 30 s comes from.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Checks once more after the last round and fails with "timed out" if the condition is
        // still false.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
