/*
 * Tests how Alice's app gets messages that Bob sent while it was disconnected or closed, and how
 * it handles pushes. Bob is a second app in its own JVM (Peer), driven by text commands. Before
 * each test a new Alice signs up with Bob in her phone book, the main screen goes to the
 * background, and the connection is cut. A test may first simulate the end of the process with
 * appIsClosed. It then has Bob send, triggers a fetch by a fresh start, a push bundle or the
 * pending jobs, and polls the message database and the "XmppClient" log. After each test the job
 * manager is stopped and the client's static lock is awaited, so the next test starts with a quiet
 * app.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.XmppClient;
import com.brivirio.messenger.core.smack.BrivirioOfflineMessageRequest;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.push.BrivirioFirebaseMessagingService;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages that wait on the server while Alice's app is away: fetched in batches on the next start or
 * when a push wakes the app; Bob ({@link Peer}) sends them. The device's push service is {@link HostPushService}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPushService.class)
public class OfflineTest {

    /**
     * Shared by every test in the class: one child JVM, started once. Because signUpOnce remembers
     * its phone, Bob keeps a single account while each test makes a new Alice.
     */
    private static Peer sBob;
    /**
     * Alice's own hash from her settings; Bob's "openChatWith" command looks her contact up by it.
     */
    private String mAliceHash;
    /**
     * The main screen opened in setup; appIsClosed destroys it to end its lifecycle.
     */
    private ActivityController<MainActivity> mMain;

    @BeforeClass
    public static void startBob() throws Exception {
        // A failure here propagates, sBob stays null, and stopBob has to allow for that.
        sBob = Peer.start();
    }

    @AfterClass
    public static void stopBob() {
        // Skips closing when starting the peer failed, because @AfterClass still runs after a
        // failed @BeforeClass.
        if (sBob != null) {
            sBob.close();
        }
    }

    /** Alice (Bob in her phone book) signs up and goes to the background; the app drops its connection there, as it does after a while. */
    @Before
    public void aliceSignsUpThenLeavesTheApp() throws Exception {
        // Bob's number goes into the device phone book before Alice signs up. Bob signs up only on
        // the first call in this JVM and reuses that phone afterwards.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        String phone = Accounts.signUp(Accounts.newPhone(), "Alice");
        // Bob's command waits until his app stores Alice as a contact with a public key, so the
        // later "openChatWith" by her hash finds her.
        sBob.call("addToPhoneBook", "Alice " + phone, phone);
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // The empty default is returned when no hash has been stored.
        mAliceHash = core.getSettingsHelperPref().getSetting("my_hash", "");
        // setup() creates, starts and resumes the screen; pause and stop then move it to the
        // background.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mMain.pause().stop();
        // The connection is cut directly instead of waiting for the app's own background
        // disconnect.
        core.getConnectionManager().forceDisconnect(false);
        // Polls until the client reports that it is disconnected, so every test starts offline.
        Accounts.waitFor(() -> !core.getXmppClient().isConnected());
    }

    /**
     * The app's process ends with the test: its job queue runs nothing more, and the step of its connection that runs
     * now ends. The connection's lock is process-wide: in one JVM the next test's app would wait for it while it signs up.
     */
    @After
    public void theAppsProcessEnds() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // Stops queued jobs so they do not run into the next test's app.
        core.getJobManager().stop();
        // sConSync is a private static field, read by reflection; get(null) works because the
        // field is static.
        java.lang.reflect.Field lock = XmppClient.class.getDeclaredField("sConSync");
        lock.setAccessible(true);
        // Entering the monitor blocks until whichever thread holds it releases it. The empty body
        // only waits for that.
        synchronized (lock.get(null)) {
            // taken once the connection's step has ended
        }
    }

    @Test
    public void nextStartFetchesWaitingMessagesInBatchesInOrder() throws Exception {
        // Closing first takes away any resumable stream, so the next start must log in afresh and
        // fetch from the server's store.
        appIsClosed();
        sBob.call("openChatWith", mAliceHash);
        // Seven messages, so the fetch has to gather more than a single stanza.
        for (int i = 1; i <= 7; i++) {
            sBob.call("send", "Offline " + i);
        }
        sBob.call("closeChat");

        // A launch from the launcher intent stands in for the app's next start. It must land on
        // the chat list, not on sign-up.
        Activity main = StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        assertEquals(MainActivity.class, main.getClass());
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // Waits for all seven first. texts orders by id, so the second assertion checks that the
        // stored order matches the order Bob sent in.
        Accounts.waitFor(() -> texts(core, "Offline %").size() == 7);
        assertEquals(List.of("Offline 1", "Offline 2", "Offline 3", "Offline 4", "Offline 5", "Offline 6", "Offline 7"), texts(core, "Offline %"));
        // The chat list row for Bob must show all seven as unread.
        Accounts.waitFor(() -> ChatTest.bubbleView(main.getWindow().getDecorView()) != null
                && ChatTest.bubbleView(main.getWindow().getDecorView()).getBubble().getUnreadCount() == 7);
        // The sum counts every stanza the batched fetches took, messages among them. So it reaches
        // at least 7 once all messages have come through the batches.
        Accounts.waitFor(() -> fetchedInBatches() >= 7);
    }

    /**
     * The network drops just as the app asks for what waited while it was closed: the server stalls before the request
     * reaches it, the app's reader meets the stream's end, then the server goes on. The answer comes within that one check.
     */
    @Test
    public void dropAsTheAppAsksForWaitingMessagesLeavesNoCheckUnanswered() throws Exception {
        // A closed app, so this start must ask for the waiting messages instead of resuming a
        // stream.
        appIsClosed();
        bobWrites("Cut off");
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // The app's private Smack connection, read by reflection so listeners can be hooked onto
        // it.
        XMPPTCPConnection connection = (XMPPTCPConnection) field(core.getXmppClient(), XmppClient.class, "mConnection");
        // Each flag lets its listener act only on the first request stanza. Any later request goes
        // through untouched.
        AtomicBoolean stalled = new AtomicBoolean();
        AtomicBoolean dropped = new AtomicBoolean();
        // Both listeners match only the app's offline-message request stanza.
        StanzaTypeFilter request = new StanzaTypeFilter(BrivirioOfflineMessageRequest.class);
        // The interceptor runs before the request is written, so SIGSTOP freezes the server before
        // it can read the request.
        connection.addPacketInterceptor(stanza -> {
            if (stalled.compareAndSet(false, true)) {
                server("-STOP");
            }
        }, request);
        // The sending listener runs after the request is written. It closes the socket's input so
        // the reader thread sees end of stream.
        connection.addPacketSendingListener(stanza -> {
            if (!dropped.compareAndSet(false, true)) {
                return;
            }
            try {
                ((Socket) field(connection, XMPPTCPConnection.class, "socket")).shutdownInput();
                // Waits up to 200 × 50 ms = 10 s for the connection to notice the drop.
                for (int i = 0; i < 200 && connection.isConnected(); i++) {
                    Thread.sleep(50);
                }
            } catch (java.io.IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                // In finally, so the server always resumes, even when the wait fails or is
                // interrupted.
                server("-CONT");
            }
        }, request);

        // A "cm" push makes the app connect and fetch.
        push("type", "cm");
        Accounts.waitFor(() -> texts(core, "Cut off").size() == 1);
        // Proves the drop really happened: the client logged a close on error.
        assertTrue(ShadowLog.getLogsForTag("XmppClient").stream().anyMatch(log -> log.msg.startsWith("XmppClient connection connectionClosedOnError")));
        Accounts.waitFor(() -> fetchedInBatches() >= 1);
        // The request the drop cut off must be answered within that check and not reported as an
        // error.
        assertTrue(ShadowLog.getLogsForTag("XmppClient").stream().noneMatch(log -> log.msg.startsWith("Error while checking offline messages")));
    }

    /** Sends a signal to the XMPP server that scripts/servers.sh started. */
    private static void server(String signal) {
        try {
            // The server's pid file under SERVERS_DIR, default target/servers. trim removes the
            // trailing newline.
            String pid = Files.readString(Paths.get(System.getenv().getOrDefault("SERVERS_DIR", "target/servers"), "prosody.pid")).trim();
            // Exit code 0 proves that kill delivered the signal.
            assertEquals(0, new ProcessBuilder("kill", signal, pid).start().waitFor());
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Alice's app is closed: its process is gone, and with it the stream that its dropped connection could resume
     * and the presences that its roster held (a new process starts with none).
     */
    private void appIsClosed() throws Exception {
        // Destroying the screen ends its lifecycle as the closing app would.
        mMain.destroy();
        XMPPTCPConnection connection = (XMPPTCPConnection) field(BriviRioApplication.getInstance().getCoreService().getXmppClient(), XmppClient.class, "mConnection");
        // Waits until the connection is down but still holds stream-management state.
        Accounts.waitFor(connection::isDisconnectedButSmResumptionPossible);
        // dropSmState is private and is invoked by reflection. It clears that state, so the next
        // connect is a new login, as in a new process.
        java.lang.reflect.Method dropStream = XMPPTCPConnection.class.getDeclaredMethod("dropSmState");
        dropStream.setAccessible(true);
        dropStream.invoke(connection);
        ((Map<?, ?>) field(Roster.getInstanceFor(connection), Roster.class, "presenceMap")).clear();
    }

    /**
     * Reads a private field. type must be the class that declares it, because getDeclaredField
     * does not search superclasses. Reflection errors become unchecked.
     */
    private static Object field(Object owner, Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stanzas that the app took in its batched fetches (its messages among them), as it counts them in its log. */
    private static int fetchedInBatches() {
        // Sums the last space-separated word of each "fetchOfflineMessages finished" log line. Two
        // lines ending in 4 and 3 give 7. A line not ending in a number throws
        // NumberFormatException.
        return ShadowLog.getLogsForTag("XmppClient").stream().map(log -> log.msg).filter(msg -> msg.startsWith("fetchOfflineMessages finished"))
                .mapToInt(msg -> Integer.parseInt(msg.substring(msg.lastIndexOf(' ') + 1))).sum();
    }

    @Test
    public void pushOfANewMessageWakesTheAppToFetchIt() throws Exception {
        // The app is not closed here: the push alone has to bring the message in.
        bobWrites("Wake up");
        CoreService core = BriviRioApplication.getInstance().getCoreService();

        push("type", "cm");
        Accounts.waitFor(() -> texts(core, "Wake up").size() == 1);
        // The push leaves the app connected.
        assertTrue(core.getXmppClient().isConnected());
    }

    @Test
    public void wakeUpJobFetchesWhatWaitsWithoutAPush() throws Exception {
        bobWrites("While asleep");
        CoreService core = BriviRioApplication.getInstance().getCoreService();

        // the periodic wake-up job that the app scheduled on its last connect comes due
        runScheduledJobs();
        // Bob's message arrives through the job alone, with no push sent.
        Accounts.waitFor(() -> texts(core, "While asleep").size() == 1);
    }

    /** Bob writes to Alice from his chat with her, then closes it. */
    private void bobWrites(String text) throws Exception {
        // Bob opens the chat fresh, sends one message, and closes it so a later command can open
        // it again.
        sBob.call("openChatWith", mAliceHash);
        sBob.call("send", text);
        sBob.call("closeChat");
    }

    /** Android's job scheduler runs the app's pending jobs: it binds each job's service and starts the job. */
    private static void runScheduledJobs() throws Exception {
        // Robolectric's job scheduler only records jobs. This loop plays the system's part and
        // runs them.
        android.app.job.JobScheduler scheduler = BriviRioApplication.getInstance().getSystemService(android.app.job.JobScheduler.class);
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            Class<?> type = Class.forName(job.getService().getClassName());
            // Skips pending jobs whose service is not a JobService; only those can be bound and
            // started this way.
            if (!android.app.job.JobService.class.isAssignableFrom(type)) {
                continue;
            }
            Intent bind = new Intent().setComponent(job.getService());
            // The service is built with the same component intent the system would bind with, then
            // created.
            android.app.Service service = Robolectric.buildService(type.asSubclass(android.app.Service.class), bind).create().get();
            // onBind returns the JobService's binder, and startJob goes through its IJobService
            // interface. The JobParameters carry the job's id and extras, plus a callback that
            // ignores every report.
            android.app.job.IJobService.Stub.asInterface(service.onBind(bind)).startJob(new android.app.job.JobParameters(
                    new JobCallback(), null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                    false, false, false, null, null, null));
        }
        // Runs what the job posted to the main looper, so its work starts before the caller polls.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The scheduler's side of a running job: it takes the job's reports and does nothing more. */
    private static class JobCallback extends android.app.job.IJobCallback.Stub {
        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public android.app.job.JobWorkItem dequeueWork(int jobId) {
            // Null tells the job that no queued work item is left.
            return null;
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            // Every work item counts as completed.
            return true;
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, android.app.job.JobWorkItem item, long download, long upload) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, android.app.job.JobWorkItem item, long download, long upload) {
        }

        @Override
        public void setNotification(int jobId, int notificationId, android.app.Notification notification, int policy) {
        }
    }

    @Test
    public void pushOfAnUpdateOrAForcedUpdateShowsItsNotificationWithoutConnecting() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        android.app.NotificationManager system = BriviRioApplication.getInstance().getSystemService(android.app.NotificationManager.class);
        // Counted before the pushes, so notifications from earlier steps do not matter.
        int before = shadowOf(system).size();

        // An update push ("u") and a forced-update push ("fu") must each add exactly one
        // notification.
        push("type", "u");
        assertEquals(before + 1, shadowOf(system).size());
        push("type", "fu");
        assertEquals(before + 2, shadowOf(system).size());
        // Neither kind of push may bring the connection up.
        assertTrue(!core.getXmppClient().isConnected());
    }

    @Test
    public void pushWithAnEmptyMessagePayloadConnectsToFetchIt() throws Exception {
        bobWrites("Payload lost");
        CoreService core = BriviRioApplication.getInstance().getCoreService();

        // A "cmp" push whose payload is empty: the app must connect to get the message itself.
        push("type", "cmp", "payload", "");
        Accounts.waitFor(() -> texts(core, "Payload lost").size() == 1);
    }

    @Test
    public void pushTokenReachesTheServer() throws Exception {
        // The host push service issues a new token. The wait ends when the REST server's state
        // file contains it.
        String token = HostPushService.refreshToken();
        Accounts.waitFor(() -> {
            try {
                return new String(Files.readAllBytes(Paths.get("target/servers/rest/state.json"))).contains(token);
            } catch (java.io.IOException e) {
                // A file that is missing or unreadable counts as not yet written, and the poll
                // goes on.
                return false;
            }
        });
    }

    /** The push service hands a data message to the app's messaging service. */
    private static void push(String... data) {
        // Takes the arguments as key/value pairs: push("type", "cm") puts type=cm. An odd count
        // throws ArrayIndexOutOfBoundsException.
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // A fresh service instance per push, created and then handed the message directly, as the
        // push service would.
        Robolectric.buildService(BrivirioFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }

    private static List<String> texts(CoreService core, String pattern) {
        // SQL LIKE, so "%" in the pattern matches any run of characters. Results are in id order,
        // which is the order the messages were stored.
        return core.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Text.like(pattern))
                .orderAsc(MessageDao.Properties.Id).list().stream().map(Message::getText).collect(Collectors.toList());
    }
}
