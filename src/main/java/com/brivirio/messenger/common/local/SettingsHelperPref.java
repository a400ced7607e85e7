/*
 * Stores and reads app settings in one private SharedPreferences file, handing each value to a
 * serializer chosen by the value's runtime class name. The constructor fills the serializer map.
 * getSetting picks the serializer from the default's class and setSetting picks it from the
 * value's class, so a type with no entry is never written and a read of it just returns the
 * default. Boolean, String, Integer and Long values use the matching SharedPreferences getter and
 * setter, several named types are stored as their name() string, and three model types are stored
 * as Moshi JSON. Static helpers build per-message keys for video data.
 */
package com.brivirio.messenger.common.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.manager.NetworkInfoManager;
import com.brivirio.messenger.module.attach.file.FileHistoryWrapper;
import com.brivirio.messenger.module.localization.Language;
import com.brivirio.messenger.module.settings.font.FontInfo;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.util.HashMap;

public class SettingsHelperPref implements SettingsHelper {

    /**
     * Opened once in the constructor; every read, write, clear and remove goes through this one
     * preferences object.
     */
    private SharedPreferences mPreferences;
    /**
     * Keys are fully qualified class names such as "java.lang.Integer"; lookups use getClass(), so
     * a subclass of a registered type finds no entry, and the raw Serializer type makes the calls
     * in getSetting and setSetting unchecked.
     */
    private HashMap<String, Serializer> mSerializersMap = new HashMap<>();
    /**
     * Fixed file name, so every instance reads and writes the same settings; renaming it would
     * leave values saved under the old name unreachable.
     */
    private static final String PREF_NAME = "pref_settings";

    /**
     * Private so that instances are built through newInstance; each instance builds its own
     * serializer map.
     */
    private SettingsHelperPref(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Named types are written as name() and read back through valueOf; a missing key returns
        // def without calling valueOf at all.
        mSerializersMap.put(ContactScope.class.getName(), new Serializer<ContactScope>() {

            @Override
            public void toPref(SharedPreferences preferences, ContactScope object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object.name());
                // immediately picks commit, which writes to disk before returning, over apply,
                // which updates memory at once and writes in the background; every serializer
                // below makes the same choice.
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public ContactScope fromPref(SharedPreferences preferences, String key, ContactScope def) {
                String value = preferences.getString(key, null);
                if (value == null) return def;
                else return ContactScope.valueOf(value);
            }
        });

        mSerializersMap.put(DesignType.class.getName(), new Serializer<DesignType>() {

            @Override
            public void toPref(SharedPreferences preferences, DesignType object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object.name());
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public DesignType fromPref(SharedPreferences preferences, String key, DesignType def) {
                String value = preferences.getString(key, null);
                if (value == null) return def;
                else return DesignType.valueOf(value);
            }
        });

        mSerializersMap.put(FontInfo.class.getName(), new Serializer<FontInfo>() {

            @Override
            public void toPref(SharedPreferences preferences, FontInfo object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object.name());
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public FontInfo fromPref(SharedPreferences preferences, String key, FontInfo def) {
                String value = preferences.getString(key, null);
                if (value == null) return def;
                else return FontInfo.valueOf(value);
            }
        });

        mSerializersMap.put(DownloadType.class.getName(), new Serializer<DownloadType>() {
            @Override
            public void toPref(SharedPreferences preferences, DownloadType object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object.name());
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public DownloadType fromPref(SharedPreferences preferences, String key, DownloadType def) {
                String value = preferences.getString(key, null);
                if (value == null) return def;
                else return DownloadType.valueOf(value);
            }
        });

        mSerializersMap.put(MediaGalleryType.class.getName(), new Serializer<MediaGalleryType>() {
            @Override
            public void toPref(SharedPreferences preferences, MediaGalleryType object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object.name());
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public MediaGalleryType fromPref(SharedPreferences preferences, String key, MediaGalleryType def) {
                String value = preferences.getString(key, null);
                if (value == null) return def;
                else return MediaGalleryType.valueOf(value);
            }
        });

        // Read with getBoolean, so a key that already holds a value of another type makes
        // SharedPreferences throw ClassCastException instead of returning def.
        mSerializersMap.put(Boolean.class.getName(), new Serializer<Boolean>() {

            @Override
            public void toPref(SharedPreferences preferences, Boolean object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putBoolean(key, object);
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public Boolean fromPref(SharedPreferences preferences, String key, Boolean def) {
                return preferences.getBoolean(key, def);
            }
        });

        mSerializersMap.put(BubbleColor.class.getName(), new Serializer<BubbleColor>() {

            @Override
            public void toPref(SharedPreferences preferences, BubbleColor object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object.name());
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public BubbleColor fromPref(SharedPreferences preferences, String key, BubbleColor def) {
                String value = preferences.getString(key, null);
                if (value == null) return def;
                else return BubbleColor.valueOf(value);
            }
        });

        // Passes def straight to getString, so a missing key yields def itself, including a null
        // default.
        mSerializersMap.put(String.class.getName(), new Serializer<String>() {

            @Override
            public void toPref(SharedPreferences preferences, String object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object);
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public String fromPref(SharedPreferences preferences, String key, String def) {
                return preferences.getString(key, def);
            }
        });

        // Integer and Long are separate entries: getSetting(key, 5) reads with getInt while
        // getSetting(key, 5L) reads with getLong, so the default's boxed type must match the one
        // used when writing or SharedPreferences throws ClassCastException.
        mSerializersMap.put(Integer.class.getName(), new Serializer<Integer>() {

            @Override
            public void toPref(SharedPreferences preferences, Integer object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putInt(key, object);
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public Integer fromPref(SharedPreferences preferences, String key, Integer def) {
                return preferences.getInt(key, def);
            }
        });

        mSerializersMap.put(Long.class.getName(), new Serializer<Long>() {

            @Override
            public void toPref(SharedPreferences preferences, Long object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putLong(key, object);
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public Long fromPref(SharedPreferences preferences, String key, Long def) {
                return preferences.getLong(key, def);
            }
        });

        mSerializersMap.put(Profile.class.getName(), new Serializer<Profile>() {

            // The adapter is built once, while the constructor runs, so MapperProvider.getMapper()
            // must already be usable when newInstance is called.
            private JsonAdapter<Profile> adapter = MapperProvider.getMapper().adapter(Profile.class);

            @Override
            public void toPref(SharedPreferences preferences, Profile object, String key, boolean immediately) {
                String data = adapter.toJson(object);
                SharedPreferences.Editor editor = preferences.edit().putString(key, data);
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public Profile fromPref(SharedPreferences preferences, String key, Profile def) {
                // Starting from def lets both a missing key and a JSON read failure fall through
                // to the default; on IOException the stack trace is printed and def is returned.
                Profile result = def;
                String data = preferences.getString(key, null);
                if (data != null) {
                    try {
                        result = adapter.fromJson(data);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        });

        // Stored as JSON in the same way as Profile, with its own adapter built when the
        // constructor runs.
        mSerializersMap.put(NetworkInfoManager.NetworkInfo.class.getName(), new Serializer<NetworkInfoManager.NetworkInfo>() {

            private JsonAdapter<NetworkInfoManager.NetworkInfo> adapter = MapperProvider.getMapper().adapter(NetworkInfoManager.NetworkInfo.class);

            @Override
            public void toPref(SharedPreferences preferences, NetworkInfoManager.NetworkInfo object, String key, boolean immediately) {
                String data = adapter.toJson(object);
                SharedPreferences.Editor editor = preferences.edit().putString(key, data);
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public NetworkInfoManager.NetworkInfo fromPref(SharedPreferences preferences, String key, NetworkInfoManager.NetworkInfo def) {
                NetworkInfoManager.NetworkInfo result = def;
                String data = preferences.getString(key, null);
                if (data != null) {
                    try {
                        result = adapter.fromJson(data);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        });

        // Also stored as JSON, so the whole object is rewritten on each save and read back in
        // full.
        mSerializersMap.put(FileHistoryWrapper.class.getName(), new Serializer<FileHistoryWrapper>() {

            private JsonAdapter<FileHistoryWrapper> adapter = MapperProvider.getMapper().adapter(FileHistoryWrapper.class);

            @Override
            public void toPref(SharedPreferences preferences, FileHistoryWrapper object, String key, boolean immediately) {
                String data = adapter.toJson(object);
                SharedPreferences.Editor editor = preferences.edit().putString(key, data);
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public FileHistoryWrapper fromPref(SharedPreferences preferences, String key, FileHistoryWrapper def) {
                FileHistoryWrapper result = def;
                String data = preferences.getString(key, null);
                if (data != null) {
                    try {
                        result = adapter.fromJson(data);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        });

        mSerializersMap.put(Language.class.getName(), new Serializer<Language>() {

            @Override
            public void toPref(SharedPreferences preferences, Language object, String key, boolean immediately) {
                SharedPreferences.Editor editor = preferences.edit().putString(key, object.name());
                if (immediately) editor.commit();
                else editor.apply();
            }

            @Override
            public Language fromPref(SharedPreferences preferences, String key, Language def) {
                String value = preferences.getString(key, null);
                if (value == null) return def;
                else return Language.valueOf(value);
            }
        });
    }

    /**
     * Each call builds a fresh serializer map, but all instances share one file because the
     * preferences name is fixed.
     */
    public static SettingsHelperPref newInstance(Context context) {
        return new SettingsHelperPref(context);
    }

    @Override
    public void clear() {
        // Removes every key in this settings file, and commit makes the removal reach disk before
        // the method returns.
        mPreferences.edit().clear().commit();
    }

    @Override
    public void remove(String key) {
        // Deletes one key synchronously; a later getSetting for that key returns its default.
        mPreferences.edit().remove(key).commit();
    }

    @Override
    public <T> T getSetting(String key, T def) {
        // The default decides the type, e.g. def "" finds the String entry and calls
        // getString(key, ""); for an unregistered type def is returned and the preferences are
        // never read.
        Serializer serializer = mSerializersMap.get(def.getClass().getName());
        if (serializer != null) {
            return (T) serializer.fromPref(mPreferences, key, def);
        }
        else {
            return def;
        }
    }

    /**
     * The two-argument form always writes with apply, so it does not block the calling thread on
     * disk I/O.
     */
    @Override
    public <T> void setSetting(String key, T val) {
        setSetting(key, val, false);
    }

    @Override
    public <T> void setSetting(String key, T val, boolean immediately) {
        // A value whose class has no entry is dropped without error, so nothing is stored for it.
        Serializer serializer = mSerializersMap.get(val.getClass().getName());
        if (serializer != null) {
            serializer.toPref(mPreferences, val, key, immediately);
        }
    }

    /**
     * Each helper appends the message id to a fixed prefix, e.g. id 42 gives "vid_start_42",
     * giving one key per message and field for use with getSetting and setSetting.
     */
    public static String getVideoStartMs(Message message) {
        return "vid_start_" + message.getId();
    }

    public static String getVideoEndMs(Message message) {
        return "vid_end_" + message.getId();
    }

    public static String getVideoWidth(Message message) {
        return "vid_width_" + message.getId();
    }

    public static String getVideoHeight(Message message) {
        return "vid_height_" + message.getId();
    }

    public static String getVideoBitrate(Message message) {
        return "vid_bitrate_" + message.getId();
    }

    /**
     * Per-type contract: toPref writes under key, committing synchronously when immediately is
     * true, and fromPref returns def when the key is absent.
     */
    private interface Serializer<T> {
        void toPref(SharedPreferences preferences, T object, String key, boolean immediately);
        T fromPref(SharedPreferences preferences, String key, T def);
    }
}
