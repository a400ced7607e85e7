/*
 * Sets a sticker cell's image view from the inflated item layout and clears it on unbind.
 */
package com.brivirio.messenger.module.home;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ChatStickerSearchPanelHelper$StickerAdapter$StickerViewHolder$$ViewBinder<T extends com.brivirio.messenger.module.home.ChatStickerSearchPanelHelper.StickerAdapter.StickerViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.emoji_image, "field 'image'");
    // Each inflated item view is bound separately, so each cell gets its own ImageView; a missing
    // id or a view that is not an ImageView fails the bind.
    target.image = finder.<ImageView>castView(view, R.id.emoji_image, "field 'image'");
  }

  @Override public void unbind(T target) {
    target.image = null;
  }
}
