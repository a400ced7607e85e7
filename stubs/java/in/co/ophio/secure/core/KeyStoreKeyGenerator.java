// Stand-in for the library in.co.ophio.secure.core (not served by any registry here), written
// from the callers in this tree: only the members they use.
package in.co.ophio.secure.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;

/**
 * Makes and keeps one random secret per alias. The secret is stored in the app's private
 * preferences, encrypted with an RSA key pair held in the Android key store. Where no Android key
 * store exists (a plain JVM), the secret is stored unwrapped.
 */
public class KeyStoreKeyGenerator {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String PREFS_NAME = "keystore_key_generator";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    private final Context mContext;
    private final String mAlias;

    private KeyStoreKeyGenerator(Context context, String alias) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAlias = alias;
    }

    public static KeyStoreKeyGenerator get(Context context, String alias) {
        return new KeyStoreKeyGenerator(context, alias);
    }

    /**
     * Returns the stored secret as Base64, making and storing a new 256-bit one the first time.
     */
    public String loadOrGenerateKeys() throws GeneralSecurityException, IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean keyStore = Security.getProvider(ANDROID_KEY_STORE) != null;
        String prefKey = (keyStore ? "wrapped_" : "plain_") + mAlias;
        String stored = prefs.getString(prefKey, null);
        if (stored != null) {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            byte[] secret = keyStore ? unwrap(data) : data;
            return Base64.encodeToString(secret, Base64.NO_WRAP);
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        byte[] data = keyStore ? wrap(secret) : secret;
        if (!prefs.edit().putString(prefKey, Base64.encodeToString(data, Base64.NO_WRAP)).commit()) {
            throw new IOException("cannot store the key for " + mAlias);
        }
        return Base64.encodeToString(secret, Base64.NO_WRAP);
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(mAlias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(mAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }

    private byte[] wrap(byte[] secret) throws GeneralSecurityException, IOException {
        PublicKey publicKey = loadKeyStore().getCertificate(mAlias).getPublicKey();
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(secret);
    }

    private byte[] unwrap(byte[] data) throws GeneralSecurityException, IOException {
        PrivateKey privateKey = (PrivateKey) loadKeyStore().getKey(mAlias, null);
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
