/*
 * Robolectric tests that drive the messenger's screens, starting from the main activity or from a
 * chat: the games list, tags, status, debug tools and web media search. One Peer is started once
 * for the whole class and closed after all tests. Before each test, a fresh account signs up with
 * the peer's account already in its phone book. Each test builds an activity and clicks its views,
 * then takes the intent that activity started from its shadow and builds the next activity from
 * it. Screens are chained by hand this way, and results are handed back the same way. The private
 * helpers at the end serve only the media search test.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.pedrovgs.lynx.LynxActivity;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.MessageDao;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.TestActivity;
import com.brivirio.messenger.module.about.AboutActivity;
import com.brivirio.messenger.module.chat.ChatDebugActivity;
import com.brivirio.messenger.module.develop.DebugActivity;
import com.brivirio.messenger.module.games.GamesActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.search.MediaSearchActivity;
import com.brivirio.messenger.module.search.viewer.MediaSearchViewerActivity;
import com.brivirio.messenger.module.status.StatusActivity;
import com.brivirio.messenger.module.tag.TagMessagesActivity;
import com.brivirio.messenger.module.tag.TagsActivity;
import com.brivirio.messenger.utils.FileUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens reached from a chat with Bob ({@link Peer}) or from the chat list: games, tags, status, debug tools, web media search. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private static Peer sBob;
    /**
     * Phone number the account signed up with in the current test; only the status test uses it,
     * so the peer can put this account in its own phone book.
     */
    private String mAlicePhone;

    @BeforeClass
    public static void startBob() throws Exception {
        sBob = Peer.start();
    }

    @Before
    public void aliceSignsUpWithBobInHerPhoneBook() throws Exception {
        // The peer is stored under the display name "Bob Phonebook"; the debug test later expects
        // that exact name in the chat debug screen's title.
        Accounts.addToPhoneBook("Bob Phonebook", sBob.signUpOnce("Bob"));
        mAlicePhone = Accounts.signUp(Accounts.newPhone(), "Alice");
    }

    @AfterClass
    public static void stopBob() {
        // If Peer.start threw, sBob is still null, and @AfterClass runs anyway, so the null check
        // keeps stopBob from failing on top of that error.
        if (sBob != null) {
            sBob.close();
        }
    }

    @Test
    public void gamesFromTheChatOpenInTheBrowser() throws Exception {
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        chat.findViewById(R.id.chatClamp).performClick();
        // The games item is looked up again on each check because it may not exist until the clamp
        // menu is built; the null test comes before isShown for that reason.
        Accounts.waitFor(() -> chat.findViewById(R.id.clampMenuGames) != null && chat.findViewById(R.id.clampMenuGames).isShown());
        chat.findViewById(R.id.clampMenuGames).performClick();
        // Robolectric does not launch started activities; the intent is taken from the shadow,
        // which consumes it, and the next screen is built from it by hand.
        Intent games = shadowOf(chat).getNextStartedActivity();
        assertEquals(GamesActivity.class.getName(), games.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(GamesActivity.class, games).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(list.getWindow().getDecorView(), "Drift Cup Racing") != null);
        ChatTest.clickable(ChatTest.findText(list.getWindow().getDecorView(), "Drift Cup Racing")).performClick();
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The data string is compared in full, so any change to the game link or its query part
        // fails this check.
        assertEquals("https://play.famobi.com/drift-cup-racing/AFFILIATE_ID", browser.getDataString());
    }

    @Test
    public void tagsAreCreatedDeletedAndListTheirMessages() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The controller is kept, not just the activity, so the same tags screen can be paused and
        // resumed later in the test.
        ActivityController<TagsActivity> tagsScreen = Robolectric.buildActivity(TagsActivity.class, HelpTest.menu(main, R.string.title_tags)).setup();
        TagsActivity tags = tagsScreen.get();
        for (String name : new String[]{"Recipes", "Trips"}) {
            tags.findViewById(R.id.ibNavCenterButton).performClick();
            ((EditText) tags.findViewById(R.id.tagName)).setText(name);
            // Runs the main looper's queued work so the typed name is applied before OK is
            // pressed.
            shadowOf(Looper.getMainLooper()).idle();
            tags.findViewById(R.id.okButton).performClick();
            // The list shows names in upper case: "Recipes" is found as "RECIPES".
            Accounts.waitFor(() -> ChatTest.findText(tags.getWindow().getDecorView(), name.toUpperCase()) != null);
        }
        // A long click on the row opens a dialog; its second button removes the tag.
        ChatTest.rowOf(ChatTest.findText(tags.getWindow().getDecorView(), "TRIPS")).performLongClick();
        ((View) ChatTest.findDialogView(R.id.dialogButton2)).performClick();
        Accounts.waitFor(() -> ChatTest.findText(tags.getWindow().getDecorView(), "TRIPS") == null);
        // Checks the tag manager as well as the list, using the name's original case "Trips".
        assertFalse(BriviRioApplication.getInstance().getCoreService().getTagManager().hasTag("Trips"));

        // a message of the chat gets the tag
        Activity chat = ChatTest.openChatWithBob(main);
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Pasta with basil");
        chat.findViewById(R.id.chatMessageSentButton).performClick();
        Accounts.waitFor(() -> ChatTest.findText(chat.getWindow().getDecorView(), "Pasta with basil") != null);
        ChatTest.messageAction(chat, "Pasta with basil", R.id.actionMessageFavorite);
        // One-element array so the lambda can hand back the view it found; a lambda can only
        // capture effectively final locals.
        View[] recipes = new View[1];
        Accounts.waitFor(() -> {
            // The newest dialog is the one opened by the favorite action, and it lists the
            // remaining tags.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && (recipes[0] = ChatTest.findText(dialog.getWindow().getDecorView(), "RECIPES")) != null;
        });
        ChatTest.clickable(recipes[0]).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The tags screen was built before the message got its tag, so it is cycled through pause
        // and resume before it is checked again.
        tagsScreen.pause().resume();
        Accounts.waitFor(() -> ChatTest.findText(tags.getWindow().getDecorView(), "RECIPES") != null);
        ChatTest.rowOf(ChatTest.findText(tags.getWindow().getDecorView(), "RECIPES")).performClick();
        Intent tagged = shadowOf(tags).getNextStartedActivity();
        assertEquals(TagMessagesActivity.class.getName(), tagged.getComponent().getClassName());
        Activity messages = Robolectric.buildActivity(TagMessagesActivity.class, tagged).setup().get();
        Accounts.waitFor(() -> ChatTest.findText(messages.getWindow().getDecorView(), "Pasta with basil") != null);
    }

    @Test
    public void statusPickedAndTypedShowsInBobsContactInfo() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        // The peer adds this account under "Alice " plus its phone number, so the status lookup
        // below has a contact to read.
        sBob.call("addToPhoneBook", "Alice " + mAlicePhone, mAlicePhone);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity status = Robolectric.buildActivity(StatusActivity.class, HelpTest.menu(main, R.string.title_status)).setup().get();
        EditText input = status.findViewById(R.id.statusTextInput);
        Accounts.waitFor(() -> ChatTest.findText(status.getWindow().getDecorView(), "In a meeting") != null);
        ChatTest.clickable(ChatTest.findText(status.getWindow().getDecorView(), "In a meeting")).performClick();
        // Picking a preset status copies its text into the input field.
        assertEquals("In a meeting", input.getText().toString());

        input.setText("In a meeting, back at 3");
        // The menu's OK item submits the edited text, and the screen then finishes.
        shadowOf(status).clickMenuItem(R.id.action_status_ok);
        Accounts.waitFor(status::isFinishing);
        // The peer is asked for the status of the contact whose hash this account keeps under
        // "my_hash"; the call's result must be the typed text.
        assertEquals("In a meeting, back at 3",
                sBob.call("contactStatus", core.getSettingsHelperPref().getSetting("my_hash", ""), "In a meeting, back at 3"));
    }

    /** A debug build: the XMPP debugger logs the traffic, About's logo switches debug mode on, a shake in a chat opens its debug screen. */
    /** The app as a debug build of it runs: marked debuggable before it starts. */
    public static class DebugBuild extends HostApplication {
        @Override
        public void onCreate() {
            // The flag is set before super.onCreate so that startup code which reads the
            // application flags already sees a debuggable app.
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            super.onCreate();
        }
    }

    @Test
    @Config(application = DebugBuild.class)
    public void debugToolsOfADebugBuild() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checks that the XMPP library logged received traffic under the tag "SMACK" during
        // startup.
        assertTrue(ShadowLog.getLogsForTag("SMACK").stream().anyMatch(line -> line.msg.contains("RECV")));

        Activity about = Robolectric.buildActivity(AboutActivity.class, HelpTest.menu(main, R.string.title_about)).setup().get();
        // Six logo clicks, with the looper idled after each so every click is handled in order,
        // lead to the debug-mode toast.
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.aboutLogo).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(about.getString(R.string.debug_mode_enabled), ShadowToast.getTextOfLatestToast());
        // In debug mode, a long press on the logo opens the log viewer.
        about.findViewById(R.id.aboutLogo).performLongClick();
        Intent logs = shadowOf(about).getNextStartedActivity();
        assertEquals(LynxActivity.class.getName(), logs.getComponent().getClassName());

        Activity chat = ChatTest.openChatWithBob(main);
        SensorManager sensors = (SensorManager) chat.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Twelve accelerometer events of 20 on each axis, 50 ms apart (i * 50,000,000 ns, so 0 to
        // 550 ms), are sent to the chat's listeners.
        for (int i = 0; i < 12; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{20f, 20f, 20f}).setTimestamp(i * 50_000_000L).build());
        }
        Intent debug = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatDebugActivity.class.getName(), debug.getComponent().getClassName());
        Activity bubbleDebug = Robolectric.buildActivity(ChatDebugActivity.class, debug).setup().get();
        // The debug screen's title holds the phone book name given to the peer in setup.
        assertTrue(((TextView) bubbleDebug.findViewById(R.id.title)).getText().toString().contains("Bob Phonebook"));

        // startFor starts the debug screen from the main activity; the next started intent carries
        // the text shown.
        DebugActivity.startFor(main, "connection details");
        Activity details = Robolectric.buildActivity(DebugActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("connection details", ((TextView) details.findViewById(R.id.text)).getText().toString());
        Activity demo = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(demo.findViewById(R.id.call_wait_view).isShown());
    }

    @Test
    public void webMediaSearchFindsInEachTabAndSendsAGifToTheChat() throws Exception {
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity chat = ChatTest.openChatWithBob(Robolectric.buildActivity(MainActivity.class).setup().get());
        chat.findViewById(R.id.chatClamp).performClick();
        Accounts.waitFor(() -> chat.findViewById(R.id.clampMenuSearch) != null && chat.findViewById(R.id.clampMenuSearch).isShown());
        chat.findViewById(R.id.clampMenuSearch).performClick();
        // Started for a result, so the search's answer can be handed back to the chat by hand at
        // the end.
        ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(MediaSearchActivity.class, opened.intent).setup().get();
        ViewPager tabs = search.findViewById(R.id.viewPager);

        // A query with no matches has to produce the not-found toast before the real query runs.
        search("zzzz", search);
        Accounts.waitFor(() -> search.getString(R.string.not_found).equals(ShadowToast.getTextOfLatestToast()));
        search("cat", search);
        // GIFs, images, sounds, videos: each tab's service finds the two cats of its media
        for (int tab = 0; tab < tabs.getAdapter().getCount(); tab++) {
            tabs.setCurrentItem(tab);
            // Each tab's content is read from its fragment's view after the tab is selected.
            View page = ((Fragment) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(tab)).getView();
            for (String title : new String[]{"Cat nap", "Cat jumps on a table"}) {
                Accounts.waitFor(() -> ChatTest.findText(page, title) != null);
            }
        }

        // the first GIF, viewed and sent: the search returns it to the chat, which sends it to Bob and,
        // with storage allowed, stores it here
        shadowOf(BriviRioApplication.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tabs.setCurrentItem(0);
        View gifs = ((Fragment) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(0)).getView();
        ChatTest.rowOf(ChatTest.findText(gifs, "Cat nap")).performClick();
        ShadowActivity.IntentForResult view = shadowOf(search).getNextStartedActivityForResult();
        // The viewer gets the intent as it would arrive after a real launch, copied through a
        // parcel.
        Activity viewer = Robolectric.buildActivity(MediaSearchViewerActivity.class, delivered(view.intent)).setup().get();
        viewer.findViewById(R.id.send).performClick();
        // Results go back inner first: viewer to search, then search to chat, as the real activity
        // stack would return them.
        shadowOf(search).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        shadowOf(chat).receiveResult(opened.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Message[] sent = new Message[1];
        // The sent message is found by its attachment payload and must also reach the RECEIVED
        // status; String.valueOf turns a null status into "null", so that case fails the check
        // rather than throwing.
        Accounts.waitFor(() -> (sent[0] = core.getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.AttachmentPayload.like("%/media/cat-nap.gif%")).unique()) != null
                && "RECEIVED".equals(String.valueOf(sent[0].getStatus())));

        // forwarded once stored: a GIF is resent as it is, not shared as a still picture
        java.io.File stored = new java.io.File(FileUtils.createLocalFileNameFor(sent[0], false, true, FileUtils.IO.READ, false));
        // The resend action is used only once the local file exists, since a forward works on the
        // stored copy.
        Accounts.waitFor(stored::exists);
        ChatTest.messageAction(chat, "GIF", R.id.actionMessageResend);
        // Resending puts this same message on the clipboard in forward mode, not in sharing mode.
        assertEquals(sent[0].getId(), core.getClipboardManager().getMessage().get(0).getId());
        assertFalse(core.getClipboardManager().isSharing());
    }

    /** The intent as Android hands it to the started activity: its extras copied through a parcel. */
    private static Intent delivered(Intent intent) {
        // The parcel comes from the pool and is recycled once read, after the copy has been made.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without rewinding to 0, the read would start
        // past the data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** The search field of the toolbar's search action: the query typed and submitted. */
    private static void search(String query, Activity search) {
        ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search_track, 0);
        // The search action's view is a container; its text field is found by a depth-first walk.
        EditText field = (EditText) findEditText(search.findViewById(R.id.search_view));
        field.setText(query);
        // Sending the search editor action submits the query just as pressing search on the
        // keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static View findEditText(View view) {
        // Depth-first search in child order that returns the first EditText met. A view that is
        // neither an EditText nor a ViewGroup fails the loop condition and yields null, as does a
        // tree without any EditText.
        if (view instanceof EditText) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
