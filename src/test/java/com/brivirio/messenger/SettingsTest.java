/*
 * Walks the settings screens opened from the chat list's menu and checks that each change lands
 * where the app reads it. That means the settings helper's stored values, the chosen theme, the
 * server's privacy setting, a restart alarm for a new language, a chat's wallpaper file, and the
 * server's account list. Navigation reuses PinLockTest's helpers, which start each opened activity
 * from its recorded intent, and ChatTest's finders for dialog views and texts. The app's
 * System.exit is caught through a temporary SecurityManager, which endsTheProcess sets up and
 * always restores. Account deletion runs in a separate Peer process so that its exit ends only
 * that peer.
 */
package com.brivirio.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.local.ContactScope;
import com.brivirio.messenger.common.local.DownloadType;
import com.brivirio.messenger.common.local.MediaGalleryType;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.gallery.BucketsActivity;
import com.brivirio.messenger.module.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.brivirio.messenger.ChatTest.findDialogView;
import static com.brivirio.messenger.ChatTest.findText;
import static com.brivirio.messenger.PinLockTest.menuItem;
import static com.brivirio.messenger.PinLockTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens from the chat list's menu: each opens, and what is changed there is stored where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The REST stand-in's accounts. */
    private static final Path STATE = Paths.get("target/servers/rest/state.json");

    @Test
    public void settingsScreensChangeWhatTheAppReads() throws Exception {
        // The phone number is kept because the account screen is checked for its last four digits.
        String phone = Accounts.signUp(Accounts.newPhone(), "Alice");
        CoreService core = BriviRioApplication.getInstance().getCoreService();
        Activity main = StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        Activity settings = open(main, menuItem(main, R.string.title_settings));
        // each row shows the title its layout gives
        assertNotNull(findText(settings.findViewById(R.id.settingsAccount), settings.getString(R.string.label_settings_account)));

        Activity account = open(settings, R.id.settingsAccount);
        // Taking the last four characters means a phone ending in 1234 must show 1234 somewhere on
        // the screen.
        assertNotNull(findText(account.getWindow().getDecorView(), phone.substring(phone.length() - 4)));

        // media: auto-download never, received media kept out of the phone's gallery
        Activity memory = open(settings, R.id.settingsMediaMemory);
        Activity download = open(memory, R.id.settingsMediaAutoDownload);
        download.findViewById(R.id.settingsMediaAutoDownloadOption).performClick();
        findDialogView(R.id.downloadTypeNo).performClick();
        // The row's text changes only after the dialog's choice is stored and shown, so the wait
        // keeps the read below from running too early.
        Accounts.waitFor(() -> findText(download.getWindow().getDecorView(), download.getString(DownloadType.NEVER.getNameResId())) != null);
        // The default passed is ALWAYS, which differs from the expected NEVER, so the assertion
        // fails if nothing was stored.
        assertEquals(DownloadType.NEVER, core.getSettingsHelperPref().getSetting("download_type", DownloadType.ALWAYS));
        Activity gallery = open(memory, R.id.settingsMediaGalerie);
        gallery.findViewById(R.id.settingsMediaGalleryOption).performClick();
        findDialogView(R.id.downloadTypeNo).performClick();
        assertEquals(MediaGalleryType.NEVER, core.getSettingsHelperPref().getSetting("media_in_gallery", MediaGalleryType.ALWAYS));

        // notifications: the system's picker gives a sound for single chats
        Activity notifications = open(settings, R.id.settingsNotifications);
        notifications.findViewById(R.id.notificationSingleSound).performClick();
        // The sound row starts the system picker for a result; the test answers it itself with a
        // media store URI whose last segment is 7.
        Intent picker = shadowOf(notifications).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "7");
        shadowOf(notifications).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // Again the default differs from the expected value, so an empty string means the picked
        // URI was never saved.
        assertEquals(sound.toString(), core.getSettingsHelperPref().getSetting("single_sound", ""));

        // the host's media store names the sound by its number
        assertNotNull(findText(notifications.findViewById(R.id.notificationSingleSound), "7"));
        // This only checks that the network info screen opens and its reset button can be clicked.
        open(settings, R.id.settingsNetworkInfo).findViewById(R.id.resetNetworkStatistics).performClick();

        // design: the business design, which the chat list comes back in (the text size: NotificationTest)
        Activity design = open(settings, R.id.settingsDesign);
        design.findViewById(R.id.settingsDesignBusiness).performClick();
        // Choosing the business design starts a new activity, which the helper builds from its
        // recorded intent.
        Activity business = PinLockTest.started(design);
        // getThemeResId is not public, so reflection reads the theme that the new chat list was
        // created with.
        Method theme = ContextThemeWrapper.class.getDeclaredMethod("getThemeResId");
        theme.setAccessible(true);
        assertEquals(R.style.Business_AppTheme_NoActionBar_Black, (int) (Integer) theme.invoke(business));

        // privacy: last seen online for nobody, saved on the server and read back from it
        Activity safety = open(settings, R.id.settingsSafety);
        // The row is clicked only once it is enabled, after the screen has loaded the current
        // setting.
        Accounts.waitFor(() -> safety.findViewById(R.id.settingsSafetyShowLastOnline).isEnabled());
        safety.findViewById(R.id.settingsSafetyShowLastOnline).performClick();
        findDialogView(R.id.contactScopeNobody).performClick();
        // A fresh safety screen loads the setting again, so finding "nobody" there shows the
        // choice was kept, not just drawn by the dialog.
        Activity again = open(settings, R.id.settingsSafety);
        String nobody = again.getString(ContactScope.NOBODY.getNameResId());
        Accounts.waitFor(() -> findText(again.findViewById(R.id.settingsSafetyShowLastOnline), nobody) != null);

        open(settings, R.id.settingsDoNotDisturb);
        // The backup screen's title must equal the backup title string, which shows the row opens
        // that screen.
        assertEquals(settings.getString(R.string.title_backup), open(settings, R.id.settingsBackup).getTitle().toString());
    }

    /**
     * German picked: the app saves it and ends its process, to be started again by an alarm; the
     * next start's screens run in German, with the texts that the resources give (the app has
     * only its default ones).
     */
    @Test
    public void languageSwitchedForTheNextStart() throws Exception {
        Accounts.signUp(Accounts.newPhone(), "Alice");
        Activity main = StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET);
        Activity languages = open(open(main, menuItem(main, R.string.title_settings)), R.id.settingsLanguage);
        View german = ChatTest.clickable(findText(languages.getWindow().getDecorView(), languages.getString(R.string.language_german)));
        // A true result means the click ended in System.exit, which endsTheProcess turned into an
        // exception.
        assertTrue("the app went on", endsTheProcess(german::performClick));

        AlarmManager alarms = (AlarmManager) BriviRioApplication.getInstance().getCoreService().getContext().getSystemService(Context.ALARM_SERVICE);
        // The app schedules its own restart as an alarm, and the PendingIntent's saved intent is
        // launched here as the next start.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Activity again = StartHarness.launch(restart, Accounts.QUIET);
        assertTrue(again instanceof MainActivity);
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The app has only default texts, so the German configuration still resolves the same
        // settings title as before.
        assertEquals(main.getString(R.string.title_settings), again.getString(R.string.title_settings));
    }

    /**
     * The chat's menu changes its background: the gallery's wallpaper tab lists the wallpaper host's
     * pictures, and the one picked is downloaded and becomes the picture that the chat draws behind it.
     */
    @Test
    public void wallpaperFromTheHostBecomesTheChatBackground() throws Exception {
        try (Peer bob = Peer.start()) {
            // Bob signs up in the peer and is added to Alice's phone book under another name, so
            // her chat list offers a chat with him.
            Accounts.addToPhoneBook("Bob Phonebook", bob.call("signUp", Accounts.newPhone(), "Bob"));
            Accounts.signUp(Accounts.newPhone(), "Alice");
            // The gallery reads external storage, so the permission is granted before the chat
            // opens it.
            shadowOf(BriviRioApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            Activity chat = ChatTest.openChatWithBob(StartHarness.launch(StartHarness.launcherIntent(), Accounts.QUIET));
            chat.findViewById(R.id.chatMenuButton).performClick();
            // the drawer slides open in the frames that Robolectric does not draw: its last frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After the one-second idle, computeScroll settles the drawer on its last frame so its
            // items can be found and clicked.
            chat.findViewById(R.id.drawer_layout).computeScroll();
            ChatTest.clickable(findText(chat.findViewById(R.id.drawer_layout), chat.getString(R.string.menu_bubble_single_change_background))).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            Activity gallery = Robolectric.buildActivity(BucketsActivity.class, pick.intent).setup().get();

            RecyclerView wallpapers = gallery.findViewById(R.id.recyclerView);
            // The last adapter position is used: with five items, hosted is 4.
            int hosted = wallpapers.getAdapter().getItemCount() - 1;
            // Scrolling and then idling lays out that position, so
            // findViewHolderForAdapterPosition finds a holder and not null.
            wallpapers.scrollToPosition(hosted);
            shadowOf(Looper.getMainLooper()).idle();
            wallpapers.findViewHolderForAdapterPosition(hosted).itemView.findViewById(R.id.thumb).performClick();
            Accounts.waitFor(gallery::isFinishing);
            // The gallery's result code and intent are delivered to the chat as the answer to its
            // startActivityForResult call.
            shadowOf(chat).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

            // read as the chat reads it when it shows (its load of the file through Fresco needs
            // Fresco's native memory, which the JVM does not have)
            CoreService core = BriviRioApplication.getInstance().getCoreService();
            // The chat's intent carries the contact id; -1 is only the default when the extra is
            // missing.
            Contact bobInAlicesApp = core.getContactsManager().find(chat.getIntent().getLongExtra(BaseChatActivity.EXTRA_CONTACT_ID, -1));
            String background = core.getBubbleManager().getWallpaper(core.getBubbleManager().getOrCreateMainSingle(bobInAlicesApp));
            // ImageIO returns null for a file it cannot decode as an image, so a non-null value
            // means a picture was downloaded.
            assertNotNull(background, ImageIO.read(new File(background)));
        }
    }

    /** Runs the step; the System.exit that ends the app's process on a phone ends only the step here. */
    private static boolean endsTheProcess(Runnable step) {
        // A local class, so only exits thrown by this method's manager are caught below.
        class Exit extends SecurityException {
        }
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps the installed manager from blocking anything but the
            // exit.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        // The finally block puts the previous manager back whether the step returned, exited or
        // threw something else.
        try {
            step.run();
            return false;
        } catch (Exit exit) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** In another app (the account's deletion ends the app's process): the server forgets the account. */
    @Test
    public void accountDeletedFromTheSettings() throws Exception {
        try (Peer carol = Peer.start()) {
            carol.call("signUp", Accounts.newPhone(), "Carol");
            String hash = carol.call("hash");
            // Quoting the hash means it matches a whole JSON string in the state file, not part of
            // a longer value.
            assertTrue(new String(Files.readAllBytes(STATE), StandardCharsets.UTF_8).contains('"' + hash + '"'));
            try {
                carol.call("deleteAccount");
                fail("the app went on");
            } catch (AssertionError stopped) {
                // The peer's call fails because deleting the account ends the peer's process, and
                // the message names that stop.
                assertTrue(stopped.getMessage(), stopped.getMessage().contains("the peer stopped"));
            }
            // The same quoted search must now fail, which shows the server dropped the account.
            assertFalse(new String(Files.readAllBytes(STATE), StandardCharsets.UTF_8).contains('"' + hash + '"'));
        }
    }
}
