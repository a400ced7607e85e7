/*
 * Draws a circular loading indicator whose content depends on a loading state: a download icon, a
 * retry icon, a determinate progress ring with a centered cancel icon, or a rotating fixed-length
 * arc for the preparing and post-processing states. The state and a gray or white color style come
 * either from XML attributes in the two-argument constructor or from the setters. init fills any
 * missing value with a default and then applies both, which sets the visibility and the ring
 * color. Each draw recomputes the geometry from the current size and dispatches on the state, and
 * only the rotating states post their own redraws.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.utils.BitmapUtil;

import org.slf4j.Logger;

public class LoadingProgressViewV2 extends View {

    private final Logger logger = LoggerProvider.getLogger(getClass());

    /**
     * Values compared against mViewColorStyle, which the two-argument constructor can read from
     * XML.
     */
    public static final int COLOR_STYLE_GRAY = 0;
    public static final int COLOR_STYLE_WHITE = 1;

    public static final int COLOR_STYLE_DEFAULT = COLOR_STYLE_WHITE;

    /**
     * Hex strings parsed with Color.parseColor for the ring background.
     */
    public static final String COLOR_GRAY = "#666666";
    public static final String COLOR_WHITE = "#FFFFFF";

    public static final String COLOR_DEFAULT = COLOR_WHITE;


    /**
     * Loading states stored in mLoadingState; STATE_INACTIVE hides the view with GONE, and every
     * other value makes it visible.
     */
    public static final int STATE_INACTIVE = -1;
    public static final int STATE_MANUAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_RETRY = 3;
    public static final int STATE_POSTPROCESSING = 4;

    public static final int STATE_DEFAULT = STATE_INACTIVE;

    /**
     * Whether the loading and rotating states draw the cancel icon; init sets it to true.
     */
    private boolean mDrawCancelDrawable;

    /**
     * Packed ARGB colors; updateColorStyle overwrites mProgressBackgroundColor during init.
     */
    private int mProgressColor = Color.parseColor("#19B935");
    private int mProgressBackgroundColor = Color.parseColor(COLOR_DEFAULT);



    //실제 그려지는 원형의 반지름 값
    private int mMainRadius;
    private float mProgressRadius;
    //진행률 그려지는 영영의 굵기
    private float mProgressWidth;
    //그려지는 진행률 원의 정보를 가지고 있는 객체
    private RectF mOval;

    private int mMax;
    private int mProgress;


    /**
     * Center of the view, set on each draw before any state is drawn.
     */
    private int mPosX;
    private int mPosY;

    /**
     * Boxed so init can tell whether the two-argument constructor already read a value: null means
     * unset and is replaced by a default.
     */
    private Integer mViewColorStyle;
    private Integer mLoadingState;

    //Initialization
    public LoadingProgressViewV2(Context context) {
        super(context);
        init();
    }

    public LoadingProgressViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passes 0 for both default style arguments, so no default style supplies these
        // attributes.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LoadingProgressViewV2,
                0, 0);

        try {
            // attribute indices 0 and 1 of the LoadingProgressViewV2 styleable
            mViewColorStyle = a.getInt(0, COLOR_STYLE_DEFAULT);
            // Missing attributes fall back to the white style and the inactive state.
            mLoadingState = a.getInt(1, STATE_DEFAULT);

        } finally {
            // A TypedArray must be recycled after use, and the finally block does this even if
            // reading throws.
            a.recycle();
        }

        // init runs after the attributes are read, so it keeps those values instead of the
        // defaults.
        init();
    }

    /**
     * This constructor and the four-argument one read no XML attributes, so init applies the
     * default style and state.
     */
    public LoadingProgressViewV2(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LoadingProgressViewV2(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Fills a null style or state with its default and enables the cancel icon, then derives the
     * ring color and the visibility from those values.
     */
    private void init() {
        if (mViewColorStyle == null) {
            mViewColorStyle = COLOR_STYLE_DEFAULT;

        }
        if (mLoadingState == null) {
            mLoadingState = STATE_DEFAULT;

        }
        mDrawCancelDrawable = true;
        updateColorStyle();
        updateState();
    }

    /**
     * Maps the state to visibility; GONE takes the view out of layout entirely, and invalidate
     * makes the new state draw.
     */
    private void updateState() {
        if (mLoadingState == STATE_INACTIVE) {
            setVisibility(GONE);
            invalidate();
        } else {
            setVisibility(VISIBLE);
            invalidate();
        }
    }

    /**
     * Only the ring background color depends on the style: gray gives the gray color, and every
     * other value, including unknown ones, gives white.
     */
    private void updateColorStyle() {
        switch (mViewColorStyle) {
            case COLOR_STYLE_GRAY :
                mProgressBackgroundColor = Color.parseColor(COLOR_GRAY);
                break;
            case COLOR_STYLE_WHITE :
                mProgressBackgroundColor = Color.parseColor(COLOR_WHITE);
                break;
            default :
                mProgressBackgroundColor = Color.parseColor(COLOR_WHITE);
                break;
        }
    }

    /*************************************************************************************
     *                                                                                   *
     *                      CUSTOM VIEW DRAWING FLOW                                     *
     *                                                                                   *
     * **********************************************************************************/
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateView(canvas);
    }

    /**
     * Recomputes the geometry on every draw, and the state drawing methods rely on these fields
     * being set first; a 100x80 view gives center (50,40), mMainRadius 40, ring radius 36 and
     * stroke width 8.28.
     */
    private void updateView(Canvas canvas) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        mPosX = getWidth() / 2;
        mPosY = getHeight() / 2;
        mMainRadius = Math.min(mPosX, mPosY);
        mProgressRadius = mMainRadius * 0.9f;
        mProgressWidth = mProgressRadius * 0.23f;
        mOval = new RectF(mPosX - mProgressRadius, mPosY - mProgressRadius, mPosX + mProgressRadius, mPosY + mProgressRadius);


        // Unboxes mLoadingState; a value outside the six states draws nothing, like
        // STATE_INACTIVE.
        switch (mLoadingState) {
            case STATE_INACTIVE:
                // DO NOTHING
                break;
            case STATE_MANUAL:
                drawStateManual(canvas);
                break;
            case STATE_PREPARING:
                drawStatePreparing(canvas);
                // Only the two rotating states post a redraw, about every 16 ms since 1000 / 60 is
                // 16 in integer math; the other states redraw only when a setter invalidates.
                postInvalidateDelayed(1000 / mProgressFramesPerSecond);
                break;
            case STATE_LOADING:
                drawStateLoading(canvas);
                break;
            case STATE_RETRY:
                drawStateRetry(canvas);
                break;
            // Post-processing reuses the rotating arc, and drawStatePreparing picks a different
            // color by checking the current state.
            case STATE_POSTPROCESSING:
                drawStatePreparing(canvas);
                postInvalidateDelayed(1000 / mProgressFramesPerSecond);
                break;
        }


        canvas.save();
    }


    /*************************************************************************************
     *                                                                                   *
     *                      STATE_RETRY                                                         *
     *                                                                                   *
     * **********************************************************************************/
    private void drawStateRetry(Canvas canvas) {
        // Draws only the retry icon, centered on the view, with no ring.
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        Bitmap bitmap = BitmapUtil.toBitmap(getRetryDrawable(), metrics);
        bitmap.setHasAlpha(true);
        canvas.drawBitmap(bitmap, mPosX - (bitmap.getWidth() / 2), mPosY - (bitmap.getWidth() / 2), paint);
    }


    /*************************************************************************************
     *                                                                                   *
     *                      STATE_LOADING                                                    *
     *                                                                                   *
     * **********************************************************************************/

    private void drawStateLoading(Canvas canvas) {
        // Draws the cancel icon when enabled, then a full track ring, then the progress arc on top
        // of it.
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);


        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        if(mDrawCancelDrawable == true){
            Bitmap bitmap = BitmapUtil.toBitmap(getCancelDrawable(), metrics);
            bitmap.setHasAlpha(true);
            canvas.drawBitmap(bitmap, mPosX - (bitmap.getWidth() / 2), mPosY - (bitmap.getWidth() / 2), paint);
        }
        // The same mapping to a fraction of 360: 25 of 100 gives 90 degrees. Unlike
        // LoadingProgressView, there is no snap to a full circle here.
        float sweepAngle = 100.0f * mProgress / mMax * 3.6f;

        //Arc (Stroke Height)
        paint.setColor(Color.parseColor("#FFFFFF"));
        // The track ring is always white, whatever the color style.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mProgressWidth);
        canvas.drawCircle(mPosX, mPosY, mProgressRadius, paint);

        //Path (Progress Path)
        Path progressPath = new Path();
        paint.setColor(mProgressColor);
        paint.setStrokeWidth(mProgressWidth);
        // Starts at 90 degrees, the bottom on Android's clockwise canvas, and grows clockwise.
        progressPath.arcTo(mOval, 90, sweepAngle, true);
        canvas.drawPath(progressPath, paint);
    }


    /*************************************************************************************
     *                                                                                   *
     *                      STATE_PREPARING and STATE_POST_PROCESSING                        *
     *                                                                                   *
     * **********************************************************************************/
    int mProgressFramesPerSecond = 60;
    /**
     * Rotation in degrees, kept across frames; it advances by 8 each frame and is used as the
     * arc's start angle.
     */
    float mCurrentProgressRotation = 0f;
    private void drawStatePreparing(Canvas canvas) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        if(mDrawCancelDrawable == true){
            Bitmap bitmap = BitmapUtil.toBitmap(getCancelDrawable(), metrics);
            bitmap.setHasAlpha(true);
            canvas.drawBitmap(bitmap, mPosX - (bitmap.getWidth() / 2), mPosY - (bitmap.getWidth() / 2), paint);
        }

        // Counts 8, 16 ... 360, then the next frame resets to 0, so a full turn takes 46 frames,
        // about 0.74 s at the 16 ms delay.
        if (mCurrentProgressRotation >= 360) {
            mCurrentProgressRotation = 0;
        } else {
            mCurrentProgressRotation += 8;
        }

        Path progressPath = new Path();

        // The color depends on the state: preparing uses the style's background color and
        // post-processing uses mProgressColor.
        int progressColor = ContextCompat.getColor(getContext(),R.color.briviRioRed);
        if(mLoadingState == STATE_PREPARING){
            progressColor = mProgressBackgroundColor;
        }else if(mLoadingState == STATE_POSTPROCESSING){
            progressColor = mProgressColor;
        }

        paint.setColor(progressColor);
        paint.setStrokeWidth(mProgressWidth);
        // A fixed 110-degree arc starting at the rotation angle, drawn without the center, so it
        // appears to spin clockwise.
        canvas.drawArc(mOval,mCurrentProgressRotation, 110, false, paint);
    }


    /*************************************************************************************
     *                                                                                   *
     *                      STATE_MANUAL                                                     *
     *                                                                                   *
     * **********************************************************************************/
    private void drawStateManual(Canvas canvas) {
        // Draws only the download icon for the manual state, centered on the view.
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        Bitmap bitmap = BitmapUtil.toBitmap(getDownloadDrawable(), metrics);
        bitmap.setHasAlpha(true);
        canvas.drawBitmap(bitmap, mPosX - (bitmap.getWidth() / 2), mPosY - (bitmap.getWidth() / 2), paint);
    }


    /*************************************************************************************
     *                                                                                   *
     *                      API / GETTER / SETTER                                            *
     *                                                                                   *
     * **********************************************************************************/
    public int getMax() {
        return mMax;
    }

    /**
     * Does not redraw, so a new maximum shows on the next draw; the loading state divides by this
     * value.
     */
    public void setMax(int max) {
        mMax = max;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Redraws at once so the loading arc follows each update.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getLoadingState() {
        return mLoadingState;
    }

    /**
     * Goes through updateState so visibility follows the new state; switching to a rotating state
     * starts its redraw loop on the next draw.
     */
    public void setLoadingState(int mLoadingState) {
        this.mLoadingState = mLoadingState;
        updateState();
    }

    public int getViewColorStyle() {
        return mViewColorStyle;
    }

    /**
     * Updates the ring color and redraws; the icons pick up the new style at draw time.
     */
    public void setViewColorStyle(int mViewColorStyle) {
        this.mViewColorStyle = mViewColorStyle;
        updateColorStyle();
        invalidate();
    }


    /*************************************************************************************
     *                                                                                   *
     *                     INTERNAL CALCULATION                                              *
     *                                                                                   *
     * **********************************************************************************/
    private Drawable getCurrentStateDrawable(){
        switch (mLoadingState){
            case STATE_MANUAL :
                return getDownloadDrawable();
            case STATE_RETRY :
                return getRetryDrawable();
            default:
                return null;
        }
    }


    /**
     * Returns the cancel icon for the gray or white style, or null for any other style value;
     * getRetryDrawable and getDownloadDrawable below follow the same pattern.
     */
    private Drawable getCancelDrawable(){
        switch (mViewColorStyle){
            case COLOR_STYLE_GRAY :
                return ContextCompat.getDrawable(getContext(), R.drawable.ic_loading_cancel_gray_vector);
            case COLOR_STYLE_WHITE :
                return ContextCompat.getDrawable(getContext(), R.drawable.ic_loading_cancel_white_vector);
            default:
                return null;
        }
    }

    private Drawable getRetryDrawable(){
        switch (mViewColorStyle){
            case COLOR_STYLE_GRAY :
                return ContextCompat.getDrawable(getContext(), R.drawable.ic_retry_gray_vector);
            case COLOR_STYLE_WHITE :
                return ContextCompat.getDrawable(getContext(), R.drawable.ic_retry_white_vector);
            default:
                return null;
        }
    }
    private Drawable getDownloadDrawable(){
        switch (mViewColorStyle) {
            case COLOR_STYLE_GRAY:
                return ContextCompat.getDrawable(getContext(), R.drawable.ic_download_gray_vector);
            case COLOR_STYLE_WHITE:
                return ContextCompat.getDrawable(getContext(), R.drawable.ic_download_white_vector);
            default:
                return null;

        }
    }


    /**
     * Does not invalidate, so the change appears on the next redraw.
     */
    public void setDrawCancelDrawable(boolean mDrawCancelDrawable) {
        this.mDrawCancelDrawable = mDrawCancelDrawable;
    }
}
