/*
 * A circular record control: a filled disc with a microphone icon, an optional halo while active,
 * a progress ring over a 315-degree arc, a hint text and an elapsed-time label. Geometry, paints,
 * the icon bitmap and the hint layout are computed inside onDraw only when mIsDetectedChanges is
 * set, which init and invalidateView do; setMax, setProgress and setIsActive only redraw. Touches
 * inside the inner half of the disc report press and release through onRecordTouch, and touches on
 * the ring band become a progress value for onSeekChanged. A text provider must be set before the
 * first draw, because the hint layout reads it.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.module.chat.AudioRecordTextProvider;
import com.brivirio.messenger.utils.BitmapUtil;

import java.text.MessageFormat;

import org.slf4j.Logger;

public class RoundProgressView extends View implements View.OnTouchListener {
    
    private static final String TAG_LOG = "RoundProgressView";
    
    private Logger logger = LoggerProvider.getLogger(getClass());
    
    /**
     * Receives the record press state and seek positions computed from touches; all calls come
     * from onTouch.
     */
    public interface OnProgressListener {
        
        void onRecordTouch(boolean b);
        
        void onSeekChanged(int val);
    }
    
    private int mBackgroundColor = Color.parseColor("#00FF00");
    private int mProgressColor   = Color.parseColor("#FF00FF");
    private int mProgressBackgroundColor = Color.parseColor("#000000");
    
    private int  mMax;
    private int  mProgress;
    private boolean mIsActive           = false;
    /**
     * Set whenever the cached geometry must be rebuilt, and cleared at the end of each draw.
     */
    private volatile boolean mIsDetectedChanges  = true;
    
    private int      mPosX, mPosY;
    private int      mTextWidth;
    private int      mTimeTextShift;
    private int      mMicPosX;
    private int      mMicPosY;
    /**
     * Derived from the view size on rebuild: the main radius is 80% of the smaller half-dimension,
     * and the ring, halo, click area and stroke widths are fixed fractions of it.
     */
    private float    mMainRadius;
    private float    mProgressRadius;
    private float    mProgressRadiusMax;
    /**
     * Band around the ring, from two back-stroke widths inside it to 2.5 outside it, in which
     * touches count as seeking.
     */
    private float    mProgressRadiusMin;
    private float    mClickRadius;
    private float    mHalloRadius;
    private float    mBackProgressWidth;
    private float    mProgressWidth;
    private float    mActiveTextShift;
    /**
     * 90 degrees in radians; the extra 20 added in updateView makes the dot start at 110 degrees,
     * where the arc starts.
     */
    private double   mStartAngle = Math.toRadians(90);
    private double   mSeekCircleRadius;
    private TextPaint mTextPaint;
    private Bitmap     mBitmap;
    private StaticLayout   mMessageLayout;
    private StaticLayout   mTimeLayout;
    private OnProgressListener mOnProgressListener;
    private RectF              mOval;
    private Paint              mHalloPaint;
    private AudioRecordTextProvider mTextProvider;
    
    public RoundProgressView(Context context) {
        super(context);
        init();
    }
    
    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Colors come from styleable indexes 0 to 2, in the order background, ring background,
        // progress, with platform gray, black and white as fallbacks.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundProgressView, 0, 0);
        
        try {
            mBackgroundColor = a.getColor(0, ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            mProgressBackgroundColor = a.getColor(1, ContextCompat.getColor(getContext(), android.R.color.black));
            mProgressColor = a.getColor(2, ContextCompat.getColor(getContext(), android.R.color.white));
        } finally {
            a.recycle();
        }
        
        init();
    }
    
    public RoundProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Forces the first draw to build the geometry and routes this view's own touches to onTouch.
     */
    private void init() {
        mIsDetectedChanges = true;
        setOnTouchListener(this);
    }
    
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        mOnProgressListener = onProgressListener;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        updateView(canvas);
    }
    
    public void setTextProvider(AudioRecordTextProvider provider) {
        mTextProvider = provider;
    }
    
    private void updateView(Canvas canvas) {
        
        Paint paint = new Paint();
        paint.setColor(mBackgroundColor);
        paint.setDither(true);
        paint.setAntiAlias(true);
        
        if (mIsDetectedChanges) {
            Resources resources = getResources();
            
            mPosX = getWidth() / 2;
            mPosY = getHeight() / 2;
            // Example: a 200 by 300 view gives center 100,150, main radius 80, ring radius 73.6,
            // back stroke 4.8 and click radius 40.
            mMainRadius = Math.min(mPosX, mPosY) * 0.80f;
            mProgressRadius = mMainRadius * 0.92f;
            mBackProgressWidth = mMainRadius * 0.06f;
            mProgressWidth = mBackProgressWidth * 1.1f;
            mClickRadius = mMainRadius * 0.5f;
            // With those numbers the seek band runs from 64.0 to 85.6 px from the center.
            mProgressRadiusMin = mProgressRadius - (mBackProgressWidth * 2.0f);
            mProgressRadiusMax = mProgressRadius + (mBackProgressWidth * 2.5f);
            mHalloRadius = mMainRadius * 1.2f;
    
            RadialGradient halloShader = new RadialGradient(mPosX, mPosY, mHalloRadius, new int[]{
                                            mBackgroundColor,
                                            mBackgroundColor, mBackgroundColor,
                                            mBackgroundColor, mBackgroundColor,
                                            mBackgroundColor & 0x7ffffff}, null, Shader.TileMode.CLAMP);
            
            mHalloPaint = new Paint();
            mHalloPaint.setAntiAlias(true);
            mHalloPaint.setShader(halloShader);
            mHalloPaint.setMaskFilter(new BlurMaskFilter(mHalloRadius, BlurMaskFilter.Blur.NORMAL));
            
            DisplayMetrics dm = resources.getDisplayMetrics();
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_mic_white_vector);
            // The icon is rendered, then scaled to a square half the main radius on each side, and
            // centered by subtracting half its width on both axes.
            mBitmap = BitmapUtil.toBitmap(drawable, dm, mMainRadius * 0.5f, mMainRadius * 0.5f);
            mBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (mMainRadius * 0.5f), (int) (mMainRadius * 0.5f), true);
            mBitmap.setHasAlpha(true);
            
            mOval = new RectF(mPosX - mProgressRadius, mPosY - mProgressRadius, mPosX + mProgressRadius, mPosY + mProgressRadius);
            mMicPosX = mPosX - mBitmap.getWidth() / 2;
            mMicPosY = mPosY - mBitmap.getWidth() / 2;
            mTextPaint = new TextPaint();
            mTextPaint.setDither(true);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(mMainRadius * 0.2f);
            mTextPaint.setColor(mProgressColor);
            mTextWidth = (int) (mMainRadius * 1.7);
            // Reads the hint from the text provider on each rebuild and wraps it, centered, to 1.7
            // times the main radius.
            mMessageLayout = new StaticLayout(mTextProvider.getText(), mTextPaint, mTextWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 0, false);
            
            // The hint is drawn above center by the icon height plus half the hint height, and the
            // time is drawn below center by about two thirds of the icon height.
            mActiveTextShift = mBitmap.getHeight() + mMessageLayout.getHeight() / 2;
            mTimeTextShift = mBitmap.getHeight() - mBitmap.getHeight() / 3;
            
            mSeekCircleRadius = mProgressRadius;
        }
        
        if (mIsActive) {
            canvas.drawCircle(mPosX, mPosY, mHalloRadius, mHalloPaint);
        }
        
        canvas.drawCircle(mPosX, mPosY, mMainRadius, paint);
        canvas.drawBitmap(mBitmap, mMicPosX, mMicPosY, paint);
        
        // The ring and seek dot are drawn only for a positive max, which also avoids dividing by
        // zero.
        if (mMax > 0) {
            
            float percentProgress = (mProgress * 100.0f) / mMax;
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(mProgressBackgroundColor);
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mBackProgressWidth);
            canvas.drawCircle(mPosX, mPosY, mProgressRadius, paint);
            Path mArcPath = new Path();
            
            paint.setColor(mProgressColor);
            paint.setStrokeWidth(mProgressWidth);
    
            // Percent times 3.15 maps 0 to 100% onto the 315-degree arc. Example: 50% gives 157.5
            // degrees, and anything within 10 degrees of the end snaps to a full 315.
            float progress = percentProgress * 3.15f;
            
            if (315.0f - progress < 10) {
                progress = 315.0f;
            }

            // Starting at 110 degrees and sweeping clockwise on screen leaves a 45-degree gap at
            // the bottom, between 65 and 110 degrees.
            mArcPath.arcTo(mOval, 110.0f, progress, true);
            canvas.drawPath(mArcPath, paint);
            
            // The dot sits at the arc's current end: 90 plus 20 plus the sweep equals the arc's
            // end angle, placed on the ring radius.
            double angle = mStartAngle + Math.toRadians(20 + progress);
            double circleX = mPosX + mSeekCircleRadius * Math.cos(angle);
            double circleY = mPosY + mSeekCircleRadius * Math.sin(angle);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float) circleX, (float) circleY, mProgressWidth, paint);
        }
        
        // The hint shows only while inactive, and the canvas translation is undone right after
        // drawing it.
        if (!isIsActive()) {
            int posX = (int) (mPosX - mTextWidth / 2);
            int posY = (int) (mPosY - mActiveTextShift);
            canvas.translate(posX, posY);
            mMessageLayout.draw(canvas);
            canvas.translate(-posX, -posY);
        }
 
        if (mMax > 0 || mProgress > 0) {
            
            // Shows progress when it is positive, otherwise max. Milliseconds become whole
            // seconds, so 75500 ms gives 75 s, shown as 1:15, and 65000 ms shows as 1:05.
            int time = (mProgress > 0 ? mProgress : mMax) / 1000;
            String timeString = MessageFormat.format(time % 60 < 10 ? "{0}:0{1}" : "{0}:{1}", time / 60, time % 60);
            
            mTimeLayout = new StaticLayout(timeString, mTextPaint, mTextWidth, Layout.Alignment.ALIGN_CENTER, 0.7f, 0, false);
            
            canvas.translate(mPosX - mTextWidth / 2, mPosY + mTimeTextShift);
            mTimeLayout.draw(canvas);
        }
        
        canvas.save();
        
        // The cached geometry is reused on later draws until invalidateView sets the flag again.
        mIsDetectedChanges = false;
    }
    
    public void setMax(int max) {
        mMax = max;
        invalidate();
    }
    
    public int getMax() {
        return mMax;
    }
    
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Use this after a size or text-provider change; it is the only public method that makes the
     * next draw rebuild the geometry, paints and hint layout.
     */
    public void invalidateView() {
        mIsDetectedChanges = true;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }
    
    /**
     * Remembers that the current gesture started inside the click radius, so the matching up or
     * cancel reports release even if the finger has moved out.
     */
    boolean inMainCircleClicked = false;
    
    public boolean isIsActive() {
        return mIsActive;
    }
    
    /**
     * While active, the halo is drawn and the hint is hidden.
     */
    public void setIsActive(boolean isActive) {
        this.mIsActive = isActive;
        invalidate();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                {
                    float x = event.getX();
                    float y = event.getY();
                    // Distance from center. A touch within the click radius starts recording only
                    // when a listener is set; otherwise it falls through to the ring test.
                    double radius = Math.sqrt((x - mPosX) * (x - mPosX) + (y - mPosY) * (y - mPosY));
                    
                    if (radius <= mClickRadius) {
                        if (mOnProgressListener != null) {
                            inMainCircleClicked = true;
                            mOnProgressListener.onRecordTouch(true);
                            return true;
                        }
                    }
                    
                    double progressRadius;
                    
                    progressRadius = Math.sqrt((x - mPosX) * (x - mPosX) + (y - mPosY) * (y - mPosY));
                    // Touches outside the seek band are ignored but still consumed, since the
                    // switch falls through to return true.
                    if (progressRadius < mProgressRadiusMin || progressRadius > mProgressRadiusMax) {
                        
                        break;
                    }
    
                    // Subtracting 110 puts 0 at the start of the drawn arc, increasing clockwise.
                    // Example: a touch straight left of center gives 180 - 110 = 70 degrees, 70/315
                    // of max. Touches in the gap below the arc are ignored.
                    float angle = (float) Math.toDegrees(Math.atan2(y - mPosY, x - mPosX)) - 110;
    
                    // Wraps the atan2 range of -180 to 180, minus 110, into 0 to 360.
                    if (angle < 0) {
                        angle += 360;
                    }
                    if (angle > 315.0f) {
                        break;
                    }
    
                    // Works out to max * angle / 315, truncated; with max 0 it is always 0.
                    int progress = (int) (mMax * angle / 315.0f);
    
                    if (mOnProgressListener != null) {
                        mOnProgressListener.onSeekChanged(progress);
                    }
                }
                break;
            // Dragging on the band seeks with the same angle-to-value mapping as a press, and
            // drags elsewhere are ignored.
            case MotionEvent.ACTION_MOVE:
                {
                    float x = event.getX();
                    float y = event.getY();
                    double progressRadius;
    
                    progressRadius = Math.sqrt((x - mPosX) * (x - mPosX) + (y - mPosY) * (y - mPosY));
                    if (progressRadius < mProgressRadiusMin || progressRadius > mProgressRadiusMax) {
                        break;
                    }
                    
                    float angle = (float) Math.toDegrees(Math.atan2(y - mPosY, x - mPosX)) - 110;
    
                    if (angle < 0) {
                        angle += 360;
                    }
                    if (angle > 315.0f) {
                        break;
                    }
    
                    int progress = (int) (mMax * angle / 315.0f);
    
                    if (mOnProgressListener != null) {
                        mOnProgressListener.onSeekChanged(progress);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                {
                    float x = event.getX();
                    float y = event.getY();
                    // An up after a press inside the click area always reports release, wherever
                    // the finger ends.
                    if (inMainCircleClicked) {
                        inMainCircleClicked = false;
                        mOnProgressListener.onRecordTouch(false);
                        return true;
                    }
                    double radius = Math.sqrt((x - mPosX) * (x - mPosX) + (y - mPosY) * (y - mPosY));
    
                    // Otherwise an up inside the click area still reports release, even if the
                    // press began elsewhere.
                    if (radius <= mClickRadius) {
                        if (mOnProgressListener != null) {
                            mOnProgressListener.onRecordTouch(false);
                        }
                    }
                }
                break;
            // Cancel ends a pending press with a release report, but the event is not consumed.
            case MotionEvent.ACTION_CANCEL:
                if (inMainCircleClicked) {
                    inMainCircleClicked = false;
                    mOnProgressListener.onRecordTouch(false);
                }
                return false;
            default:
                // Other actions are not consumed.
                return false;
        }
        
        return true;
    }
}
