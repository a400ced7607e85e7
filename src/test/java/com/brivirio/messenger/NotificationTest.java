/*
 * Drives Bob through sBob.call and checks Alice's side through Robolectric's shadow of the
 * platform notification manager. Bob is started once for the class and closed after it. Before
 * each test, Alice signs up afresh and Bob opens his chat with her; after each test, he closes it.
 * Most checks poll with Accounts.waitFor, because messages and notifications arrive
 * asynchronously. The static helpers find notifications by their text and are package-visible.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.module.chat.bubble.BubbleChatActivity;
import com.brivirio.messenger.module.popup.PopupChatActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static com.brivirio.messenger.ChatTest.findText;
import static com.brivirio.messenger.ChatTest.message;
import static com.brivirio.messenger.PinLockTest.menuItem;
import static com.brivirio.messenger.PinLockTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bob ({@link Peer}) writes to Alice while her chat with him is closed: the notifications of her app,
 * answered and dismissed from the notification shade, and the popup chat.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Shared by both tests; null if Peer.start failed.
     */
    private static Peer sBob;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    /** Alice signs up with Bob in her phone book; Bob opens his chat with her. */
    @Before
    public void bobOpensHisChatWithAlice() throws Exception {
        // Bob is saved under "Bob Phonebook", the name the do-not-disturb exclusion list shows
        // later.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        String alicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
        sBob.call("addToPhoneBook", "Alice " + alicePhone, alicePhone);
        // Bob opens the chat with the "my_hash" setting from Alice's core service.
        sBob.call("openChatWith", BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", ""));
    }

    @After
    public void bobClosesTheChat() throws Exception {
        sBob.call("closeChat");
    }

    @AfterClass
    public static void stopBob() {
        // Guards the case where startBob threw before sBob was set.
        if (sBob != null) {
            sBob.close();
        }
    }

    @Test
    public void notifiedAnsweredDismissedAndShownInThePopup() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);

        sBob.call("send", "Hi Alice");
        sBob.call("send", "Still there?");
        Notification shown = notificationWith("Still there?");
        // Both unread messages are counted on the one notification.
        assertEquals(2, shown.number);
        // the shade dates a message by its time in milliseconds
        long sent = message(core, "Still there?").getTime().getTime();
        assertTrue(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown).getMessages().stream()
                .anyMatch(shownMessage -> shownMessage.getTimestamp() == sent));
        long bubbleId = message(core, "Still there?").getBubbleId();
        // The chat's notification is posted under the message's bubble id, cast to int.
        assertSame(shown, shadowOf(notifications()).getNotification((int) bubbleId));

        // the inline reply goes to Bob; the notification goes away
        Notification.Action reply = shown.actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence(NotificationManager.KEY_TEXT_REPLY, "Yes, here");
        Intent answer = new Intent();
        // Puts the typed text into the intent under KEY_TEXT_REPLY, as the notification shade does
        // when a reply is typed there.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.actionIntent.send(BriviRioApplication.getInstance(), 0, answer);
        sBob.call("message", "Yes, here");
        // The notification is cancelled asynchronously, so the test polls until it is gone.
        Accounts.waitFor(() -> shadowOf(notifications()).getNotification((int) bubbleId) == null);

        // dismissed: the next message starts a new count
        sBob.call("send", "One");
        // Sending the deleteIntent is what a swipe in the shade does; the app takes it as a
        // dismissal.
        notificationWith("One").deleteIntent.send();
        sBob.call("send", "Two");
        // A count of 1 shows that the dismissal reset the count.
        assertEquals(1, notificationWith("Two").number);

        // the popup chat shows Bob's messages and answers him
        Activity popup = Robolectric.buildActivity(PopupChatActivity.class, PopupChatActivity.createIntent(BriviRioApplication.getInstance(), bubbleId)).setup().get();
        Accounts.waitFor(() -> findText(popup.getWindow().getDecorView(), "Two") != null);
        ((EditText) popup.findViewById(R.id.popupChatInput)).setText("From the popup");
        popup.findViewById(R.id.popupChatSend).performClick();
        sBob.call("message", "From the popup");
    }

    /** The settings that Bob's messages meet: do-not-disturb and its exclusions, the chat's text size. */
    @Test
    public void doNotDisturbAndTextSize() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity main = StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        Activity settings = open(main, menuItem(main, R.string.title_settings));
        ((SeekBar) open(open(settings, R.id.settingsDesign), R.id.settingsDesignFont).findViewById(R.id.fontSizeSeek)).setProgress(6);
        Activity doNotDisturb = open(settings, R.id.settingsDoNotDisturb);
        doNotDisturb.findViewById(R.id.activateNowOption).performClick();

        sBob.call("send", "Quiet please");
        Accounts.waitFor(() -> message(core, "Quiet please") != null);
        // Idling two seconds lets any delayed post run, so zero notifications means none was
        // posted, not that one was still pending.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Do-not-disturb is active, so Bob's message arrives without any notification.
        assertEquals(0, shadowOf(notifications()).size());

        // Bob is let through: picked in the contacts excluded from it
        Activity exclude = open(doNotDisturb, R.id.exclude);
        Accounts.waitFor(() -> findText(exclude.getWindow().getDecorView(), "Bob Phonebook") != null);
        // rowOf finds the row for Bob's name, and checkBox finds the check box inside that row.
        checkBox(ChatTest.rowOf(findText(exclude.getWindow().getDecorView(), "Bob Phonebook"))).performClick();
        // The options menu is built by the activity itself, so its confirm item exists and can be
        // selected.
        Menu menu = new RoboMenu(exclude);
        exclude.onCreateOptionsMenu(menu);
        exclude.onOptionsItemSelected(menu.findItem(R.id.action_select_contacts_bubbles));
        sBob.call("send", "Let me through");

        // its notification opens the chat, in 20 sp
        notificationWith("Let me through").contentIntent.send();
        // Opening the notification starts an activity; the shadow application keeps that intent,
        // and it is used to build the chat.
        Intent opened = shadowOf(BriviRioApplication.getInstance()).getNextStartedActivity();
        Activity chat = Robolectric.buildActivity(BubbleChatActivity.class, opened).setup().get();
        Accounts.waitFor(() -> findText(chat.getWindow().getDecorView(), "Let me through") != null);
        TextView shown = (TextView) findText(chat.getWindow().getDecorView(), "Let me through");
        // Compares sizes in pixels, within 0.01, against 20 sp on this display.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, chat.getResources().getDisplayMetrics()), shown.getTextSize(), 0.01f);
    }

    /**
     * Depth-first search in preorder: the view itself is checked first, then each child in order.
     * Returns the first CheckBox found, or null.
     */
    static View checkBox(View view) {
        if (view instanceof CheckBox) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = checkBox(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The fully qualified platform manager; the imported NotificationManager is the app's own
     * class.
     */
    static android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) BriviRioApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for a chat's notification (not the summary) that shows this text. */
    static Notification notificationWith(String text) throws Exception {
        // A one-element array lets the lambda hand its find back out.
        Notification[] found = new Notification[1];
        Accounts.waitFor(() -> {
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                // Requiring at least one action skips the group summary, which carries none.
                if (n.actions != null && n.actions.length > 0 && shows(n.extras, text)) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static boolean shows(Bundle extras, String text) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Array extras, such as message lists, are flattened with Arrays.toString so text
            // inside their elements is found; other values go through String.valueOf. The match is
            // a substring match.
            String shown = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value);
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
