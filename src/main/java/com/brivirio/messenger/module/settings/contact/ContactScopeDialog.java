/*
 * Lets the user choose who a setting applies to: everyone, only their contacts, or nobody. One
 * dialog class serves several settings, because the title and subtitle string resources and a
 * request code are passed in through newInstance. onCreateView inflates the layout, binds the
 * fields, sets the texts and attaches a listener to each option. onResume checks the option that
 * matches the stored scope. Checking an option reports the request code and scope to the host
 * activity through SelectCallback.onSelect, then dismisses the dialog.
 */
package com.brivirio.messenger.module.settings.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.ContactScope;
import com.brivirio.messenger.common.ui.BaseSettingsDialog;
import com.brivirio.messenger.common.ui.SelectCallback;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;

public class ContactScopeDialog extends BaseSettingsDialog {

    /**
     * The keys carry a package prefix and are private, so only newInstance and this class read or
     * write them.
     */
    private static final String ARG_TITLE = "com.brivirio.messenger.module.settings.TITLE";

    private static final String ARG_SUBTITLE = "com.brivirio.messenger.module.settings.SUBTITLE";

    private static final String ARG_CONTACT_SCOPE = "com.brivirio.messenger.module.settings.ARG_CONTACT_SCOPE";

    private static final String ARG_REQUEST_CODE = "com.brivirio.messenger.module.settings.ARG_REQUEST_CODE";

    /**
     * Filled by ContactScopeDialog$$ViewBinder during ButterKnife.bind in onCreateView, and null
     * before that call.
     */
    @Bind(R.id.dialogTitle)
    protected TextView mTitle;

    @Bind(R.id.dialogSubtitle)
    protected TextView mSubtitle;

    @Bind(R.id.contactScopeEach)
    protected SettingsCompoundItemView mEach;
    @Bind(R.id.contactScopeOnlyMy)
    protected SettingsCompoundItemView mOnlyMy;
    @Bind(R.id.contactScopeNobody)
    protected SettingsCompoundItemView mNobody;

    /**
     * title and subtitle are string resource ids passed to getString, so plain text cannot be
     * passed. The request code is handed back unchanged in onSelect, which lets one host tell
     * which setting the result belongs to.
     */
    public static ContactScopeDialog newInstance(int title, int subtitle, ContactScope contactScope, int requestCode) {
        ContactScopeDialog categoryChooseDialog = new ContactScopeDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_SUBTITLE, subtitle);
        args.putSerializable(ARG_CONTACT_SCOPE, contactScope);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        categoryChooseDialog.setArguments(args);
        return categoryChooseDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switching on a null scope throws NullPointerException, so newInstance must be given a
        // non-null scope.
        ContactScope contactScope = (ContactScope) getArguments().getSerializable(ARG_CONTACT_SCOPE);

        // All options are cleared before the stored one is checked, so at most one shows as
        // selected after each resume.
        mEach.setChecked(false);
        mOnlyMy.setChecked(false);
        mNobody.setChecked(false);

        switch (contactScope) {
            case EACH:
                mEach.setChecked(true);
                break;
            case ONLY_MY_CONTACTS:
                mOnlyMy.setChecked(true);
                break;
            case NOBODY:
                mNobody.setChecked(true);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_contact_scope, container, false);
        // Must run before the setText calls and setupSelect below, which dereference the bound
        // fields.
        ButterKnife.bind(this, view);

        Bundle args = getArguments();
        int title = args.getInt(ARG_TITLE);
        int subtitle = args.getInt(ARG_SUBTITLE);
        final int requestCode = args.getInt(ARG_REQUEST_CODE);

        mTitle.setText(getString(title));
        mSubtitle.setText(getString(subtitle));

        setupSelect(mEach, ContactScope.EACH, requestCode);
        setupSelect(mOnlyMy, ContactScope.ONLY_MY_CONTACTS, requestCode);
        setupSelect(mNobody, ContactScope.NOBODY, requestCode);

        return view;
    }

    private void setupSelect(final SettingsCompoundItemView compoundItemView, final ContactScope contactScope, final int requestCode) {
        compoundItemView.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The host activity must implement SelectCallback or this cast throws
                // ClassCastException. onSelect runs before dismiss, so the host receives the scope
                // while the dialog is still attached.
                if (isChecked) {
                    ((SelectCallback) getActivity()).onSelect(requestCode, contactScope);
                    dismiss();
                } else {
                    // the selected item can't be unchecked by tapping it again
                    compoundItemView.setChecked(true);
                }
            }
        });
    }
}
