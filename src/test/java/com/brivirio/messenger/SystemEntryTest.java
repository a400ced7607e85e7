package com.brivirio.messenger;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.brivirio.messenger.module.quickchat.QuickChatActivity;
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

import java.time.Duration;
import java.util.List;

import static com.brivirio.messenger.ChatTest.bubbleView;
import static com.brivirio.messenger.ChatTest.message;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app entered from the system: a home-screen shortcut of a pinned chat, the start after boot,
 * the home-screen widget, and what other apps share. Bob ({@link Peer}) has written to Alice first.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEntryTest {

    private static Peer sBob;
    private static String sBobPhone;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    /** Alice signs up with Bob in her phone book; Bob writes to her. */
    @Before
    public void bobWritesToAlice() throws Exception {
        if (sBobPhone == null) {
            sBobPhone = sBob.call("signUp", Accounts.newPhone(), "Bob");
        }
        Accounts.addToPhoneBook("Bob Phonebook", sBobPhone);
        String alicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
        sBob.call("addToPhoneBook", "Alice " + alicePhone, alicePhone);
        sBob.call("openChatWith", BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("my_hash", ""));
        sBob.call("send", "Hello from Bob");
    }

    @After
    public void bobClosesTheChat() throws Exception {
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
        Accounts.waitFor(() -> bubbleView(main.getWindow().getDecorView()) != null && message(core, "Hello from Bob") != null);
        long bubbleId = message(core, "Hello from Bob").getBubbleId();

        // the home-screen widget shows the unread count and opens the app
        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        int widgetId = shadowOf(widgets).createWidget(BrivirioWidgetProvider.class, R.layout.screen_widget);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("1", ((TextView) widget.findViewById(R.id.widgetUnreadCount)).getText().toString());
        widget.findViewById(R.id.widgetRoot).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(BriviRioApplication.getInstance()).getNextStartedActivity().getComponent().getClassName());

        // pinned in the chat list, the chat gets a home-screen shortcut, which opens it
        press(bubbleView(main.getWindow().getDecorView()), true);
        Accounts.waitFor(() -> main.getWindow().getDecorView().findViewById(R.id.action_fix) != null);
        main.getWindow().getDecorView().findViewById(R.id.action_fix).performClick();
        List<ShortcutInfo> shortcuts = main.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        Activity quick = Robolectric.buildActivity(QuickChatActivity.class, shortcuts.get(0).getIntent()).setup().get();
        Intent chat = shadowOf(quick).getNextStartedActivity();
        assertEquals(BubbleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bubbleId, chat.getLongExtra(BaseChatActivity.EXTRA_BUBBLE_ID, -1));
        Activity opened = Robolectric.buildActivity(BubbleChatActivity.class, chat).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(opened.getWindow().getDecorView(), "Hello from Bob") != null);

        // after boot, the app's service
        BriviRioApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartService.class.getName(), shadowOf(BriviRioApplication.getInstance()).getNextStartedService().getComponent().getClassName());
    }

    /** A tap, or a long press, in the middle of the view as the screen shows it. */
    static void press(View view, boolean longPress) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
