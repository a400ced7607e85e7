/*
 * Wires the audio viewer fragment's six view fields to views found by id in the given source, and
 * clears them again on unbind. bind looks up each id as required, casts the view to the field's
 * type and assigns it; each description string names the field in the error raised when an id is
 * absent. The play button also gets a click listener that forwards to onPlayButtonClick. unbind
 * only nulls the fields and leaves that listener on the view.
 */
package com.brivirio.messenger.module.search.viewer.audio;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class AudioViewerFragment$$ViewBinder<T extends com.brivirio.messenger.module.search.viewer.audio.AudioViewerFragment> implements
        ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.imageViewerImageView, "field 'mImageView'");
        target.mImageView = finder.castView(view, R.id.imageViewerImageView, "field 'mImageView'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
        view = finder.findRequiredView(source, R.id.playButton, "field 'mPlayButton' and method 'onPlayButtonClick'");
        target.mPlayButton = finder.castView(view, R.id.playButton, "field 'mPlayButton'");
        // The debouncing listener drops clicks repeated in quick succession, so a rapid double tap
        // calls onPlayButtonClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPlayButtonClick();
            }
        });
        view = finder.findRequiredView(source, R.id.seekBar, "field 'mSeekBar'");
        target.mSeekBar = finder.castView(view, R.id.seekBar, "field 'mSeekBar'");
        view = finder.findRequiredView(source, R.id.timeView, "field 'mTimeView'");
        target.mTimeView = finder.castView(view, R.id.timeView, "field 'mTimeView'");
        view = finder.findRequiredView(source, R.id.description, "field 'mDescriptionView'");
        target.mDescriptionView = finder.castView(view, R.id.description, "field 'mDescriptionView'");
    }

    @Override
    public void unbind(T target) {
        target.mImageView = null;
        target.mProgressBar = null;
        target.mPlayButton = null;
        target.mSeekBar = null;
        target.mTimeView = null;
        target.mDescriptionView = null;
    }
}
