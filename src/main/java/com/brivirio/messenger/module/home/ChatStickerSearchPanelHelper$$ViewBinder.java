/*
 * Binds the sticker search panel's close view, text input and result list by resource id, and
 * nulls all three on unbind; unlike the chat search binder, it has no parent binder to call.
 */
package com.brivirio.messenger.module.home;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ChatStickerSearchPanelHelper$$ViewBinder<T extends com.brivirio.messenger.module.home.ChatStickerSearchPanelHelper> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.stickerSearchClose, "field 'mCloseButton'");
        target.mCloseButton = view;
        view = finder.findRequiredView(source, R.id.stickerSearchInput, "field 'mSearchInputView'");
        // castView checks that the found view has the expected type and fails with the field name
        // if the layout holds another type.
        target.mSearchInputView = finder.<EditText>castView(view, R.id.stickerSearchInput, "field 'mSearchInputView'");
        view = finder.findRequiredView(source, R.id.stickerSearchRecyclerView, "field 'mStickerSearchRecyclerView'");
        target.mStickerSearchRecyclerView = finder.<RecyclerView>castView(view, R.id.stickerSearchRecyclerView, "field 'mStickerSearchRecyclerView'");
    }

    @Override public void unbind(T target) {
        // Nulling the fields keeps the helper from holding the layout after unbind.
        target.mCloseButton = null;
        target.mSearchInputView = null;
        target.mStickerSearchRecyclerView = null;
    }
}
