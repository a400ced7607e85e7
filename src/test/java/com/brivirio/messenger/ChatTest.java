/*
 * Robolectric tests that run the app's screens as Alice against a separate peer process that plays
 * Bob, checking that text, delivery and read marks, typing, replies, deletes, chat-list bubbles,
 * search, pinning, muting, the archive and topics reach both sides. Each test builds MainActivity
 * and walks the UI: a click records a started intent on the shadow, and the test builds that
 * activity itself. Results from a picker go back to the opener through receiveResult. Peer.call
 * sends a command to Bob's side and returns his answer as a string, and Accounts.waitFor polls
 * until a condition holds. The static helpers search the view tree depth-first and are also used
 * by ContactsTest.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.bubbble.BubbleEditActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.bubble.BubbleChatActivity;
import com.brivirio.messenger.module.contact.ContactSubGroupInfoActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.home.view.BaseBubbleView;
import com.brivirio.messenger.module.archive.ArchiveActivity;
import com.brivirio.messenger.module.archive.ArchiveBubbleActivity;
import com.brivirio.messenger.module.main.HomeFragment;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.module.message.MessageInfoActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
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

    /**
     * Started once for the class and closed after all its tests, so every test talks to the same
     * Bob.
     */
    private static Peer sBob;
    private static String sBobHash;
    /**
     * Alice's number from this test's sign-up; tests give it to Bob when his app must know her.
     */
    private String mAlicePhone;

    @BeforeClass
    public static void startBob() throws Exception {
        // Only the process starts here; Bob's sign-up happens in @Before through signUpOnce.
        sBob = Peer.start();
    }

    /** Bob signs up once; Alice's app starts afresh in each test and signs up as a new account. */
    @Before
    public void aliceSignsUpWithBobInHerPhoneBook() throws Exception {
        // Bob must be in the phone book before Alice signs up, so that the sign-up's lookup finds
        // him on the server; it is added again before every sign-up, since Alice's app starts
        // afresh in each test.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        // The hash is asked of Bob only once per class.
        if (sBobHash == null) {
            sBobHash = sBob.call("hash");
        }
        // A new number each time makes Alice a new account in every test.
        mAlicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
    }

    @AfterClass
    public static void stopBob() {
        // Null when startBob failed, so cleanup does not throw over the real error.
        if (sBob != null) {
            sBob.close();
        }
    }

    @Test
    public void alicePicksBobAndTheyExchangeText() throws Exception {
        // The core service gives the DAO session and the settings that the assertions read.
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity chat = openChatWithBob(main);

        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Hello Bob");
        // Bob's "message" call answers with the status his copy of that text has.
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        assertEquals("RECEIVED", sBob.call("message", "Hello Bob"));
        // Alice's stored copy reaches RECEIVED later than Bob's, so it is polled rather than
        // asserted.
        Accounts.waitFor(() -> "RECEIVED".equals(String.valueOf(message(core, "Hello Bob").getStatus())));

        // Bob opens his chat with Alice, addressed by her own hash from the "my_hash" setting;
        // after this her message is expected to turn READ.
        sBob.call("openChatWith", core.getSettingsHelperPref().getSetting("my_hash", ""));
        Accounts.waitFor(() -> "READ".equals(String.valueOf(message(core, "Hello Bob").getStatus())));
        // The database turns READ before the row's status icon is redrawn, so the drawable's
        // resource is polled separately.
        Accounts.waitFor(() -> statusMark(chat, "Hello Bob") == R.drawable.ic_chat_message_status_read);

        // the message's info: delivered and read by its one recipient, with the times
        messageAction(chat, "Hello Bob", R.id.actionMessageInfo);
        // The shadow records the started intent instead of launching it, so the test checks its
        // class and builds the screen itself.
        Intent infoIntent = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageInfoActivity.class.getName(), infoIntent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(MessageInfoActivity.class, infoIntent).setup().get();
        // The header template is filled with 1 and 1, the one recipient who saw the message out of
        // one.
        assertEquals(java.text.MessageFormat.format(info.getString(R.string.message_info_header_seen_template), 1, 1),
                ((TextView) info.findViewById(R.id.totalSeen)).getText().toString());
        // The seen row is polled because it appears after the screen's setup returns.
        Accounts.waitFor(() -> info.findViewById(R.id.seenStatusTextView) != null);
        assertTrue(((TextView) info.findViewById(R.id.sentStatusTextView)).getText().length() > 0);
        assertTrue(((TextView) info.findViewById(R.id.seenStatusTextView)).getText().length() > 0);

        // Bob's reply must appear in Alice's chat while it is still open.
        sBob.call("send", "Hello Alice");
        Accounts.waitFor(() -> findText(chat.getWindow().getDecorView(), "Hello Alice") != null);
        // Bob closes his chat so that later tests start with it closed on his side.
        sBob.call("closeChat");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textFromBobShowsInTheChatListUnread() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a message of Alice's in their chat, which she closes; then two from Bob
        com.brivirio.messenger.common.db.Contact[] bob = new com.brivirio.messenger.common.db.Contact[1];
        // Bob's contact row appears only after Alice's sign-up lookup, so it is polled; the
        // one-element array carries the result out of the lambda.
        Accounts.waitFor(() -> (bob[0] = core.getDaoSession().getContactDao().queryBuilder()
                .where(com.brivirio.messenger.common.db.dao.ContactDao.Properties.UserHash.eq(sBobHash)).unique()) != null);
        // The chat is opened straight from Bob's contact, and its controller is kept so the screen
        // can later be taken through pause, stop and destroy.
        ActivityController<BubbleChatActivity> earlier = Robolectric.buildActivity(BubbleChatActivity.class, BaseChatActivity.prepareFor(main, bob[0])).setup();
        ((EditText) earlier.get().findViewById(R.id.chatMessage)).setText("Earlier from Alice");
        earlier.get().findViewById(R.id.chatMessageSentButton).performClick();
        Accounts.waitFor(() -> message(core, "Earlier from Alice") != null);
        // Alice's chat is closed before Bob writes, so that his two messages stay unread.
        earlier.pause().stop().destroy();
        // Bob needs Alice in his phone book before his app can chat with her.
        sBob.call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        sBob.call("openChatWith", core.getSettingsHelperPref().getSetting("my_hash", ""));
        sBob.call("send", "First from Bob");
        sBob.call("send", "Second from Bob");
        // Waiting for the later of Bob's two messages to be stored.
        Accounts.waitFor(() -> message(core, "Second from Bob") != null);
        // the chat list draws each chat as a bubble view with its unread count; its circle shows the chat's name:
        // white letters in its middle, no ring painted over them
        Accounts.waitFor(() -> {
            // bubbleView re-reads the bubble from the database, so the unread count is current on
            // every poll.
            BaseBubbleView shown = bubbleView(main.getWindow().getDecorView());
            // Two unread messages for Bob's two; more than 10 light pixels at the centre means the
            // name's letters were drawn.
            return shown != null && shown.getBubble().getUnreadCount() == 2 && lightInTheMiddle(shown) > 10;
        });
        // The bubble shown must be the chat that Bob's messages belong to.
        assertEquals(message(core, "Second from Bob").getBubbleId(), (long) bubbleView(main.getWindow().getDecorView()).getBubble().getId());
        sBob.call("closeChat");

        // the chat, opened as the chat list opens it, shows each message once, the unread divider above Bob's first
        Activity chat = Peer.launch(BaseChatActivity.prepareFor(main, message(core, "First from Bob").getBubbleId()));
        // The message list is the RecyclerView inside the chat's view pager.
        ViewGroup list = chat.findViewById(R.id.viewPager).findViewById(R.id.recyclerView);
        Accounts.waitFor(() -> findText(list, "Second from Bob") != null);
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Only the rows bound at this moment are collected, one string of texts per row.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AttachmentTest.texts(list.getChildAt(i)));
        }
        // Exactly one row holds Bob's first message, so a doubled row fails; the row list is the
        // failure message.
        assertEquals(rows.toString(), 1, rows.stream().filter(row -> row.contains("First from Bob")).count());
        // The index of the row with Bob's first message.
        int first = rows.indexOf(rows.stream().filter(row -> row.contains("First from Bob")).findFirst().get());
        // That row must have a row above it, and the row above must hold the unread divider filled
        // with 2, the count of Bob's messages.
        assertTrue(rows.toString(), first > 0 && rows.get(first - 1).contains(java.text.MessageFormat.format(chat.getString(R.string.unread_messages_pattern), 2)));
        // Alice's earlier message is loaded together with Bob's.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Earlier from Alice")));
    }

    /**
     * The light pixels (white letters) in a 20x20 px square at the middle of the view, drawn into a bitmap: those
     * well lighter than the square's darkest, as the circle's fill under the letters is dark or light by its colour.
     */
    static int lightInTheMiddle(View view) {
        // A view not yet laid out gives 0, so a polling condition stays false until layout.
        if (view.getWidth() == 0) {
            return 0;
        }
        // Real pixels need the native graphics mode that the calling test declares.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // 400 cells for the 20 by 20 square.
        int[] lightness = new int[400];
        for (int i = 0; i < 400; i++) {
            // Cell i is column i % 20 and row i / 20, shifted 10 px up and left of the centre; for
            // a 100 by 60 view, i = 21 reads pixel (41, 21). The view must be at least 20 px each
            // way, or the reads fall outside the bitmap.
            int pixel = drawn.getPixel(drawn.getWidth() / 2 - 10 + i % 20, drawn.getHeight() / 2 - 10 + i / 20);
            // A pixel's lightness is its smallest channel: white gives 255, while a strongly
            // coloured fill such as pure blue gives 0.
            lightness[i] = Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel)));
        }
        int darkest = java.util.Arrays.stream(lightness).min().getAsInt();
        // The threshold is relative to the square's darkest cell: if the darkest is 40, only cells
        // of 90 or more count.
        return (int) java.util.Arrays.stream(lightness).filter(l -> l >= darkest + 50).count();
    }

    /** MainActivity's new-chat button, then Bob in the contact picker: the chat that opens. */
    static Activity openChatWithBob(Activity main) throws Exception {
        // The default chat screen is BubbleChatActivity.
        return openChatWithBob(main, BubbleChatActivity.class);
    }

    /** The same, for a chat screen of the design's class. */
    static Activity openChatWithBob(Activity main, Class<? extends Activity> design) throws Exception {
        main.findViewById(R.id.fab).performClick();
        // The new-chat button starts the contact picker for a result, which the shadow records.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        // The picker fills its list after setup, so Bob's row is polled for.
        Accounts.waitFor(() -> findText(contacts.getWindow().getDecorView(), "Bob Phonebook") != null);
        // The name's text view may not take clicks itself, so the click goes to its nearest
        // clickable ancestor.
        clickable(findText(contacts.getWindow().getDecorView(), "Bob Phonebook")).performClick();
        // The picker's result is handed back to MainActivity, which then starts the chat.
        shadowOf(main).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        // The chat's class must be the one asked for.
        assertEquals(design.getName(), chatIntent.getComponent().getClassName());
        return Robolectric.buildActivity(design, chatIntent).setup().get();
    }

    /** A long press on the message's row, then an action of the chat's selection bar. */
    static void messageAction(Activity chat, String text, int action) throws Exception {
        // The long press goes to the whole row, not to the text view inside it, and starts the
        // chat's selection mode.
        rowOf(findText(chat.getWindow().getDecorView(), text)).performLongClick();
        selectionAction(chat, action);
    }

    /** An action of the selection bar: its button, or its entry in the bar's overflow menu. */
    static void selectionAction(Activity activity, int action) throws Exception {
        // One-element array so the lambda can hand out the bar it found.
        androidx.appcompat.widget.ActionMenuView[] bar = new androidx.appcompat.widget.ActionMenuView[1];
        Accounts.waitFor(() -> (bar[0] = selectionBar(activity.getWindow().getDecorView(), action)) != null);
        // An item shown as a button has a view with the item's id; an item in the overflow menu
        // has none, so the menu runs it instead.
        View button = bar[0].findViewById(action);
        if (button != null) {
            button.performClick();
        } else {
            bar[0].getMenu().performIdentifierAction(action, 0);
        }
        // Runs the work the action posted to the main looper, so its effect has happened when this
        // returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static androidx.appcompat.widget.ActionMenuView selectionBar(View view, int action) {
        // Only a shown menu view whose parent is the action mode's context bar counts, which
        // leaves out the toolbar's own menu; it must also hold the item.
        if (view instanceof androidx.appcompat.widget.ActionMenuView && view.isShown()
                && view.getParent() instanceof androidx.appcompat.widget.ActionBarContextView
                && ((androidx.appcompat.widget.ActionMenuView) view).getMenu().findItem(action) != null) {
            return (androidx.appcompat.widget.ActionMenuView) view;
        }
        // Depth-first search; the first match in child order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.appcompat.widget.ActionMenuView found = selectionBar(((ViewGroup) view).getChildAt(i), action);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The names of the chats that the bubble views under this view show. */
    static java.util.List<String> bubbleNames(View view) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // The names come in depth-first order; the list is empty when no bubble view is shown.
        if (view instanceof BaseBubbleView && view.isShown()) {
            names.add(((BaseBubbleView) view).getBubble().getName());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names.addAll(bubbleNames(((ViewGroup) view).getChildAt(i)));
            }
        }
        return names;
    }

    static BaseBubbleView bubbleView(View view) {
        // The first shown bubble view, depth-first; its bubble is refreshed from the database
        // before it is returned, so its counts are current.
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
        // The view must be inside a RecyclerView: above the window's root the parent is not a
        // View, and the cast throws.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The resource of the status mark in the chat's row of the message with this text. */
    static int statusMark(Activity chat, String text) {
        View shown = findText(chat.getWindow().getDecorView(), text);
        android.widget.ImageView mark = shown == null ? null : rowOf(shown).findViewById(R.id.messageStatus);
        // Gives 0 when the text is not shown, the row has no status view, or the view has no
        // drawable; otherwise the drawable's source resource, which the shadow records.
        return mark == null || mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void replyTypingOnlineAndDelete() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // Bob needs Alice in his phone book so that his side can open the chat and type to her.
        sBob.call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        Activity chat = openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        TextView toolbarStatus = chat.findViewById(R.id.typeStatus);
        // The toolbar shows online once Bob's presence reaches Alice.
        Accounts.waitFor(() -> toolbarStatus.getText().toString().equals(chat.getString(R.string.status_online)));

        sBob.call("openChatWith", core.getSettingsHelperPref().getSetting("my_hash", ""));
        // Bob types without sending; Alice's toolbar shows the typing line.
        sBob.call("type", "Are");
        // the typing line names Bob as Alice's phone book has him
        String typing = java.text.MessageFormat.format(chat.getString(R.string.chat_typing_pattern), "Bob Phonebook");
        // The contains check makes sure the pattern really carries Bob's phone-book name before
        // the toolbar's text is compared with it.
        Accounts.waitFor(() -> typing.contains("Bob Phonebook") && toolbarStatus.getText().toString().equals(typing));
        sBob.call("send", "Are you there?");
        Accounts.waitFor(() -> findText(chat.getWindow().getDecorView(), "Are you there?") != null);

        // Alice answers, quoting Bob's question
        messageAction(chat, "Are you there?", R.id.actionMessageReply);
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Yes, here");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        // Bob's "replyTo" answers with the stanza id that his copy of Alice's answer quotes, which
        // must equal the id stored with Bob's question on Alice's side.
        assertEquals(message(core, "Are you there?").getStanzaId(), sBob.call("replyTo", "Yes, here"));

        // a blank message is not sent
        long stored = core.getDaoSession().getMessageDao().queryBuilder().count();
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("   ");
        // After one second of main-looper time, no new message may be stored.
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(stored, core.getDaoSession().getMessageDao().queryBuilder().count());

        // deleted for Alice only: Bob keeps his question
        messageAction(chat, "Are you there?", R.id.actionMessageDelete);
        ((View) findDialogView(chat, R.id.dialogButton2)).performClick();
        // The message leaves Alice's database; the following call goes to Bob's side to show that
        // his copy remains.
        Accounts.waitFor(() -> message(core, "Are you there?") == null);
        sBob.call("message", "Are you there?");

        // deleted for both: gone from Bob's app too
        messageAction(chat, "Yes, here", R.id.actionMessageDelete);
        // Checking this box turns the delete into one for both sides.
        android.widget.CheckBox remote = findDialogView(chat, R.id.deleteRemote);
        remote.setChecked(true);
        ((View) findDialogView(chat, R.id.dialogButton2)).performClick();
        Accounts.waitFor(() -> message(core, "Yes, here") == null);
        // Bob's "gone" call answers "gone" once his copy of the text has been removed.
        assertEquals("gone", sBob.call("gone", "Yes, here"));
        sBob.call("closeChat");
    }

    @Test
    public void chatListSearchActionsAndArchive() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // The controller is kept so that MainActivity can be paused and resumed later.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        Activity chat = openChatWithBob(main);
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Lunch at noon");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        assertEquals("RECEIVED", sBob.call("message", "Lunch at noon"));
        // The second send waits out the chat's own delay between sends.
        Thread.sleep(BaseChatActivity.DELAY_BETWEEN_SENT);
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("İzmir İnn Lunch");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        Accounts.waitFor(() -> message(core, "İzmir İnn Lunch") != null);
        // Finishing the chat and pausing and resuming MainActivity brings the chat list back to
        // the front.
        chat.finish();
        mainController.pause().resume();
        // The chat's bubble id, which the rest of the test uses for selection and checks.
        long bubbleId = message(core, "Lunch at noon").getBubbleId();

        // search finds the chat by its name and the message by its text
        android.view.MenuItem search = menuItem(main, R.string.chat_search);
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("Lunch", false);
        Accounts.waitFor(() -> findText(main.findViewById(R.id.mainSearchContainer), "Lunch at noon") != null);
        // a letter that lower-cases to two keeps the match on the text's own letters
        Accounts.waitFor(() -> findText(main.findViewById(R.id.mainSearchContainer), "İzmir İnn Lunch") != null);
        search.collapseActionView();

        // a long press selects the chat: pin, mute, save to the archive
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFragment).findFirst().get();
        // The chat is selected again before each of pin, mute and save to archive.
        for (int action : new int[]{R.id.action_fix, R.id.action_mute, R.id.action_save_chat}) {
            home.onBubbleLongClick(core.getBubbleManager().getBubble(bubbleId));
            selectionAction(main, action);
        }
        com.brivirio.messenger.common.db.Bubble bubble = core.getBubbleManager().getBubble(bubbleId);
        // Re-read from the database so the flags set by the actions show.
        bubble.refresh();
        assertTrue(BubbleUtils.isFixed(bubble));
        assertTrue(bubble.getIsMuted());

        // the archive lists the saved chat and opens it with its messages
        main.onOptionsItemSelected(menuItem(main, R.string.title_archive));
        // The archive action's intent comes from the shadow and is built into the archive screen.
        Activity archive = Robolectric.buildActivity(ArchiveActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Accounts.waitFor(() -> findText(archive.getWindow().getDecorView(), "Bob Phonebook") != null);
        clickable(findText(archive.getWindow().getDecorView(), "Bob Phonebook")).performClick();
        Activity saved = Robolectric.buildActivity(ArchiveBubbleActivity.class, shadowOf(archive).getNextStartedActivity()).setup().get();
        Accounts.waitFor(() -> findText(saved.getWindow().getDecorView(), "Lunch at noon") != null);

        // deleting the selected chats (which needs the connection): a 1:1 chat leaves the list with its messages
        Accounts.waitFor(() -> core.getConnectionManager().isConnected());
        // Delete runs on a fresh selection of the chat.
        home.onBubbleLongClick(core.getBubbleManager().getBubble(bubbleId));
        selectionAction(main, R.id.action_delete);
        ((View) findDialogView(main, R.id.dialogButton2)).performClick();
        Accounts.waitFor(() -> {
            // A deleted one-to-one chat stays in the database as a hidden bubble, so its flag is
            // polled after a refresh.
            com.brivirio.messenger.common.db.Bubble deleted = core.getBubbleManager().getBubble(bubbleId);
            deleted.refresh();
            return deleted.getIsHidden();
        });
        // None of the chat's messages are left.
        assertEquals(0, core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.BubbleId.eq(bubbleId)).count());
    }

    @Test
    public void topicOfTheChatReachesBobAndCarriesItsMessages() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        sBob.call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        // The cast gives access to the chat's current bubble, whose id opens its edit screen.
        BaseChatActivity chat = (BaseChatActivity) openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());

        // the chat's edit screen, as its "new topic" action opens it
        Activity edit = Robolectric.buildActivity(BubbleEditActivity.class,
                BubbleEditActivity.prepareFor(chat, chat.getCurrentBubble().getId())).setup().get();
        // A nanoTime suffix from 0 to 99999 gives the topic a name that is not used on earlier
        // runs, so the lookups by name find this one.
        String topic = "Holiday " + System.nanoTime() % 100000;
        ((EditText) edit.findViewById(R.id.topicName)).setText(topic);
        edit.findViewById(R.id.okButton).performClick();
        // Bob's "chatNamed" answers with the kind of chat he holds under that name.
        assertEquals("SINGLE", sBob.call("chatNamed", topic));

        // unique() expects at most one bubble with the topic's name.
        com.brivirio.messenger.common.db.Bubble sub = core.getDaoSession().getBubbleDao().queryBuilder()
                .where(com.brivirio.messenger.common.db.dao.BubbleDao.Properties.Name.eq(topic)).unique();
        // The topic's chat is opened by its parent's id and its own id.
        Activity topicChat = Robolectric.buildActivity(BubbleChatActivity.class,
                BaseChatActivity.prepareFor(chat, sub.getParentId(), sub.getId())).setup().get();
        ((EditText) topicChat.findViewById(R.id.chatMessage)).setText("Beach or mountains?");
        topicChat.findViewById(R.id.chatMessageSentButton).performClick();
        sBob.call("message", "Beach or mountains?");
        // Bob's side files Alice's message under the topic's name.
        assertEquals(topic, sBob.call("chatNameOf", "Beach or mountains?"));

        // its info, from the topic chat's title: the topic's name and its member Bob, online
        topicChat.findViewById(R.id.chatName).performClick();
        // A click on the title starts the topic's info screen for a result with the chat's request
        // code.
        ShadowActivity.IntentForResult infoIntent = shadowOf(topicChat).getNextStartedActivityForResult();
        assertEquals(BaseChatActivity.REQUEST_CODE_CONTACT_SUB_GROUP_INFO, infoIntent.requestCode);
        ContactSubGroupInfoActivity info = Robolectric.buildActivity(ContactSubGroupInfoActivity.class, infoIntent.intent).setup().get();
        com.google.android.material.appbar.SubtitleCollapsingToolbarLayout header = info.findViewById(R.id.toolbarLayout);
        assertEquals(topic, header.getTitle().toString());
        // Bob's online status shows in the header once his presence arrives.
        Accounts.waitFor(() -> findText(header, info.getString(R.string.status_online)) != null);
    }

    /** The item of the activity's options menu (in its toolbar) with this title. */
    static android.view.MenuItem menuItem(Activity activity, int title) {
        // Only the toolbar's menu is searched, matching items by their title's text.
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        // A missing item fails the test with its title.
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** A view of the newest dialog shown. */
    @SuppressWarnings("unchecked")
    static <T extends View> T findDialogView(int id) throws Exception {
        View[] found = new View[1];
        Accounts.waitFor(() -> {
            // The newest dialog the shadow has recorded is searched on every poll until it holds
            // the view.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && (found[0] = dialog.findViewById(id)) != null;
        });
        return (T) found[0];
    }

    /** A view of the dialog that the activity shows (its newest dialog fragment). */
    @SuppressWarnings("unchecked")
    static <T extends View> T findDialogView(Activity activity, int id) throws Exception {
        View[] found = new View[1];
        Accounts.waitFor(() -> {
            // Each dialog fragment that has a dialog overwrites the result, so the last one in the
            // fragment list decides; polling goes on until it holds the view.
            for (androidx.fragment.app.Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity)
                    .getSupportFragmentManager().getFragments()) {
                if (fragment instanceof androidx.fragment.app.DialogFragment
                        && ((androidx.fragment.app.DialogFragment) fragment).getDialog() != null) {
                    found[0] = ((androidx.fragment.app.DialogFragment) fragment).getDialog().findViewById(id);
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    static Message message(CoreService core, String text) {
        // Exact text match; null when none is stored. unique() expects at most one, which is why
        // the tests use distinct texts.
        return core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Text.eq(text)).unique();
    }

    static View findText(View view, String text) {
        // Matches on contained text, not equal text, and only in shown views; the first match
        // depth-first wins.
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
        // Climbs to the nearest clickable ancestor, which the view must have.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
