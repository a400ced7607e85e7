/*
 * Lets the user choose one of three auto-download policies: always, never or Wi-Fi only.
 * newInstance stores the request code, the title resource and the current policy in the arguments.
 * initContentView inflates the three option rows and attaches a listener to each. onResume clears
 * all three rows and checks the one that matches the stored policy. Checking a row closes the
 * dialog through closeWithData with a bundle holding that row's policy under
 * ARG_KEY_AUTO_DOWNLOAD_TYPE.
 */
package com.brivirio.messenger.module.settings.autodownload;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.DownloadType;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class AutoDownloadDialog extends AbstractDialogFragment {

    /**
     * Serves two purposes: it carries the current policy in the arguments and the chosen policy in
     * the result bundle.
     */
    public static final String ARG_KEY_AUTO_DOWNLOAD_TYPE = "arg_key_auto_download_type";

    protected SettingsCompoundItemView mYesView;
    protected SettingsCompoundItemView mNoView;
    protected SettingsCompoundItemView mWiFiView;

    public static AutoDownloadDialog newInstance(DownloadType downloadType, int requestCode) {

        AutoDownloadDialog dialog = new AutoDownloadDialog();

        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.auto_download_dialog_title);
        args.putSerializable(ARG_KEY_AUTO_DOWNLOAD_TYPE, downloadType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected Bundle buildData(View view) {
        // The switch has no cases, so this returns null for every view; the result reaches the
        // caller only through closeWithData in the row listeners.
        Bundle result = null;
        switch (view.getId()) {
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switching on a null enum throws NullPointerException, so newInstance must be given a
        // non-null policy.
        DownloadType downloadType = (DownloadType) getArguments().getSerializable(ARG_KEY_AUTO_DOWNLOAD_TYPE);

        // All three rows are cleared before the matching one is checked, so after each resume at
        // most one row shows as selected.
        mYesView.setChecked(false);
        mNoView.setChecked(false);
        mWiFiView.setChecked(false);

        switch (downloadType) {
            case ALWAYS:
                mYesView.setChecked(true);
                break;
            case NEVER:
                mNoView.setChecked(true);
                break;
            case ONLY_WIFI:
                mWiFiView.setChecked(true);
                break;
        }
    }

    @Override
    protected View initContentView() {

        // Inflated without a parent view; the returned view is handed back to the caller of
        // initContentView.
        final View contentView = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.content_dialog_auto_download, null);

        mYesView = (SettingsCompoundItemView) contentView.findViewById(R.id.downloadTypeYes);
        mNoView = (SettingsCompoundItemView) contentView.findViewById(R.id.downloadTypeNo);
        mWiFiView = (SettingsCompoundItemView) contentView.findViewById(R.id.downloadTypeJustWiFI);

        setupSelect(mYesView, DownloadType.ALWAYS, mRequestCode);
        setupSelect(mNoView, DownloadType.NEVER, mRequestCode);
        setupSelect(mWiFiView, DownloadType.ONLY_WIFI, mRequestCode);

        return contentView;
    }

    private void setupSelect(final SettingsCompoundItemView compoundItemView, final DownloadType downloadType, int requestCode) {
        compoundItemView.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A check builds a bundle with this row's policy, for example ONLY_WIFI for the
                // Wi-Fi row, and closes the dialog with it.
                if (isChecked) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ARG_KEY_AUTO_DOWNLOAD_TYPE, downloadType);
                    closeWithData(bundle);
                } else {
                    // the selected item can't be unchecked by tapping it again
                    compoundItemView.setChecked(true);
                }
            }
        });
    }
}
