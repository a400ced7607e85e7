/*
 * Binds the helper's OK button and topic-name field from a view tree. bind looks each view up by
 * id, stores it in the target's field and sends debounced clicks on the OK button to onOkClick.
 * unbind clears both fields so the target no longer holds the views.
 */
package com.brivirio.messenger.module.bubbble;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BubbleEditNavMenuHelper$$ViewBinder<T extends BubbleEditNavMenuHelper> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        view = finder.findRequiredView(source, R.id.okButton, "field 'mOkButton' and method 'onOkClick'");
        target.mOkButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOkClick();
            }
        });

        view = finder.findRequiredView(source, R.id.topicName, "field 'mTopicNameView'");
        target.mTopicNameView = finder.castView(view, R.id.topicName, "field 'mTopicNameView'");
    }

    @Override
    public void unbind(T helper) {
        helper.mOkButton = null;
        helper.mTopicNameView = null;
    }
}
