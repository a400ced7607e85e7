/*
 * Fills an audio row holder's icon, duration and name fields from the source by id, then clears
 * all three on unbind. Each view is looked up with findRequiredView and cast to the field's type.
 * The quoted strings name the fields in the error raised when a view is missing.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class FullMediaInfoAdapter$AudioInfoHolder$$ViewBinder<T extends FullMediaInfoAdapter.AudioInfoHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.audioIcon, "field 'audioIcon'");
        target.audioIcon = finder.castView(view, R.id.audioIcon, "field 'audioIcon'");
        view = finder.findRequiredView(source, R.id.audioDuration, "field 'audioDuration'");
        target.audioDuration = finder.castView(view, R.id.audioDuration, "field 'audioDuration'");
        view = finder.findRequiredView(source, R.id.audioName, "field 'audioName'");
        target.audioName = finder.castView(view, R.id.audioName, "field 'audioName'");
    }

    @Override
    public void unbind(T target) {
        target.audioIcon = null;
        target.audioDuration = null;
        target.audioName = null;
    }
}
