/*
 * Holds the thumbnail view for one avatar row in the contact avatar list.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class ContactAvatarViewHolder extends RecyclerView.ViewHolder{

  @Bind(R.id.thumb) SimpleDraweeView thumb;

  public ContactAvatarViewHolder(View itemView) {
    super(itemView);
    // Binding in the constructor means thumb is set before the adapter first binds data to this
    // holder.
    ButterKnife.bind(this, itemView);
  }
}
