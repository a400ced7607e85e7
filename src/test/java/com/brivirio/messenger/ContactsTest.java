/*
 * Robolectric tests of Alice's contacts, run against peer processes for Bob and, for two tests,
 * Dave: which phone-book entries become contacts, the chat and invite pickers, blocking from the
 * contact's info, the entry that a sync adds to the phone book, scanning a security code, a
 * contact's avatars, and the member picker for a group topic. Screens are driven as in ChatTest,
 * whose view helpers are reused: a click records a started intent, the test builds that activity,
 * and a picker's result goes back to its opener through receiveResult. Dave's process starts the
 * first time a test needs him, and both peers are closed after the class.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.dao.BubbleDao;
import com.brivirio.messenger.common.db.dao.ContactDao;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.bubbble.BubbleEditActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.bubble.BubbleChatActivity;
import com.brivirio.messenger.module.contact.ContactInfoActivity;
import com.brivirio.messenger.module.contact.ContactOpenActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.contact.QRScannerActivity;
import com.brivirio.messenger.module.contact.VerifySecurityActivity;
import com.brivirio.messenger.module.contact.avatar.ContactAvatarsActivity;
import com.brivirio.messenger.module.contact.avatar.ContactAvatarsViewerActivity;
import com.brivirio.messenger.module.contact.blocked.BlockedContactsActivity;
import com.brivirio.messenger.module.group.GroupCreateActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.utils.AndroidUtil;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alice's contacts: found from her phone book on the server, their info, blocking on the server;
 * Bob ({@link Peer}) is the other account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Bob, started once for the class and shared by all its tests.
     */
    private static Peer sBob;
    /**
     * Null until dave() first runs.
     */
    private static Peer sDave;
    private String mAlicePhone;
    /**
     * Alice's hash, read after each sign-up, which Bob and Dave use to address her.
     */
    private String mAliceHash;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    @AfterClass
    public static void stopBob() {
        // Closes whichever peers were started.
        for (Peer peer : new Peer[]{sBob, sDave}) {
            if (peer != null) {
                peer.close();
            }
        }
    }

    /** Dave, a third account, for the tests that need one; his app starts with the first of them. */
    private static Peer dave() throws Exception {
        // Dave's process starts and he signs up on the first call only; later calls return the
        // same peer.
        if (sDave == null) {
            sDave = Peer.start();
            sDave.signUpOnce("Dave");
        }
        return sDave;
    }

    /** Alice's phone book holds Bob and Carol, who has no account; Bob has Alice in his. */
    @Before
    public void aliceSignsUp() throws Exception {
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        // Carol's number is a fresh one, so she has no account on the server.
        Accounts.addToPhoneBook("Carol Phonebook", "+49" + Accounts.newPhone());
        mAlicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
        // Bob gets Alice in his phone book so that his side can chat with her.
        sBob.call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        mAliceHash = BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", "");
    }

    @Test
    public void phoneBookPeopleWithAnAccountBecomeContactsTheOthersInvitable() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // Bob becomes a contact with an account once the server lookup after sign-up completes, so
        // this is polled.
        Accounts.waitFor(() -> contact(core, "Bob Phonebook") != null && contact(core, "Bob Phonebook").getIsBubbleContact());
        assertEquals(sBob.call("hash"), contact(core, "Bob Phonebook").getUserHash());
        assertFalse(contact(core, "Carol Phonebook").getIsBubbleContact());

        // The single-chat picker lists only contacts with an account: Bob, not Carol.
        Activity picker = Robolectric.buildActivity(ContactsActivity.class, ContactsActivity.prepareForSingleChat(BriviRioApplication.getInstance())).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(picker.getWindow().getDecorView(), "Bob Phonebook") != null);
        assertNull(ChatTest.findText(picker.getWindow().getDecorView(), "Carol Phonebook"));

        Intent inviteIntent = ContactsActivity.prepareForSingleChat(BriviRioApplication.getInstance());
        // The same kind of intent, switched to invite mode, lists only the people without an
        // account.
        ContactsActivity.showForInvite(inviteIntent);
        Activity invite = Robolectric.buildActivity(ContactsActivity.class, inviteIntent).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(invite.getWindow().getDecorView(), "Carol Phonebook") != null);
        assertNull(ChatTest.findText(invite.getWindow().getDecorView(), "Bob Phonebook"));
    }

    @Test
    public void blockedFromTheContactInfoBobsMessagesStopUntilUnblocked() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        chat.findViewById(R.id.chatName).performClick();
        Intent infoIntent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), infoIntent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(ContactInfoActivity.class, infoIntent).setup().get();
        assertEquals("Bob Phonebook", ((TextView) info.findViewById(R.id.name)).getText().toString());
        // Non-digits are removed from the shown phone; the shown digits must end with Bob's number
        // from its fourth character on.
        assertTrue(((TextView) info.findViewById(R.id.phone)).getText().toString().replaceAll("\\D", "").endsWith(sBob.signUpOnce("Bob").substring(3)));

        // The same button blocks here and unblocks later.
        info.findViewById(R.id.contactBlock).performClick();
        Accounts.waitFor(() -> contact(core, "Bob Phonebook").getIsBlocked());
        Activity blocked = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(blocked.getWindow().getDecorView(), "Bob Phonebook") != null);

        sBob.call("openChatWith", mAliceHash);
        sBob.call("send", "While blocked");
        // Three seconds of main-looper time and three of real time, then the looper is drained,
        // give a message time to arrive before checking that none was stored.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Text.eq("While blocked")).count());

        info.findViewById(R.id.contactBlock).performClick();
        Accounts.waitFor(() -> !contact(core, "Bob Phonebook").getIsBlocked());
        sBob.call("send", "After unblock");
        // After unblocking, Bob's next message is stored exactly once.
        Accounts.waitFor(() -> core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Text.eq("After unblock")).count() == 1);
        sBob.call("closeChat");
    }

    @Test
    public void syncedPhoneBookEntryOfBobOpensHisChat() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Accounts.waitFor(() -> contact(core, "Bob Phonebook") != null && contact(core, "Bob Phonebook").getIsBubbleContact());
        // The app's own account, the first of its type.
        android.accounts.Account account = android.accounts.AccountManager.get(BriviRioApplication.getInstance())
                .getAccountsByType(AndroidUtil.ACCOUNT_TYPE)[0];
        // The shadow resolver records sync requests for the contacts authority; the test waits
        // until one is made.
        Accounts.waitFor(() -> ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests > 0);
        // The requested sync is run by hand.
        runSync(account);

        // the entry that the sync added to Bob's phone-book contact, opened as the contacts app opens it
        String mimeType = "vnd.android.cursor.item/vnd.com.brivirio.messenger.profile";
        long entry;
        // Finds the data row the sync wrote with the app's MIME type; the cursor is closed by
        // try-with-resources.
        try (Cursor row = BriviRioApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID}, ContactsContract.Data.MIMETYPE + " = ?", new String[]{mimeType}, null)) {
            assertTrue(row.moveToFirst());
            entry = row.getLong(0);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, entry), mimeType);
        // The manifest must send a view of that row to ContactOpenActivity.
        android.content.pm.ResolveInfo handler = BriviRioApplication.getInstance().getPackageManager().resolveActivity(view, 0);
        assertEquals(ContactOpenActivity.class.getName(), handler.activityInfo.name);
        Activity open = Robolectric.buildActivity(ContactOpenActivity.class, view).setup().get();
        Intent chat = shadowOf(open).getNextStartedActivity();
        assertEquals(BubbleChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat it starts is for Bob's contact, passed by contact id.
        assertEquals((long) contact(core, "Bob Phonebook").getId(), chat.getLongExtra(BaseChatActivity.EXTRA_CONTACT_ID, 0));
    }

    /**
     * Bob's phone shows his code for Alice; her camera sees it from the scanner of her verify screen
     * for Bob, and he is verified. The code of another account (Dave's for Alice) does not match.
     */
    @Test
    @Config(qualifiers = "+xxhdpi", shadows = {HostCamera.class, HostCamera.Preview.class})
    public void bobsCodeScannedVerifiesHimAnotherAccountsCodeDoesNot() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        chat.findViewById(R.id.chatName).performClick();
        Activity info = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.verifySecurityCode).performClick();
        ActivityController<VerifySecurityActivity> verify = Robolectric.buildActivity(VerifySecurityActivity.class,
                shadowOf(info).getNextStartedActivity()).setup();
        // The verify screen shows its code picture once it is drawn.
        Accounts.waitFor(() -> ((ImageView) verify.get().findViewById(R.id.image)).getDrawable() != null);
        // The scanner needs the camera permission.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.CAMERA);

        // Bob's "securityCode" answers with a file path to his code picture for Alice, which scan
        // decodes.
        scan(verify, sBob.call("securityCode", mAliceHash));
        assertTrue(contact(core, "Bob Phonebook").getIsVerified());
        assertTrue(verify.get().findViewById(R.id.lockOkLayout).isShown());

        // Dave needs Alice in his phone book before he can give a code for her.
        dave().call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        scan(verify, dave().call("securityCode", mAliceHash));
        // A code that does not match clears Bob's verified flag.
        assertFalse(contact(core, "Bob Phonebook").getIsVerified());
        assertFalse(verify.get().findViewById(R.id.lockOkLayout).isShown());
        assertEquals(verify.get().getString(R.string.no_match),
                ((TextView) ChatTest.findDialogView(verify.get(), R.id.dialogTitle)).getText().toString());
    }

    /** Bob picks a picture and adds a second to his gallery in his profile editor; Alice opens them from his info. */
    @Test
    public void bobsAvatarsFromHisVCardShowFromHisInfo() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // Bob's side answers with the new avatar's URL.
        String main = sBob.call("addAvatar", "main");
        sBob.call("addAvatar", "gallery");
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        chat.findViewById(R.id.chatName).performClick();
        Activity info = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // Alice's contact for Bob takes that URL once his profile reaches her.
        Accounts.waitFor(() -> main.equals(contact(core, "Bob Phonebook").getAvatarUrl()));
        info.findViewById(R.id.profileAvatars).performClick();
        Intent avatarsIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(ContactAvatarsActivity.class.getName(), avatarsIntent.getComponent().getClassName());
        Activity avatars = Robolectric.buildActivity(ContactAvatarsActivity.class, avatarsIntent).setup().get();
        androidx.recyclerview.widget.RecyclerView list = avatars.findViewById(R.id.recyclerView);
        // Two rows for Bob's two avatars.
        Accounts.waitFor(() -> list.getChildCount() == 2);

        // The click on the second avatar opens the viewer for a result.
        list.getChildAt(1).performClick();
        Intent viewerIntent = shadowOf(avatars).getNextStartedActivityForResult().intent;
        Activity viewer = Robolectric.buildActivity(ContactAvatarsViewerActivity.class, viewerIntent).setup().get();
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer starts at the picture that was clicked.
        assertEquals(1, pager.getCurrentItem());
        String gallery = com.brivirio.messenger.utils.AvatarUtils.getAvatars(contact(core, "Bob Phonebook")).get(1).getAvatarUrl();
        // The gallery avatar has its own URL, different from the main one.
        assertTrue(gallery, gallery.startsWith("https://api.messenger.example/") && !gallery.equals(main));
        // Pages are tagged with the URL's hash code as a long, so the shown page is the gallery
        // picture's.
        assertTrue(pager.findViewWithTag((long) gallery.hashCode()).isShown());
    }

    /**
     * A group of Alice, Bob and Dave; on its edit screen a new topic's name, then OK: the picker in its
     * topic mode lists the group's members but Alice, and the picked ones make the topic's members.
     */
    @Test
    public void topicPickerListsTheGroupsMembersAndReturnsThePicked() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // Dave must be in Alice's phone book before she can add him to the group.
        Accounts.addToPhoneBook("Dave Phonebook", dave().signUpOnce("Dave"));
        // The app is launched again from its launcher, and Dave is then waited for as a contact.
        StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        Accounts.waitFor(() -> contact(core, "Dave Phonebook") != null && contact(core, "Dave Phonebook").getIsBubbleContact());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(ChatTest.menuItem(main, R.string.title_group_create));
        Activity create = Robolectric.buildActivity(GroupCreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextInputLayout) create.findViewById(R.id.groupName)).getEditText().setText("Club");
        // Continue opens the contact picker for the group's members.
        create.findViewById(R.id.continueButton).performClick();
        pick(create, "Bob Phonebook", "Dave Phonebook");
        // The group's id comes from the extra of the chat that group creation starts.
        Bubble group = core.getBubbleManager().getBubble(shadowOf(create).getNextStartedActivity().getLongExtra(BaseChatActivity.EXTRA_BUBBLE_ID, 0));

        Activity edit = Robolectric.buildActivity(BubbleEditActivity.class, BubbleEditActivity.prepareFor(main, group.getId())).setup().get();
        ((EditText) edit.findViewById(R.id.topicName)).setText("Tickets");
        edit.findViewById(R.id.okButton).performClick();
        // OK on the topic's edit screen opens the picker in topic mode, where Bob and Dave are
        // checked.
        Activity contacts = pick(edit, "Bob Phonebook", "Dave Phonebook");
        // Carol is outside the group and Alice is the user herself, so neither is listed.
        assertNull(ChatTest.findText(contacts.getWindow().getDecorView(), "Carol Phonebook"));
        assertNull(ChatTest.findText(contacts.getWindow().getDecorView(), "Alice"));
        Bubble[] topic = new Bubble[1];
        Accounts.waitFor(() -> (topic[0] = core.getDaoSession().getBubbleDao().queryBuilder()
                .where(BubbleDao.Properties.Name.eq("Tickets"), BubbleDao.Properties.ParentId.eq(group.getId())).unique()) != null
                // the members are stored one by one after the topic
                && core.getBubbleManager().loadContacts(topic[0].getId(), true).size() >= 2);
        // Names are sorted so the comparison does not depend on the order of members.
        assertEquals(java.util.Arrays.asList("Bob Phonebook", "Dave Phonebook"), core.getBubbleManager().loadContacts(topic[0].getId(), true)
                .stream().map(Contact::getName).sorted().collect(java.util.stream.Collectors.toList()));
    }

    /** In the contact picker that the screen opened: these checked, then done; the screen gets the result. Answers the picker. */
    private static Activity pick(Activity opener, String... names) throws Exception {
        // The picker's intent is the last one the opener started for a result.
        ShadowActivity.IntentForResult pick = shadowOf(opener).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        for (String name : names) {
            // Each name is polled for because the picker fills its list after setup.
            Accounts.waitFor(() -> ChatTest.findText(contacts.getWindow().getDecorView(), name) != null);
            ((CheckBox) ChatTest.rowOf(ChatTest.findText(contacts.getWindow().getDecorView(), name)).findViewById(R.id.checkbox)).performClick();
        }
        // The options menu is rebuilt and the looper drained, so the done item is ready after the
        // checks.
        contacts.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        contacts.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) contacts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        // The picker's result goes back to the opener, as the system would deliver it.
        shadowOf(opener).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        return contacts;
    }

    /** The verify screen's scan: the scanner's camera sees the picture until the scanner closes with its result. */
    private static void scan(ActivityController<VerifySecurityActivity> verify, String picture) throws Exception {
        verify.get().findViewById(R.id.scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(verify.get()).getNextStartedActivityForResult();
        // The scanner starts from the verify screen's scan intent.
        ActivityController<QRScannerActivity> scanner = Robolectric.buildActivity(QRScannerActivity.class, scan.intent).setup();
        // The verify screen is paused and stopped, as it is when the scanner covers it.
        verify.pause().stop();
        android.graphics.Bitmap code = android.graphics.BitmapFactory.decodeFile(picture);
        // The picture is shown to the host camera again on every poll until the scanner finishes
        // with its result.
        Accounts.waitFor(() -> {
            HostCamera.show(code);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return scanner.get().isFinishing();
        });
        scanner.pause().stop().destroy();
        // The scanner's result is given to the verify screen, which then returns to the front.
        shadowOf(verify.get()).receiveResult(scan.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        verify.restart().resume().postResume();
    }

    /** Android's sync manager runs a requested sync: it binds the app's sync adapter for the authority. */
    private static void runSync(android.accounts.Account account) throws Exception {
        // The intent action that sync adapters are bound with, limited to the app's package.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(BriviRioApplication.getInstance().getPackageName());
        android.content.pm.ServiceInfo info = BriviRioApplication.getInstance().getPackageManager()
                .queryIntentServices(bind, android.content.pm.PackageManager.GET_META_DATA).get(0).serviceInfo;
        // The service named in the first match is created by class name through Robolectric.
        android.app.Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(android.app.Service.class), bind).create().get();
        java.util.concurrent.CountDownLatch finished = new java.util.concurrent.CountDownLatch(1);
        // the call comes from the system, as the sync adapter checks
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        // The bound binder is used as a sync adapter, and its onFinished callback releases the
        // latch.
        android.content.ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new android.content.ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(android.content.SyncResult result) {
                finished.countDown();
            }
        }, ContactsContract.AUTHORITY, account, new android.os.Bundle());
        org.robolectric.shadows.ShadowBinder.reset();
        // The sync must finish within 15 seconds.
        assertTrue(finished.await(15, java.util.concurrent.TimeUnit.SECONDS));
    }

    private static Contact contact(CoreService core, String name) {
        // unique() expects at most one contact with the name; null when none.
        Contact contact = core.getDaoSession().getContactDao().queryBuilder().where(ContactDao.Properties.Name.eq(name)).unique();
        if (contact != null) {
            // Refreshed so that the flags read in the tests are current.
            core.getContactsManager().refresh(contact);
        }
        return contact;
    }
}
