package com.brivirio.messenger.module.home.view.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.module.home.view.BaseBubbleView;
import com.brivirio.messenger.module.home.view.BubbleTouchListener;
import com.brivirio.messenger.utils.BubbleUtils;

/**
 * A bubble drawn as a list row for the business design: round avatar (picture, or the short name
 * on the bubble colour) with a check mark when selected, the name, the last activity line, and on
 * the right a mute mark and, if enabled, the unread count of the bubble and its topics.
 * <p>
 * A tap on the avatar asks for the bubble's info, a tap elsewhere opens it, and a long press
 * anywhere reports a long click.
 */
public class BubbleBusinessView extends BaseBubbleView {

    private static final int HEIGHT_DP = 72;
    private static final int AVATAR_RADIUS_DP = 24;
    private static final int PADDING_DP = 16;
    private static final int BADGE_RADIUS_DP = 11;
    private static final int MUTE_SIZE_DP = 16;

    private boolean mNeedDrawUnreadMessagesCount;

    private final Paint mAvatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint;
    private final TextPaint mShortNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mInfoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mBadgeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    private final float mDensity;

    /**
     * Avatar picture of the bound bubble, as a shader paint; null while none is loaded.
     */
    private Paint mAvatarImagePaint;
    private Bitmap mAvatarBitmap;
    private String mAvatarImageUrl;
    /**
     * The picture being fetched, so each draw does not start another fetch.
     */
    private String mLoadingUrl;

    public BubbleBusinessView(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
        mSelectedPaint = prepareSelectedPaint();
        init();
    }

    public BubbleBusinessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mSelectedPaint = prepareSelectedPaint();
        init();
    }

    public BubbleBusinessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = getResources().getDisplayMetrics().density;
        mSelectedPaint = prepareSelectedPaint();
        init();
    }

    private void init() {
        mShortNamePaint.setColor(Color.WHITE);
        mShortNamePaint.setTextSize(18 * mDensity);
        mShortNamePaint.setFakeBoldText(true);
        mNamePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));
        mNamePaint.setTextSize(16 * mDensity);
        mInfoPaint.setColor(Color.GRAY);
        mInfoPaint.setTextSize(13 * mDensity);
        mBadgeTextPaint.setColor(Color.WHITE);
        mBadgeTextPaint.setTextSize(11 * mDensity);
        mBadgeTextPaint.setFakeBoldText(true);

        setLongClickable(true);
        setOnTouchListener(new BubbleTouchListener(getContext()) {
            @Override
            public void onClick(float x, float y, boolean isLongPress) {
                Bubble bubble = getBubble();
                if (bubble == null || mListener == null) {
                    return;
                }
                playClick();
                if (isLongPress) {
                    mListener.onBubbleLongClick(bubble);
                } else if (isOnAvatar(x, y)) {
                    mListener.onBubbleInfoClick(bubble);
                } else {
                    mListener.onBubbleClick(bubble);
                }
            }
        });
    }

    /**
     * Whether the unread count badge is drawn.
     */
    public void setNeedDrawUnreadMessagesCount(boolean needDrawUnreadMessagesCount) {
        if (mNeedDrawUnreadMessagesCount != needDrawUnreadMessagesCount) {
            mNeedDrawUnreadMessagesCount = needDrawUnreadMessagesCount;
            invalidate();
        }
    }

    @Override
    public void setBubble(Bubble bubble) {
        super.setBubble(bubble);
        mIsChangedDetected = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getSuggestedMinimumWidth();
        }
        int height = resolveSize((int) (HEIGHT_DP * mDensity), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float avatarCenterX() {
        return (PADDING_DP + AVATAR_RADIUS_DP) * mDensity;
    }

    private float avatarRadius() {
        return AVATAR_RADIUS_DP * mDensity;
    }

    private boolean isOnAvatar(float x, float y) {
        float dx = x - avatarCenterX();
        float dy = y - getHeight() / 2f;
        float r = avatarRadius();
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bubble bubble = getBubble();
        if (bubble == null) {
            return;
        }
        if (mIsChangedDetected) {
            mAvatarPaint.setColor(getColor(bubble));
            mBadgePaint.setColor(getColor(bubble));
            mIsChangedDetected = false;
        }

        float cy = getHeight() / 2f;
        float cx = avatarCenterX();
        float radius = avatarRadius();
        drawAvatar(canvas, bubble, cx, cy, radius);

        // Right side: unread badge, then the mute mark left of it.
        float right = getWidth() - PADDING_DP * mDensity;
        int unread = getTotalUnreadCount();
        if (mNeedDrawUnreadMessagesCount && unread > 0) {
            String text = unread > 99 ? "99+" : String.valueOf(unread);
            mBadgeTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
            float badgeRadius = BADGE_RADIUS_DP * mDensity;
            float badgeWidth = Math.max(badgeRadius * 2, mTextBounds.width() + badgeRadius);
            float left = right - badgeWidth;
            canvas.drawRoundRect(left, cy - badgeRadius, right, cy + badgeRadius, badgeRadius, badgeRadius, mBadgePaint);
            canvas.drawText(text, left + badgeWidth / 2 - mTextBounds.exactCenterX(),
                    cy - mTextBounds.exactCenterY(), mBadgeTextPaint);
            right = left - 8 * mDensity;
        }
        if (BubbleUtils.isMuteAll(bubble)) {
            Drawable mute = ContextCompat.getDrawable(getContext(), R.drawable.ic_mute_vector);
            if (mute != null) {
                int size = (int) (MUTE_SIZE_DP * mDensity);
                mute.setBounds((int) right - size, (int) cy - size / 2, (int) right, (int) cy + size / 2);
                mute.draw(canvas);
                right -= size + 8 * mDensity;
            }
        }

        // Name and last activity between the avatar and the right side.
        float textLeft = cx + radius + PADDING_DP * mDensity;
        float available = Math.max(0, right - textLeft);
        CharSequence name = getName(bubble);
        if (name != null) {
            CharSequence shown = TextUtils.ellipsize(name, mNamePaint, available, TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), textLeft, cy - 4 * mDensity, mNamePaint);
        }
        CharSequence info = BubbleUtils.getLastInfo(getContext(), bubble);
        if (info != null) {
            CharSequence shown = TextUtils.ellipsize(info.toString(), mInfoPaint, available, TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), textLeft, cy + mInfoPaint.getTextSize() + 2 * mDensity, mInfoPaint);
        }
    }

    private void drawAvatar(Canvas canvas, Bubble bubble, float cx, float cy, float radius) {
        canvas.drawCircle(cx, cy, radius, mAvatarPaint);
        String url = BubbleUtils.getBubbleAvatar(bubble);
        Paint imagePaint = getAvatarImagePaint(url, cx, cy, radius);
        if (imagePaint != null) {
            canvas.drawCircle(cx, cy, radius, imagePaint);
        } else {
            String shortName = BubbleUtils.getShortName(bubble);
            if (!TextUtils.isEmpty(shortName)) {
                mShortNamePaint.getTextBounds(shortName, 0, shortName.length(), mTextBounds);
                canvas.drawText(shortName, cx - mTextBounds.exactCenterX(), cy - mTextBounds.exactCenterY(), mShortNamePaint);
            }
        }
        if (isSelected(bubble)) {
            canvas.drawCircle(cx, cy, radius, mSelectedPaint);
            Drawable done = ContextCompat.getDrawable(getContext(), R.drawable.ic_done_vector);
            if (done != null) {
                int half = (int) (radius / 2);
                done.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
                done.draw(canvas);
            }
        }
    }

    /**
     * The picture as a circle-ready paint, from the memory cache or loaded in the background (the
     * view redraws when it arrives). Null when there is no picture yet.
     */
    private Paint getAvatarImagePaint(final String url, float cx, float cy, float radius) {
        if (TextUtils.isEmpty(url)) {
            mAvatarImagePaint = null;
            mAvatarBitmap = null;
            mAvatarImageUrl = null;
            return null;
        }
        Bitmap bitmap = mMemoryCache != null ? getBitmapFromMemCache(url) : null;
        if (bitmap == null && !url.equals(mLoadingUrl)) {
            mLoadingUrl = url;
            final int size = (int) (radius * 2);
            BriviRioApplication.getImageLoader().loadImage(url, new ImageSize(size, size), new ImageLoadingListenerAdapter() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (url.equals(mLoadingUrl)) {
                        mLoadingUrl = null;
                    }
                    if (loadedImage == null) {
                        return;
                    }
                    if (mMemoryCache != null) {
                        addBitmapToMemoryCache(url, loadedImage);
                    } else {
                        setAvatarBitmap(url, loadedImage);
                    }
                    postInvalidate();
                }
            });
        }
        if (bitmap == null) {
            return url.equals(mAvatarImageUrl) ? positioned(mAvatarImagePaint, cx, cy, radius) : null;
        }
        if (!url.equals(mAvatarImageUrl) || mAvatarBitmap != bitmap) {
            setAvatarBitmap(url, bitmap);
        }
        return positioned(mAvatarImagePaint, cx, cy, radius);
    }

    private void setAvatarBitmap(String url, Bitmap bitmap) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        mAvatarImageUrl = url;
        mAvatarBitmap = bitmap;
        mAvatarImagePaint = paint;
    }

    /**
     * Scales and moves the picture so it covers the avatar circle (centre crop).
     */
    private Paint positioned(Paint paint, float cx, float cy, float radius) {
        Bitmap bitmap = mAvatarBitmap;
        if (paint == null || paint.getShader() == null || bitmap == null) {
            return null;
        }
        float diameter = radius * 2;
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
        paint.getShader().setLocalMatrix(matrix);
        return paint;
    }
}
