/*
 * Sets or changes the app lock PIN through a dialog. newInstance asks PinLocker whether a PIN
 * already exists and stores the resulting mode in the arguments, together with the title, subtitle
 * and button text resources. initContentView reads that mode to hide the current-PIN field for a
 * first PIN. initCallbacks reads it again to decide what the OK button checks. In change mode the
 * typed current PIN must pass isCorrectPin first; in new mode the new PIN must also fit the
 * configured length range. On success the PIN is stored, the listener is notified and the dialog
 * closes.
 */
package com.brivirio.messenger.module.safety.pin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.module.lock.PinLocker;
import com.brivirio.messenger.module.lock.PinLockerImpl;

public class PinEditDialog extends AbstractDialogFragment {
    public static final int ACTION_TYPE_NEW = 1;
    public static final int ACTION_TYPE_CHANGE = 2;
    /**
     * Argument key holding ACTION_TYPE_NEW or ACTION_TYPE_CHANGE; it is written in newInstance and
     * read in both initContentView and initCallbacks.
     */
    public static final String ARG_KEY_ACTION_TYPE = "arg_key_action_type";

    private EditText mPinCurrentView;
    private EditText mPinNewView;
    private EditText mPinNewConfirmView;

    public static PinEditDialog newInstance(Context context, int requestCode) {
        PinEditDialog dialog = new PinEditDialog();
        Bundle bundle = new Bundle();
        // The mode is decided once, when the dialog is built, and is kept in the arguments, so the
        // dialog does not re-check whether a PIN exists later.
        int actionType = getActionType(context);
        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res",
                actionType == ACTION_TYPE_NEW ? R.string.tag_add_pin_dialog_title_new :
                        R.string.tag_add_pin_dialog_title_change);
        bundle.putInt("arg_key_dialog_subtitle_res",
                actionType == ACTION_TYPE_NEW ? R.string.tag_add_pin_dialog_subtitle_new :
                        R.string.tag_add_pin_dialog_subtitle_change);
        bundle.putInt("arg_key_button1_text_res", R.string.button_cancel);
        bundle.putInt("arg_key_button2_text_res", R.string.button_ok);
        bundle.putInt(ARG_KEY_ACTION_TYPE, actionType);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Returns ACTION_TYPE_CHANGE when a PIN lock is already set, otherwise ACTION_TYPE_NEW.
     */
    private static int getActionType(Context context) {
        PinLocker pinLocker = PinLockerImpl.getInstance(context);
        boolean hasPinLock = pinLocker.hasPinLock();
        return hasPinLock ? ACTION_TYPE_CHANGE : ACTION_TYPE_NEW;
    }

    @Override
    protected Bundle buildData(View v) {
        return null;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.content_dialog_add_edit, null);

        mPinCurrentView = (EditText) v.findViewById(R.id.pinCurrent);
        mPinNewView = (EditText) v.findViewById(R.id.pin);
        mPinNewConfirmView = (EditText) v.findViewById(R.id.pinConfirm);

        int actionType = getArguments().getInt(ARG_KEY_ACTION_TYPE);
        // In new mode there is no existing PIN to verify, so the current-PIN field is removed from
        // the layout rather than just hidden.
        mPinCurrentView.setVisibility(actionType == ACTION_TYPE_NEW ? View.GONE : View.VISIBLE);

        return v;
    }

    @Override
    protected void initCallbacks() {
        super.initCallbacks();

        // Declared final so the anonymous click listener below can capture it.
        final int actionType = getArguments().getInt(ARG_KEY_ACTION_TYPE);

        mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PinLocker pinLocker = PinLockerImpl.getInstance(getContext().getApplicationContext());
                if (actionType == ACTION_TYPE_NEW)
                    setNewPin(v, pinLocker, true);
                else {
                    // A wrong current PIN shows a toast, stores nothing and leaves the dialog open
                    // for another try.
                    boolean isCurrentPinCorrect = pinLocker.isCorrectPin(mPinCurrentView.getText().toString());
                    if (isCurrentPinCorrect)
                        setNewPin(v, pinLocker, false);
                    else
                        Toast.makeText(getContext(), R.string.pin_current_pin_incorrect, Toast.LENGTH_SHORT).show();
                }
            }

            // Saves the new PIN only when isNewPinCorrect passes, then reports to the listener
            // with the request code and buildData's result (null here) before dismissing; a failed
            // check shows a toast and keeps the dialog open.
            public void setNewPin(View v, PinLocker pinLocker, boolean validate) {
                boolean isNewPinCorrect = isNewPinCorrect(validate);
                if (isNewPinCorrect) {
                    pinLocker.setPin(mPinNewView.getText().toString());
                    mOnDialogButtonClickListener.onButtonTwoClick(mRequestCode, buildData(v));
                    PinEditDialog.this.dismiss();
                } else
                    Toast.makeText(getContext(), R.string.pin_new_pin_incorrect, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With validate true, the new PIN's length must lie between pin_code_min_length and
     * pin_code_max_length inclusive, and it must equal the confirmation. For example, if those
     * resources were 4 and 8, "1234"/"1234" passes, while "123"/"123" and "1234"/"1235" fail. With
     * validate false only equality is checked, so two matching empty fields also pass.
     */
    private boolean isNewPinCorrect(boolean validate) {
        if (validate)
            return mPinNewView.length() >= getResources().getInteger(R.integer.pin_code_min_length)
                    && mPinNewView.length() <= getResources().getInteger(R.integer.pin_code_max_length)
                    && mPinNewView.getText().toString().equals(mPinNewConfirmView.getText().toString());
        else
            return mPinNewView.getText().toString().equals(mPinNewConfirmView.getText().toString());
    }
}
