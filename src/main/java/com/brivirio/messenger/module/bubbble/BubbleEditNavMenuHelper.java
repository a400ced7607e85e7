/*
 * Base for a hiding menu that holds a topic-name field and an OK button. The constructor sets up
 * HideMenuHelper and then binds both views through ButterKnife, so subclasses only supply
 * onOkClick and can read the views or toggle the button.
 */
package com.brivirio.messenger.module.bubbble;

import android.view.View;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.HideMenuHelper;

public abstract class BubbleEditNavMenuHelper extends HideMenuHelper {
    @Bind(R.id.topicName) EditText mTopicNameView;
    @Bind(R.id.okButton) View      mOkButton;

    public BubbleEditNavMenuHelper(View rootView) {
        super(rootView);
        ButterKnife.bind(this, rootView);
    }

    @OnClick(R.id.okButton)
    public abstract void onOkClick();

    public EditText getTopicNameView() {
        return mTopicNameView;
    }

    public View getOkButton() {
        return mOkButton;
    }

    public void setOkEnable(boolean enabled) {
        mOkButton.setEnabled(enabled);
    }
}
