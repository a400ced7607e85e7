/*
 * Binds the five recorder controls of AudioRecordHelper from a view hierarchy and clears them
 * again. bind looks up each id through the finder and casts it to the field's declared type. The
 * quoted field description is what ButterKnife puts in its error message when a view is missing or
 * has the wrong type. unbind sets the same five fields to null so the helper stops holding the
 * views.
 */
package com.brivirio.messenger.module.chat;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RoundProgressView;

public class AudioRecordHelper$$ViewBinder<T extends AudioRecordHelper> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from the source hierarchy, so a layout that
        // lacks any of these ids fails during bind instead of leaving a null field.
        view = finder.findRequiredView(source, R.id.recordButton, "field 'mRecordButton'");
        target.mRecordButton = (RoundProgressView) finder.castView(view, R.id.recordButton, "field 'mRecordButton'");
        view = finder.findRequiredView(source, R.id.sendRecordButton, "field 'mSendRecordButton'");
        target.mSendRecordButton = (ImageButton) finder.castView(view, R.id.sendRecordButton, "field 'mSendRecordButton'");
        view = finder.findRequiredView(source, R.id.deleteRecordButton, "field 'mDeleteRecordButton'");
        target.mDeleteRecordButton = (ImageButton) finder.castView(view, R.id.deleteRecordButton, "field 'mDeleteRecordButton'");
        view = finder.findRequiredView(source, R.id.playRecordButton, "field 'mPlayRecordButton'");
        target.mPlayRecordButton = (ImageButton) finder.castView(view, R.id.playRecordButton, "field 'mPlayRecordButton'");
        view = finder.findRequiredView(source, R.id.recorderTitle, "field 'mRecorderTitleView'");
        target.mRecorderTitleView = (TextView) finder.castView(view, R.id.recorderTitle, "field 'mRecorderTitleView'");
    }

    @Override
    public void unbind(T target) {
        target.mRecordButton = null;
        target.mSendRecordButton = null;
        target.mDeleteRecordButton = null;
        target.mPlayRecordButton = null;
        target.mRecorderTitleView = null;
    }
}
