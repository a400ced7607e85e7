// Stand-in for the library in.co.ophio.secure.core (not served by any registry here), written
// from the callers in this tree: only the members they use.
package in.co.ophio.secure.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Builds a SharedPreferences whose keys and/or values are stored encrypted with the secret.
 */
public class ObscuredPreferencesBuilder {

    private Application mApplication;
    private String mSecret;
    private String mFileName;
    private boolean mObfuscateKey;
    private boolean mObfuscateValue;

    public ObscuredPreferencesBuilder setApplication(Application application) {
        mApplication = application;
        return this;
    }

    public ObscuredPreferencesBuilder setSecret(String secret) {
        mSecret = secret;
        return this;
    }

    public ObscuredPreferencesBuilder setSharePrefFileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    public ObscuredPreferencesBuilder obfuscateKey(boolean obfuscateKey) {
        mObfuscateKey = obfuscateKey;
        return this;
    }

    public ObscuredPreferencesBuilder obfuscateValue(boolean obfuscateValue) {
        mObfuscateValue = obfuscateValue;
        return this;
    }

    /**
     * @throws IllegalStateException when the application, file name or secret is missing
     */
    public SharedPreferences createSharedPrefs() {
        if (mApplication == null || mFileName == null || mSecret == null) {
            throw new IllegalStateException("application, file name and secret are required");
        }
        SharedPreferences delegate = mApplication.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
        return new ObscuredSharedPreferences(delegate, mSecret, mObfuscateKey, mObfuscateValue);
    }
}
