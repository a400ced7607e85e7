/*
 * Builds a message dialog on AbstractDialogFragment purely through arguments: a request code, an
 * optional title and subtitle as resource ids, and the ok text as button one. It adds no content
 * view of its own and returns an empty data bundle when answered.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;

/**
 * Message with a single "ok" button, shown as button one.
 */
public class OkDialog extends AbstractDialogFragment {

    /**
     * A zero title or subtitle resource id hides that line.
     */
    public static OkDialog newInstance(int titleRes, int subtitleRes, int requestCode) {
        OkDialog dialog = new OkDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_REQUEST_CODE, requestCode);
        if (titleRes != 0) args.putInt(ARG_KEY_DIALOG_TITLE_RES, titleRes);
        if (subtitleRes != 0) args.putInt(ARG_KEY_DIALOG_SUBTITLE_RES, subtitleRes);
        // Only button one gets a text; no text for button two is stored.
        args.putInt(ARG_KEY_BUTTON1_TEXT_RES, R.string.button_ok);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View initContentView() {
        return null;
    }

    @Override
    protected Bundle buildData(View view) {
        return new Bundle();
    }
}
