/*
 * Drives the whole PIN lock cycle through the real screens in one test: it turns the lock on in
 * the safety settings, checks that it asks for the PIN after a cold start and after a return from
 * the background, and then turns it off. The static helpers at the bottom are shared with other
 * tests. They find menu items and buttons, type a PIN, let two minutes pass, and start whatever
 * activity a tap or menu selection asked for. Each helper idles the main looper so the app's
 * posted work has run before the next step looks at the screen.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brivirio.messenger.module.lock.PinActivity;
import com.brivirio.messenger.module.lock.PinLockerImpl;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PIN lock: set in the safety settings, asked for after a while away, turned off there again.
 * The lock's own classes read the clock that the test's looper advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brivirio.messenger.module.lock")
public class PinLockTest {

    /**
     * The steps share one signed-up account and one PIN, so their order matters: the lock must be
     * on before either return is checked, and it must be off before the last launch.
     */
    @Test
    public void pinSetLocksTheAppUntilTheRightPinIsTyped() throws Exception {
        Accounts.signUp(Accounts.newPhone(), "Alice");
        Activity main = StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        Activity safety = open(open(main, menuItem(main, R.string.title_settings)), R.id.settingsSafety);

        // Turning the lock on asks for the PIN twice, and the two fields hold the same value here;
        // dialogButton2 confirms the dialog.
        safety.findViewById(R.id.settingsSafetyPinProtection).performClick();
        ((EditText) ChatTest.findDialogView(R.id.pin)).setText("2468");
        ((EditText) ChatTest.findDialogView(R.id.pinConfirm)).setText("2468");
        ChatTest.findDialogView(R.id.dialogButton2).performClick();
        assertTrue(PinLockerImpl.getInstance(safety).hasPinLock());

        // the next start, two minutes later: the PIN screen first; a wrong PIN is refused
        leave();
        // Two minutes have passed since the last screen left, so the launcher start lands on
        // PinActivity instead of MainActivity.
        Activity pin = StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        assertEquals(PinActivity.class, pin.getClass());
        // A wrong PIN must leave the screen open, so isFinishing stays false until the right one
        // is typed.
        type(pin, "1357");
        assertFalse(pin.isFinishing());
        type(pin, "2468");
        assertTrue(pin.isFinishing());

        // back from the background after two minutes: the PIN screen again
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Each getNextStartedActivity call removes one queued intent, so this wait ends once the
        // queue is empty. After that, the intent read after the resume is the one the resume
        // itself started.
        Accounts.waitFor(() -> shadowOf(home.get()).getNextStartedActivity() == null);
        // The pause and stop, the two minutes, and then the restart walk MainActivity through the
        // lifecycle of a return from the background.
        home.pause().stop();
        leave();
        home.restart().start().resume();
        assertEquals(PinActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        // Robolectric only records the started intent, so the PIN screen is built here by hand to
        // type into it.
        pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        type(pin, "2468");
        assertTrue(pin.isFinishing());

        // turned off: the current PIN, no new one
        safety = open(open(home.get(), menuItem(home.get(), R.string.title_settings)), R.id.settingsSafety);
        // With the lock on, the same row asks only for the current PIN to turn it off.
        safety.findViewById(R.id.settingsSafetyPinProtection).performClick();
        ((EditText) ChatTest.findDialogView(R.id.pinCurrent)).setText("2468");
        ChatTest.findDialogView(R.id.dialogButton2).performClick();
        assertFalse(PinLockerImpl.getInstance(safety).hasPinLock());
        leave();
        // With the lock off, the same two minutes no longer lead to the PIN screen.
        assertEquals(MainActivity.class, StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET).getClass());
    }

    /** The app's screens go to the background and two minutes pass. */
    static void leave() {
        // The empty body is intended: each call removes one queued start, so the loop drains the
        // queue that later checks read.
        while (shadowOf(BriviRioApplication.getInstance()).getNextStartedActivity() != null) {
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    /** Taps the PIN's digits on the PIN screen, then OK. */
    static void type(Activity pin, String digits) {
        // Buttons are found by their label, so "2468" taps the buttons labelled 2, 4, 6 and 8 in
        // that order.
        for (char digit : digits.toCharArray()) {
            button(pin.getWindow().getDecorView(), String.valueOf(digit)).performClick();
        }
        pin.findViewById(R.id.btnOk).performClick();
        // Idling runs the work that OK posts, so the caller's isFinishing check sees the PIN's
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree in child order: the first Button whose text equals the
     * label wins, and null means none was found.
     */
    static View button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The options menu's item with this title. */
    static MenuItem menuItem(Activity activity, int title) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, and items are then
        // matched by their resolved title text.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Selects the menu item, then starts the activity that it opens. */
    static Activity open(Activity activity, MenuItem item) {
        // The activity must report that it handled the item before its started intent is read.
        assertTrue(activity.onOptionsItemSelected(item));
        return started(activity);
    }

    /** Taps the view, then starts the activity that it opens. */
    static Activity open(Activity activity, int viewId) {
        // Idling first lets the activity finish its posted setup so the view is ready for the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(viewId).performClick();
        return started(activity);
    }

    @SuppressWarnings("unchecked")
    static Activity started(Activity activity) {
        // The loop skips queued intents that name no component, and the first one that does is
        // taken as the opened screen.
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The activity is built with the recorded intent, so its extras reach the new screen.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
