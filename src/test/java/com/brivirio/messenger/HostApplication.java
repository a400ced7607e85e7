package com.brivirio.messenger;

import com.facebook.soloader.SoLoader;

/**
 * The manifest's Application as Robolectric hosts it (robolectric.properties names it). The JVM has
 * no folder of the app's native libraries, so SoLoader, which Fresco starts, is put in its test mode
 * first; everything else is BriviRioApplication's own start.
 */
public class HostApplication extends BriviRioApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
