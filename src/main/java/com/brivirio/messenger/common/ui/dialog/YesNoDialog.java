/*
 * Builds a two-button question dialog on AbstractDialogFragment from its arguments. Every
 * newInstance overload puts the title and subtitle, as resource ids or as strings, into a bundle
 * and hands it to create. create adds the request code, the two button texts and the optional
 * parameter. When an answer is built, buildData copies that parameter from the arguments into the
 * bundle it returns.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;

import java.io.Serializable;

/**
 * Question with two answers. Button one is "no" and button two is "yes", so listeners treat
 * onButtonTwoClick as the confirmation. An optional serializable parameter is handed back to the
 * listener under {@link #ARG_KEY_SERIALIZABLE_PARAM} with either answer.
 */
public class YesNoDialog extends AbstractDialogFragment {
    public static final String ARG_KEY_SERIALIZABLE_PARAM = "ARG_KEY_SERIALIZABLE_PARAM";

    public static YesNoDialog newInstance(int titleRes, int subtitleRes, int requestCode) {
        // Uses the stock yes and no texts and passes no parameter.
        return newInstance(titleRes, subtitleRes, R.string.button_yes, R.string.button_no, requestCode, null);
    }

    public static YesNoDialog newInstance(int titleRes, int subtitleRes, int yesTextRes, int noTextRes,
                                          int requestCode, Serializable param) {
        Bundle args = new Bundle();
        // A zero resource id means no title or subtitle.
        if (titleRes != 0) args.putInt(ARG_KEY_DIALOG_TITLE_RES, titleRes);
        if (subtitleRes != 0) args.putInt(ARG_KEY_DIALOG_SUBTITLE_RES, subtitleRes);
        return create(args, yesTextRes, noTextRes, requestCode, param);
    }

    public static YesNoDialog newInstance(String title, String subtitle, int requestCode) {
        return newInstance(title, subtitle, requestCode, null);
    }

    public static YesNoDialog newInstance(String title, String subtitle, int requestCode, Serializable param) {
        Bundle args = new Bundle();
        // A null string is left out of the bundle, the string counterpart of a zero resource id.
        if (title != null) args.putString(ARG_KEY_DIALOG_TITLE, title);
        if (subtitle != null) args.putString(ARG_KEY_DIALOG_SUBTITLE, subtitle);
        return create(args, R.string.button_yes, R.string.button_no, requestCode, param);
    }

    private static YesNoDialog create(Bundle args, int yesTextRes, int noTextRes, int requestCode, Serializable param) {
        YesNoDialog dialog = new YesNoDialog();
        args.putInt(ARG_KEY_REQUEST_CODE, requestCode);
        // Button one gets the no text and button two the yes text; swapping these two lines would
        // reverse the meaning every listener gives to the buttons.
        args.putInt(ARG_KEY_BUTTON1_TEXT_RES, noTextRes);
        args.putInt(ARG_KEY_BUTTON2_TEXT_RES, yesTextRes);
        // Left out when null, so buildData finds nothing and the answer bundle stays empty.
        if (param != null) args.putSerializable(ARG_KEY_SERIALIZABLE_PARAM, param);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View initContentView() {
        return null;
    }

    @Override
    protected Bundle buildData(View view) {
        Bundle data = new Bundle();
        // Read from the arguments, which a recreated fragment keeps, so the parameter still
        // reaches the listener after a configuration change.
        Serializable param = getArguments().getSerializable(ARG_KEY_SERIALIZABLE_PARAM);
        if (param != null) data.putSerializable(ARG_KEY_SERIALIZABLE_PARAM, param);
        return data;
    }
}
