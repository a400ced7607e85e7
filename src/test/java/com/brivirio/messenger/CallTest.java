/*
 * Runs whole calls between this app and a second app played by Peer, tapping call buttons here and
 * sending named commands to Bob's app through sBob.call, which answers with strings the tests
 * assert on. Robolectric only records started services and activities, so runCallService and
 * callScreen take each recorded intent off the application's shadow and run CallService and
 * CallActivity by hand. waitForState and waitForEnd keep running the service and the main looper
 * while they poll. sBob and sService are static and shared by every test, so each test ends its
 * calls through waitForEnd, which asserts the service is gone, before the next test starts.
 */
package com.brivirio.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirio.messenger.module.call.CallService;
import com.brivirio.messenger.module.call.info.CallInfoActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.main.calls.RecentCallsFragment;

import org.bradarex.apprtc.CallActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls between two accounts on the local servers: Alice's app here, Bob's app in {@link Peer}. The
 * signalling goes as vcxep messages over XMPP; no media flows (see stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Shared by every test of the class: started once in startBob and closed in stopBob.
     */
    private static Peer sBob;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    /** Alice signs up with Bob in her phone book and Bob has her in his; both allow calls. */
    @Before
    public void aliceAndBobKnowEachOther() throws Exception {
        // Alice's phone book names Bob "Bob Phonebook", the text the tests later look for on call
        // screens and in the calls list.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        // Alice signs up with a fresh number from newPhone before each test.
        String alicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
        // Bob's app is told to add Alice too; the command takes the display name and then the
        // number.
        sBob.call("addToPhoneBook", "Alice " + alicePhone, alicePhone);
        // Grants the call permissions before any call button is tapped.
        allowCalls();
    }

    @AfterClass
    public static void stopBob() {
        // sBob stays null if Peer.start threw in startBob.
        if (sBob != null) {
            sBob.close();
        }
    }

    @Test
    public void audioAndVideoCallFromTheChatEndOnBothSides() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity chat = ChatTest.openChatWithBob(main);

        // an audio call that Alice hangs up
        chat.findViewById(R.id.chat_call).performClick();
        Activity call = callScreen();
        // Read at once after the tap: before Bob answers, Alice's state shows call_calling.
        assertEquals(call.getString(R.string.call_calling), state(call));
        assertEquals("ringing", sBob.call("incomingCall"));
        sBob.call("tapIncoming", "accept");
        // The pattern matches the call timer in its first ten seconds, e.g. "00:03", so the wait
        // ends only once the call is connected and counting.
        waitForState(call, "00:0\\d");
        assertTrue(sBob.call("callState", "00:0\\d").matches("00:0\\d"));
        // The same callReject button also hangs up a call that is already running.
        call.findViewById(R.id.callReject).performClick();
        assertEquals(call.getString(R.string.end_of_call), sBob.call("callEnded"));
        waitForEnd(call);

        // a video call: Alice turns her camera on and Bob's screen shows the video call; Bob hangs up
        Activity video = callAnsweredByBob(chat);
        // Alice turns her camera on in the running call; "callView" then checks that Bob's screen
        // has switched to video.
        video.findViewById(R.id.callCamSwitch).performClick();
        sBob.call("callView", "video");
        bobHangsUp(video);
    }

    @Test
    public void bobDeclinesThenMissesACallAndItsNotificationOpensTheCallsTab() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity chat = ChatTest.openChatWithBob(main);

        // Bob declines: his call ends, Alice's screen tells her it was rejected
        chat.findViewById(R.id.chat_call).performClick();
        Activity call = callScreen();
        sBob.call("incomingCall");
        sBob.call("tapIncoming", "decline");
        assertEquals(call.getString(R.string.end_of_call), sBob.call("callEnded"));
        // Alice's own screen shows call_rejected, while Bob's screen shows end_of_call.
        waitForState(call, call.getString(R.string.call_rejected));
        waitForEnd(call);

        // nobody answers: after the ringing time Alice's call ends and Bob has a missed call
        chat.findViewById(R.id.chat_call).performClick();
        Activity unanswered = callScreen();
        assertEquals("ringing", sBob.call("incomingCall"));
        // Moves the main looper's clock 31 seconds ahead in one step, so the ringing timeout fires
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // not_available, not call_rejected, marks the call that ran out of ringing time.
        waitForState(unanswered, call.getString(R.string.not_available));
        assertEquals(call.getString(R.string.end_of_call), sBob.call("callEnded"));
        waitForEnd(unanswered);
        // Bob's app answers with the calls text, the screen his missed-call notification opened.
        assertEquals(call.getString(R.string.calls), sBob.call("missedCall"));
    }

    @Test
    public void recentCallsListTheCallAndItsInfoCallsBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity chat = ChatTest.openChatWithBob(main);
        Activity call = callAnsweredByBob(chat);
        bobHangsUp(call);
        // Finishing the chat brings main back, so its calls tab can be read.
        chat.finish();

        // the calls tab: Bob, an outgoing call that was answered, and when
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // RecentCallsFragment is found by its type among main's fragments, not by its tab
        // position.
        View calls = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecentCallsFragment).findFirst().get().getView();
        // The list fills in asynchronously, so the row is polled for.
        Accounts.waitFor(() -> ChatTest.findText(calls, "Bob Phonebook") != null);
        // Goes from the name's text up to its row and takes the row's second child, which holds
        // the direction icon at index 0 and the direction text at index 1.
        ViewGroup infoRow = (ViewGroup) ((ViewGroup) ChatTest.findText(calls, "Bob Phonebook").getParent()).getChildAt(1);
        // The text is call_outgoing, then ", ", then the call's time, which must be at least one
        // character long.
        assertTrue(((TextView) infoRow.getChildAt(1)).getText().toString().matches(main.getString(R.string.call_outgoing) + ", .+"));
        // An answered call's icon is tinted verified_success in SRC_ATOP mode;
        // PorterDuffColorFilter equality compares both the colour and the mode.
        assertEquals(new PorterDuffColorFilter(main.getColor(R.color.verified_success), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) infoRow.getChildAt(0)).getColorFilter());

        // the call's info, and calling Bob back from there
        ((View) infoRow.getParent().getParent()).performClick();
        // Clicking the row starts CallInfoActivity; the intent is taken from main's shadow and the
        // activity is built from it.
        Activity info = Robolectric.buildActivity(CallInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Bob Phonebook", ((TextView) info.findViewById(R.id.name)).getText().toString());
        // The info screen's list loads asynchronously; it must come to show the outgoing call.
        Accounts.waitFor(() -> ChatTest.findText(info.findViewById(R.id.recyclerView), info.getString(R.string.call_outgoing)) != null);
        info.findViewById(R.id.headset).performClick();
        Activity again = callScreen();
        assertEquals("ringing", sBob.call("incomingCall"));
        // Hung up while still ringing, so Bob's side reports call_cancelled instead of
        // end_of_call.
        again.findViewById(R.id.callReject).performClick();
        assertEquals(call.getString(R.string.call_cancelled), sBob.call("callEnded"));
        waitForEnd(again);
        // calls is still the live list view found above; the name with "(2)" shows that both calls
        // now count under one row.
        Accounts.waitFor(() -> ChatTest.findText(calls, "Bob Phonebook (2)") != null);
    }

    @Test
    public void muteSpeakerAndCameraActOnTheCallOnceTheMediaStandInConnects() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity chat = ChatTest.openChatWithBob(main);
        Activity call = callAnsweredByBob(chat);

        // Mute is read back from the AudioManager itself, not only from the icon.
        AudioManager audio = call.getSystemService(AudioManager.class);
        click(call.findViewById(R.id.callToggleMic));
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.ic_mic_off_vector, icon(call, R.id.callToggleMic));
        click(call.findViewById(R.id.callSpeaker));
        assertEquals(R.drawable.ic_speaker_vector, icon(call, R.id.callSpeaker));

        // the camera shows as on once the two apps' media descriptions are exchanged
        click(call.findViewById(R.id.callCamSwitch));
        // The camera icon turns active only after the media descriptions are exchanged, so it is
        // polled instead of being checked right after the tap.
        Accounts.waitFor(() -> icon(call, R.id.callCamSwitch) == R.drawable.ic_video_active_vector);
        sBob.call("callView", "video");
        // A second tap turns the camera off; the inactive icon shows at once, and Bob's screen
        // goes back to audio.
        click(call.findViewById(R.id.callCamSwitch));
        assertEquals(R.drawable.ic_video_vector, icon(call, R.id.callCamSwitch));
        sBob.call("callView", "audio");

        click(call.findViewById(R.id.callReject));
        // Waits for Bob's side to end as well before Alice's screen is checked.
        sBob.call("callEnded");
        waitForEnd(call);
    }

    /** Alice calls from the chat and Bob answers: her call screen, once the call runs. */
    private static Activity callAnsweredByBob(Activity chat) throws Exception {
        chat.findViewById(R.id.chat_call).performClick();
        Activity call = callScreen();
        sBob.call("incomingCall");
        sBob.call("tapIncoming", "accept");
        // Returns only once the timer runs, so callers get a call that has connected.
        waitForState(call, "00:0\\d");
        return call;
    }

    /** Bob hangs up: Alice's call screen tells her the call ended and closes. */
    private static void bobHangsUp(Activity call) throws Exception {
        // Bob's app taps its own callReject button, named by its id.
        sBob.call("callButton", "callReject");
        sBob.call("callEnded");
        waitForState(call, call.getString(R.string.end_of_call));
        waitForEnd(call);
    }

    // ----- the call screens, as Android runs them; also used by Peer -----

    private static ServiceController<CallService> sService;

    /** As the user allows the permissions that the app asks for a call. */
    static void allowCalls() {
        // Grants on the application's shadow, so every activity and the service see both
        // permissions.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** As Android runs the call service: started by each intent the app sends, destroyed once it stops itself. */
    static void runCallService() {
        // A service that stopped itself is destroyed and forgotten first, so the next start intent
        // creates a new CallService, as Android would.
        if (sService != null && shadowOf(sService.get()).isStoppedBySelf()) {
            sService.destroy();
            sService = null;
        }
        // Takes every queued service start; intents for other services are taken off the queue and
        // dropped.
        for (Intent started; (started = shadowOf(BriviRioApplication.getInstance()).getNextStartedService()) != null; ) {
            if (CallService.class.getName().equals(started.getComponent().getClassName())) {
                // Only the first intent creates the service; later intents go to the same instance
                // through startCommand, like repeated startService calls.
                if (sService == null) {
                    sService = Robolectric.buildService(CallService.class, started).create();
                }
                sService.withIntent(started).startCommand(0, 1);
            }
        }
    }

    /** The call screen that the app starts (from a call button, or the service for an incoming call). */
    static Activity callScreen() throws Exception {
        // A one-element array lets the lambda hand its result back, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        Accounts.waitFor(() -> {
            // The service runs first because for an incoming call it is the service that starts
            // the call screen.
            runCallService();
            // Takes every started activity off the queue; if several CallActivity intents were
            // queued, the last one wins.
            for (Intent started; (started = shadowOf(BriviRioApplication.getInstance()).getNextStartedActivity()) != null; ) {
                if (CallActivity.class.getName().equals(started.getComponent().getClassName())) {
                    found[0] = started;
                }
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(CallActivity.class, found[0]).setup().get();
    }

    static String state(Activity call) {
        return ((TextView) call.findViewById(R.id.call_state)).getText().toString();
    }

    /** Waits until the call screen's state text matches; the call timer counts real seconds. */
    static String waitForState(Activity call, String pattern) throws Exception {
        Accounts.waitFor(() -> {
            runCallService();
            // Each poll moves the main looper on 50 ms, so posted UI updates run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return state(call).matches(pattern);
        });
        return state(call);
    }

    /** The screen shows the call's end, then closes by itself or from its close button; the service stops. */
    static void waitForEnd(Activity call) throws Exception {
        // Two seconds of looper time let the end of the call show and any close on its own happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        if (call.findViewById(R.id.callClose).isShown()) {
            call.findViewById(R.id.callClose).performClick();
        }
        // The screen's close lets the service stop itself; this destroys it, so getInstance below
        // can return null.
        runCallService();
        assertTrue(call.isFinishing());
        assertNull(CallService.getInstance());
    }

    /** A tap on a call screen's button; the buttons take one tap a frame. */
    static void click(View button) {
        button.performClick();
        // Idling runs the pending frame, so the next tap on the button counts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int icon(Activity call, int id) {
        // Compares the resource id the shown drawable was created from, not the drawable object.
        return shadowOf(((ImageView) call.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A tap on a button of the incoming call's panel, where the panel draws it. */
    static void tapIncoming(Activity call, String button) {
        View panel = call.findViewById(R.id.call_wait_view);
        float dp = call.getResources().getDisplayMetrics().density;
        // "accept" taps the panel's centre; any other name taps 34 dp in from the left and bottom
        // edges, e.g. at density 2 the point (68, height − 68).
        float x = "accept".equals(button) ? panel.getWidth() / 2f : 34 * dp;
        float y = "accept".equals(button) ? panel.getHeight() / 2f : panel.getHeight() - 34 * dp;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form one tap.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
