/*
 * Fills a media holder's image, state icon, progress, info text and blackout views from the item
 * layout, and nulls them again on unbind. The parent binder runs first, so the status and
 * broadcast icons are already bound when these are set. The video binder builds on this one.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyMediaViewHolder$$ViewBinder<T extends MyMediaViewHolder> extends MyMessageViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // Every lookup here is optional, so one binder serves layouts that omit some of these ids.
        // A missing id leaves its field null, while a view of the wrong type still fails the cast.
        view = finder.findOptionalView(source, R.id.imageView, null);
        target.imageView = (SimpleDraweeView) finder.castView(view, R.id.imageView, "field 'imageView'");
        view = finder.findOptionalView(source, R.id.stateIcon, null);
        target.stateIconView = (ImageView) finder.castView(view, R.id.stateIcon, "field 'stateIconView'");
        view = finder.findOptionalView(source, R.id.progressView, null);
        target.progressView = (LoadingProgressViewV2) finder.castView(view, R.id.progressView, "field 'progressView'");
        view = finder.findOptionalView(source, R.id.attachmentInfoString, null);
        target.infoStringView = (TextView) finder.castView(view, R.id.attachmentInfoString, "field 'infoStringView'");
        // The blackout field is declared as a plain View, so it is assigned without a cast.
        target.blackout = finder.findOptionalView(source, R.id.blackout, null);
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.imageView = null;
        target.stateIconView = null;
        target.progressView = null;
        target.infoStringView = null;
        target.blackout = null;
    }
}
