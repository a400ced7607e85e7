/*
 * Portrait keypad screen where the user enters a PIN and submits it to PinLockerImpl. Digit
 * buttons append their label, delete trims one character and OK validates. The real value lives
 * only in mPin, while the TextView shows one mask character per entered character. A wrong PIN
 * shakes the view, and the end of that animation clears the entry. Back sends the cancel broadcast
 * so every BasePinLockActivity finishes as well.
 */
package com.brivirio.messenger.module.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.AnimationListenerAdapter;

public class PinActivity extends BasePinLockActivity {

    /**
     * Action of the local cancel broadcast; BasePinLockActivity registers a receiver for it.
     */
    public static final String ACTION_CANCEL = PinActivity.class.getSimpleName() + ".actionCancelled";

    @Bind(R.id.pinView)
    protected TextView mPinView;

    private final int MAX_PIN_LENGTH = 9;
    private final char PASSWORD_MASK_CHAR = '\u25CF';
    private String mPin = "";
    private Animation mShakeHorizontalAnimation;
    private Animation mShakeVerticalAnimation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pin);
        ButterKnife.bind(this);
        // The filter replaces every inserted character with the mask character, so setText(mPin)
        // shows dots while mPin keeps the digits. For example, "123" displays as three mask
        // characters.
        mPinView.setFilters(new InputFilter[]{ new InputFilter(){
            @Override
            public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                return source.toString().replaceAll(".", String.valueOf(PASSWORD_MASK_CHAR));
            }
        }});

        mShakeHorizontalAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_horizontal);
        mShakeVerticalAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_vertical);
        // Clearing happens on animation end, so the wrong entry stays visible while the view
        // shakes.
        mShakeHorizontalAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                mPin = "";
                updateView();
            }
        });
    }

    /**
     * Any view other than OK and delete is cast to Button, and its label text is the character
     * appended.
     */
    public void onClick(final View view) {
        if (view.getId() == R.id.btnOk) {
            validate();
        } else if (view.getId() == R.id.btnDelete) {
            removeLastChar();
        } else {
            addChar(((Button) view).getText().toString());
        }
    }

    private void validate() {
        // An empty entry is ignored, so pressing OK on an empty pad does nothing.
        if (mPin == null || mPin.isEmpty()) {
            return;
        }
        // unlock also sets the shared locker's unlocked flag, so the resume check that follows
        // does not reopen this screen.
        if (PinLockerImpl.getInstance(getApplicationContext()).unlock(mPin)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            mPinView.startAnimation(mShakeHorizontalAnimation);
        }
    }

    private void addChar(final String ch) {
        // Input stops at MAX_PIN_LENGTH characters; further presses are ignored.
        if (mPin.length() < MAX_PIN_LENGTH) {
            mPin += ch;
            updateView();
        }
    }

    private void removeLastChar() {
        if (mPin.isEmpty()) {
            return;
        }
        mPin = mPin.substring(0, mPin.length() - 1);
        updateView();
    }

    private void updateView() {
        mPinView.setText(mPin);
    }

    @Override
    public void onBackPressed() {
        // Cancels the whole locked flow: the broadcast finishes every registered
        // BasePinLockActivity, not just this screen.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent()
                        .setAction(ACTION_CANCEL)
                );
        finish();
    }
}
