package com.brivirio.messenger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.dao.ContactDao;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.contact.ContactInfoActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.contact.blocked.BlockedContactsActivity;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    private static Peer sBob;
    private static String sBobPhone;
    private String mAliceHash;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    @AfterClass
    public static void stopBob() {
        if (sBob != null) {
            sBob.close();
        }
    }

    /** Alice's phone book holds Bob and Carol, who has no account; Bob has Alice in his. */
    @Before
    public void aliceSignsUp() throws Exception {
        if (sBobPhone == null) {
            sBobPhone = sBob.call("signUp", Accounts.newPhone(), "Bob");
        }
        Accounts.addToPhoneBook("Bob Phonebook", sBobPhone);
        Accounts.addToPhoneBook("Carol Phonebook", "+49" + Accounts.newPhone());
        String phone = Accounts.signUp(Accounts.newPhone(), "Alice");
        sBob.call("addToPhoneBook", "Alice " + phone, phone);
        mAliceHash = BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", "");
    }

    @Test
    public void phoneBookPeopleWithAnAccountBecomeContactsTheOthersInvitable() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Accounts.waitFor(() -> contact(core, "Bob Phonebook") != null && contact(core, "Bob Phonebook").getIsBubbleContact());
        assertEquals(sBob.call("hash"), contact(core, "Bob Phonebook").getUserHash());
        assertFalse(contact(core, "Carol Phonebook").getIsBubbleContact());

        Activity picker = Robolectric.buildActivity(ContactsActivity.class, ContactsActivity.prepareForSingleChat(BriviRioApplication.getInstance())).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(picker.getWindow().getDecorView(), "Bob Phonebook") != null);
        assertNull(ChatTest.findText(picker.getWindow().getDecorView(), "Carol Phonebook"));

        Intent inviteIntent = ContactsActivity.prepareForSingleChat(BriviRioApplication.getInstance());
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
        assertTrue(((TextView) info.findViewById(R.id.phone)).getText().toString().replaceAll("\\D", "").endsWith(sBobPhone.substring(3)));

        info.findViewById(R.id.contactBlock).performClick();
        Accounts.waitFor(() -> contact(core, "Bob Phonebook").getIsBlocked());
        Activity blocked = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(blocked.getWindow().getDecorView(), "Bob Phonebook") != null);

        sBob.call("openChatWith", mAliceHash);
        sBob.call("send", "While blocked");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Text.eq("While blocked")).count());

        info.findViewById(R.id.contactBlock).performClick();
        Accounts.waitFor(() -> !contact(core, "Bob Phonebook").getIsBlocked());
        sBob.call("send", "After unblock");
        Accounts.waitFor(() -> core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Text.eq("After unblock")).count() == 1);
        sBob.call("closeChat");
    }

    private static Contact contact(CoreService core, String name) {
        Contact contact = core.getDaoSession().getContactDao().queryBuilder().where(ContactDao.Properties.Name.eq(name)).unique();
        if (contact != null) {
            core.getContactsManager().refresh(contact);
        }
        return contact;
    }
}
