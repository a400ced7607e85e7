/*
 * Integer view-type codes shared by the popup chat adapter delegates. A delegate returns its code
 * from getTypeOf and matches it in isCanHandle(int), so the values must stay distinct. The class
 * is package-private, so only code in this package can read them.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

class PopupViewTypes {

    public static final int VIEW_TYPE_MEMBER_MESSAGE = 0;
    public static final int VIEW_TYPE_MEMBER_IMAGE_MESSAGE = 1;
    public static final int VIEW_TYPE_MEMBER_VIDEO_MESSAGE = 2;
    public static final int VIEW_TYPE_MEMBER_CONTINUOUS_VIDEO_MESSAGE = 3;
    public static final int VIEW_TYPE_MEMBER_STICKER_MESSAGE = 4;
    public static final int VIEW_TYPE_MEMBER_AUDIO_MESSAGE = 5;
    public static final int VIEW_TYPE_MEMBER_LOCATION_MESSAGE = 6;
    public static final int VIEW_TYPE_MEMBER_CONTACT_MESSAGE = 7;
    public static final int VIEW_TYPE_MEMBER_SYSTEM_MESSAGE = 8;
    public static final int VIEW_TYPE_MY_AUDIO_MESSAGE = 9;
    public static final int VIEW_TYPE_MY_POLL = 10;
    public static final int VIEW_TYPE_MEMBER_POLL = 11;
    public static final int VIEW_TYPE_MEMBER_FILE = 12;
    public static final int VIEW_TYPE_MEMBER_STICKER_V2_MESSAGE = 13;
}
