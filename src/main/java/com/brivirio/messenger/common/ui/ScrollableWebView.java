/*
 * A WebView that forwards every scroll-position change to one optional callback. The constructors
 * only pass their arguments to the matching WebView constructors. onScrollChanged runs the base
 * handling first and then hands the new and previous offsets to the registered callback.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollableWebView extends WebView {
    
    /**
     * Receives the new left and top scroll offsets, followed by the previous ones.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int left, int top, int oldLeft, int oldTop);
    }
    
    public ScrollableWebView(Context context) {
        super(context);
    }
    
    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ScrollableWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }
    
    public ScrollableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ScrollableWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
    
    private OnScrollChangedCallback mOnScrollChangedCallback;
    
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(left, top, oldLeft, oldTop);
        }
    }
    
    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }
    
    /**
     * Replaces any earlier callback; passing null stops notifications, since onScrollChanged
     * checks for null.
     */
    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }
}
