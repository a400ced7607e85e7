/*
 * Generated ButterKnife binding for MentionAdapter.MarkMemberViewHolder: bind looks up the avatar,
 * short-name and full-name views in the row and casts each into the holder's matching field, and
 * unbind sets those same three fields back to null.
 */
package com.brivirio.messenger.module.chat.mention;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class MentionAdapter$MarkMemberViewHolder$$ViewBinder<T extends MentionAdapter.MarkMemberViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails the whole bind when an id is missing from the inflated row, so
        // the row layout must keep all three ids.
        view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
        target.avatar = (BrivirioCircleImageView) finder.castView(view, R.id.avatar, "field 'avatar'");
        view = finder.findRequiredView(source, R.id.contactShortName, "field 'shortName'");
        target.shortName = (TextView) finder.castView(view, R.id.contactShortName, "field 'shortName'");
        view = finder.findRequiredView(source, R.id.contactFullName, "field 'fullName'");
        target.fullName = (TextView) finder.castView(view, R.id.contactFullName, "field 'fullName'");
    }

    @Override
    public void unbind(T target) {
        target.avatar = null;
        target.shortName = null;
        target.fullName = null;
    }
}
