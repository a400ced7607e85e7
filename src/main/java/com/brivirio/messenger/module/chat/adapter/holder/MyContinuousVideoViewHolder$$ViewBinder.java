/*
 * ButterKnife binder that, after the MyVideoViewHolder binder runs, sets the player container and
 * background overlay views, and clears both after the parent unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MyContinuousVideoViewHolder$$ViewBinder<T extends MyContinuousVideoViewHolder> extends MyVideoViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);
        // These are required lookups: if the layout lacks either id, findRequiredView throws an
        // error naming the field, so this holder needs a layout that has both.
        target.mPlayerContainer = finder.castView(finder.findRequiredView(source, R.id.playerContainer, "field 'mPlayerContainer'"), R.id.playerContainer, "field 'mPlayerContainer'");
        target.mBgOverlayContainer = finder.findRequiredView(source, R.id.bgOverlayContainer, "field 'mBgOverlayContainer'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.mPlayerContainer = null;
        target.mBgOverlayContainer = null;
    }
}
