/*
 * Builds TLS contexts and socket factories whose trust rests on one or two X.509 certificates read
 * from raw resources, and also exposes the platform's default X509TrustManager. The certificate
 * path runs from readCert into an in-memory KeyStore, then into a TrustManagerFactory of the
 * default algorithm, and finally into an SSLContext initialized with those trust managers. Because
 * the factory is initialized with that KeyStore, server chains are checked against the loaded
 * certificates instead of the system CA store.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.content.res.Resources;

import com.brivirio.messenger.LoggerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

public final class SecurityUtils {

    private static final Logger logger = LoggerProvider.getLogger(SecurityUtils.class);

    private SecurityUtils() { }

    public static SSLContext getSslContext(final Context context, int rawId)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, KeyManagementException {
        KeyStore keyStore = buildKeyStore(context, rawId);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are passed, so the context offers no client certificate. The null
        // SecureRandom lets the provider pick its default.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    private static KeyStore buildKeyStore(final Context context, int rawId)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException {
        final String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty keystore; setting entries before any load throws
        // KeyStoreException.
        keyStore.load(null, null);
        // Entries are keyed by alias, so a second certificate needs another alias; the
        // two-certificate variant uses ca and ca2 for that reason.
        keyStore.setCertificateEntry("ca", readCert(context, rawId));
        return keyStore;
    }

    private static Certificate readCert(final Context context, int rawId) throws CertificateException, IOException {
        final Resources resources = context.getResources();
        final InputStream is = resources.openRawResource(rawId);

        try {
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificate(is);
        } finally {
            // The finally block closes the resource stream whether or not parsing throws
            // CertificateException.
            is.close();
        }
    }

    public static X509TrustManager provideX509TrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system default trust store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Only the first trust manager is taken and cast to X509TrustManager. If the factory
            // cannot be created, the error is logged and null is returned, so callers must handle
            // null.
            return (X509TrustManager) trustManagers[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            logger.error("not trust manager available", e);
        }
        return null;
    }

    public static SSLSocketFactory getSslFactory(final Context context, int rawId)
            throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException,KeyManagementException {
        // Each call reads the certificate again and builds a new SSLContext; nothing is cached.
        return getSslContext(context, rawId).getSocketFactory();
    }

    public static SSLSocketFactory getSslFactory(final Context context, int rawId, int rawId2)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException, IOException {
        return getSslContext(context, rawId, rawId2).getSocketFactory();
    }

    public static SSLContext getSslContext(final Context context, int rawId, int rawId2)
            throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", readCert(context, rawId));
        keyStore.setCertificateEntry("ca2", readCert(context, rawId2));

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
