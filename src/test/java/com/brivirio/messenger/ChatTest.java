package com.brivirio.messenger;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.chat.bubble.BubbleChatActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.home.view.BaseBubbleView;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two accounts chat on the local servers: this JVM's app is Alice, {@link Peer} runs Bob's app. Alice
 * has Bob in her phone book when she signs up, so the app finds him on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static Peer sBob;
    private static String sBobPhone;
    private static String sBobHash;
    private String mAlicePhone;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    /** Bob signs up once; Alice's app starts afresh in each test and signs up as a new account. */
    @Before
    public void aliceSignsUpWithBobInHerPhoneBook() throws Exception {
        if (System.getenv("APPLOG") != null) org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("target/app.log"), true);
        if (sBobPhone == null) {
            sBobPhone = sBob.call("signUp", Accounts.newPhone(), "Bob");
            sBobHash = sBob.call("hash");
        }
        Accounts.addToPhoneBook("Bob Phonebook", sBobPhone);
        mAlicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
    }

    @AfterClass
    public static void stopBob() {
        if (sBob != null) {
            sBob.close();
        }
    }

    @Test
    public void alicePicksBobAndTheyExchangeText() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        Accounts.waitFor(() -> findText(contacts.getWindow().getDecorView(), "Bob Phonebook") != null);
        clickable(findText(contacts.getWindow().getDecorView(), "Bob Phonebook")).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(BubbleChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(BubbleChatActivity.class, chatIntent).setup().get();

        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Hello Bob");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        assertEquals("RECEIVED", sBob.call("message", "Hello Bob"));
        Accounts.waitFor(() -> "RECEIVED".equals(String.valueOf(message(core, "Hello Bob").getStatus())));

        sBob.call("openChatWith", core.getSettingsHelperPref().getSetting("my_hash", ""));
        Accounts.waitFor(() -> "READ".equals(String.valueOf(message(core, "Hello Bob").getStatus())));
        Accounts.waitFor(() -> statusMark(chat, "Hello Bob") == R.drawable.ic_chat_message_status_read);

        sBob.call("send", "Hello Alice");
        Accounts.waitFor(() -> findText(chat.getWindow().getDecorView(), "Hello Alice") != null);
        sBob.call("closeChat");
    }

    @Test
    public void textFromBobShowsInTheChatListUnread() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        sBob.call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        sBob.call("openChatWith", core.getSettingsHelperPref().getSetting("my_hash", ""));
        sBob.call("send", "First from Bob");
        sBob.call("send", "Second from Bob");
        Accounts.waitFor(() -> message(core, "Second from Bob") != null);
        // the chat list draws each chat as a bubble view with its unread count
        Accounts.waitFor(() -> {
            BaseBubbleView shown = bubbleView(main.getWindow().getDecorView());
            return shown != null && shown.getBubble().getUnreadCount() == 2;
        });
        assertEquals(message(core, "Second from Bob").getBubbleId(), (long) bubbleView(main.getWindow().getDecorView()).getBubble().getId());
        sBob.call("closeChat");
    }

    static BaseBubbleView bubbleView(View view) {
        if (view instanceof BaseBubbleView && view.isShown()) {
            ((BaseBubbleView) view).getBubble().refresh();
            return (BaseBubbleView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BaseBubbleView found = bubbleView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (a RecyclerView's child) that holds the view. */
    static View rowOf(View view) {
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The resource of the status mark in the chat's row of the message with this text. */
    static int statusMark(Activity chat, String text) {
        View shown = findText(chat.getWindow().getDecorView(), text);
        android.widget.ImageView mark = shown == null ? null : rowOf(shown).findViewById(R.id.messageStatus);
        return mark == null || mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    static Message message(CoreService core, String text) {
        return core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Text.eq(text)).unique();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View clickable(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
