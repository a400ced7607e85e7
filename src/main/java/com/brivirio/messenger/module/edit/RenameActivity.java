/*
 * Shows a single-line EditText and an OK button, both built in code; the keyboard's Done action
 * and the button both call confirm. confirm trims the text. If anything is left, it returns the
 * text under the same extra key the name arrived on and finishes; otherwise it only puts focus
 * back on the field.
 */
package com.brivirio.messenger.module.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;

/**
 * Edits a name. Started with prepareFor and the current name; on confirm it finishes with
 * RESULT_OK and the trimmed new name, which getNameFrom reads. An empty name cannot be confirmed.
 * The screen is built in code.
 */
public class RenameActivity extends BaseActivity {

    /**
     * One key carries both the incoming name and the returned one, so prepareFor and getNameFrom
     * stay in step.
     */
    private static final String EXTRA_NAME = "com.brivirio.messenger.module.edit.EXTRA_NAME";

    private EditText mNameView;

    public static Intent prepareFor(Context context, String currentName) {
        Intent intent = new Intent(context, RenameActivity.class);
        intent.putExtra(EXTRA_NAME, currentName);
        return intent;
    }

    /**
     * The new name from the result, or null when there is none.
     */
    public static String getNameFrom(Intent data) {
        return data != null ? data.getStringExtra(EXTRA_NAME) : null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_title_rename);

        // 16 dp converted to pixels: at density 2.0, the padding and the button margin are 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mNameView = new EditText(this);
        mNameView.setSingleLine(true);
        mNameView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field is filled from the intent only on first creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(EXTRA_NAME);
            mNameView.setText(name);
            if (name != null) {
                // Puts the cursor after the last character; skipped when no name was passed.
                mNameView.setSelection(name.length());
            }
        }
        mNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks the Done action as handled; other actions fall through to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirm();
                    return true;
                }
                return false;
            }
        });
        root.addView(mNameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setText(R.string.button_ok);
        okButton.setOnClickListener(v -> confirm());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        root.addView(okButton, buttonParams);

        setContentView(root);
    }

    private void confirm() {
        // Because of the trim, a name of only spaces counts as empty, and " Draft " is returned as
        // "Draft".
        String name = mNameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            // Nothing to save; the field stays open.
            mNameView.requestFocus();
            return;
        }
        // setResult comes before finish, so the caller receives RESULT_OK together with the name.
        Intent data = new Intent();
        data.putExtra(EXTRA_NAME, name);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
