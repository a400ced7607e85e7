/*
 * Checks the app's update gate from the update host to the screen. The host's current thresholds
 * are saved, then a soft threshold and after it a forced one are published over HTTPS. After each,
 * a start from the launcher must lead to UpdateActivity. The soft offer can be dismissed. The
 * forced one ignores back, sends Yes to the store page, and leaves MainActivity finishing and
 * offline. The finally block puts the saved thresholds back so later tests see the host as it was.
 */
package com.brivirio.messenger;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.splash.SplashActivity;
import com.brivirio.messenger.module.update.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update host (the REST stand-in's version endpoint) publishes new thresholds; the program's
 * next start offers the update, or forces it and stays closed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The one endpoint that publish both reads with GET and writes with POST.
     */
    private static final String VERSION_URL = "https://update.messenger.example:8443/api-v5/version/from/android";

    @Test
    public void newerVersionIsOfferedAndAForcedOneKeepsTheAppClosed() throws Exception {
        Accounts.signUp(Accounts.newPhone(), "Alice");
        // publish returns the body held before it posts, so this call is what captures the host's
        // prior state for the finally block.
        String before = publish("{}");
        try {
            // Only softFrom reaches the version the test expects, so the next start must offer the
            // update without forcing it.
            publish("{\"softFrom\": \"1.4.400\", \"forceFrom\": \"1.0.0\"}");
            Intent offer = updateScreenOnNextStart();
            // The default of true makes a missing extra fail, as well as a forced one.
            assertFalse(offer.getBooleanExtra("force_update", true));
            ActivityController<UpdateActivity> offered = Robolectric.buildActivity(UpdateActivity.class, offer).setup();
            assertTrue(((TextView) offered.get().findViewById(R.id.messageLabel)).getText().toString().contains("1.4.400"));
            offered.get().findViewById(R.id.buttonNo).performClick();
            assertTrue(offered.get().isFinishing());
            // The offered screen goes through its whole lifecycle before the next start.
            offered.pause().stop().destroy();

            // Raising forceFrom to the soft version must turn the next start's offer into a forced
            // one.
            publish("{\"softFrom\": \"1.4.400\", \"forceFrom\": \"1.4.400\"}");
            Intent force = updateScreenOnNextStart();
            assertTrue(force.getBooleanExtra("force_update", false));
            ActivityController<UpdateActivity> forced = Robolectric.buildActivity(UpdateActivity.class, force).setup();
            assertEquals(forced.get().getString(R.string.no), ((Button) forced.get().findViewById(R.id.buttonNo)).getText().toString());
            // Back must not close a forced update screen, which isFinishing checks right after.
            forced.get().onBackPressed();
            assertFalse(forced.get().isFinishing());
            forced.get().findViewById(R.id.buttonYes).performClick();
            // Yes is expected to open the store's page for this package through a market: URI.
            assertEquals("market://details?id=" + forced.get().getPackageName(),
                    shadowOf(forced.get()).getNextStartedActivity().getDataString());
            forced.pause().stop().destroy();
            // the chat list closes at once and the app stays offline
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // With the update forced, the chat list finishes during its own setup.
            assertTrue(main.isFinishing());
            // Five seconds on the main looper's clock give any pending connection work time to run
            // before the check.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(BriviRioApplication.getInstance().getCoreService().getConnectionManager().isConnected());
        } finally {
            publish(before);
        }
    }

    /** The launcher, as the user starts the program; the update screen's intent that the app starts. */
    private static Intent updateScreenOnNextStart() throws Exception {
        // The empty body is the point: each call takes one started intent off the application's
        // queue until none is left, so older intents can't be mistaken for the new ones.
        while (shadowOf(BriviRioApplication.getInstance()).getNextStartedActivity() != null) {
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class, StartHarness.launcherIntent()).setup().get();
        // A one-element array, because the lambda can only capture locals that are effectively
        // final.
        Intent[] found = new Intent[1];
        Accounts.waitFor(() -> {
            // Each poll empties the splash's queue, keeps the intent aimed at UpdateActivity and
            // skips the rest, including intents with no component.
            for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(UpdateActivity.class.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // Both published payloads set softFrom to 1.4.400, so the offered version is the same in
        // both cases.
        assertEquals("1.4.400", found[0].getStringExtra("new_version"));
        return found[0];
    }

    /** Posts the thresholds to the update host as a release does; returns the ones it held before. */
    static String publish(String json) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty key store, whose only entry is the certificate added
        // below.
        trust.load(null, null);
        try (InputStream cert = new FileInputStream("stubs/tls/server.crt")) {
            trust.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        // The context trusts only that certificate and is set on each connection, so the JVM's
        // default TLS setup is left as it is.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection get = (HttpsURLConnection) new URL(VERSION_URL).openConnection();
        get.setSSLSocketFactory(tls.getSocketFactory());
        String held;
        // The GET runs first, and its body, read whole as UTF-8, is what publish returns.
        try (InputStream in = get.getInputStream()) {
            held = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        HttpsURLConnection post = (HttpsURLConnection) new URL(VERSION_URL).openConnection();
        post.setSSLSocketFactory(tls.getSocketFactory());
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the POST; only 200 is accepted as published.
        assertEquals(200, post.getResponseCode());
        return held;
    }
}
