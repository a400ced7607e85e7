/*
 * Shows a two-option dialog for the media gallery setting and returns the chosen MediaGalleryType.
 * newInstance packs the request code, the title resource and the current type into the arguments.
 * initContentView inflates the layout and wires both option rows, and onResume ticks the row that
 * matches the stored type. Checking a row closes the dialog with a bundle that holds the picked
 * type under ARG_KEY_MEDIA_GALLERY_TYPE. onResume reads the type from the arguments, so callers
 * must create the dialog through newInstance.
 */
package com.brivirio.messenger.module.settings.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.MediaGalleryType;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class MediaGalleryDialog extends AbstractDialogFragment {

    /**
     * Key for both the incoming current type in the arguments and the outgoing result bundle, so a
     * caller reads the choice back with the same constant.
     */
    public static final String ARG_KEY_MEDIA_GALLERY_TYPE = "arg_key_media_gallery_type";

    @SuppressWarnings("WeakerAccess")
    protected SettingsCompoundItemView mYesView;
    @SuppressWarnings("WeakerAccess")
    protected SettingsCompoundItemView mNoView;

    public static MediaGalleryDialog newInstance(MediaGalleryType mediaGalleryType, int requestCode) {
        MediaGalleryDialog mediaGalleryDialog = new MediaGalleryDialog();

        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.settings_media_galerie_option);
        args.putSerializable(ARG_KEY_MEDIA_GALLERY_TYPE, mediaGalleryType);

        mediaGalleryDialog.setArguments(args);
        return mediaGalleryDialog;
    }

    @Override
    protected Bundle buildData(View view) {
        // Every view id falls to default, so no view produces result data here; results leave only
        // through closeWithData in setupSelect.
        final int viewId = view.getId();
        switch (viewId) {
            default:
                return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MediaGalleryType mediaGalleryType = (MediaGalleryType) getArguments().getSerializable(ARG_KEY_MEDIA_GALLERY_TYPE);

        // Both rows are cleared first so that only the row for the stored type ends up checked;
        // any type other than ALWAYS or NEVER leaves both rows unchecked.
        mYesView.setChecked(false);
        mNoView.setChecked(false);

        switch (mediaGalleryType) {
            case ALWAYS:
                mYesView.setChecked(true);
                break;
            case NEVER:
                mNoView.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_dialog_media_type, null);

        mYesView = view.findViewById(R.id.downloadTypeYes);
        mNoView = view.findViewById(R.id.downloadTypeNo);

        // The yes row maps to ALWAYS and the no row to NEVER; onResume relies on the same pairing
        // when it restores the check mark.
        setupSelect(mYesView, MediaGalleryType.ALWAYS, mRequestCode);
        setupSelect(mNoView, MediaGalleryType.NEVER, mRequestCode);

        return view;
    }

    private void setupSelect(final SettingsCompoundItemView compoundItemView, final MediaGalleryType galleryType, final int requestCode) {

        // Checking an option closes the dialog with it; unchecking is undone so one option stays selected
        compoundItemView.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ARG_KEY_MEDIA_GALLERY_TYPE, galleryType);
                    closeWithData(bundle);
                } else {
                    compoundItemView.setChecked(true);
                }
            }
        });
    }
}
