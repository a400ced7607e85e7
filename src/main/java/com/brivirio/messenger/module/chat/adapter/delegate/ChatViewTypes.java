/*
 * Integer view type ids for chat list rows. Most kinds come as a pair, one for the user's own
 * messages and one for other members' messages; system messages, the unread marker, the date
 * divider, chat security and sticker pack gifts have a single type. All 29 values are distinct and
 * run from 1 to 29, so none equals RecyclerView.INVALID_TYPE.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

public class ChatViewTypes {

    public static final int VIEW_TYPE_MY_MESSAGE              = 1;
    public static final int VIEW_TYPE_MEMBER_MESSAGE          = 2;
    public static final int VIEW_TYPE_MY_IMAGE_MESSAGE        = 3;
    public static final int VIEW_TYPE_MEMBER_IMAGE_MESSAGE    = 4;
    /**
     * These two ids are the only types that ChatVideoAdapterDelegateImpl returns from getTypeOf,
     * inflates and accepts in isCanHandle(int).
     */
    public static final int VIEW_TYPE_MY_VIDEO_MESSAGE        = 5;
    public static final int VIEW_TYPE_MEMBER_VIDEO_MESSAGE    = 6;
    public static final int VIEW_TYPE_MY_STICKER_MESSAGE      = 7;
    public static final int VIEW_TYPE_MEMBER_STICKER_MESSAGE  = 8;
    public static final int VIEW_TYPE_SYSTEM_MESSAGE          = 9;
    public static final int VIEW_TYPE_UNREAD_MESSAGES         = 10;
    public static final int VIEW_TYPE_DATE_DIVIDER            = 11;
    public static final int VIEW_TYPE_MY_LOCATION             = 12;
    public static final int VIEW_TYPE_MEMBER_LOCATION         = 13;
    public static final int VIEW_TYPE_MY_FILE                 = 14;
    public static final int VIEW_TYPE_MEMBER_FILE             = 15;
    public static final int VIEW_TYPE_MY_AUDIO                = 16;
    public static final int VIEW_TYPE_MEMBER_AUDIO            = 17;
    public static final int VIEW_TYPE_MY_CONTACT              = 18;
    public static final int VIEW_TYPE_MEMBER_CONTACT          = 19;

    /**
     * Continuous videos have their own pair of types; the video delegate's isCanHandle(Message)
     * rejects messages with continuous attachments.
     */
    public static final int VIEW_TYPE_MY_CONTINUOUS_VIDEO_MESSAGE     = 20;
    public static final int VIEW_TYPE_MEMBER_CONTINUOUS_VIDEO_MESSAGE = 21;

    public static final int VIEW_TYPE_MY_POLL                         = 22;
    public static final int VIEW_TYPE_MEMBER_POLL                     = 23;

    public static final int VIEW_TYPE_CHAT_SECURITY                   = 24;

    public static final int VIEW_TYPE_MY_STICKER_V2_MESSAGE           = 25;
    public static final int VIEW_TYPE_MEMBER_STICKER_V2_MESSAGE       = 26;

    public static final int VIEW_TYPE_STICKER_PACK_GIFT               = 27;

    public static final int VIEW_TYPE_MY_GROUPED_IMAGE_MESSAGE        = 28;
    public static final int VIEW_TYPE_MEMBER_GROUPED_IMAGE_MESSAGE    = 29;
}
