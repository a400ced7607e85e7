/*
 * Lets link-preview code fill the views of any chat row without knowing the row's holder class.
 */
package com.brivirio.messenger.module.chat;

import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A chat row that can show a link preview: the container, the URL (description) line, the title
 * and the image. Each getter may return null when the row's layout lacks that view.
 */
public interface UrlPreviewable {

    ViewGroup getContainer();

    TextView getUrlView();

    TextView getTitleView();

    SimpleDraweeView getImageView();
}
