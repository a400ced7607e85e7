/*
 * LinearLayout that passes each size change to one registered listener, so the chat screen can
 * respond when the input area grows or shrinks.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChatInputLayout extends LinearLayout {

    /**
     * Holds at most one listener; setListener replaces it, and null turns notifications off.
     */
    private OnSizeChangeListener mListener;

    public ChatInputLayout(Context context) {
        super(context);
    }

    public ChatInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChatInputLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListener(OnSizeChangeListener listener) {
        mListener = listener;
    }

    /**
     * The listener is called after the superclass has handled the change. On the first layout
     * Android passes zero for the old width and height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(mListener != null) {
            mListener.onInputSizeChanged(w, h, oldw, oldh);
        }
    }
}
