package com.brivirio.messenger;

import android.provider.ContactsContract;

import com.facebook.soloader.SoLoader;

import host.contacts.PhoneBookProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * The manifest's Application as Robolectric hosts it (robolectric.properties names it). The JVM has
 * no folder of the app's native libraries, so SoLoader, which Fresco starts, is put in its test mode
 * first. Robolectric runs every test in one process, so the process-wide CoreService is dropped to
 * start each test as a new process would. The device's phone book, a host, is the stand-in
 * PhoneBookProvider (stubs/); its media player plays every sound, the app's ringtones among them.
 * Everything else is BriviRioApplication's own start.
 */
public class HostApplication extends BriviRioApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        try {
            Field coreService = BriviRioApplication.class.getDeclaredField("sCoreService");
            coreService.setAccessible(true);
            coreService.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.buildContentProvider(PhoneBookProvider.class).create(ContactsContract.AUTHORITY);
        super.onCreate();
    }
}
