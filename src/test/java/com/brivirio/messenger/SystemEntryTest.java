/*
 * Drives the app through its system entry points under Robolectric, against a Peer started once
 * for the class. Before each test a fresh Alice signs up with Bob already in her phone book, and
 * Bob sends one message, so the chat list holds exactly one unread chat. The first test walks the
 * widget, the pinned-chat shortcut and the boot broadcast. The second feeds intents of several
 * MIME types to ShareActivity through share(), which hands over to MainActivity and taps the chat,
 * then asks Bob's side what arrived. The press helpers make touches with the choreographer paused,
 * so an animation that runs during the press does not stretch it.
 */
package com.brivirio.messenger;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.StartService;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.bubble.BubbleChatActivity;
import com.brivirio.messenger.module.home.view.BaseBubbleView;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.quickchat.QuickChatActivity;
import com.brivirio.messenger.module.resend.ShareActivity;
import com.brivirio.messenger.module.splash.SplashActivity;
import com.brivirio.messenger.module.widget.BrivirioWidgetProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static com.brivirio.messenger.ChatTest.bubbleView;
import static com.brivirio.messenger.ChatTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app entered from the system: a home-screen shortcut of a pinned chat, the start after boot,
 * the home-screen widget, and what other apps share. Bob ({@link Peer}) has written to Alice first.
 * The device reads videos through {@link HostMediaMetadataRetriever}; the image editor's native filter
 * library, which the JVM cannot load, is loaded as Robolectric loads the framework's (a no-op).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaMetadataRetriever.class, instrumentedPackages = "com.brivirio.messenger.module.gallery.edit")
public class SystemEntryTest {

    /**
     * Shared by every test and closed only in stopBob. It stays null if Peer.start throws, which
     * is why stopBob checks it.
     */
    private static Peer sBob;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    /** Alice signs up with Bob in her phone book; Bob writes to her. */
    @Before
    public void bobWritesToAlice() throws Exception {
        // The phone-book entry is added before Alice exists, and Alice's number comes from signUp,
        // so these steps must keep this order.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        // A new phone number each time gives every test a new Alice, while the same Bob is reused.
        String alicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
        sBob.call("addToPhoneBook", "Alice " + alicePhone, alicePhone);
        // Bob addresses Alice by the "my_hash" setting that her sign-up left in the app's
        // preferences, so this call must come after signUp.
        sBob.call("openChatWith", BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", ""));
        sBob.call("send", "Hello from Bob");
    }

    @After
    public void bobClosesTheChat() throws Exception {
        // Each @Before opens a chat on Bob's long-lived peer; closing it here keeps the next test
        // from starting inside the old one.
        sBob.call("closeChat");
    }

    @AfterClass
    public static void stopBob() {
        if (sBob != null) {
            sBob.close();
        }
    }

    @Test
    public void shortcutBootAndWidget() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity main = StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        // Waits for both a drawn bubble and Bob's stored message, because the steps below need a
        // view to press and the bubble id.
        Accounts.waitFor(() -> bubbleView(main.getWindow().getDecorView()) != null && message(core, "Hello from Bob") != null);
        // The id that the shortcut's intent must carry; it is checked against the extra below.
        long bubbleId = message(core, "Hello from Bob").getBubbleId();

        // the home-screen widget shows the unread count and opens the app
        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        // The shadow creates a widget for the provider with this layout, which runs the provider's
        // update and fills the views read below.
        int widgetId = shadowOf(widgets).createWidget(BrivirioWidgetProvider.class, R.layout.screen_widget);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        // "1" because Bob sent exactly one message in @Before.
        assertEquals("1", ((TextView) widget.findViewById(R.id.widgetUnreadCount)).getText().toString());
        widget.findViewById(R.id.widgetRoot).performClick();
        // The widget's click starts the activity from the application context, so the intent is
        // read from the application's shadow rather than main's.
        assertEquals(SplashActivity.class.getName(), shadowOf(BriviRioApplication.getInstance()).getNextStartedActivity().getComponent().getClassName());

        // pinned in the chat list, the chat gets a home-screen shortcut, which opens it
        press(bubbleView(main.getWindow().getDecorView()), true);
        Accounts.waitFor(() -> main.getWindow().getDecorView().findViewById(R.id.action_fix) != null);
        main.getWindow().getDecorView().findViewById(R.id.action_fix).performClick();
        List<ShortcutInfo> shortcuts = main.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Exactly one dynamic shortcut is expected: the one for Bob's chat, the only chat.
        assertEquals(1, shortcuts.size());
        // QuickChatActivity gets the shortcut's own intent and is expected to forward it to the
        // chat screen.
        Activity quick = Robolectric.buildActivity(QuickChatActivity.class, shortcuts.get(0).getIntent()).setup().get();
        Intent chat = shadowOf(quick).getNextStartedActivity();
        assertEquals(BubbleChatActivity.class.getName(), chat.getComponent().getClassName());
        // The -1 default makes a missing extra fail the comparison, since bubble ids are compared
        // as they are.
        assertEquals(bubbleId, chat.getLongExtra(BaseChatActivity.EXTRA_BUBBLE_ID, -1));
        Activity opened = Robolectric.buildActivity(BubbleChatActivity.class, chat).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(opened.getWindow().getDecorView(), "Hello from Bob") != null);

        // after boot, the app's service
        BriviRioApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(main.getPackageName()));
        // Delivery happens on the main looper, so it is idled before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartService.class.getName(), shadowOf(BriviRioApplication.getInstance()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sharedFromOtherAppsToBobsChat() throws Exception {
        // Granted up front for the file URIs that the shares below pass in.
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        // Only the message is awaited here; share() builds its own MainActivity and waits for its
        // bubble.
        Accounts.waitFor(() -> message(core, "Hello from Bob") != null);

        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared text"));
        // Bob's side is asked about the shared text before the next share is sent.
        sBob.call("message", "Shared text");
        share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, file("report.pdf", "%PDF-1.4 shared")));
        // Bob's reply is a JSON text; the document must reach him under its original file name.
        assertTrue(sBob.call("attachment", "FILE").contains("\"name\":\"report.pdf\""));
        share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, file("song.mp3", "ID3 shared")));
        assertTrue(sBob.call("attachment", "AUDIO").contains("\"name\":\"song.mp3\""));
        // several items at once: the app is offered for the kinds it takes, pictures and videos, not for documents
        android.content.pm.PackageManager packages = BriviRioApplication.getInstance().getPackageManager();
        // resolveActivity reads the manifest's intent filters: a multiple share of images resolves
        // to ShareActivity.
        assertEquals(ShareActivity.class.getName(), packages.resolveActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"), 0).activityInfo.name);
        // A multiple share of PDFs matches no filter, so resolveActivity gives null.
        assertEquals(null, packages.resolveActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf"), 0));
        ArrayList<Uri> videos = new ArrayList<>(List.of(video("clip1.mp4"), video("clip2.mp4")));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4").putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos));
        // For videos, Bob's reply must hold a /files/video/ path rather than the shared file's
        // name.
        assertTrue(sBob.call("attachment", "VIDEO").contains("/files/video/"));

        // an image goes through the image editor first
        Activity main = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, png("photo.png")));
        // The editor's intent is taken from main's shadow, since it was started for a result.
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(SelectionEditActivity.class, edit.intent).setup().get();
        editor.findViewById(R.id.sendCircle).performClick();
        // The send button finishes the editor after setting its result, so the result is read only
        // once the editor is finishing.
        Accounts.waitFor(editor::isFinishing);
        // Separately built activities exchange no results in Robolectric, so the editor's result
        // is handed to main by hand.
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(sBob.call("attachment", "IMAGE").contains("/files/image/"));
    }

    /** Another app shares through the system's chooser; Alice taps Bob's chat in the list that opens. */
    static Activity share(Intent intent) throws Exception {
        // ShareActivity gets the shared intent and is expected to forward to MainActivity, where
        // the target chat is picked.
        Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Accounts.waitFor(() -> bubbleView(main.getWindow().getDecorView()) != null);
        // A short tap on the only bubble, Bob's chat, sends what was shared to him.
        press(bubbleView(main.getWindow().getDecorView()), false);
        return main;
    }

    /** A picture that another app shares: one red pixel. */
    static Uri png(String name) throws Exception {
        File file = new File(BriviRioApplication.getInstance().getCacheDir(), name);
        Files.write(file.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        return Uri.fromFile(file);
    }

    /** A video that another app shares: a second from the camera. */
    static Uri video(String name) throws Exception {
        File file = new File(BriviRioApplication.getInstance().getCacheDir(), name);
        host.media.Recordings.writeVideo(file, 1);
        return Uri.fromFile(file);
    }

    /** A file that another app shares, with this content. */
    static Uri file(String name, String content) throws Exception {
        File file = new File(BriviRioApplication.getInstance().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** A tap, or a long press, in the middle of the view as the screen shows it. */
    static void press(View view, boolean longPress) {
        // A tap is held for 0 ms, so no time passes between DOWN and UP. A long press lasts twice
        // the timeout: with a 400 ms timeout, 800 ms.
        press(view, longPress ? ViewConfiguration.getLongPressTimeout() * 2L : 0);
    }

    /** A touch in the middle of the view as the screen shows it, held for these milliseconds. */
    static void press(View view, long ms) {
        // The view is drawn once so its state is what the screen would show before it is touched.
        // A view of zero width or height makes createBitmap throw.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // while the finger is down the screen's frames wait for the clock: else each frame asked for moves the clock on
        // by a frame, and an animation that runs meanwhile (the chat's fade) holds the finger down to its own end
        ShadowChoreographer.setPaused(true);
        // Both events share this down time, and UP's event time is read after idling, so the press
        // lasts ms on the clock.
        long now = SystemClock.uptimeMillis();
        // Coordinates are the view's own, since the events are sent to the view directly.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (ms > 0) {
            // Moving the looper's clock on by ms runs the callbacks that came due, such as the
            // long-press check posted on DOWN.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Once unpaused, one frame delay is idled so that the frame held back during the press
        // runs before the caller looks at the screen.
        ShadowChoreographer.setPaused(false);
        // then the frame that waits
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }
}
