/*
 * Keeps an ordered list of elements and paints them in list order over a transparent background,
 * with the stroke still under the finger painted last. Each touch either starts a HistoryPath,
 * which joins the list when the finger lifts, or grabs the topmost element whose canMove answers
 * true and then moves, pinch-scales or rotates it. Every addition goes through addItem, which
 * tells PathDrawnListener and reports the new count to PathRedoUndoChangeListener. Undo removes
 * from the end of the same list. Rotation of a grabbed element is kept per element in a map, so a
 * later pinch continues from where the last one ended.
 */
package com.brivirio.messenger.module.draw;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transparent view for drawing over an image. While drawing is enabled a finger draws free-hand
 * strokes in the current colour. Texts, stickers and images can be added at the centre; a finger
 * on one of them moves it, a second finger scales and rotates it, and a tap on a text asks the
 * {@link RenameListener} to edit it. Every element goes on the list of elements that
 * {@link #undoLast()} removes from the end.
 */
public class FreeDrawView extends View {

    /**
     * Asked to edit a text element that was tapped.
     */
    public interface RenameListener {
        void rename(HistoryText historyText);
    }

    /**
     * Converted to pixels once in the constructor; 4 dp becomes 8 px on a display with density 2.
     */
    private static final float DEFAULT_STROKE_WIDTH_DP = 4f;
    /**
     * A scaled-pixel size, so the pixel value follows the user's font scale as well as the display
     * density.
     */
    private static final float DEFAULT_TEXT_SIZE_SP = 32f;
    /**
     * Added stickers and images fit in this part of the smaller side of the view.
     */
    private static final float ITEM_SIZE_FRACTION = 0.4f;

    /**
     * Holds both draw order and undo order: index 0 is painted first and removed last. setPaths
     * replaces this list rather than copying into it.
     */
    private ArrayList<IDraw> mPaths = new ArrayList<>();
    /**
     * Keyed by identity, so two elements that compare equal still keep separate rotations. An
     * element with no entry starts a pinch at 0 degrees.
     */
    private final Map<IDraw, Float> mRotations = new IdentityHashMap<>();

    private int mPaintColor = Color.BLACK;
    private float mStrokeWidth;
    private float mTextSize;
    private boolean mDrawEnabled;

    /**
     * Shared by all elements during onDraw, so no Paint is allocated per frame. Each element sets
     * on it what it needs before drawing.
     */
    private final Paint mTempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PathDrawnListener mPathDrawnListener;
    private PathRedoUndoChangeListener mPathRedoUndoChangeListener;
    private RenameListener mRenameListener;

    // Touch state of the current gesture.
    private HistoryPath mCurrentPath;
    /**
     * The element grabbed at ACTION_DOWN. While it is set the gesture moves that element instead
     * of drawing, and mCurrentPath stays null.
     */
    private IDraw mMovingItem;
    /**
     * Previous position of the first pointer; a one-finger drag moves the grabbed element by the
     * difference from it.
     */
    private float mLastX, mLastY;
    /**
     * Where the gesture began; compared with mTouchSlop to decide whether the finger has really
     * moved.
     */
    private float mDownX, mDownY;
    private long mDownTime;
    /**
     * Set once the finger leaves the slop square or a second finger lands. A gesture that ends
     * without it, and ends quickly, counts as a tap.
     */
    private boolean mMoved;
    /**
     * Distance between the first two pointers at the previous event, so each move scales by the
     * ratio to the last distance, not to the starting one.
     */
    private float mPinchDistance;
    /**
     * Angle of the pointer pair when the pinch began, in degrees.
     */
    private float mPinchAngle;
    private float mPinchStartRotation;
    private final int mTouchSlop;

    public FreeDrawView(Context context) {
        this(context, null);
    }

    public FreeDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_WIDTH_DP,
                getResources().getDisplayMetrics());
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Transparent, so the image underneath shows wherever nothing has been drawn.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setOnPathDrawnListener(PathDrawnListener listener) {
        mPathDrawnListener = listener;
    }

    public void setPathRedoUndoChangeListener(PathRedoUndoChangeListener listener) {
        mPathRedoUndoChangeListener = listener;
    }

    public void setRenameListener(RenameListener listener) {
        mRenameListener = listener;
    }

    /**
     * Colour of the elements drawn or added from now on.
     */
    public void setPaintColor(int color) {
        mPaintColor = color;
    }

    public int getPaintColor() {
        return mPaintColor;
    }

    /**
     * Whether a finger draws strokes. Moving the added elements works either way.
     */
    public void setDrawEnabled(boolean enabled) {
        mDrawEnabled = enabled;
        // Turning drawing off drops any stroke in progress without adding it to the list or
        // telling a listener.
        if (!enabled) {
            mCurrentPath = null;
            invalidate();
        }
    }

    public boolean isDrawEnabled() {
        return mDrawEnabled;
    }

    /**
     * Shows these elements (the list is used as it is, not copied). No listener is told.
     */
    public void setPaths(ArrayList<IDraw> paths) {
        // A null list is replaced by an empty one, so the other methods never need a null check.
        mPaths = paths != null ? paths : new ArrayList<IDraw>();
        invalidate();
    }

    public List<IDraw> getPaths() {
        return mPaths;
    }

    public int getUndoCount() {
        // Each element is one undo step, so the count is simply the list size.
        return mPaths.size();
    }

    /**
     * Removes the element added last.
     */
    public void undoLast() {
        if (mPaths.isEmpty()) {
            return;
        }
        // The element's rotation entry is dropped too. If the element is being dragged, the grab
        // is released, so the running gesture cannot keep moving an element that is no longer
        // shown.
        IDraw removed = mPaths.remove(mPaths.size() - 1);
        mRotations.remove(removed);
        if (removed == mMovingItem) {
            mMovingItem = null;
        }
        invalidate();
        if (mPathRedoUndoChangeListener != null) {
            // The listener first hears which element was removed, then the new count.
            mPathRedoUndoChangeListener.onUndo(removed);
            mPathRedoUndoChangeListener.onUndoCountChanged(mPaths.size());
        }
    }

    /**
     * Removes every element, last first.
     */
    public void undoAll() {
        if (mPaths.isEmpty()) {
            return;
        }
        // Each element is reported to onUndo in turn, last first, but the count is reported only
        // once, as 0, after the loop.
        while (!mPaths.isEmpty()) {
            IDraw removed = mPaths.remove(mPaths.size() - 1);
            mRotations.remove(removed);
            if (mPathRedoUndoChangeListener != null) {
                mPathRedoUndoChangeListener.onUndo(removed);
            }
        }
        mMovingItem = null;
        invalidate();
        if (mPathRedoUndoChangeListener != null) {
            mPathRedoUndoChangeListener.onUndoCountChanged(0);
        }
    }

    /**
     * Adds the text at the centre of the view in the current colour. Blank text adds nothing.
     */
    public void addTextToPath(String text) {
        // Text made only of whitespace, such as two spaces, counts as blank.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        SerializablePaint paint = createPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mTextSize);
        // Placed at the centre of the view's current size. Before layout getWidth and getHeight
        // are 0, so the text lands at 0, 0.
        addItem(new HistoryText(paint, text, getWidth() / 2f, getHeight() / 2f, getWidth(), getHeight()));
    }

    /**
     * Adds the drawable resource (a sticker) at the centre of the view.
     */
    public void addStickerToPath(int drawableRes) {
        Drawable drawable = AppCompatResources.getDrawable(getContext(), drawableRes);
        // 0 tells the element to apply no initial scale. This happens when the drawable cannot be
        // loaded or has no intrinsic size.
        float scale = 0f;
        if (drawable != null) {
            scale = fitScale(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        addItem(new HistoryDrawableRes(createPaint(), getWidth() / 2f, getHeight() / 2f, drawableRes,
                getWidth(), getHeight(), scale));
    }

    /**
     * Adds the image file at the centre of the view.
     */
    public void addFilePathToPath(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, which gives the image size without allocating its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // Not a readable image.
            return;
        }
        float scale = fitScale(options.outWidth, options.outHeight);
        addItem(new HistoryDrawableFilePath(createPaint(), getWidth() / 2f, getHeight() / 2f, filePath,
                getWidth(), getHeight(), scale));
    }

    /**
     * Scale that makes an item of the given size fit the item part of the view; 0 (none) when
     * either size is unknown.
     */
    private float fitScale(int width, int height) {
        // The longer side of the item is fitted to 40 % of the view's shorter side. In a 1080 x
        // 1920 view the target is 432 px, so a 200 x 100 item gets 432 / 200 = 2.16. Before layout
        // the side is 0 and the result is 0.
        int side = Math.min(getWidth(), getHeight());
        if (width <= 0 || height <= 0 || side <= 0) {
            return 0f;
        }
        float target = side * ITEM_SIZE_FRACTION;
        return target / Math.max(width, height);
    }

    private SerializablePaint createPaint() {
        // Each element gets its own paint carrying the current colour and stroke width, so a later
        // setPaintColor leaves elements already added unchanged.
        SerializablePaint paint = new SerializablePaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mPaintColor);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    private void addItem(IDraw item) {
        // Appending makes the element the topmost one for drawing and hit testing, and the first
        // one undoLast removes.
        mPaths.add(item);
        invalidate();
        if (mPathDrawnListener != null) {
            mPathDrawnListener.onNewPathDrawn(item);
        }
        if (mPathRedoUndoChangeListener != null) {
            mPathRedoUndoChangeListener.onUndoCountChanged(mPaths.size());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Later elements cover earlier ones. The stroke in progress is not in the list yet, so it
        // is drawn on top of everything.
        for (IDraw item : mPaths) {
            item.draw(canvas, mTempPaint);
        }
        if (mCurrentPath != null) {
            mCurrentPath.draw(canvas, mTempPaint);
        }
    }

    /**
     * The element under the point, the one added last first; null if none.
     */
    private IDraw findItemAt(float x, float y) {
        // Walks from the end so the element drawn on top wins where elements overlap. HistoryPath
        // always answers false, so strokes are never found here.
        for (int i = mPaths.size() - 1; i >= 0; i--) {
            IDraw item = mPaths.get(i);
            if (item.canMove(x, y)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Hit testing comes first, so a finger on a movable element moves it even while
                // drawing is enabled.
                mMovingItem = findItemAt(x, y);
                if (mMovingItem == null && !mDrawEnabled) {
                    // Nothing to do here: let the views below have the gesture.
                    return false;
                }
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDownTime = event.getEventTime();
                mMoved = false;
                // Stops parent views from taking over the gesture once this view has claimed it.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mPathDrawnListener != null) {
                    mPathDrawnListener.onTouchDown();
                }
                if (mMovingItem == null) {
                    // The new stroke takes the current colour, width and view size at this moment.
                    // It stays outside mPaths until ACTION_UP.
                    mCurrentPath = new HistoryPath(createPaint(), getWidth(), getHeight());
                    mCurrentPath.addPoint(x, y);
                    if (mPathDrawnListener != null) {
                        mPathDrawnListener.onPathStart();
                    }
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A pinch starts only when an element is grabbed. During a stroke, extra fingers
                // are ignored and the stroke keeps following the first pointer.
                if (mMovingItem != null && event.getPointerCount() >= 2) {
                    mPinchDistance = distance(event);
                    mPinchAngle = angle(event);
                    Float rotation = mRotations.get(mMovingItem);
                    // The pinch starts from the element's stored rotation, so the element does not
                    // snap back to 0 degrees.
                    mPinchStartRotation = rotation != null ? rotation : 0f;
                    // A pinch never counts as a tap.
                    mMoved = true;
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // x and y belong to the first pointer. Once it leaves the slop square around the
                // down point, the gesture stops counting as a tap, even if the finger comes back.
                if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMovingItem != null) {
                    if (event.getPointerCount() >= 2) {
                        float distance = distance(event);
                        // Scaling by the ratio to the previous distance compounds: distances 100,
                        // 120 and 150 give factors 1.2 and then 1.25, for a total of 1.5. A zero
                        // distance is skipped, so there is no division by zero and no scaling to
                        // nothing.
                        if (mPinchDistance > 0 && distance > 0) {
                            mMovingItem.scaleItem(distance / mPinchDistance);
                        }
                        mPinchDistance = distance;
                        // The rotation is absolute, not incremental. With a start rotation of 30
                        // degrees and a pair angle going from 10 to 55, the element is set to 75
                        // degrees.
                        float rotation = mPinchStartRotation + angle(event) - mPinchAngle;
                        mRotations.put(mMovingItem, rotation);
                        mMovingItem.rotateItem(rotation);
                    } else {
                        // One finger drags by the movement since the last event, so the element
                        // keeps its offset from the finger.
                        mMovingItem.setOriginX(mMovingItem.getOriginX() + x - mLastX);
                        mMovingItem.setOriginY(mMovingItem.getOriginY() + y - mLastY);
                    }
                    invalidate();
                } else if (mCurrentPath != null) {
                    // Batched intermediate samples are added before the current point, so fast
                    // strokes keep their shape.
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        mCurrentPath.addPoint(event.getHistoricalX(h), event.getHistoricalY(h));
                    }
                    mCurrentPath.addPoint(x, y);
                    invalidate();
                }
                mLastX = x;
                mLastY = y;
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Continue a one-finger move from the remaining finger without a jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (mMovingItem != null) {
                    // A tap is an up with no movement past the slop, no pinch, and a duration
                    // under the long-press timeout.
                    boolean tap = !mMoved
                            && event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout();
                    if (tap && mMovingItem instanceof HistoryText && mRenameListener != null) {
                        mRenameListener.rename((HistoryText) mMovingItem);
                    }
                    mMovingItem = null;
                } else if (mCurrentPath != null) {
                    // mCurrentPath is cleared before the stroke joins the list, so the stroke is
                    // drawn once, from the list, and not a second time as the stroke in progress.
                    HistoryPath finished = mCurrentPath;
                    mCurrentPath = null;
                    addItem(finished);
                }
                if (mPathDrawnListener != null) {
                    mPathDrawnListener.onTouchUp();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture drops any stroke in progress instead of adding it. A dragged
                // element stays where it was moved.
                mMovingItem = null;
                mCurrentPath = null;
                invalidate();
                if (mPathDrawnListener != null) {
                    mPathDrawnListener.onTouchUp();
                }
                return true;
            }
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        // Uses pointers 0 and 1 only; both callers run only when at least two pointers are down.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        // atan2 of the vector from pointer 0 to pointer 1, in degrees from -180 to 180. Because
        // screen y points down, the angle grows clockwise.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
