/*
 * Frame layout that keeps whatever width its parent offers and sets its height to 9/16 of that
 * width, giving a 16:9 box.
 */
package com.brivirio.messenger.common.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

public class FrameLayout169 extends FrameLayout {
    public FrameLayout169(@NonNull Context context) {
        super(context);
    }

    public FrameLayout169(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayout169(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FrameLayout169(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthTemp = MeasureSpec.getSize(widthMeasureSpec);
        // The cast truncates: a width of 1080 gives 607.5, so 607.
        int heightTemp = (int) (widthTemp * 0.5625D);
        // The width spec is passed on unchanged while the height becomes EXACTLY, so the parent's
        // height limit and mode are ignored.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightTemp, MeasureSpec.EXACTLY));
    }
}
