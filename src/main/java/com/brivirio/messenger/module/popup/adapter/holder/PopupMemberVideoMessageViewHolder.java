/*
 * Media view holder whose only added behaviour is naming the views to animate in a transition.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

import java.util.Collections;
import java.util.List;

public class PopupMemberVideoMessageViewHolder extends PopupMemberMediaViewHolder {


    public PopupMemberVideoMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public List<View> getViewsForTransition() {
        // The inherited image view is the sole transition view, and the returned list cannot be
        // modified.
        return Collections.singletonList(imageView);
    }
}
