/*
 * First step of creating a broadcast. The continue button is enabled only while the trimmed name
 * reaches the configured minimum length. Continue opens the multi-select contact picker. On an OK
 * result, the selected contacts and the name go to createBroadcast, an analytics action is sent,
 * and the new broadcast's chat opens in place of this screen.
 */
package com.brivirio.messenger.module.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class BroadcastCreateActivity extends BaseActivity {

    @Bind(R.id.broadcastName)
    protected TextInputLayout mBroadcastName;
    @Bind(R.id.continueButton)
    protected Button mContinueButton;
    @Bind(R.id.broadcast_create_container)
    protected ViewGroup mBroadcastContainer;
    @Bind(R.id.broadcast_create_linear_layout)
    protected ViewGroup mBroadcastLinearLayout;
    /**
     * Tags the picker request so that onActivityResult can recognise its result.
     */
    private static final int REQUEST_SELECT_CONTACTS = 17;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_create);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_broadcast_create);

        final int minGroupNameLength = getResources().getInteger(R.integer.broadcast_name_min_length);
        // The button starts disabled because the watcher only reacts to later text changes.
        mContinueButton.setEnabled(false);

        mBroadcastName.getEditText().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                String name = editable.toString();
                // If the minimum were 3, the input " ab " trims to "ab" with length 2 and leaves
                // the button disabled, while "abc" enables it. Blank input always stays disabled.
                boolean isValid = !StringUtils.isBlank(name) && name.trim().length() >= minGroupNameLength;
                mContinueButton.setEnabled(isValid);
            }

        });

        StyleUtils styleUtils = StyleUtils.getInstance();
        // The padding resource depends on the design type, and the same pixel value is applied to
        // all four sides of both layouts.
        int id = styleUtils.getPaddingResForGroupAndBroadcastActivity(getDesignType());
        int padding = getResources().getDimensionPixelSize(id);
        mBroadcastContainer.setPadding(padding, padding, padding, padding);
        mBroadcastLinearLayout.setPadding(padding, padding, padding, padding);
    }

    @OnClick(R.id.continueButton)
    protected void onContinueClick() {
        Intent intent = ContactsActivity.prepareForMultiSelect(this);
        ContactsActivity.showOnlyBobConContacts(intent);
        startActivityForResult(intent, REQUEST_SELECT_CONTACTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_CONTACTS) {
            // The picker returns an untyped List under contact_result, which is passed unchanged
            // to createBroadcast.
            List selectedContactIds = (List) intent.getSerializableExtra("contact_result");
            // The name is passed as typed, including any spaces that the validator trimmed away.
            Bubble broadcast = getCoreService().getBubbleManager().createBroadcast(selectedContactIds, mBroadcastName.getEditText().getText().toString());

            getAnalyticsManager().sendAction("Broadcast created");

            startActivity(BaseChatActivity.prepareFor(this, broadcast.getId()));
            // Finishing removes this screen, so going back from the new chat does not return here.
            finish();
        } else {
            // Any other result is handled by the superclass.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
