package com.brivirio.messenger;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.ContactsContract;

import com.facebook.soloader.SoLoader;

import host.contacts.PhoneBookProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/**
 * The manifest's Application as Robolectric hosts it (robolectric.properties names it). The JVM has
 * no folder of the app's native libraries, so SoLoader, which Fresco starts, is put in its test mode
 * first. Robolectric runs every test in one process, so the process-wide CoreService is dropped to
 * start each test as a new process would. The device's phone book, a host, is the stand-in
 * PhoneBookProvider (stubs/); its media player plays every sound, the app's ringtones among them;
 * it has an accelerometer, which the shake detector listens to.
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
        Shadows.shadowOf((SensorManager) getSystemService(SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        super.onCreate();
    }
}
