/*
 * Draws one bubble as a main circle holding an avatar or stub image and a fitted name, with up to
 * eight satellite circles around it for the visible children, a dashed plus slot, an unread badge,
 * and lock and mute icons. It also hit-tests taps against those circles and reports them to the
 * listener. Drawing works in two cached stages. Geometry is rebuilt when mIsSizeChangedDetected is
 * set, and colours, images and the name layout are rebuilt when mIsChangedDetected is set; a
 * geometry rebuild always sets the second flag. Satellite avatar paints live in a map keyed by
 * bubble id. Asynchronous image loads call invalidate so that the next onDraw picks up their
 * results.
 */
package com.brivirio.messenger.module.home.view.bubble;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.module.home.view.BaseBubbleView;
import com.brivirio.messenger.module.home.view.BubbleTouchListener;
import com.brivirio.messenger.module.settings.font.FontInfo;
import com.brivirio.messenger.utils.BitmapUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.FontUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Bubble view, which is displayed on the main screen.
 */
public class BubbleCircleView extends BaseBubbleView {

    private static final Logger logger = LoggerProvider.getLogger(BubbleCircleView.class);

    /** Bubble diameter divider.<br> Default value: 4 */
    private float mMainRadiusPart;
    /** The maximum number of visible second-level bubbles to the main bubble.<br> Default value: 8 */
    private static final int MAX_SATELLITES = 8;
    /** The step between second-level bubbles in radians.<br> Default value: 45 degrees */
    private static final double FACTOR_TO_RAD = Math.toRadians(45);
    /** Angle in degrees of the first satellite position */
    private static final double START_ANGLE = 23;
    private static final float DIVIDER = (float) 45;
    /** Angle in degrees of the notification badge position on the main bubble */
    private static final int NOTIFICATION_ANGLE = 135;
    /** Main paint object */
    private Paint mMainPaint;
    /** Primary dark color stroke paint for main circle */
    private Paint mMainPrimaryColorPaint;
    /** Paint of the bubble's satellite */
    private Paint mSatellitePaint;
    /** White border paint */
    private Paint mSatelliteWhitePaint;
    /** Paint of the notification badge */
    private Paint mNotificationPaint;
    /**
     * Stroke ring drawn just outside the main circle, only while the main bubble itself has unread
     * messages.
     */
    private Paint mMainRingPaint;
    /** Text layout for main circle */
    private StaticLayout mMainTextLayout;
    /** Text paint for satellite */
    private TextPaint mSatelliteTextPaint;
    /** Bold text paint for satellite */
    private TextPaint mSatelliteBoldTextPaint;
    /** Text paint for plus sign on the bubble */
    private TextPaint mPlusTextPaint;
    /** Text paint for notification*/
    private TextPaint mNotificationTextPaint;
    /** Text size for notification in main circle */
    private float mNotificationTextSize;
    /** Diameter of a second-level bubble */
    private int mSatelliteDiameter;
    /** Radius of the main bubble */
    private float mMainRadius;
    /**
     * Stroke width of the unread ring around the main circle.
     */
    private float mMainRingStrokeWidth;
    /**
     * Gap between the main circle's edge and the unread ring, set to 10% of the main radius.
     */
    private float mMainRingDistance;
    /**
     * Radius of the red unread badge, set to the main radius divided by 3.5; the badge text size
     * uses the same value.
     */
    private float mNotificationRadius;
    /** Halo radius in pixels */
    private float mHalloRadius;
    /** Radius of a satellite bubble */
    private int mSatelliteRadius;
    /**
     * Paint object of halo
     */
    private Paint mHalloPaint;
    /** Length of the invisible dash interval */
    private float mDashIntervalInvisible;
    /** Text of plus button */
    private String mPlusChar;
    /** Length of the visible dash interval */
    private float mDashIntervalVisible;
    /** Border width around bubble images */
    private float mImageBorderSize;
    /** Dashed paint for plus button */
    private Paint mPlusPaint;
    private Paint mLockPaint;
    private Paint mMutePaint;
    /**
     * Dark fill drawn at 85% of a satellite's inner radius over a loaded satellite avatar.
     */
    private Paint mSemiTransparentPaint;
    /** Stroke width of satellite circles */
    private float mStrokeWidth;
    /** Paint with the main bubble image shader */
    private Paint mMainImagePaint;
    /**
     * Diameter of the main avatar image inside its border: twice the main radius minus twice the
     * border. Half of it sizes the done icon on a selected main bubble.
     */
    private float mDiameter;
    /**
     * Centres of satellite positions
     */
    private PointF[] mSatellitesPoints = new PointF[MAX_SATELLITES];
    /**
     * Bounds as left, top, width, height of the satellite drawn first in the visible-children
     * list. This is not necessarily slot 0. The array is replaced on each draw that has at least
     * one satellite and stays null until then.
     */
    private float[] mFirstSatelliteCoordinates;
    /**
     * Horizontal midpoint of a circle
     */
    private int mPosX;
    /**
     * Vertical midpoint of a circle
     */
    private int mPosY;
    /**
     * Bounds of plus button: left, top, width, height
     */
    private float[] mPlusButtonCoordinates;
    /**
     * Centre of plus button, null if it is hidden
     */
    private PointF mPlusPoint;
    /**
     * Centre of notification badge
     */
    private PointF mNotificationPoint = new PointF();
    /**
     * Current bubble color
     */
    private int mColor;
    /**
     * Click listener object
     */
    protected BubbleTouchListener mTouchListener;
    /** Reusable text bounds */
    private Rect mTmpBounds = new Rect();
    /** Main bubble image */
    private volatile Bitmap mBubbleBitmap;
    /** Image loader object */
    private ImageLoader mImageLoader;
    /** Lock icon bitmap */
    private Bitmap mLockBitmap;
    /**
     * Side of the square lock icon, half the main radius; mLockX and mLockY place its top-left
     * corner so it sits centred on the bottom rim of the main circle.
     */
    private float mLockSize;
    private float mLockX;
    private float mLockY;
    private Bitmap mMuteBitmap;
    /**
     * Top-left corner of the mute icon on the main bubble, centred on the top of its rim.
     */
    private double mMutePosX;
    private double mMutePosY;
    /**
     * Done icon drawn on a selected satellite, the same size as the mute icon.
     */
    private Bitmap mSelectedBitmap;
    private float mMuteSize;
    /** Angle of the mute icon on the main bubble */
    private static final double mMuteMainAngle = Math.toRadians(180);
    /** Angle of the mute icon on a second level satellite bubble */
    private static final double mMuteSatelliteAngle = Math.toRadians(135);
    /** Application style storage object */
    private StyleUtils mStyleUtils;
    private static final String TAG_LOG = "BubbleCircleView";
    /** Bubble that is clicked now */
    private Bubble mClickedBubble;

    /**
     * Maps a satellite bubble id to the avatar path it was built from and a shader paint for it. A
     * null value means the paint must be loaded again. Each paint's shader is translated to a
     * satellite centre of the view that built it.
     */
    private Map<Long, Pair<String, Paint>> mSatelliteCache;

    /**
     * @param mainRadiusPart - divider of the view size that gives the main bubble radius
     */
    public void setMainRadiusPart(float mainRadiusPart) {
        // Changes of 0.1 or less are ignored; larger ones force the geometry to be recomputed on
        // the next draw.
        if (Math.abs(mMainRadiusPart - mainRadiusPart) > 0.1) {
            mMainRadiusPart = mainRadiusPart;
            mIsSizeChangedDetected = true;
            invalidate();
        }
    }

    /**
     * Set cache for satellite images
     *
     * @param cache for satellite avatars
     */
    public void setCache(Map<Long, Pair<String, Paint>> cache) {
        // Cached paints carry shaders positioned for the satellite slots of the view that created
        // them, so a shared cache fits only views with the same geometry and slot layout.
        this.mSatelliteCache = cache;
    }

    /**
     * Return current satellite avatars cache
     *
     * @return satellites avatars cache
     */
    public Map<Long, Pair<String, Paint>> getSatelliteCache() {
        return mSatelliteCache;
    }

    /**
     * Initializes sizes, paints and the touch listener
     */
    private void init() {
        // Each view takes its image loader from the application.
        mImageLoader = BriviRioApplication.getImageLoader();
        setLongClickable(true);
        // Hardware layers on API 17 and up, software layers below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // With the default divider of 4, the main radius is a quarter of the shorter side; for
        // example, a 400×600 view gives a radius of 100.
        mMainRadiusPart = 4f;
        mPlusChar = "+";
        mStyleUtils = StyleUtils.getInstance();
        mImageBorderSize = getResources().getDimension(R.dimen.circle_image_border_size);
        mStrokeWidth = getResources().getDimension(R.dimen.satellite_stroke_width);
        mMainRingStrokeWidth = getResources().getDimension(R.dimen.main_ring_stroke_width);
        mDashIntervalVisible = getResources().getDimension(R.dimen.satellite_stroke_dash_visible_length);
        mDashIntervalInvisible = getResources().getDimension(R.dimen.satellite_stroke_dash_invisible_length);
        for (int i = 0; i < mSatellitesPoints.length; i++) {
            mSatellitesPoints[i] = new PointF();
        }
        // Taps are tested in a fixed order: main circle, then the plus slot, then the satellite
        // slots. The first hit wins, so an overlapping area goes to the earlier target.
        mTouchListener = new BubbleTouchListener(getContext()) {

            @Override
            public void onClick(float x, float y, boolean isLongClick) {
                Bubble bubble = getBubble();
                if (bubble == null) {
                    return;
                }
                // The test uses mPosX, mPosY and mMainRadius from the last geometry pass in
                // onDraw.
                if (isClickedAt(x, y, mPosX, mPosY, mMainRadius)) {
                    playClick();
                    if (isLongClick)
                        mListener.onBubbleLongClick(bubble);
                    else {
                        /**
                         * set clicked bubble
                         *
                         */
                        if (!isSelected(bubble)) {
                            mClickedBubble = bubble;
                            invalidate();
                        }

                        mListener.onBubbleClick(bubble);
                    }
                } else if (mPlusPoint != null && isClickedAt(x, y, mPlusPoint.x, mPlusPoint.y, mSatelliteRadius)) {
                    playClick();
                    mListener.onAdd(bubble);
                } else {
                    // The index of the hit slot is matched against each visible child's position.
                    // A hit on an empty slot finds no child and does nothing.
                    for (int i = 0; i < mSatellitesPoints.length; i++) {
                        PointF point = mSatellitesPoints[i];
                        if (isClickedAt(x, y, point.x, point.y, mSatelliteRadius)) {
                            for (final Bubble b : BubbleUtils.getVisibleChildren(bubble)) {
                                if (b.getPosition() == i) {
                                    playClick();
                                    if (isLongClick) {
                                        mListener.onSatelliteItemLongClick(b);
                                    } else {
                                        /**
                                         * set clicked bubble
                                         *
                                         */
                                        if (!isSelected(b)) {
                                            mClickedBubble = b;
                                            invalidate();
                                        }

                                        mListener.onSatelliteItemClick(b);
                                    }
                                    break;
                                }
                            }
                            // Stops after the first slot that contains the tap, whether or not a
                            // child occupies it.
                            break;
                        }
                    }
                }
            }
        };
        //Main bubble paint object
        mMainPaint = new Paint();
        mMainPaint.setDither(true);
        mMainPaint.setAntiAlias(true);
        //Main bubble color Color
        mMainPrimaryColorPaint = new Paint();
        mMainPrimaryColorPaint.setAntiAlias(true);
        mMainPrimaryColorPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 1.8 times the image border width.
        mMainPrimaryColorPaint.setStrokeWidth((float) (mImageBorderSize * 1.8));
        //Satellite bubble paint object
        mSatellitePaint = new Paint();
        mSatellitePaint.setDither(true);
        mSatellitePaint.setAntiAlias(true);
        mSatellitePaint.setStrokeWidth(mStrokeWidth);
        //Paint object for Round ribbon around satellite bubbles
        mSatelliteWhitePaint = new Paint();
        mSatelliteWhitePaint.setDither(true);
        mSatelliteWhitePaint.setAntiAlias(true);
        mSatelliteWhitePaint.setStrokeWidth(mStrokeWidth);
        mSatelliteWhitePaint.setStyle(Paint.Style.STROKE);
        //Notification bubble paint object
        mNotificationPaint = new Paint();
        mNotificationPaint.setAntiAlias(true);
        mNotificationPaint.setColor(0xFFFF0000);
        //Main bubble ring
        mMainRingPaint = new Paint();
        mMainRingPaint.setAntiAlias(true);
        mMainRingPaint.setStyle(Paint.Style.STROKE);
        mMainRingPaint.setStrokeWidth(mMainRingStrokeWidth);

        mSatelliteTextPaint = new TextPaint();
        mSatelliteTextPaint.setAntiAlias(true);
        mSatelliteTextPaint.setTypeface(FontUtil.loadFont(this.getContext(), FontInfo.SOURCE_SANS_PRO_LIGHT));
        mSatelliteBoldTextPaint = new TextPaint();
        mSatelliteBoldTextPaint.setAntiAlias(true);
        mSatelliteBoldTextPaint.setTypeface(FontUtil.loadFont(this.getContext(), FontInfo.SOURCE_SANS_PRO_BOLD));
        mPlusTextPaint = new TextPaint();
        mNotificationTextPaint = new TextPaint();
        mNotificationTextPaint.setColor(0xFFFFFFFF);
        mNotificationTextPaint.setAntiAlias(true);
        mNotificationTextPaint.setTypeface(FontUtil.loadFont(this.getContext(), FontInfo.SOURCE_SANS_PRO));
        mPlusPaint = new Paint();
        mPlusPaint.setStyle(Paint.Style.STROKE);
        mPlusPaint.setStrokeWidth(mStrokeWidth);
        // Dashes alternate a visible and an invisible length taken from dimensions, with a phase
        // offset of 1 px.
        DashPathEffect effect = new DashPathEffect(new float[]{mDashIntervalVisible, mDashIntervalInvisible}, 1);
        mPlusPaint.setPathEffect(effect);
        mLockPaint = new Paint();
        mMutePaint = new Paint();
        mSemiTransparentPaint = new Paint();
        mSemiTransparentPaint.setAntiAlias(true);
        mSemiTransparentPaint.setStyle(Paint.Style.FILL);
        mSemiTransparentPaint.setAlpha(50);
        mSemiTransparentPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.black_alpha_middle));
        // The listener is installed last, after every paint and slot point it reads has been
        // created.
        setOnTouchListener(mTouchListener);
    }

    /**
     * Check if the circle is clicked on the specified point
     *
     * @param x             horizontal point coordinate
     * @param y             vertical point coordinate
     * @param circleCenterX circle centre horizontal coordinate
     * @param circleCenterY circle centre vertical coordinate
     * @param circleRadius  circle radius
     * @return true - circle is clicked on the point. false - otherwise
     */
    private boolean isClickedAt(float x, float y, float circleCenterX, float circleCenterY, float circleRadius) {
        // Euclidean distance from the tap to the circle centre; for example, centre (100,100) and
        // tap (103,104) give 5.
        double d = Math.sqrt(Math.pow(circleCenterX - x, 2) + Math.pow(circleCenterY - y, 2));
        // A tap exactly on the rim counts as a hit.
        return d <= circleRadius;
    }

    public BubbleCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BubbleCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleCircleView(Context context) {
        super(context);
        init();
    }

    /**
     * A new bubble may change both its colour and image and which slots exist, so both rebuild
     * flags are set.
     */
    @Override
    public void setBubble(Bubble bubble) {
        super.setBubble(bubble);
        mIsChangedDetected = true;
        mIsSizeChangedDetected = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        mIsSizeChangedDetected = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bubble bubble = getBubble();
        // Returning before disable() means a draw with no bubble never leaves the touch listener
        // disabled.
        if (bubble == null) {
            return;
        }
        // The listener stays disabled for the whole draw, while the slot points and radii it reads
        // are rewritten, and is enabled again at the end.
        mTouchListener.disable();
        boolean hallo = isHallo();
        // Worked example for a 400×600 view with divider 4: centre (200,300), main radius 100,
        // ring gap 10, badge radius about 28.6, satellite radius (int)37.88 = 37, halo radius 100
        // + 37×2.5 = 192.5, lock size 50 at (175,375).
        if (mIsSizeChangedDetected) {
            int width = getWidth();
            int height = getHeight();
            mPosX = width / 2;
            mPosY = height / 2;
            mMainRadius = Math.min(width, height) / mMainRadiusPart;
            mMainRingDistance = mMainRadius * 0.1f;
            mNotificationRadius = mMainRadius / 3.5f;
            mNotificationTextSize = mNotificationRadius;
            mSatelliteRadius = (int) (mMainRadius / 2.64);
            mSatelliteDiameter = 2 * mSatelliteRadius;
            mHalloRadius = mMainRadius + mSatelliteRadius * 2.5f;
            mLockSize = mMainRadius / 2;
            mLockX = mPosX - mLockSize / 2;
            mLockY = mPosY - mLockSize / 2 + mMainRadius;
            // Slot i sits at 23° − i×45°, measured from straight down toward +x. Slots therefore
            // step clockwise on screen, starting just right of the bottom. The −radius and +radius
            // terms cancel, leaving a distance from the centre of main radius + 1.5 × satellite
            // radius. With the example values, slot 0 is about (260.8, 443.1) at distance 155.5.
            for (int i = 0; i < MAX_SATELLITES; i++) {
                double angle = Math.toRadians(START_ANGLE) - i * FACTOR_TO_RAD;
                double x = mPosX - mSatelliteRadius + (mMainRadius + mSatelliteRadius * 1.5) * Math.sin(angle) + mSatelliteRadius;
                double y = mPosY - mSatelliteRadius + (mMainRadius + mSatelliteRadius * 1.5) * Math.cos(angle) + mSatelliteRadius;
                mSatellitesPoints[i].x = (float) x;
                mSatellitesPoints[i].y = (float) y;
            }

            // At 135° the sine is positive and the cosine negative, so the badge centre sits on
            // the upper-right rim; in the example it is about (270.7, 229.3).
            double angle = Math.toRadians(NOTIFICATION_ANGLE);
            mNotificationPoint.x = (float) (mPosX + mMainRadius * Math.sin(angle));
            mNotificationPoint.y = (float) (mPosY + mMainRadius * Math.cos(angle));
            // Satellite labels and the plus sign are sized to the satellite radius, so they scale
            // with the view.
            mSatelliteTextPaint.setTextSize(mSatelliteRadius);
            mSatelliteBoldTextPaint.setTextSize(mSatelliteRadius);
            mPlusTextPaint.setTextSize(mSatelliteRadius);
            mNotificationTextPaint.setTextSize(mNotificationTextSize);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The mute icon side is 40% of the main radius, 40 px in the example. The mute and
            // done bitmaps are rebuilt at that size on each geometry change.
            mMuteSize = mMainRadius * 0.4f;
            Drawable drawable = getResources().getDrawable(R.drawable.ic_mute_vector);
            mMuteBitmap = BitmapUtil.toBitmap(drawable, displayMetrics, mMuteSize, mMuteSize);
            mMuteBitmap = Bitmap.createScaledBitmap(mMuteBitmap, (int) mMuteSize, (int) mMuteSize, true);
            mMuteBitmap.setHasAlpha(true);

            drawable = getResources().getDrawable(R.drawable.ic_done_vector);
            mSelectedBitmap = BitmapUtil.toBitmap(drawable, displayMetrics, mMuteSize, mMuteSize);
            mSelectedBitmap = Bitmap.createScaledBitmap(mSelectedBitmap, (int) mMuteSize, (int) mMuteSize, true);
            mSelectedBitmap.setHasAlpha(true);

            // At 180° the sine is 0 and the cosine −1, so the mute icon is centred on the top of
            // the main rim; in the example its top-left corner is (180,180).
            double x = mPosX - mMuteSize / 2 + mMainRadius * Math.sin(mMuteMainAngle);
            mMutePosX = x;
            double y = mPosY - mMuteSize / 2 + mMainRadius * Math.cos(mMuteMainAngle);
            mMutePosY = y;

            // Paints, shaders and the text layout depend on the new centre and radii, so the
            // content stage must run after every geometry change.
            mIsChangedDetected = true;
            mIsSizeChangedDetected = false;
        }

        // Colour, avatar and name are rebuilt only when flagged: by setBubble, by a geometry
        // rebuild above, or by the avatar load callback once the image is cached.
        if (mIsChangedDetected) {
            Resources resources = getResources();
            // One colour drives the main fill, the satellite fill or stroke, the plus slot and the
            // unread ring.
            mColor = getColor(bubble, mDefaultColor);
            mMainPaint.setColor(mColor);
            mSatellitePaint.setColor(mColor);
            mSatelliteWhitePaint.setColor(ContextCompat.getColor(this.getContext(), android.R.color.white));
            mPlusPaint.setColor(mColor);
            mPlusTextPaint.setColor(mColor);
            mMainRingPaint.setColor(mColor);
            mMainPrimaryColorPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimaryDark));

            // The halo paint is rebuilt only in this stage and only while the halo is on.
            if (hallo) {
                mHalloPaint = prepareHalloPaint(mPosX, mPosY, mHalloRadius, mColor);
            }
            mDiameter = mMainRadius * 2 - mImageBorderSize * 2;
            // The avatar bitmap, its positioned shader paint and the name layout are replaced
            // together under this view's lock.
            synchronized (this) {
                mBubbleBitmap = getBubbleBitmap(bubble, mColor, resources, mDiameter);
                mMainImagePaint = prepareImagePaint(mBubbleBitmap, mPosX, mPosY, mDiameter);
                // The text size step passed in is twice the image border width.
                mMainTextLayout = prepareTextLayout(
                        getName(bubble),
                        mMainRadius,
                        mImageBorderSize * 2,
                        resources,
                        FontUtil.loadFont(getContext(), FontInfo.SOURCE_SANS_PRO_LIGHT),
                        Color.WHITE
                );
                mIsChangedDetected = false;
            }
        }

        // The halo is drawn first, so everything else paints over it.
        if (hallo) {
            canvas.drawCircle(mPosX, mPosY, mHalloRadius, mHalloPaint);
        }
        canvas.drawCircle(mPosX, mPosY, mMainRadius, mMainPaint);
        // The image is drawn inset by the border width, leaving a ring of the bubble colour around
        // it.
        canvas.drawCircle(mPosX, mPosY, mMainRadius - mImageBorderSize, mMainImagePaint);

        /**
         * check if main bubble is selected
         *
         */
        boolean bubbleSelected = isSelected(bubble);

        // mClickedBubble is cleared once the overlay is drawn, so the press effect shows for a
        // single frame; the next redraw removes it.
        if (isNeedDrawClick(bubble)) {
            /**
             * draw semi-selected effect
             *
             */
            if (!bubbleSelected) {
                canvas.drawCircle(mPosX, mPosY, mMainRadius - mImageBorderSize, prepareClickPaint(bubble, mDefaultColor));
            }
            /**
             * reset clicked bubble
             *
             */
            mClickedBubble = null;
        }

        // The layout is as wide as the main diameter. Translating by half its size centres it on
        // the bubble, and the reverse translate restores the canvas for later drawing.
        int textHeight = mMainTextLayout.getHeight();
        int textWidth = mMainTextLayout.getWidth();
        int textX = mPosX - textWidth / 2;
        int textY = mPosY - textHeight / 2;
        canvas.translate(textX, textY);
        mMainTextLayout.draw(canvas);
        canvas.translate(-textX, -textY);

        /**
         * draw selected effect
         *
         */
        if (bubbleSelected) {
            canvas.drawCircle(mPosX, mPosY, mMainRadius, prepareSelectedPaint());

            /**
             * draw done icon
             *
             */
            float bitmapSize = mDiameter / 2;
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_done_vector);
            Bitmap done = BitmapUtil.toBitmap(drawable, displayMetrics, bitmapSize, bitmapSize);
            done = Bitmap.createScaledBitmap(done, (int) bitmapSize, (int) bitmapSize, true);
            canvas.drawBitmap(done, mPosX - bitmapSize / 2, mPosY - bitmapSize / 2, mMutePaint);

            /**
             * draw white border
             *
             */
            canvas.drawCircle(mPosX, mPosY, mMainRadius, mSatelliteWhitePaint);
        }

        // At most MAX_SATELLITES children are drawn. Each child's stored position, not the loop
        // index, chooses its slot, so positions must lie from 0 to 7.
        List<Bubble> visibleChildren = BubbleUtils.getVisibleChildren(bubble);
        int satellites = 0;
        for (int i = 0; i < visibleChildren.size() && i < MAX_SATELLITES; i++) {
            satellites++;
            Bubble b = visibleChildren.get(i);

            // A child with unread messages is drawn as a filled disc with a contrasting label and
            // no avatar. Otherwise it is drawn as an outline in the bubble colour.
            boolean fillSatellite = b.getUnreadCount() > 0;
            int position = b.getPosition();
            PointF point = mSatellitesPoints[position];

            mSatellitePaint.setStyle(fillSatellite ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(point.x, point.y, mSatelliteRadius - mImageBorderSize, mSatellitePaint);
            if (i == 0) {
                mFirstSatelliteCoordinates = new float[4];
                mFirstSatelliteCoordinates[0] = point.x - mSatelliteRadius;
                mFirstSatelliteCoordinates[1] = point.y - mSatelliteRadius;
                mFirstSatelliteCoordinates[2] = mSatelliteRadius * 2;
                mFirstSatelliteCoordinates[3] = mSatelliteRadius * 2;
            }
            String shortName = BubbleUtils.getShortName(b);

            TextPaint textPaint = mSatelliteTextPaint;
            textPaint.setColor(fillSatellite ? mStyleUtils.textColorForBackground(mColor) : mColor);
            // The measured bounds are used below to centre the short name on the slot.
            textPaint.getTextBounds(shortName, 0, shortName.length(), mTmpBounds);

            String path = BubbleUtils.getBubbleAvatar(b);

            if (mSatelliteCache == null) {
                mSatelliteCache = new HashMap<>();
            }

            Pair<String, Paint> pair = mSatelliteCache.get(b.getId());
            // The avatar is used only when a path exists and the child has no unread messages. A
            // missing entry, an entry with no paint, or a path change marks the entry null and
            // starts a load; only a matching path draws the cached paint.
            if (StringUtils.isNotBlank(path) && !fillSatellite) {
                /**
                 * if bitmap is NOT actual, clear satellite cache
                 *
                 */
                boolean needLoad = false;
                if (pair == null || pair.second == null) {
                    mSatelliteCache.put(b.getId(), null);
                    needLoad = true;
                } else if (!path.equals(pair.first)) {
                    mSatelliteCache.put(b.getId(), null);
                    needLoad = true;
                } else {
                    /**
                     * draw satellite bubble
                     *
                     */
                    canvas.drawCircle(point.x, point.y, mSatelliteRadius - mImageBorderSize, pair.second);

                    /**
                     * draw semi-transparent inner circle
                     *
                     */
                    canvas.drawCircle(point.x, point.y, (float)((mSatelliteRadius - mImageBorderSize) * 0.85), mSemiTransparentPaint);
                }

                if (needLoad) {
                    // The loaded image is requested at the satellite diameter.
                    ImageSize size = new ImageSize(mSatelliteDiameter, mSatelliteDiameter);
                    mImageLoader.loadImage(path, size, new ImageLoadingListenerAdapter() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The bitmap is scaled to the satellite diameter and its shader is
                            // translated so the image is centred on the slot. point refers to the
                            // shared slot object, so the coordinates it has when the callback runs
                            // are the ones used.
                            Paint paint = new Paint();
                            Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage,
                                mSatelliteDiameter,
                                mSatelliteDiameter,
                                true);
                            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                            Matrix matrix = new Matrix();
                            matrix.postTranslate(
                                point.x - bitmap.getWidth() / 2,
                                point.y - bitmap.getHeight() / 2);
                            paint.setShader(shader);
                            paint.setDither(true);
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            paint.getShader().setLocalMatrix(matrix);
                            // The entry is stored under the URI the loader reports, which the next
                            // draw compares against the child's avatar path before drawing.
                            mSatelliteCache.put(b.getId(), new Pair<String, Paint>(imageUri, paint));
                            invalidate();
                        }
                    });
                }
            } else if (pair != null) {
                mSatelliteCache.put(b.getId(), null);
                invalidate();
            }

            // Subtracting the bounds centre puts the text's visual centre on the slot centre. For
            // text above the baseline centerY is negative, which pushes the baseline down.
            canvas.drawText(shortName, point.x - mTmpBounds.centerX(), point.y - mTmpBounds.centerY(), textPaint);

            // At 135° the mute icon is centred on the upper-right rim of the satellite.
            if (b.getIsMuted()) {
                double x = point.x - mMuteSize / 2 + mSatelliteRadius * Math.sin(mMuteSatelliteAngle);
                double y = point.y - mMuteSize / 2 + mSatelliteRadius * Math.cos(mMuteSatelliteAngle);
                canvas.drawBitmap(mMuteBitmap, (float) x, (float) y, mMutePaint);
            }

            boolean satelliteSelected = isSelected(b);
            // The satellite press overlay uses the main bubble's colour. Unlike the main circle,
            // it is drawn even when the satellite is already selected.
            if (isNeedDrawClick(b)) {
                /**
                 * draw semi-selected effect
                 *
                 */
                canvas.drawCircle(point.x, point.y, mSatelliteRadius - mImageBorderSize, prepareClickPaint(bubble, mDefaultColor));
                /**
                 * reset clicked bubble
                 *
                 */
                mClickedBubble = null;
            }

            // A selected satellite gets the overlay, a white stroke on the same inner radius, and
            // the done icon centred on the slot.
            if (satelliteSelected) {
                /**
                 * draw semi-selected effect
                 *
                 */
                canvas.drawCircle(point.x, point.y, mSatelliteRadius - mImageBorderSize, prepareSelectedPaint());

                /**
                 * draw white border
                 *
                 */
                canvas.drawCircle(point.x, point.y, mSatelliteRadius - mImageBorderSize, mSatelliteWhitePaint);

                /**
                 * draw done icon
                 *
                 */
                canvas.drawBitmap(mSelectedBitmap, point.x - mMuteSize / 2, point.y - mMuteSize / 2, mMutePaint);
            }
        }

        // The plus slot appears only when fewer than eight children were drawn, the bubble is not
        // a broadcast, and isMeAdminOfOrSingle allows it. It goes in the slot returned by
        // getFreePosition.
        if ((satellites < MAX_SATELLITES) && !(BubbleType.BROADCAST.equals(bubble.getType())) && isMeAdminOfOrSingle(bubble)) {
            int position = getBubble().getFreePosition();
            PointF point = mSatellitesPoints[position];

            canvas.drawCircle(point.x, point.y, mSatelliteRadius, mPlusPaint);
            mPlusButtonCoordinates = new float[4];
            mPlusButtonCoordinates[0] = point.x - mSatelliteRadius;
            mPlusButtonCoordinates[1] = point.y - mSatelliteRadius;
            mPlusButtonCoordinates[2] = mSatelliteRadius * 2;
            mPlusButtonCoordinates[3] = mSatelliteRadius * 2;

            String text = mPlusChar;
            TextPaint textPaint = mPlusTextPaint;
            textPaint.getTextBounds(text, 0, text.length(), mTmpBounds);
            canvas.drawText(text, point.x - mTmpBounds.centerX(), point.y - mTmpBounds.centerY(), textPaint);
            // Saving the centre enables plus hit-testing; the else branch nulls it so a hidden
            // plus cannot be tapped.
            mPlusPoint = point;
        } else {
            mPlusPoint = null;
        }

        // The badge shows the total unread count, while the ring depends only on the main bubble's
        // own count. A bubble whose unread messages are all in children shows the badge without
        // the ring.
        int notification = getTotalUnreadCount();
        if (notification > 0) {
            if (getMainUnreadCount() > 0) {
                canvas.drawCircle(mPosX, mPosY, mMainRadius + mMainRingDistance, mMainRingPaint);
            }
            PointF point = mNotificationPoint;
            canvas.drawCircle(point.x, point.y, mNotificationRadius, mNotificationPaint);

            String text = String.valueOf(notification);
            TextPaint textPaint = mNotificationTextPaint;
            textPaint.getTextBounds(text, 0, text.length(), mTmpBounds);
            canvas.drawText(text, point.x - mTmpBounds.centerX(), point.y - mTmpBounds.centerY(), textPaint);
        }


        if (BubbleUtils.isFixed(bubble)) {
            // The lock bitmap is built at the first draw that needs it, using mLockSize from that
            // moment, and is then kept.
            if (mLockBitmap == null) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_lock_vector);
                mLockBitmap = BitmapUtil.toBitmap(drawable, displayMetrics, mLockSize, mLockSize);
                mLockBitmap = Bitmap.createScaledBitmap(mLockBitmap, (int) mLockSize, (int) mLockSize, true);
                mLockBitmap.setHasAlpha(true);
            }
            canvas.drawBitmap(mLockBitmap, mLockX, mLockY, mLockPaint);
        }

        if (bubble.getIsMuted()) {
            canvas.drawBitmap(mMuteBitmap, (float) mMutePosX, (float) mMutePosY, mMutePaint);
        }

        canvas.save();
        // Re-enables the listener that was disabled at the start of this draw.
        mTouchListener.enable();
    }

    /**
     * Builds a new mute bitmap of the given side and a new paint on each call, then draws the
     * bitmap centred on (x, y).
     */
    private void drawMute(Canvas canvas, float x, float y, float bitmapSize) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Paint paint = new Paint();
        Drawable drawable = getResources().getDrawable(R.drawable.ic_mute_vector);
        Bitmap mute = BitmapUtil.toBitmap(drawable, displayMetrics, bitmapSize, bitmapSize);
        mute = Bitmap.createScaledBitmap(mute, (int) bitmapSize, (int) bitmapSize, true);
        mute.setHasAlpha(true);
        canvas.drawBitmap(mute, x - bitmapSize / 2, y - bitmapSize / 2, paint);
    }

    /**
     * Fits the name inside a circle of the given radius in two ways. Text without spaces becomes
     * one line whose font shrinks. Text with spaces is wrapped, narrowed and truncated with an
     * ellipsis. A null name becomes empty.
     */
    private StaticLayout prepareTextLayout(
            String text,
            float radius,
            float textSizeStep,
            Resources resources,
            Typeface typeface,
            int textColor
    ) {
        if (text == null) {
            text = "";
        }
        // Line spacing is multiplied by 0.7 from API 21 up and left at 1.0 below.
        float spacingMultiplier = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 0.7f : 1.0f;
        TextPaint paint = new TextPaint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        // The shadow radius is 6 scaled by the display density; for example, 12 px at density 2.0.
        paint.setShadowLayer(px2dp(resources, 6), 0f, 0f, Color.BLACK);
        paint.setTextSize(radius);
        paint.setColor(textColor);
        paint.setTypeface(typeface);

        // The font shrinks by textSizeStep at least once, because the loop is a do-while. It stops
        // when half the text width drops below radius − step. For example, radius 100 and step 8
        // start at 92 and stop once the half-width is under 92.
        if (!text.contains(" ")) {
            Rect textBounds = new Rect();
            do {
                paint.setTextSize(paint.getTextSize() - textSizeStep);
                paint.getTextBounds(text, 0, text.length(), textBounds);
            } while ((textBounds.centerX() >= radius - textSizeStep));
            return new StaticLayout(text, paint, (int) (radius * 2),
                    Layout.Alignment.ALIGN_CENTER, spacingMultiplier, 0.0f, false);
        }
        // Wrapped text starts at radius / 2.1, about 47.6 for radius 100, at a width of one
        // diameter.
        paint.setTextSize(radius / 2.1f);
        int layoutWidth = (int) (radius * 2);
        StaticLayout layout = new StaticLayout(text, paint, layoutWidth,
                Layout.Alignment.ALIGN_CENTER, spacingMultiplier, 0.0f, false);
        int lineCount = layout.getLineCount();
        int strLength = text.length();
        // Up to 3 lines are allowed if the first layout already needed more than 2; otherwise 2.
        int maxLineCount = lineCount > 2 ? 3 : 2;

        // Each pass narrows the layout by 1 px and drops one character (adding "...") while there
        // are too many lines. It ends when inCircleRadius reports a half-diagonal within half a
        // pixel of the radius.
        while (!inCircleRadius(layout.getWidth(), layout.getHeight(), radius)) {
            layoutWidth--;
            // shorten the text until it fits into the allowed number of lines
            while (lineCount > maxLineCount) {
                text = text.substring(0, --strLength) + "...";
                lineCount = new StaticLayout(text, paint, layoutWidth,
                        Layout.Alignment.ALIGN_CENTER, spacingMultiplier, 0.0f, false).getLineCount();
            }
            layout = new StaticLayout(text, paint, layoutWidth,
                    Layout.Alignment.ALIGN_CENTER, spacingMultiplier, 0.0f, false);
            lineCount = layout.getLineCount();
        }

        return layout;
    }

    /**
     * check layout width and layout height on enter to circle
     *
     * @param layoutWidth  - width of layout
     * @param layoutHeight - height of layout
     * @return true if in  circle radius
     */
    private static boolean inCircleRadius(int layoutWidth, int layoutHeight, float radius) {
        // Integer halves of the layout size. For example, radius 100 and height 80 give cY 40.
        // Width 183 gives cX 91 and about 99.4 (not accepted); width 184 gives cX 92 and about
        // 100.3, which is accepted.
        int cX = layoutWidth / 2;
        int cY = layoutHeight / 2;
        double layoutRadius = Math.sqrt(cX * cX + cY * cY);
        // A layout well inside the circle also returns false. Only a half-diagonal within 0.5 px
        // of the radius counts.
        if (Math.abs(layoutRadius - radius) < 0.5) {
            return true;
        }
        return false;
    }

    protected static int px2dp(Resources resources, int pixels) {
        // Returns pixels × density rounded to the nearest integer, so 6 at density 2.0 gives 12.
        return (int) (resources.getDisplayMetrics().density * pixels + 0.5);
    }

    /**
     * Method to create bitmap for bubble avatar. If avatar in not available in cache, placeholder will be painted to it
     *
     * @param bubble    - bubble object
     * @param color     - color of active bubble
     * @param resources - resources have access to bitmap resources
     * @param diameter  - diameter
     * @return Bitmap object
     */
    private Bitmap getBubbleBitmap(Bubble bubble, int color, Resources resources, float diameter) {
        // A cached avatar at the image diameter is used at once. On a cache miss the load starts
        // in the background, the stub is returned for now, and the completion callback caches the
        // image, sets the change flag and redraws so the next draw finds it.
        String avatarUrl = BubbleUtils.getBubbleAvatar(bubble);
        Bitmap b = null;
        if (StringUtils.isNotBlank(avatarUrl)) {
            ImageSize size = new ImageSize((int) diameter, (int) diameter);
            b = mImageLoader.getCache(avatarUrl, size);
            if (b == null) {
                System.currentTimeMillis();
                mImageLoader.loadImage(avatarUrl, size, new ImageLoadingListenerAdapter() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mImageLoader.putInCache(avatarUrl, loadedImage);
                        mIsChangedDetected = true;
                        invalidate();
                    }
                });
            }
        }

        if (b == null) {
            // With a memory cache, stubs are shared under the stub drawable's resource id as a
            // string. Bubbles that map to the same stub therefore reuse one bitmap, even when
            // their diameters differ.
            if (mMemoryCache != null) {
                String stubImageKey = String.valueOf(StyleUtils.getInstance().stubImageForBackground(bubble.getType(), color));
                b = getBitmapFromMemCache(stubImageKey);
                if (b == null) {
                    b = createStubBitmap(bubble, (int) diameter, resources, color);
                    addBitmapToMemoryCache(stubImageKey, b);
                }
            } else {
                b = createStubBitmap(bubble, (int) diameter, resources, color);
            }

        }

        return b;
    }

    /**
     * Method to create the stub bitmap for a bubble without avatar.
     *
     * @param bubble    - bubble object
     * @param diameter  - diameter
     * @param resources - resources have access to bitmap resources
     * @param color     - color of active bubble
     * @return Bitmap object
     */
    private Bitmap createStubBitmap(Bubble bubble, int diameter, Resources resources, int color) {
        // The drawable is rendered at 80% of the diameter and then scaled up to the full diameter.
        int stubImageId = StyleUtils.getInstance().stubImageForBackground(bubble.getType(), color);
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Drawable drawable = resources.getDrawable(stubImageId);
        Bitmap b = BitmapUtil.toBitmap(drawable, displayMetrics, diameter * 0.8f, diameter * 0.8f);
        b = Bitmap.createScaledBitmap(b, diameter, diameter, true);
        b.setHasAlpha(true);

        return b;
    }

    /**
     * Returns paint that will be used when user clicks on bubble
     *
     * @param bubble       {@link com.brivirio.messenger.common.db.Bubble}
     * @param defaulBubbleColor - color by default is
     * @return {@link android.graphics.Paint}
     */
    private static Paint prepareClickPaint(Bubble bubble, int defaulBubbleColor) {
        // A solid, anti-aliased fill in the bubble's colour, used for the one-frame press overlay.
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(getColor(bubble, defaulBubbleColor));
        p.setDither(true);
        p.setAntiAlias(true);
        return p;
    }

    /**
     * Scales by steps of 1.1 until the smaller side just crosses c, keeping the aspect ratio. For
     * example, 300×200 with c 100 shrinks eight times to about 139.9×93.3, stopping as soon as one
     * side is at most c. The shader is then translated so the image is centred on (posX, posY),
     * and clamped edges fill anything outside it.
     */
    private static Paint prepareImagePaint(Bitmap bitmap, float posX, float posY, float c) {
        double bitmapWidth = bitmap.getWidth();
        double bitmapHeight = bitmap.getHeight();
        if (bitmapWidth > c || bitmapHeight > c) {
            while (bitmapHeight > c && bitmapWidth > c) {
                bitmapWidth /= 1.1;
                bitmapHeight /= 1.1;
            }
        } else if (bitmapHeight < c || bitmapWidth < c) {
            while (bitmapHeight < c && bitmapWidth < c) {
                bitmapWidth *= 1.1;
                bitmapHeight *= 1.1;
            }
        }
        Paint paint = new Paint();
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) bitmapWidth, (int) bitmapHeight, true);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.postTranslate(posX - bitmap.getWidth() / 2, posY - bitmap.getHeight() / 2);
        paint.setShader(shader);
        paint.getShader().setLocalMatrix(matrix);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        return paint;
    }

    private Paint prepareHalloPaint(float posX, float posY, float radius, int color) {
        // ANDing caps the colour's alpha bits at 0xAE, 0x70 and 0x07 and keeps its RGB. Five
        // evenly spaced stops give a flat inner area that fades out toward the edge.
        int[] colors = new int[]{
            0xAEFFFFFF & color,
            0xAEFFFFFF & color,
            0xAEFFFFFF & color,
            0x70FFFFFF & color,
            0x07FFFFFF & color
        };
        RadialGradient gradient = new RadialGradient(
                posX,
                posY,
                radius,
                colors,
                null,
                Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setShader(gradient);
        p.setAlpha(160);
        // The blur radius equals the halo radius, and the paint alpha of 160 further dims the
        // gradient.
        p.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        return p;
    }

    /**
     * Method to create bitmap of bubble shortcut.
     *
     * @param bubble   - bubble object
     * @param diameter - diameter of bubble shortcut
     * @return Bitmap object of bubble shortcut
     */
    public static Bitmap createShortcut(Bubble bubble, int diameter, Context context) {
        // The canvas draws directly into the returned ARGB bitmap.
        Bitmap result = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);

        Integer color = bubble.getColor();
        Paint mainPaint = new Paint();
        mainPaint.setDither(true);
        mainPaint.setAntiAlias(true);
        mainPaint.setColor(color);

        // Integer division happens before the float conversion, so an odd diameter such as 97
        // gives a centre of 48 and an image size of 96.
        float posX = diameter / 2;
        float posY = diameter / 2;
        float imageSize = posX * 2f;

        String avatarUrl = BubbleUtils.getBubbleAvatar(bubble);
        ImageLoader imageLoader = BriviRioApplication.getImageLoader();
        Bitmap b = null;
        if (StringUtils.isNotBlank(avatarUrl)) {
            // The avatar is fetched with the loader's synchronous call, and the stub is used if
            // that yields no bitmap.
            b = imageLoader.loadImageSync(avatarUrl);
        }

        if (b == null) {
            Resources resources = context.getResources();
            int stubImageId = StyleUtils.getInstance().stubImageForBackground(bubble.getType(), color);
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Drawable drawable = resources.getDrawable(stubImageId);
            b = BitmapUtil.toBitmap(drawable, displayMetrics, imageSize * 0.8f, imageSize * 0.8f);
            b = Bitmap.createScaledBitmap(b, (int) imageSize, (int) imageSize, true);
            b.setHasAlpha(true);
        }

        Paint imagePaint = prepareImagePaint(b, posX, posY, imageSize);

        c.drawCircle(posX, posY, posX, mainPaint);
        // The image is inset by a fixed 2 px, leaving a thin ring of the bubble colour.
        c.drawCircle(posX, posY, posX - 2f, imagePaint);

        return result;
    }

    /**
     * Bounds as left, top, width, height from the most recent draw that showed the plus slot; null
     * before any such draw.
     */
    public float[] getPlusButtonCoordinates() {
        return mPlusButtonCoordinates;
    }

    public float[] getFirstSatelliteCoordinates() {
        return mFirstSatelliteCoordinates;
    }

    /**
     * True for the bubble recorded by the last tap that has not yet been drawn with its press
     * overlay.
     */
    private boolean isNeedDrawClick(Bubble bubble) {
        return bubble.equals(mClickedBubble);
    }

}
