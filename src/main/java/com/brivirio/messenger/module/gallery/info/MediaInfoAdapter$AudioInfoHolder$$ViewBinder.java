/*
 * Looks up the audio row's icon, duration and name views by id and assigns them to an
 * AudioInfoHolder. On unbind it nulls all three, so the holder keeps no view references.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MediaInfoAdapter$AudioInfoHolder$$ViewBinder<T extends MediaInfoAdapter.AudioInfoHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.audioIcon, "field 'audioIcon'");
    // castView converts to the field's declared type, ImageView here, and fails with the field
    // description if the view found has another type.
    target.audioIcon = finder.castView(view, R.id.audioIcon, "field 'audioIcon'");
    view = finder.findRequiredView(source, R.id.audioDuration, "field 'audioDuration'");
    target.audioDuration = finder.castView(view, R.id.audioDuration, "field 'audioDuration'");
    view = finder.findRequiredView(source, R.id.audioName, "field 'audioName'");
    target.audioName = finder.castView(view, R.id.audioName, "field 'audioName'");
  }

  @Override public void unbind(T target) {
    target.audioIcon = null;
    target.audioDuration = null;
    target.audioName = null;
  }
}
