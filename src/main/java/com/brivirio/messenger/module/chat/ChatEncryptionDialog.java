/*
 * Builds a plain informational dialog about encrypted chats, with a title, a description and a
 * single OK button, all given as string resources in the arguments. It adds no custom content and
 * passes no data back.
 */
package com.brivirio.messenger.module.chat;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class ChatEncryptionDialog extends AbstractDialogFragment {

    public static ChatEncryptionDialog newInstance(int requestCode) {
        ChatEncryptionDialog encryptionDialog = new ChatEncryptionDialog();
        Bundle bundle = new Bundle();

        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res", R.string.encrypted_chat);
        bundle.putInt("arg_key_dialog_subtitle_res", R.string.encrypted_chat_description);
        bundle.putInt("arg_key_button2_text_res", R.string.button_ok);

        encryptionDialog.setArguments(bundle);

        return encryptionDialog;
    }

    @Override
    protected View initContentView() {
        // Returning null means there is no custom content view beyond the title, subtitle and
        // button set in newInstance.
        return null;
    }

    @Override
    protected Bundle buildData(View contentView) {
        // There is nothing to report back, so no result bundle is built.
        return null;
    }

}
