/*
 * Connects VidRecActivity to its layout: bind finds the send button and playback view as required
 * views, stores them in the activity's fields, and attaches debounced click listeners that call
 * the send and cancel handlers. unbind clears only the two stored fields.
 */
package com.brivirio.messenger.module.gifrec;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.brivirio.messenger.R;

public class VidRecActivity$$ViewBinder<T extends VidRecActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.sendButton, "field 'mSendButton' and method 'onSendButtonClick'");
        target.mSendButton = finder.castView(view, R.id.sendButton, "field 'mSendButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View clickedView) {
                target.onSendButtonClick();
            }
        });

        // The local view variable is reused for each lookup, so the send button's listener must be
        // attached before it is overwritten here.
        view = finder.findRequiredView(source, R.id.playbackView, "field 'mPlayer'");
        target.mPlayer = finder.castView(view, R.id.playbackView, "field 'mPlayer'");
        // The cancel button only gets a click listener and is never stored in a field.
        view = finder.findRequiredView(source, R.id.cancelButton, "method 'onCancelButtonClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View clickedView) {
                target.onCancelButtonClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mSendButton = null;
        target.mPlayer = null;
    }

}
