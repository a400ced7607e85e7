/*
 * Chooses colors, drawables and resource ids for chat bubbles and screens. Instance methods
 * compare a bubble's background color with the app yellow, which configure(context) resolves once
 * when it builds the shared instance. getInstance returns null until configure has run, and a
 * later configure replaces the instance. Static methods map a DesignType to text colors,
 * backgrounds, paddings and menu colors, and build color state lists without needing the instance.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.local.DesignType;

public final class StyleUtils {

    /**
     * Assigned only by configure and read by getInstance with no synchronization, so configure
     * should run before any lookup.
     */
    private static StyleUtils sInstance;

    private int mYellow;
    private int mYellowOpposite;
    private int mGrey;

    public static void configure(Context context) {
        sInstance = new StyleUtils(context);
    }

    public static StyleUtils getInstance() {
        return sInstance;
    }

    /**
     * Colors are resolved once here; later theme or resource changes are not seen until configure
     * runs again.
     */
    private StyleUtils(Context context) {
        mYellow = ContextCompat.getColor(context, R.color.briviRioYellow);
        mYellowOpposite = ContextCompat.getColor(context, R.color.briviRioYellowOpposite);
        mGrey = ContextCompat.getColor(context, R.color.grey);
    }

    /**
     * Yellow bubbles get the opposite color for contrast; every other background gets white.
     */
    public int textColorForBackground(int currentBackground) {

        // Exact int comparison: only the resolved briviRioYellow value, alpha included, counts as
        // yellow.
        if(currentBackground == mYellow) {
            return mYellowOpposite;
        }

        return Color.WHITE;
    }

    /**
     * Same rule as textColorForBackground, except that non-yellow backgrounds get grey instead of
     * white.
     */
    public int textColorForBackgroundAudio(int currentBackground) {

        if(currentBackground == mYellow) {
            return mYellowOpposite;
        }

        return mGrey;
    }

    /**
     * Yellow backgrounds get the yellow variant of the icon. A bubble type outside the three cases
     * returns 0, which is no drawable, and a null type throws at the switch.
     */
    public int stubImageForBackground(BubbleType bubbleType, int currentBackground) {

        switch (bubbleType) {
            case SINGLE: {
                if (currentBackground == mYellow) {
                    return R.drawable.ic_bubble_single_for_yellow_vector;
                }
                return R.drawable.ic_bubble_single_vector;
            }
            case BROADCAST: {
                if(currentBackground == mYellow) {
                    return R.drawable.ic_bubble_broadcast_for_yellow_vector;
                }
                return R.drawable.ic_bubble_broadcast_vector;
            }
            case GROUP: {
                if (currentBackground == mYellow) {
                    return R.drawable.ic_bubble_group_for_yellow_vector;
                }
                return R.drawable.ic_bubble_group_vector;
            }
        }
        return 0;
    }

    /**
     * currentBackground is never read: business designs use one icon per bubble type whatever the
     * background.
     */
    public int stubImageForBusinessBackground(BubbleType bubbleType, int currentBackground) {

        switch (bubbleType) {
            case SINGLE: {
                return R.drawable.ic_business_bubble_single_vector;
            }
            case BROADCAST: {
                return R.drawable.ic_business_bubble_broadcast_vector;
            }
            case GROUP: {
                return R.drawable.ic_business_bubble_group_vector;
            }
        }
        return 0;
    }

    /**
     * DesignType values not listed leave the text color unchanged.
     */
    public static void applyCommonTextColor(DesignType designType, TextView textView){
        switch (designType){
            case BUBBLE:
            case BUSINESS: {
                textView.setTextColor(Color.WHITE);
            }break;
            case BUSINESSV2:{
                textView.setTextColor(Color.LTGRAY);
            }break;
        }
    }

    /**
     * Returns a color resource for some designs and a drawable for others, so the caller must
     * apply it in a way that accepts both kinds of resource id.
     */
    public static int getBackgroundResource(DesignType designType){

        switch (designType){
            case BUBBLE : return android.R.color.black;
            case BUSINESS : return R.drawable.bg_alt_view_v2;
            case BUSINESSV2 : return R.color.bg_business_view;
        }
        return R.drawable.bg_alt_view_v2;
    }

    /**
     * BUBBLE and BUSINESS share the middle padding, and values outside the switch fall back to it
     * too.
     */
    public static int getPaddingResForGroupAndBroadcastActivity(DesignType designType){

        switch (designType){
            case BUBBLE:
            case BUSINESS: return R.dimen.padding_middle;
            case BUSINESSV2: return R.dimen.padding_small;
        }

        return R.dimen.padding_middle;
    }

    public static int getMenuColorRes(DesignType designType){
        switch (designType){
            case BUBBLE:
            case BUSINESS : return R.color.white;
            case BUSINESSV2 : return R.color.business_text;
        }

        return R.color.white;
    }

    public static int getThemeMemberCircleColor(Context context){
        TypedValue themedValue = new TypedValue();
        int[] idRes = new int[] { R.attr.theme_member_circle };

        // Resolves theme_member_circle through the context's theme; getColor returns 0 when the
        // attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(themedValue.data, idRes);
        int color = typedArray.getColor(0, 0);
        // Recycling hands the array back for reuse, so it must not be read after this call.
        typedArray.recycle();

        return color;
    }

    public static ColorStateList createColorStateList( int defaultColor, int selectedColor) {
        final int[][] states = new int[2][];
        final int[] colors = new int[2];
        int i = 0;

        // Order matters: ColorStateList uses the first state set that matches, and the empty set
        // matches everything, so the selected entry must come first.
        states[i] = new int[] {android.R.attr.state_selected};
        colors[i] = selectedColor;
        i++;

        // Default state
        states[i] = new int[] {};
        colors[i] = defaultColor;

        return new ColorStateList(states, colors);
    }

}
