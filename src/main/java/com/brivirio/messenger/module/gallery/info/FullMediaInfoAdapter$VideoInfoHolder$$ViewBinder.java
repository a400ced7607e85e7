/*
 * Binds a video row's thumbnail and duration text into the holder and clears both on unbind. The
 * thumbnail uses the same thumb id as the image row.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class FullMediaInfoAdapter$VideoInfoHolder$$ViewBinder<T extends FullMediaInfoAdapter.VideoInfoHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.thumb, "field 'imageThumb'");
        target.imageThumb = finder.castView(view, R.id.thumb, "field 'imageThumb'");
        // The attachmentInfoString id is bound to the videoDuration field, so the video layout
        // must give that id to a TextView.
        view = finder.findRequiredView(source, R.id.attachmentInfoString, "field 'videoDuration'");
        target.videoDuration = finder
                .castView(view, R.id.attachmentInfoString, "field 'videoDuration'");
    }

    @Override
    public void unbind(T target) {
        target.imageThumb = null;
        target.videoDuration = null;
    }
}
