/*
 * Pairs each palette entry with a string resource for its display name and a color resource. It
 * groups entries into three fixed arrays that serve as the LED, bubble and member color sets.
 * Several entries share a name string, such as RED and LED_RED, so the label alone doesn't
 * identify an entry. LED_TURKIS and LED_BROWN also reuse the color resources of TURKIS and BROWN.
 */
package com.brivirio.messenger.common.local;

import com.brivirio.messenger.R;

public enum BubbleColor {
    PINK(R.string.led_color_pink, R.color.briviRioPink),
    GREEN(R.string.led_color_green, R.color.briviRioGreen),
    RED(R.string.led_color_red, R.color.briviRioRed),
    YELLOW(R.string.led_color_yellow, R.color.briviRioYellow),
    BLUE(R.string.led_color_blue, R.color.briviRioBlue),
    ORANGE(R.string.led_color_orange, R.color.briviRioOrange),
    TURKIS(R.string.led_color_turkis, R.color.briviRioTurkis),
    BROWN(R.string.led_color_brown, R.color.briviRioBrown),
    LED_RED(R.string.led_color_red, R.color.notificationLedRed),
    LED_GREEN(R.string.led_color_green, R.color.notificationLedGreen),
    LED_BLUE(R.string.led_color_blue, R.color.notificationLedBlue),
    LED_YELLOW(R.string.led_color_yellow, R.color.notificationLedYellow),
    LED_ORANGE(R.string.led_color_orange, R.color.notificationLedOrange),
    LED_PINK(R.string.led_color_pink, R.color.notificationLedPink),
    LED_TURKIS(R.string.led_color_turkis, R.color.briviRioTurkis),
    LED_BROWN(R.string.led_color_brown, R.color.briviRioBrown),

    MEMBER_GOLDEN_GLOW(R.string.led_color_golden_glow, R.color.memberGoldenGlow),
    MEMBER_SADDLE_BROWN(R.string.led_color_saddle_brown, R.color.memberSaddleBrown),
    MEMBER_DARK_GREEN(R.string.led_color_dark_green, R.color.memberDarkGreen),
    MEMBER_ORANGE_RED(R.string.led_color_orange_red, R.color.memberOrangeRed),
    MEMBER_MIDNIGHT_BLUE(R.string.led_color_midnight_blue, R.color.memberMidnightBlue),
    MEMBER_OLIVE_DRAB(R.string.led_color_olive_drab, R.color.memberOliveDrab),
    MEMBER_OLIVE(R.string.led_color_olive, R.color.memberOlive),
    MEMBER_PLUM(R.string.led_color_plum, R.color.memberPlum),
    MEMBER_DARK_SLATE_GREY(R.string.led_color_dark_slate_grey, R.color.memberDarkSlateGrey),

    /**
     * IS_NOT_MEMBER belongs to none of the three arrays below, so it is only reachable by naming
     * it directly.
     */
    IS_NOT_MEMBER(R.string.memberGray, R.color.memberGray),

    /**
     * NONE carries -1 in place of a color resource, so any code that resolves getColorResId must
     * handle NONE before looking the color up.
     */
    NONE(R.string.led_color_none, -1);

    /**
     * LED_COLORS and BUBBLE_COLORS each end with NONE, giving a no-color choice. MEMBER_COLORS has
     * no NONE, mixes six plain bubble entries with the nine MEMBER_ entries (15 in all) and leaves
     * out PINK and BLUE.
     */
    public static final BubbleColor[] LED_COLORS = {LED_RED, LED_GREEN, LED_BLUE, LED_YELLOW,
            LED_ORANGE, LED_PINK, LED_TURKIS, LED_BROWN, NONE};
    public static final BubbleColor[] BUBBLE_COLORS = {PINK, GREEN, RED, YELLOW, BLUE, ORANGE,
            TURKIS, BROWN, NONE};
    public static final BubbleColor[] MEMBER_COLORS = {GREEN, RED, YELLOW, ORANGE, TURKIS, BROWN,
            MEMBER_GOLDEN_GLOW, MEMBER_SADDLE_BROWN, MEMBER_DARK_GREEN,
             MEMBER_ORANGE_RED, MEMBER_MIDNIGHT_BLUE, MEMBER_OLIVE_DRAB, MEMBER_OLIVE,
            MEMBER_PLUM, MEMBER_DARK_SLATE_GREY};

    private int mNameResId;
    private int mColorResId;

    BubbleColor(int nameResId, int colorResId) {
        mNameResId = nameResId;
        mColorResId = colorResId;
    }

    public int getNameResId() {
        return mNameResId;
    }

    public int getColorResId() {
        return mColorResId;
    }

    /**
     * Returns the shared static array itself, not a copy, so writing into it changes the set that
     * every later caller of this getter sees; the other two getters behave the same way.
     */
    public static BubbleColor[] getOnlyBubbleColor() {
        return BUBBLE_COLORS;
    }

    public static BubbleColor[] getOnlyLedColor() {
        return LED_COLORS;
    }

    public static BubbleColor[] getOnlyMemberColor() {
        return MEMBER_COLORS;
    }
}
