/*
 * Runs a second copy of the app in a child JVM under Robolectric, as the other party in the tests.
 * The parent side (start, call, signUp, close) writes one tab-separated command per line to the
 * child's stdin. The child's main runs serve under JUnit. serve reads commands, runs each through
 * run on the main looper, and writes "peer:ok" or "peer:error" answers to the real stdout. In each
 * JVM a daemon reader thread puts the lines into a queue and adds a final marker when the stream
 * ends. Both loops idle their own main looper while they poll, so both apps keep working. State
 * such as the open chat carries from one command to the next.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.dao.BubbleDao;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.ContactDao;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The other party of a chat: the app in a second JVM under Robolectric, signed up as its own account
 * on the local servers. A test drives it with one command a line; each command is a step that a
 * person takes on the app's screens, or reads what the app has stored. It holds no app logic.
 */
@RunWith(RobolectricTestRunner.class)
public class Peer implements Closeable {

    /**
     * Prefixes of an answer line, each followed by a tab and the answer text.
     */
    private static final String OK = "peer:ok\t";
    private static final String ERROR = "peer:error\t";
    /**
     * Not sent by the child: the parent's reader adds it when the child's output ends.
     */
    private static final String STOPPED = "peer:stopped";

    private Process mProcess;
    private String mPhone;
    /**
     * Filled by the reader thread and drained by call.
     */
    private final BlockingQueue<String> mReplies = new LinkedBlockingQueue<>();
    private PrintWriter mCommands;

    /** Starts the app of the other party in its own JVM. */
    public static Peer start() throws IOException {
        Peer peer = new Peer();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Same Java installation and class path as the parent. Surefire's path is used when
        // running under Maven. The child's stderr, which carries the app's logs and stack traces,
        // goes to target/peer.log.
        peer.mProcess = new ProcessBuilder(java, "-Xmx2g", "-Drobolectric.usePreinstrumentedJars=false",
                "-Drobolectric.useRealSpinnerSelection=true", "-cp", classPath, Peer.class.getName())
                .redirectError(new File("target/peer.log")).start();
        // Auto-flush, so each command reaches the child as soon as it is written.
        peer.mCommands = new PrintWriter(peer.mProcess.getOutputStream(), true);
        // A daemon thread, so the reader never keeps the parent JVM alive.
        Thread reader = new Thread(() -> readLines(peer.mProcess.getInputStream(), peer.mReplies, STOPPED));
        reader.setDaemon(true);
        reader.start();
        return peer;
    }

    /**
     * Runs one command in the other party's app and returns its answer; fails with the app's error.
     * This app's main looper runs while it waits, as it would on a phone.
     */
    public String call(String... words) throws InterruptedException {
        // Words are joined with tabs and the child splits on tabs, so a word must not contain a
        // tab.
        mCommands.println(String.join("\t", words));
        while (true) {
            // A 50 ms poll, idling this JVM's main looper on each turn. This app keeps running
            // while the peer works on something that involves it. Lines with no known prefix are
            // skipped. There is no time limit: only an answer or the end of the child ends the
            // loop.
            String line = mReplies.poll(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (line == null) {
                continue;
            } else if (line.startsWith(OK)) {
                return line.substring(OK.length());
            } else if (line.startsWith(ERROR)) {
                throw new AssertionError("peer " + Arrays.toString(words) + ": " + line.substring(ERROR.length()));
            } else if (line.equals(STOPPED)) {
                throw new AssertionError("the peer stopped; see target/peer.log");
            }
        }
    }

    /** Signs the other party up with this phone number (without its country code) as this name; answers the phone. */
    public String signUp(String number, String name) throws InterruptedException {
        // Remembered, so signUpOnce skips signing up again.
        mPhone = call("signUp", number, name);
        return mPhone;
    }

    /** Signs the other party up on a new phone as this name the first time it is asked; answers that phone. */
    public String signUpOnce(String name) throws InterruptedException {
        // After the first sign-up the remembered phone is returned, and the name is ignored.
        return mPhone != null ? mPhone : signUp(Accounts.newPhone(), name);
    }

    @Override
    public void close() {
        // "quit" ends serve, and main then exits.
        mCommands.println("quit");
        try {
            mProcess.waitFor(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        // Kills the child if it did not end within 20 s. This also runs when the child has already
        // ended or the wait was interrupted.
        mProcess.destroyForcibly();
    }

    // ----- the other JVM -----

    /** The answers go to the real standard output; the app's own printing goes to the log. */
    private static final PrintStream sOut = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void main(String[] args) {
        // The app's own printing then goes to stderr, the log, and cannot be read as an answer.
        System.setOut(System.err);
        // Runs this class's serve test under RobolectricTestRunner, so the command loop has the
        // app set up.
        new JUnitCore().run(Peer.class);
        // Exits whatever the result, so threads the app left running cannot keep the process
        // alive.
        System.exit(0);
    }

    /**
     * Set by "openChatWith", "openChatNamed" and "open"; cleared by "closeChat". Commands on the
     * open chat use it.
     */
    private Activity mChat;
    /**
     * Set by "incomingCall"; the other call commands act on it.
     */
    private Activity mCallScreen;
    /**
     * The screen "open", "openPage", "chatMedia" and "openIn" last opened. "openPage" and "openIn"
     * act on it.
     */
    private Activity mScreen;

    /** The screen that this intent names, created, started and resumed as Android opens it. */
    static Activity launch(android.content.Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name one. setup()
        // creates, starts, resumes and shows the screen.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The chat of the newest message with this attachment type (once there is one), opened as the chat list opens it. */
    private static Activity openChatOfNewest(String attachmentType) throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Message[] found = new Message[1];
        // A one-slot array carries the found message out of the lambda. It is the newest by
        // descending id, and the wait lasts until one exists. valueOf throws on an unknown type
        // name.
        Accounts.waitFor(() -> (found[0] = core.getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.AttachmentType.eq(AttachmentType.valueOf(attachmentType).getValue()))
                .orderDesc(MessageDao.Properties.Id).limit(1).unique()) != null);
        return launch(BaseChatActivity.prepareFor(BriviRioApplication.getInstance(), core.getBubbleManager().getBubble(found[0].getBubbleId())));
    }

    /** The screen that this intent opens, as Android opens it; its class and title. */
    private String openScreen(android.content.Intent intent) throws Exception {
        mScreen = launch(intent);
        // Answer form: class simple name, tab, title.
        return mScreen.getClass().getSimpleName() + "\t" + mScreen.getTitle();
    }

    @Test
    public void serve() throws Exception {
        // Robolectric's log output goes to stderr, and from there into peer.log.
        ShadowLog.stream = System.err;
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // The reader adds "quit" when stdin ends, so the loop also stops when the parent goes
        // away.
        Thread reader = new Thread(() -> readLines(System.in, commands, "quit"));
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Like call: a 50 ms poll, idling the main looper on each turn, so the app's posted
            // work goes on between commands.
            String line = commands.poll(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (line == null) {
                continue;
            }
            String[] words = line.split("\t");
            if (words[0].equals("quit")) {
                return;
            }
            // Any Throwable becomes an error answer, and the loop goes on to the next command. The
            // stack trace goes to the log.
            try {
                sOut.println(OK + run(words));
            } catch (Throwable e) {
                e.printStackTrace();
                sOut.println(ERROR + e);
            }
            // Flushes each answer at once, so the parent's call does not wait on buffered output.
            sOut.flush();
        }
    }

    private static void readLines(java.io.InputStream stream, BlockingQueue<String> lines, String last) {
        // Reads until end of stream or an IOException. Either way the last marker is added after
        // the lines, so the consumer always learns that the input ended.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
        } catch (IOException ignored) {
        }
        lines.add(last);
    }

    /**
     * w[0] picks the command; the following words are its arguments as the parent sent them.
     * Unknown commands throw and come back as an error answer.
     */
    private String run(String[] w) throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        switch (w[0]) {
            case "signUp": {
                // then the program's next start: the chat list, online
                String phone = Accounts.signUp(w[1], w[2]);
                StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
                return phone;
            }
            case "addToPhoneBook": {
                // then the program's next start reads the phone book; waits until the app knows the person
                Accounts.addToPhoneBook(w[1], w[2]);
                StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
                // The contact counts as known once a row with this name has a public key.
                Accounts.waitFor(() -> core.getDaoSession().getContactDao().queryBuilder()
                        .where(ContactDao.Properties.Name.eq(w[1]), ContactDao.Properties.PublicKey.isNotNull()).count() > 0);
                return "";
            }
            case "hash":
                // The empty default means no hash is stored.
                return core.getSettingsHelperPref().getSetting("my_hash", "");
            case "openChatWith": {
                // as the new-chat picker opens it
                Contact contact = core.getDaoSession().getContactDao().queryBuilder()
                        .where(ContactDao.Properties.UserHash.eq(w[1])).unique();
                // The intent the picker would send; mChat becomes the target of later chat
                // commands.
                android.content.Intent intent = BaseChatActivity.prepareFor(BriviRioApplication.getInstance(), contact);
                mChat = launch(intent);
                return "";
            }
            case "type":
                ((EditText) mChat.findViewById(R.id.chatMessage)).setText(w.length > 1 ? w[1] : "");
                return "";
            case "send":
                // a person takes longer to type than the chat's pause between two sends
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BaseChatActivity.DELAY_BETWEEN_SENT));
                Thread.sleep(BaseChatActivity.DELAY_BETWEEN_SENT);
                ((EditText) mChat.findViewById(R.id.chatMessage)).setText(w[1]);
                mChat.findViewById(R.id.chatMessageSentButton).performClick();
                return "";
            case "replyTo": {
                // waits for a message with this text; answers the id of the message it quotes
                Message[] found = new Message[1];
                // Waits until a message with exactly this text exists, then answers the id of the
                // stanza it replies to.
                Accounts.waitFor(() -> (found[0] = core.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Text.eq(w[1])).unique()) != null);
                return String.valueOf(found[0].getReplyStanzaId());
            }
            case "gone":
                // waits until no message with this text is left
                Accounts.waitFor(() -> core.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Text.eq(w[1])).count() == 0);
                return "gone";
            case "vote": {
                // in the open chat: the poll with this question, opened as its message opens it; the answer picked.
                // The first stored copy: the app may hold the poll twice for a moment and keeps that one
                com.brivirio.messenger.common.db.Poll[] poll = new com.brivirio.messenger.common.db.Poll[1];
                // Lowest id first, so a duplicate stored for a moment does not change which poll
                // is opened.
                Accounts.waitFor(() -> (poll[0] = core.getDaoSession().getPollDao().queryBuilder()
                        .where(com.brivirio.messenger.common.db.dao.PollDao.Properties.Title.eq(w[1]))
                        .orderAsc(com.brivirio.messenger.common.db.dao.PollDao.Properties.Id).limit(1).unique()) != null);
                // startFor only records the start on mChat's shadow. The intent is taken from
                // there and the screen is built from it.
                com.brivirio.messenger.module.poll.PollActivity.startFor(mChat, poll[0]);
                android.content.Intent intent = shadowOf(mChat).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(com.brivirio.messenger.module.poll.PollActivity.class, intent).setup().get();
                // Waits until the answer is drawn, then clicks the clickable view that holds it.
                Accounts.waitFor(() -> ChatTest.findText(screen.getWindow().getDecorView(), w[2]) != null);
                ChatTest.clickable(ChatTest.findText(screen.getWindow().getDecorView(), w[2])).performClick();
                return "";
            }
            case "leaveGroup": {
                // the group's info from its chat's title, then leave and confirm
                Bubble bubble = core.getDaoSession().getBubbleDao().queryBuilder()
                        .where(BubbleDao.Properties.Name.eq(w[1]), BubbleDao.Properties.IsArchived.eq(false)).unique();
                android.content.Intent intent = com.brivirio.messenger.module.group.BaseGroupInfoActivity.prepareFor(BriviRioApplication.getInstance(), bubble.getId());
                com.brivirio.messenger.module.group.BaseGroupInfoActivity info = (com.brivirio.messenger.module.group.BaseGroupInfoActivity) launch(intent);
                info.deleteGroup();
                ((android.view.View) ChatTest.findDialogView(info, R.id.dialogButton2)).performClick();
                Accounts.waitFor(() -> {
                    // Reloads the row each turn, because the leave is written to the database by
                    // other code.
                    bubble.refresh();
                    return bubble.getIsLeft();
                });
                return "";
            }
            case "myGroups": {
                // the groups that GroupsActivity shows
                Activity groups = Robolectric.buildActivity(com.brivirio.messenger.module.group.GroupsActivity.class).setup().get();
                // Waits until the list shows at least one chat, then answers the names as a list
                // string.
                Accounts.waitFor(() -> ChatTest.bubbleView(groups.getWindow().getDecorView()) != null);
                return ChatTest.bubbleNames(groups.getWindow().getDecorView()).toString();
            }
            case "chatNameOf": {
                // the name of the chat that holds the message with this text
                Message message = core.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Text.eq(w[1])).unique();
                // Assumes exactly one message with this text.
                return core.getBubbleManager().getBubble(message.getBubbleId()).getName();
            }
            case "chatOf": {
                // the kind of the chat that holds the message with this text
                Message message = core.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Text.eq(w[1])).unique();
                return String.valueOf(core.getBubbleManager().getBubble(message.getBubbleId()).getType());
            }
            case "chatNamed": {
                // waits until the chat list holds a chat with this name; answers its kind
                Bubble[] found = new Bubble[1];
                // The one-slot array carries the found chat out of the polling lambda.
                Accounts.waitFor(() -> (found[0] = core.getDaoSession().getBubbleDao().queryBuilder()
                        .where(BubbleDao.Properties.Name.eq(w[1]), BubbleDao.Properties.IsArchived.eq(false)).unique()) != null);
                return String.valueOf(found[0].getType());
            }
            case "openChatNamed": {
                // as the chat list opens a chat
                Bubble bubble = core.getDaoSession().getBubbleDao().queryBuilder()
                        .where(BubbleDao.Properties.Name.eq(w[1]), BubbleDao.Properties.IsArchived.eq(false)).unique();
                android.content.Intent intent = BaseChatActivity.prepareFor(BriviRioApplication.getInstance(), bubble);
                // Replaces any chat that was open before.
                mChat = launch(intent);
                return "";
            }
            case "contactStatus": {
                // the contact's info screen, as the chat's toolbar opens it; waits until its status line reads the text
                Contact contact = core.getDaoSession().getContactDao().queryBuilder()
                        .where(ContactDao.Properties.UserHash.eq(w[1])).unique();
                // a person who does not see the new status yet closes the screen and opens it again
                android.content.Intent intent = com.brivirio.messenger.module.contact.BaseContactInfoActivity.prepareFor(BriviRioApplication.getInstance(), contact.getId());
                Activity info = null;
                android.widget.TextView status = null;
                // Up to 6 openings, each polling up to 100 × 50 ms = 5 s, so about 30 s at most.
                // The loop ends early once the status reads w[2].
                for (int attempt = 0; attempt < 6 && (status == null || !status.getText().toString().equals(w[2])); attempt++) {
                    if (info != null) {
                        // Closes the previous opening before the next one, as a person would.
                        info.finish();
                    }
                    info = launch(intent);
                    android.widget.TextView shown = info.findViewById(R.id.status);
                    status = shown;
                    for (int i = 0; i < 100 && !shown.getText().toString().equals(w[2]); i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(50);
                    }
                }
                info.finish();
                // If the text never showed, the last text seen is answered, so the caller's
                // comparison shows the difference.
                return status.getText().toString();
            }
            case "shown": {
                // waits until the open chat shows this text
                Accounts.waitFor(() -> ChatTest.findText(mChat.getWindow().getDecorView(), w[1]) != null);
                return "";
            }
            case "stickerShown": {
                // opens the chat of the newest sticker message as the chat list does; waits until it draws the
                // sticker's picture; answers the sticker's server id
                Message[] found = new Message[1];
                // Waits for the newest sticker message by id.
                Accounts.waitFor(() -> (found[0] = core.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.AttachmentType.eq(AttachmentType.STICKERV2.getValue()))
                        .orderDesc(MessageDao.Properties.Id).limit(1).unique()) != null);
                android.content.Intent intent = BaseChatActivity.prepareFor(BriviRioApplication.getInstance(),
                        core.getBubbleManager().getBubble(found[0].getBubbleId()));
                Activity chat = launch(intent);
                android.widget.ImageView[] shown = new android.widget.ImageView[1];
                // The sticker counts as drawn once its view exists, is shown and has a drawable.
                Accounts.waitFor(() -> (shown[0] = chat.getWindow().getDecorView().findViewById(R.id.sticker)) != null
                        && shown[0].isShown() && shown[0].getDrawable() != null);
                chat.finish();
                return String.valueOf(found[0].getAttachmentPayload());
            }
            case "closeChat":
                // mChat is null afterwards, so commands on the open chat need a new open first.
                mChat.finish();
                mChat = null;
                return "";
            case "message": {
                // waits for a message with this text; answers its status
                Message[] found = new Message[1];
                Accounts.waitFor(() -> (found[0] = core.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Text.eq(w[1])).unique()) != null);
                return String.valueOf(found[0].getStatus());
            }
            case "attachment": {
                // waits for a message with an attachment of this type (the nth, if a number follows); answers its payload
                Message[] found = new Message[1];
                // nth defaults to 1. "attachment IMAGE 2" uses offset 1 and answers the second
                // image's payload.
                int nth = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                Accounts.waitFor(() -> (found[0] = core.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.AttachmentType.eq(AttachmentType.valueOf(w[1]).getValue())).limit(1).offset(nth - 1).unique()) != null);
                return found[0].getAttachmentPayload();
            }
            case "deleteAccount": {
                // the chat list's menu, Settings, Account, delete and yes: the app ends its process
                Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
                // Opens Settings from the menu of the chat list, then its Account screen.
                Activity account = PinLockTest.open(PinLockTest.open(main, PinLockTest.menuItem(main, R.string.title_settings)), R.id.settingsAccount);
                account.findViewById(R.id.deleteAccountButton).performClick();
                ChatTest.findDialogView(R.id.dialogButton2).performClick();
                // The condition never holds, so this command never answers "ok". The parent sees
                // the end of the process as "peer:stopped".
                Accounts.waitFor(() -> false);
                return "";
            }
            case "incomingCall":
                // the call screen that the app brings up; answers "ringing" while its incoming panel shows
                CallTest.allowCalls();
                mCallScreen = CallTest.callScreen();
                // While the incoming panel shows, "ringing" is answered; otherwise the screen's
                // own state text.
                return mCallScreen.findViewById(R.id.call_wait_view).isShown() ? "ringing" : CallTest.state(mCallScreen);
            case "tapIncoming":
                CallTest.tapIncoming(mCallScreen, w[1]);
                return "";
            case "callButton":
                // Finds the view by its resource name in w[1], for example a button's id name.
                mCallScreen.findViewById(mCallScreen.getResources().getIdentifier(w[1], "id", mCallScreen.getPackageName())).performClick();
                return "";
            case "callState":
                // waits until the call screen's state text matches
                return CallTest.waitForState(mCallScreen, w[1]);
            case "callView":
                // waits until the call screen shows only the video call's layout, or only the audio call's
                Accounts.waitFor(() -> mCallScreen.findViewById(R.id.video_call_info_container).isShown() == w[1].equals("video")
                        && mCallScreen.findViewById(R.id.call_info_container).isShown() != w[1].equals("video"));
                return w[1];
            case "callEnded": {
                // waits until the call screen shows an end and closes; answers the end it showed
                Accounts.waitFor(() -> !CallTest.state(mCallScreen).matches("(\\d\\d:\\d\\d|.*calling.*)?"));
                String end = CallTest.state(mCallScreen);
                // Answers the end text read before the screen closes.
                CallTest.waitForEnd(mCallScreen);
                return end;
            }
            case "missedCall": {
                // taps the missed call's notification; answers the tab of the screen it opens
                android.app.NotificationManager shade = BriviRioApplication.getInstance().getSystemService(android.app.NotificationManager.class);
                android.app.Notification[] found = new android.app.Notification[1];
                // The first notification whose title is the app's missed-call string.
                Accounts.waitFor(() -> (found[0] = shadowOf(shade).getAllNotifications().stream().filter(n -> BriviRioApplication.getInstance()
                        .getString(R.string.missed_call).equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))).findFirst().orElse(null)) != null);
                // The notification's tap intent, read from the shadow of its pending intent and
                // launched as tapping would.
                android.content.Intent intent = shadowOf(found[0].contentIntent).getSavedIntent();
                Activity main = launch(intent);
                com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tabs);
                // Answers the text of the selected tab.
                return String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
            }
            case "groupState": {
                // waits until the group with this name is left ("left") or not ("member") as asked; answers its member count
                Accounts.waitFor(() -> {
                    Bubble bubble = core.getDaoSession().getBubbleDao().queryBuilder()
                            .where(BubbleDao.Properties.Name.eq(w[1]), BubbleDao.Properties.IsArchived.eq(false)).unique();
                    // w[2] is "left" or anything else for member. Only a non-archived chat with
                    // this name counts.
                    return bubble != null && bubble.getIsLeft() == w[2].equals("left");
                });
                Bubble bubble = core.getDaoSession().getBubbleDao().queryBuilder()
                        .where(BubbleDao.Properties.Name.eq(w[1]), BubbleDao.Properties.IsArchived.eq(false)).unique();
                // Queried again outside the lambda, so the member count comes from the state that
                // ended the wait.
                return String.valueOf(core.getBubbleManager().loadContacts(bubble.getId(), false).size());
            }
            case "groupPicture": {
                // waits until the group with this name has a picture other than the one given; answers its address
                Bubble[] found = new Bubble[1];
                Accounts.waitFor(() -> (found[0] = core.getDaoSession().getBubbleDao().queryBuilder()
                        .where(BubbleDao.Properties.Name.eq(w[1]), BubbleDao.Properties.IsArchived.eq(false)).unique()) != null
                        && found[0].getAvatarUrl() != null && !found[0].getAvatarUrl().equals(w.length > 2 ? w[2] : ""));
                return found[0].getAvatarUrl();
            }
            case "marked": {
                // waits until the open chat shows a text with these words; answers the parts of it drawn in a colour of their own
                android.widget.TextView[] found = new android.widget.TextView[1];
                Accounts.waitFor(() -> (found[0] = (android.widget.TextView) ChatTest.findText(mChat.getWindow().getDecorView(), w[1])) != null);
                CharSequence text = found[0].getText();
                StringBuilder marked = new StringBuilder();
                if (text instanceof android.text.Spanned) {
                    // Joins the text under each foreground-colour span in the order getSpans
                    // returns them. A plain string with no spans gives an empty answer.
                    for (android.text.style.ForegroundColorSpan span : ((android.text.Spanned) text).getSpans(0, text.length(), android.text.style.ForegroundColorSpan.class)) {
                        marked.append(text.subSequence(((android.text.Spanned) text).getSpanStart(span), ((android.text.Spanned) text).getSpanEnd(span)));
                    }
                }
                return marked.toString();
            }
            case "allowStorage":
                // the person allows the app's storage access on the system's dialog
                shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return "";
            case "imageShown": {
                // waits until the newest picture from the person with this hash is downloaded; opens its chat as the
                // chat list does and waits until it shows a picture; answers the downloaded file's size in pixels and the
                // colour at its middle
                Message[] found = new Message[1];
                String[] file = new String[1];
                Accounts.waitFor(() -> {
                    Contact sender = core.getDaoSession().getContactDao().queryBuilder().where(ContactDao.Properties.UserHash.eq(w[1])).unique();
                    // All three must hold in one turn: the sender is known, the newest image from
                    // them exists, and its file is downloaded. file[0] keeps the path that
                    // isAttachDownloaded returned.
                    return sender != null && (found[0] = core.getDaoSession().getMessageDao().queryBuilder()
                            .where(MessageDao.Properties.AttachmentType.eq(AttachmentType.IMAGE.getValue()), MessageDao.Properties.ContactId.eq(sender.getId()))
                            .orderDesc(MessageDao.Properties.Id).limit(1).unique()) != null
                            && (file[0] = core.getMessageManager().isAttachDownloaded(found[0])) != null;
                });
                android.content.Intent intent = BaseChatActivity.prepareFor(BriviRioApplication.getInstance(),
                        core.getBubbleManager().getBubble(found[0].getBubbleId()));
                Activity chat = launch(intent);
                Accounts.waitFor(() -> chat.getWindow().getDecorView().findViewById(R.id.imageView) != null
                        && chat.getWindow().getDecorView().findViewById(R.id.imageView).isShown());
                chat.finish();
                android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(file[0]);
                // Answers, for example, "64x64 ff0000ff": width x height, then the middle pixel as
                // ARGB hex.
                return picture.getWidth() + "x" + picture.getHeight() + " " + Integer.toHexString(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
            }
            case "securityCode": {
                // the contact's info, its verify item; the QR code that the screen shows, saved as a picture; answers its file
                Contact contact = core.getDaoSession().getContactDao().queryBuilder()
                        .where(ContactDao.Properties.UserHash.eq(w[1])).unique();
                android.content.Intent intent = com.brivirio.messenger.module.contact.BaseContactInfoActivity.prepareFor(BriviRioApplication.getInstance(), contact.getId());
                Activity info = launch(intent);
                // The verify item starts the next screen; its intent is taken from the info
                // screen's shadow.
                info.findViewById(R.id.verifySecurityCode).performClick();
                intent = shadowOf(info).getNextStartedActivity();
                Activity verify = Robolectric.buildActivity(com.brivirio.messenger.module.contact.VerifySecurityActivity.class, intent).setup().get();
                android.widget.ImageView image = verify.findViewById(R.id.image);
                // Waits until the QR image has been drawn into a bitmap.
                Accounts.waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
                // One file per hash under target, overwritten on each call.
                File file = new File("target/code-" + w[1] + ".png").getAbsoluteFile();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
                verify.finish();
                info.finish();
                return file.getPath();
            }
            case "addAvatar": {
                // the profile editor: its main picture ("main") or the gallery's add button; a picture picked and
                // cropped, as uCrop hands it back; waits until the server's vCard holds it
                String field = w[1].equals("main") ? "AVATAR" : "AVATAR_LIST";
                // The value before the change, so the wait can tell when the new one is stored.
                String before = core.getXmppClient().getVCardManager().loadVCard().getField(field);
                com.brivirio.messenger.module.profile.ProfileEditActivity edit = Robolectric.buildActivity(
                        com.brivirio.messenger.module.profile.ProfileEditActivity.class).setup().get();
                shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // The click starts the picking flow, now that the camera and storage permissions
                // are granted.
                edit.findViewById(w[1].equals("main") ? R.id.profileImage : R.id.avatarAdd).performClick();
                File picture = new File(edit.getCacheDir(), "avatar-" + w[1] + ".png");
                // A 64 × 64 picture in one colour, blue for main and green otherwise, written as
                // PNG to stand for the picked and cropped file.
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(w[1].equals("main") ? android.graphics.Color.BLUE : android.graphics.Color.GREEN);
                try (FileOutputStream out = new FileOutputStream(picture)) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
                // The result comes back as from the crop screen, with the file's URI under the
                // output extra that this code sets.
                edit.onActivityResult(com.yalantis.ucrop.UCrop.REQUEST_CROP, Activity.RESULT_OK,
                        new android.content.Intent().putExtra("com.yalantis.ucrop.OutputUri", android.net.Uri.fromFile(picture)));
                String[] after = new String[1];
                Accounts.waitFor(() -> {
                    try {
                        // Reloads the vCard on each poll. A failed load counts as not yet stored.
                        after[0] = core.getXmppClient().getVCardManager().loadVCard().getField(field);
                    } catch (Exception e) {
                        return false;
                    }
                    return after[0] != null && !after[0].equals(before);
                });
                edit.finish();
                return after[0];
            }
            case "rowShown": {
                // opens the chat of the newest message with this attachment type as the chat list does; waits until
                // it shows a row of this kind (its view holder's class); answers the texts in the row
                Activity chat = openChatOfNewest(w[1]);
                android.view.View[] row = new android.view.View[1];
                // Waits for a row whose view holder class has this name, then reads its texts.
                Accounts.waitFor(() -> (row[0] = AttachmentTest.row(chat.getWindow().getDecorView(), w[2])) != null);
                String texts = AttachmentTest.texts(row[0]);
                chat.finish();
                return texts;
            }
            case "open": {
                // in the chat of the newest message with this attachment type, as the chat list opens it: taps the row
                // of this kind to download its file, then its play mark once that shows; answers the class and title of
                // the screen that opens
                mChat = openChatOfNewest(w[1]);
                android.view.View[] row = new android.view.View[1];
                // the person scrolls back until the row shows
                Accounts.waitFor(() -> (row[0] = AttachmentTest.row(mChat.getWindow().getDecorView(), w[2])) != null
                        || AttachmentTest.scroll(mChat.getWindow().getDecorView(), -1));
                // the person has let the app write to the storage when it asked
                shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE);
                // With a fourth word, that view of the row is tapped until a screen opens, and the
                // download steps below are skipped.
                if (w.length > 3) {
                    // or taps this view of the row until a screen opens
                    return openScreen(AttachmentTest.tapUntilOpened(mChat, w[2], mChat.getResources().getIdentifier(w[3], "id", mChat.getPackageName())));
                }
                // The progress view is tapped only while the state icon is hidden, that is, while
                // the file still has to be downloaded.
                if (!row[0].findViewById(R.id.stateIcon).isShown()) {
                    row[0].findViewById(R.id.progressView).performClick();
                }
                // Finds the row again on each turn, because the list may have rebound its views.
                // (row found and icon shown) or scroll back: the wait ends once the icon shows.
                Accounts.waitFor(() -> (row[0] = AttachmentTest.row(mChat.getWindow().getDecorView(), w[2])) != null
                        && row[0].findViewById(R.id.stateIcon).isShown() || AttachmentTest.scroll(mChat.getWindow().getDecorView(), -1));
                // The state icon, now the play mark, opens the file's screen.
                row[0].findViewById(R.id.stateIcon).performClick();
                return openScreen(shadowOf(mChat).getNextStartedActivity());
            }
            case "openPage": {
                // taps the page that the open screen's pager shows; answers the class and title of the screen it opens
                androidx.viewpager.widget.ViewPager pager = AttachmentTest.pager(mScreen.getWindow().getDecorView());
                android.view.View page = null;
                for (int i = 0; i < pager.getChildCount(); i++) {
                    // The page on screen has its left edge at the pager's scroll offset. With 1080
                    // px pages and scrollX 1080, the second page gives 1080 − 1080 = 0.
                    if (pager.getChildAt(i).getLeft() - pager.getScrollX() == 0) {
                        page = pager.getChildAt(i);
                    }
                }
                // page stays null when no child lines up with the scroll offset.
                page.performClick();
                return openScreen(shadowOf(mScreen).getNextStartedActivity());
            }
            case "chatMedia": {
                // the open chat's title opens the contact's info; its media, scrolled on to the entry with this text,
                // tapped; answers the class and title of the screen it opens
                mChat.findViewById(R.id.avatar).performClick();
                android.content.Intent intent = shadowOf(mChat).getNextStartedActivity();
                Activity info = launch(intent);
                Accounts.waitFor(() -> ChatTest.findText(info.getWindow().getDecorView(), w[1]) != null
                        || AttachmentTest.scroll(info.getWindow().getDecorView(), 1));
                ChatTest.clickable(ChatTest.findText(info.getWindow().getDecorView(), w[1])).performClick();
                return openScreen(shadowOf(info).getNextStartedActivity());
            }
            case "openIn": {
                // on the open screen, taps this view of the row of this kind until a screen opens (the first tap may
                // download the file); answers its class and title
                return openScreen(AttachmentTest.tapUntilOpened(mScreen, w[1], mScreen.getResources().getIdentifier(w[2], "id", mScreen.getPackageName())));
            }
            default:
                // The message becomes the error answer that the parent's call throws as an
                // AssertionError.
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }
}
