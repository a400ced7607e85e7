/*
 * Central table of preference names and fallback values used with SettingsHelper. The KEY_
 * constants name the stored entries, and the DEFAULT_ constants are the values passed as the
 * second argument of getSetting. The class also defines bit flags for the do-not-disturb days. All
 * members are compile-time-style static constants with no behaviour, so changing a value here
 * changes it for every reader.
 */
package com.brivirio.messenger.common.local;

import com.brivirio.messenger.module.attach.file.FileHistoryWrapper;
import com.brivirio.messenger.module.localization.Language;
import com.brivirio.messenger.module.settings.font.FontInfo;

import java.util.ArrayList;

public final class Settings {

    /**
     * These strings are the stored names, so renaming one leaves values already saved under the
     * old name unread. The casing differs from key to key and must be kept exactly as written.
     */
    public static final String KEY_PROFILE = "my_profile";
    public static final String KEY_PHONE = "my_phone";
    public static final String KEY_HASH = "my_hash";
    public static final String KEY_PASSWORD = "my_password";
    public static final String KEY_DELIVERY_CONFIRMATION = "real_replay";
    public static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
    /**
     * Unlike the other keys, this one ends in an underscore, so it reads as the start of a longer
     * composed name rather than a complete key.
     */
    public static final String KEY_PUSH_TOKEN_SENT_PLACEHOLDER = "KEY_PUSH_TOKEN_SENT_PLACEHOLDER_";
    public static final String KEY_PRIVATE_KEY = "KEY_PRIVATE_KEY";
    public static final String KEY_LAST_ACTIVE_TIME = "key_last_active_time";
    public static final String KEY_LAST_DIR = "KEY_LAST_DIR";
    public static final String KEY_LAST_DIR_HISTORY = "KEY_LAST_DIR_HISTORY";
    public static final String KEY_RECENT_FILES = "KEY_RECENT_FILES";
    public static final String KEY_RED_DOT_SHOWN = "KEY_RED_DOT_SHOWN";
    public static final String KEY_WALLPAPER = "key_wallpaper";
    public static final String KEY_SEND_MESSAGE_SOUND_ENABLED = "key_send_message_sound_enabled";
    public static final String KEY_DESIGN_TYPE = "design_type";
    public static final String KEY_LINK_PREVIEWS = "link_previews";
    public static final String KEY_POP_UP_MESSAGE = "pop_up_message";
    public static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    public static final String KEY_DEBUG_MODE = "key_debug_mode";
    public static final String KEY_MEDIA_IN_GALLERY = "media_in_gallery";
    public static final String KEY_STICKER_PACK_NOT_VIEWED_COUNT = "KEY_STICKER_PACK_NOT_VIEWED_COUNT";
    public static final String KEY_HALO_EFFECT = "halo_effect";
    public static final String KEY_SHOW_WRITE_STATUS = "show_write_status";
    public static final String KEY_HUAWEI_SKIP_PROTECTED_APPS = "key_huawei_skip_protected_apps";
    public static final String KEY_NETWORK_INFO = "key_network_info";
    public static final String KEY_SMS_REQUEST_TIME = "key_sms_request_time";
    public static final String KEY_BUBBLES_DISCOVERED = "KEY_BUBBLES_DISCOVERED";
    public static final String KEY_NOT_DISTURB_ACTIVATE_NOW = "key_not_disturb_activate_now";
    public static final String KEY_NOT_DISTURB_CUSTOM_RANGE = "key_not_disturb_custom_range";
    public static final String KEY_NOT_DISTURB_DAYS = "key_not_disturb_days";
    public static final String KEY_NOT_DISTURB_CUSTOM_RANGE_FROM = "key_not_disturb_custom_range_from";
    public static final String KEY_NOT_DISTURB_CUSTOM_RANGE_TO = "key_not_disturb_custom_range_to";

    /**
     * The single-chat and group-chat notification keys form two parallel sets of four, so each
     * kind of chat can be set on its own.
     */
    public static final String KEY_SINGLE_SOUND = "single_sound";
    public static final String KEY_SINGLE_LED_COLOR = "single_led_color";
    public static final String KEY_SINGLE_USE_VIBRATOR = "single_use_vibrator";
    public static final String KEY_SINGLE_ENABLE_SCREEN = "single_enable_screen";

    public static final String KEY_GROUP_SOUND = "group_sound";
    public static final String KEY_GROUP_LED_COLOR = "group_led_color";
    public static final String KEY_GROUP_USE_VIBRATOR = "group_use_vibrator";
    public static final String KEY_GROUP_ENABLE_SCREEN = "group_enable_screen";

    public static final String KEY_DOWNLOAD_TYPE = "download_type";
    public static final String KEY_COLOR_GENERATION = "color_generation";
    public static final String KEY_FONT_FAMILY = "font_family";
    public static final String KEY_FONT_SIZE = "font_size";

    public static final String KEY_PIN_PROTECTION = "pin_protection_hash_code";
    public static final String KEY_PIN_SALT = "key_pin_salt";

    public static final String KEY_DOWNLOAD_STATES = "KEY_DOWNLOAD_STATES";

    public static final String KEY_APP_LAST_SHOWN_VERSION = "app_last_shown_version";
    public static final String KEY_APP_FORCE_FROM_VERSION = "app_force_from_version";
    public static final String KEY_APP_AVAILABLE_VERSION = "app_available_version";

    public static final String DEFAULT_PRIVATE_KEY = "";
    public static final long DEFAULT_LAST_ACTIVE_TIME = 0;
    public static final String DEFAULT_LAST_DIR = "";
    public static final boolean DEFAULT_RED_DOT_SHOWN = false;
    public static final String DEFAULT_WALLPAPER = "";
    public static final boolean DEFAULT_SEND_MESSAGE_SOUND_ENABLED = true;
    public static final boolean DEFAULT_NEED_FILL_PROFILE = false;
    /**
     * getSetting infers its type parameter from the default passed, so handing it
     * DEFAULT_DESIGN_TYPE yields a DesignType. The same goes for the Language, BubbleColor,
     * FontInfo and wrapper defaults.
     */
    public static final DesignType DEFAULT_DESIGN_TYPE = DesignType.BUBBLE;
    public static final boolean DEFAULT_DELIVERY_CONFIRMATION = true;
    public static final boolean DEFAULT_LINK_PREVIEWS = true;
    public static final boolean DEFAULT_POP_UP_MESSAGE = true;
    public static final Language DEFAULT_LANGUAGE = Language.SYSTEM;
    public static final boolean DEFAULT_DEBUG_MODE = false;
    public static final boolean DEFAULT_MEDIA_IN_GALLERY = false;
    public static final int DEFAULT_STICKER_PACK_NOT_VIEWED_COUNT = 0;
    public static final boolean DEFAULT_HALO_EFFECT = true;
    public static final boolean DEFAULT_SHOW_WRITE_STATUS = true;
    public static final boolean DEFAULT_HUAWEI_SKIP_PROTECTED_APPS = false;
    public static final long DEFAULT_SMS_REQUEST_TIME = 0;
    public static final String DEFAULT_PHONE = "";
    public static final String DEFAULT_HASH = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final boolean DEFAULT_BUBBLES_DISCOVERY = false;
    public static final boolean DEFAULT_NOT_DISTURB_ACTIVATE_NOW = false;
    /**
     * Zero has none of the DAY_ flag bits set, so by default no day is selected.
     */
    public static final int DEFAULT_NOT_DISTURB_DAYS = 0;
    public static final boolean DEFAULT_NOT_DISTURB_CUSTOM_RANGE = false;
    public static final int DEFAULT_NOT_DISTURB_CUSTOM_RANGE_FROM = 1000;
    public static final int DEFAULT_NOT_DISTURB_CUSTOM_RANGE_TO = 1300;

    /**
     * Single and group chats start from the same sound URI string, which is stored as plain text.
     */
    public static final String DEFAULT_SINGLE_SOUND = "content://settings/system/notification_sound";
    public static final BubbleColor DEFAULT_SINGLE_LED_COLOR = BubbleColor.BLUE;
    public static final boolean DEFAULT_SINGLE_USE_VIBRATOR = true;
    public static final boolean DEFAULT_SINGLE_ENABLE_SCREEN = false;

    public static final String DEFAULT_GROUP_SOUND = "content://settings/system/notification_sound";
    public static final BubbleColor DEFAULT_GROUP_LED_COLOR = BubbleColor.BLUE;
    public static final boolean DEFAULT_GROUP_USE_VIBRATOR = true;
    public static final boolean DEFAULT_GROUP_ENABLE_SCREEN = false;

    public static final DownloadType DEFAULT_DOWNLOAD_TYPE = DownloadType.ALWAYS;
    public static final MediaGalleryType DEFAULT_MEDIA_GALLERY_TYPE = MediaGalleryType.ALWAYS;
    /**
     * NONE carries -1 instead of a color resource, so color generation has no color to resolve
     * unless the user picks one.
     */
    public static final BubbleColor DEFAULT_COLOR_GENERATION = BubbleColor.NONE;
    public static final FontInfo DEFAULT_FONT_FAMILY = FontInfo.STANDARD;
    public static final int DEFAULT_FONT_SIZE = 14;

    public static final String DEFAULT_DOWNLOAD_STATES = "";
    /**
     * Built once, when the class is first used, over a new ArrayList; this one instance is the
     * object passed wherever this default is used.
     */
    public static final FileHistoryWrapper DEFAULT_LAST_DIR_HISTORY = new FileHistoryWrapper(new ArrayList<>());

    public static final String DEFAULT_PUSH_TOKEN = "";
    public static final boolean DEFAULT_PUSH_TOKEN_SENT = false;
    public static final String DEFAULT_RECENT_FILES = "";
    public static final String DEFAULT_PIN_PROTECTION = "";
    public static final String DEFAULT_PIN_SALT = "";
    public static final String DEFAULT_APP_LAST_SHOWN_VERSION = "";
    public static final String DEFAULT_APP_FORCE_FROM_VERSION = "";
    public static final String DEFAULT_APP_AVAILABLE_VERSION = "";

    /**
     * Each day is 1 shifted by a multiple of 4, so each sits in its own 4-bit group, from bit 0
     * for Monday to bit 24 for Sunday. Days combine with OR and are tested with AND. For example,
     * Monday plus Friday is 1 + 65536 = 65537, and all seven together make 17895697, which fits in
     * an int.
     */
    public final static int DAY_MONDAY = 1;
    public final static int DAY_TUESDAY = 1 << 4;
    public final static int DAY_WEDNESDAY = 1 << 8;
    public final static int DAY_THURSDAY = 1 << 12;
    public final static int DAY_FRIDAY = 1 << 16;
    public final static int DAY_SATURDAY = 1 << 20;
    public final static int DAY_SUNDAY = 1 << 24;
}
