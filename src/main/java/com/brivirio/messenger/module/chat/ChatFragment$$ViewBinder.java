/*
 * Fills ChatFragment's view fields from the layout by id using ButterKnife, and clears them again.
 * bind looks up each of the six views in source, and unbind sets the same fields to null. The
 * fields are only usable between a bind and the matching unbind.
 */
package com.brivirio.messenger.module.chat;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ChatFragment$$ViewBinder<T extends ChatFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with the quoted field description if the id is not in the layout.
    // castView converts the view to the field's declared type and fails if the type does not
    // match.
    target.mRecyclerView = finder.castView(finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'"), R.id.recyclerView, "field 'mRecyclerView'");
    // These fields are plain Views, so they are assigned without castView.
    target.mContactActionsView = finder.findRequiredView(source, R.id.contactActionsLayout, "field 'mContactActionsView'");
    target.mAddContactButton = finder.castView(finder.findRequiredView(source, R.id.addContactButton, "field 'mAddContactButton'"), R.id.addContactButton, "field 'mAddContactButton'");
    target.mBlockContactButton = finder.castView(finder.findRequiredView(source, R.id.blockContactButton, "field 'mBlockContactButton'"), R.id.blockContactButton, "field 'mBlockContactButton'");
    target.mUnblockContactButton = finder.castView(finder.findRequiredView(source, R.id.unblockContactButton, "field 'mUnblockContactButton'"), R.id.unblockContactButton, "field 'mUnblockContactButton'");
    target.mUnblockButtonContainer = finder.findRequiredView(source, R.id.unblockButtonContainer, "field 'mUnblockButtonContainer'");
  }

  @Override
  public void unbind(T target) {
    // Nulling every bound field drops the fragment's references to views that have been torn down,
    // so they can be garbage collected.
    target.mRecyclerView = null;
    target.mContactActionsView = null;
    target.mAddContactButton = null;
    target.mBlockContactButton = null;
    target.mUnblockContactButton = null;
    target.mUnblockButtonContainer = null;
  }
}
