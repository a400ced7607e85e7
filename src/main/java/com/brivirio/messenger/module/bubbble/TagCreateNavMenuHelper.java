/*
 * Base for a hiding menu with a tag-name field and an OK button, bound through ButterKnife after
 * HideMenuHelper is set up. Subclasses implement onOkClick, and callers can toggle the button or
 * cap the field's length.
 */
package com.brivirio.messenger.module.bubbble;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.IntegerRes;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.HideMenuHelper;

public abstract class TagCreateNavMenuHelper extends HideMenuHelper {
    @Bind(R.id.tagName) EditText mTagNameView;
    @Bind(R.id.okButton) View mOkButton;

    public TagCreateNavMenuHelper(View rootView) {
        super(rootView);
        ButterKnife.bind(this, rootView);
    }

    @OnClick(R.id.okButton)
    public abstract void onOkClick();

    public EditText getTagNameView() {
        return mTagNameView;
    }

    public View getOkButton() {
        return mOkButton;
    }

    public void setOkEnable(boolean enabled) {
        mOkButton.setEnabled(enabled);
    }

    /**
     * The argument is an integer resource id, not the length itself, and it is resolved through
     * the field's resources. The new filter array replaces any filters already set on the field.
     */
    public void setTagNameLength(@IntegerRes int maxLength) {
        mTagNameView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(mTagNameView.getResources().getInteger(maxLength))});
    }
}
