/*
 * Process-wide PIN lock backed by SettingsHelperPref. The PIN is stored only as a SHA-256 hex
 * digest of salt + pin + salt, with the salt generated once and kept in settings. enable()
 * registers this instance as the BasePinLockActivity listener. On each resume it launches
 * PinActivity if a PIN exists and the unlock is missing or stale, then records the current time;
 * each pause records the time too. The unlock lapses once more than one minute passes between
 * recorded activity times.
 */
package com.brivirio.messenger.module.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.module.splash.SplashActivity;
import com.brivirio.messenger.utils.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PinLockerImpl extends PinLocker implements LifeCycleInterface {

    private static final String DEFAULT_PASSWORD_SALT = "7xn7@c$";
    private static final int KEY_LENGTH = 256;
    /**
     * A gap longer than this between recorded activity times forces the PIN to be entered again.
     */
    private static final long sMaxActiveTime = TimeUnit.MINUTES.toMillis(1);

    private static PinLockerImpl sInstance;
    private final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());
    private SettingsHelperPref mSettingsHelperPref;
    private boolean mIsUnlocked = false;
    private Activity mCurrentActivity;

    public PinLockerImpl(Context appContext) {
        mSettingsHelperPref = SettingsHelperPref.newInstance(appContext);
    }

    /**
     * Created lazily under the class lock; only the context from the first call is kept, and later
     * calls ignore theirs.
     */
    public static PinLocker getInstance(Context appContext) {
        synchronized (PinLockerImpl.class) {
            if (sInstance == null) {
                sInstance = new PinLockerImpl(appContext);
            }
        }
        return sInstance;
    }

    @Override
    public void enable() {
        BasePinLockActivity.setsLifecycleListener(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
        if (activity instanceof SplashActivity) return;
        String name = activity.getClass().getName();
        boolean needLock = needLockScreen(activity);
        logger.debug("onActivityResumed {}", name);
        if (needLock) {
            Intent intent = new Intent(activity.getApplicationContext(), PinActivity.class);
            // NEW_TASK is needed because the start goes through the Application rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplication().startActivity(intent);
        }
        saveLastActiveTime();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause, so getCurrentActivity returns null between one activity pausing
        // and the next resuming.
        mCurrentActivity = null;
        if (activity instanceof SplashActivity) return;
        String name = activity.getClass().getName();
        logger.debug("onActivityPaused {}", name);
        saveLastActiveTime();
    }

    /**
     * PinActivity is excluded so that resuming it does not launch another copy of itself.
     */
    private boolean needLockScreen(Activity activity) {
        if (activity instanceof SplashActivity) return false;
        else if (activity instanceof PinActivity) return false;
        else return !isUnlocked();
    }

    @Override
    public boolean hasPinLock() {
        return StringUtils.isNotBlank(mSettingsHelperPref.getSetting("pin_protection_hash_code", ""));
    }

    @Override
    public void setPin(String pin) {
        // A blank PIN stores an empty digest, which turns the lock off because hasPinLock and
        // hasPassword only test for a non-blank value.
        if (StringUtils.isBlank(pin)) {
            mSettingsHelperPref.setSetting("pin_protection_hash_code", "");
        } else {
            String salt = getSalt();
            String SHA = getSHA(salt + pin + salt);
            mSettingsHelperPref.setSetting("pin_protection_hash_code", SHA);
        }
    }

    @Override
    public boolean unlock(String pin) {
        // A wrong PIN also resets the flag to locked, not just a correct one to unlocked.
        mIsUnlocked = isCorrectPin(pin);
        return mIsUnlocked;
    }

    /**
     * Example: a PIN is stored, the flag is unlocked and the last activity was 90 s ago;
     * timeElapsed is true, so the result is false and the flag is reset, and the next resume shows
     * the PIN screen.
     */
    @Override
    public boolean isUnlocked() {
        // Without a stored PIN it is always unlocked; otherwise the unlock expires after inactivity.
        mIsUnlocked = !(hasPassword() && (!mIsUnlocked || timeElapsed()));
        return mIsUnlocked;
    }

    @Override
    public boolean isCorrectPin(String pin) {
        // Compares against the lowercase hex from getSHA, ignoring case. A null digest, which
        // occurs when SHA-256 is unavailable, or an empty stored value never matches.
        String passwordHashCode = mSettingsHelperPref.getSetting("pin_protection_hash_code", "");
        String salt = getSalt();
        String pinHashCode = getSHA(salt + pin + salt);
        return passwordHashCode.equalsIgnoreCase(pinHashCode);
    }

    @Override
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    private boolean hasPassword() {
        return StringUtils.isNotBlank(mSettingsHelperPref.getSetting("pin_protection_hash_code", ""));
    }

    /**
     * A negative gap, such as after the clock is set back, counts as expired. Example: with the
     * last time at 10:00:00 and now at 10:01:30, the gap of 90000 ms exceeds 60000, so it has
     * elapsed.
     */
    private boolean timeElapsed() {
        long lastActive = readLastActiveTime();

        long elapsed = System.currentTimeMillis() - lastActive;
        logger.debug("timeElapsed {}", elapsed);
        if (elapsed < 0) return true;

        return elapsed > sMaxActiveTime;
    }

    @Override
    public void lock() {
        mIsUnlocked = false;
    }

    @Override
    public void saveLastActiveTime() {
        mSettingsHelperPref.setSetting("key_last_active_time", Long.valueOf(System.currentTimeMillis()));
    }

    @Override
    public long readLastActiveTime() {
        // Returns 0 when nothing was saved, so the first check sees a huge gap and treats the
        // unlock as expired.
        return mSettingsHelperPref.getSetting("key_last_active_time", 0L).longValue();
    }

    /**
     * Creates and persists a salt on first use. Every later hash must use this same stored salt,
     * or the stored digest will no longer match.
     */
    public String getSalt() {
        String salt = mSettingsHelperPref.getSetting("key_pin_salt", "");
        if (StringUtils.isBlank(salt)) {
            salt = generateSalt();
            setSalt(salt);
        }
        return salt;
    }

    private void setSalt(String salt) {
        mSettingsHelperPref.setSetting("key_pin_salt", salt);
    }

    /**
     * Returns the Arrays.toString text of KEY_LENGTH random bytes, such as "[12, -3, ...]". If the
     * generator cannot be obtained, it returns DEFAULT_PASSWORD_SALT encoded in Base64.
     */
    private String generateSalt() {
        SecureRandom random = null;
        byte[] salt = new byte[KEY_LENGTH];
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(System.currentTimeMillis());
            random.nextBytes(salt);
            return Arrays.toString(salt);
        } catch (Exception e) {
            return Base64.encodeToString(DEFAULT_PASSWORD_SALT.getBytes(), Base64.DEFAULT);
        }
    }

    /**
     * Returns "" for null or empty input and null if SHA-256 is unavailable; otherwise it returns
     * the 32-byte digest as 64 lowercase hex characters.
     */
    public static String getSHA(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (null != messageDigest) {
            messageDigest.update(str.getBytes(), 0, str.length());
            return bytes2Hex(messageDigest.digest());
        }

        return null;
    }

    /**
     * Masks each byte to the range 0..255 and pads it to two hex digits: 0x0A becomes "0a" and -1
     * becomes "ff".
     */
    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des.toLowerCase(Locale.ENGLISH);
    }

}
