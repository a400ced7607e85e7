/*
 * Drawable that paints a string as text instead of a bitmap. The constructor fixes the intrinsic
 * size from the density, and draw sizes and centres the text again for whatever bounds the view
 * assigns. Alpha and colour filter go to the shared Paint and trigger a redraw.
 */
package com.vanniktech.emoji.emoji;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws an emoji's text, centred and sized to fill the bounds. Its intrinsic size is 32 dp.
 */
final class EmojiDrawable extends Drawable {

    private static final float INTRINSIC_SIZE_DP = 32f;
    /**
     * Emoji glyphs are drawn a little smaller than the box so that they are not clipped.
     */
    private static final float TEXT_TO_BOX = 0.85f;

    private final String text;
    private final int intrinsicSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    EmojiDrawable(@NonNull final String text, final float density) {
        this.text = text;
        // 32 dp times density, rounded. At density 2.0 this gives 64 px for both width and height.
        this.intrinsicSize = Math.round(INTRINSIC_SIZE_DP * density);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        final Rect bounds = getBounds();
        // Uses the smaller side, so a non-square box still fits the glyph.
        final int size = Math.min(bounds.width(), bounds.height());
        // Bounds are empty until the view sets them, so nothing is drawn then.
        if (size <= 0) {
            return;
        }
        // Text size follows the box. A 64 px box gives 64 × 0.85 = 54.4 px text.
        paint.setTextSize(size * TEXT_TO_BOX);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // getTextBounds measures relative to the baseline. Subtracting the glyph's own centre puts
        // the middle of the glyph on the middle of the box.
        final float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(text, bounds.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the glyph does not fill the whole box and the rest stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
