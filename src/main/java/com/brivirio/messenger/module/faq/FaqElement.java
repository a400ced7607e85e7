/*
 * Describes one highlighted spot on the FAQ overlay: a rectangle in window pixels, its caption,
 * and flags that steer how FaqView cuts it out and draws its arrow. It is Serializable so a list
 * of elements can travel in an Intent to FaqActivity. Builder fills the rectangle from a live
 * View's window position and measured size, can shift or replace it, and build copies every
 * setting into a new element.
 */
package com.brivirio.messenger.module.faq;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import java.io.Serializable;

public class FaqElement implements Serializable {

    /**
     * FaqView draws arrows only for BOTTOM and TOP; BOTTOM is 0, so an element whose direction is
     * never set gets a bottom arrow.
     */
    public static final int ARROW_DIRECTION_BOTTOM = 0;
    public static final int ARROW_DIRECTION_TOP = 1;
    public static final int ARROW_DIRECTION_LEFT = 2;
    public static final int ARROW_DIRECTION_RIGHT = 3;

    private float x;
    private float y;
    private float width;
    private float height;
    private String text;
    /**
     * When set, FaqView grows the cutout by 4dp on each side and doubles the arrow's gap from the
     * element.
     */
    private boolean isNeedPadding;
    /**
     * Chooses which side of the element's center the curved arrow line bends toward.
     */
    private boolean isMirror;
    /**
     * Arrow length in dp; zero or less makes FaqView use 150dp.
     */
    private int lineSizeDp;
    private int arrowDirection;

    /**
     * The flags start false and the line size and arrow direction start at zero until
     * Builder.build sets them.
     */
    public FaqElement(float x, float y, float width, float height, String text) {
        this.height = height;
        this.text = text;
        this.width = width;
        this.x = x;
        this.y = y;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public boolean isNeedPadding() {
        return isNeedPadding;
    }

    public void setNeedPadding(boolean needPadding) {
        isNeedPadding = needPadding;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }

    public int getLineSizeDp() {
        return lineSizeDp;
    }

    public void setLineSizeDp(int lineSizeDp) {
        this.lineSizeDp = lineSizeDp;
    }

    public int getArrowDirection() {
        return arrowDirection;
    }

    public void setArrowDirection(int arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    /**
     * withActivity must come before view, which reads the activity's window, and view before
     * offsetCoordinates, which adds to the position view set.
     */
    public static class Builder {

        private Activity activity;
        private float x;
        private float y;
        private float width;
        private float height;
        private String text;
        private boolean isNeedPadding;
        private boolean isMirror;
        private int lineSizeDp;
        private int arrowDirection;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The view must already be measured, since getMeasuredWidth and getMeasuredHeight return 0
         * before that, leaving an empty rectangle.
         */
        public Builder view(View view) {

            Rect r = new Rect();
            Window window = activity.getWindow();

            int statusBarHeight = 0;
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            statusBarHeight = r.top;
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

            // Gap between the visible frame's top and the content view's top, added to y. Example:
            // frame top 72 and content top 240 give 168, so a view at window y 300 is stored at y
            // 468.
            int titleBarHeight = contentViewTop - statusBarHeight;

            int[] elementLocation = new int[2];
            view.getLocationInWindow(elementLocation);
            this.x = elementLocation[0];
            this.y = elementLocation[1] + titleBarHeight;
            this.width = view.getMeasuredWidth();
            this.height = view.getMeasuredHeight();

            return this;
        }

        /**
         * The first two entries shift the position and the last two replace the size outright, so
         * the array needs four entries. Example: x 100, y 400 with {8, -4, 48, 48} gives x 108, y
         * 396 and a 48 by 48 square.
         */
        public Builder offsetCoordinates(float[] offsetCoordinates) {
            this.x += offsetCoordinates[0];
            this.y += offsetCoordinates[1];
            this.width = offsetCoordinates[2];
            this.height = offsetCoordinates[3];
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder withPadding() {
            isNeedPadding = true;
            return this;
        }

        public Builder mirror() {
            isMirror = true;
            return this;
        }

        public Builder lineSize(int lineSizeDp) {
            this.lineSizeDp = lineSizeDp;
            return this;
        }

        public Builder arrowDirection(int arrowDirection) {
            this.arrowDirection = arrowDirection;
            return this;
        }

        /**
         * Each call makes a new element from the builder's current values, so one builder can
         * produce several elements.
         */
        public FaqElement build() {
            FaqElement faqElement = new FaqElement(this.x, this.y, this.width, this.height, this.text);
            faqElement.setNeedPadding(this.isNeedPadding);
            faqElement.setMirror(this.isMirror);
            faqElement.setLineSizeDp(this.lineSizeDp);
            faqElement.setArrowDirection(this.arrowDirection);
            return faqElement;
        }
    }
}
