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
import com.brivirio.messenger.module.message.MessageInfoActivity;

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
import static org.junit.Assert.assertTrue;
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

        Activity chat = openChatWithBob(main);

        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Hello Bob");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        assertEquals("RECEIVED", sBob.call("message", "Hello Bob"));
        Accounts.waitFor(() -> "RECEIVED".equals(String.valueOf(message(core, "Hello Bob").getStatus())));

        sBob.call("openChatWith", core.getSettingsHelperPref().getSetting("my_hash", ""));
        Accounts.waitFor(() -> "READ".equals(String.valueOf(message(core, "Hello Bob").getStatus())));
        Accounts.waitFor(() -> statusMark(chat, "Hello Bob") == R.drawable.ic_chat_message_status_read);

        // the message's info: delivered and read by its one recipient, with the times
        messageAction(chat, "Hello Bob", R.id.actionMessageInfo);
        Intent infoIntent = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageInfoActivity.class.getName(), infoIntent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(MessageInfoActivity.class, infoIntent).setup().get();
        assertEquals(java.text.MessageFormat.format(info.getString(R.string.message_info_header_seen_template), 1, 1),
                ((TextView) info.findViewById(R.id.totalSeen)).getText().toString());
        Accounts.waitFor(() -> info.findViewById(R.id.seenStatusTextView) != null);
        assertTrue(((TextView) info.findViewById(R.id.sentStatusTextView)).getText().length() > 0);
        assertTrue(((TextView) info.findViewById(R.id.seenStatusTextView)).getText().length() > 0);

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

    /** MainActivity's new-chat button, then Bob in the contact picker: the chat that opens. */
    static Activity openChatWithBob(Activity main) throws Exception {
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        Accounts.waitFor(() -> findText(contacts.getWindow().getDecorView(), "Bob Phonebook") != null);
        clickable(findText(contacts.getWindow().getDecorView(), "Bob Phonebook")).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(BubbleChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        return Robolectric.buildActivity(BubbleChatActivity.class, chatIntent).setup().get();
    }

    /** A long press on the message's row, then an action of the chat's selection bar. */
    static void messageAction(Activity chat, String text, int action) throws Exception {
        rowOf(findText(chat.getWindow().getDecorView(), text)).performLongClick();
        Accounts.waitFor(() -> chat.getWindow().getDecorView().findViewById(action) != null);
        chat.getWindow().getDecorView().findViewById(action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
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

    @Test
    public void replyTypingOnlineAndDelete() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        sBob.call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        Activity chat = openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        TextView toolbarStatus = chat.findViewById(R.id.typeStatus);
        Accounts.waitFor(() -> toolbarStatus.getText().toString().equals(chat.getString(R.string.status_online)));

        sBob.call("openChatWith", core.getSettingsHelperPref().getSetting("my_hash", ""));
        sBob.call("type", "Are");
        String typing = chat.getString(R.string.chat_typing_pattern);
        Accounts.waitFor(() -> toolbarStatus.getText().toString().startsWith(typing.substring(0, typing.indexOf('%'))));
        sBob.call("send", "Are you there?");
        Accounts.waitFor(() -> findText(chat.getWindow().getDecorView(), "Are you there?") != null);

        // Alice answers, quoting Bob's question
        messageAction(chat, "Are you there?", R.id.actionMessageReply);
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Yes, here");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        assertEquals(message(core, "Are you there?").getStanzaId(), sBob.call("replyTo", "Yes, here"));

        // a blank message is not sent
        long stored = core.getDaoSession().getMessageDao().queryBuilder().count();
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("   ");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(stored, core.getDaoSession().getMessageDao().queryBuilder().count());

        // deleted for both: gone from Bob's app too
        messageAction(chat, "Yes, here", R.id.actionMessageDelete);
        android.widget.CheckBox remote = findDialogView(R.id.deleteRemote);
        remote.setChecked(true);
        ((View) findDialogView(R.id.dialogButton2)).performClick();
        Accounts.waitFor(() -> message(core, "Yes, here") == null);
        assertEquals("gone", sBob.call("gone", "Yes, here"));
        sBob.call("closeChat");
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findDialogView(int id) throws Exception {
        View[] found = new View[1];
        Accounts.waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && (found[0] = dialog.findViewById(id)) != null) {
                return true;
            }
            return false;
        });
        return (T) found[0];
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
