/*
 * Copies an image named by a content URI in the launching intent into the profile-photos
 * directory. It then asks the media scanner to index the copy so it shows up in the gallery, shows
 * a success toast, and closes. The activity has no UI of its own, and every path through onCreate
 * ends in finish.
 */
package com.brivirio.messenger.module.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class SaveToGalleryActivity extends BaseActivity {
    public static final String ARG_KEY_SAVED_IMAGE_URI = "SaveToGalleryActivity.ARG_KEY_SAVED_IMAGE_URI";
    public static final int RESULT_SAVED_TO_GALLERY = 63;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // copy files
        if (getIntent().getExtras().containsKey(ARG_KEY_SAVED_IMAGE_URI)) {
            Uri savedImageUri = getIntent().getParcelableExtra(ARG_KEY_SAVED_IMAGE_URI);
            String imagesFolderPath = FileUtils.getDirectoryFor(FileUtils.DirectoryType.PROFILE_PHOTOS, true, FileUtils.IO.WRITE);
            File currentFile = new File(FileUtils.getRealPathFromURI(savedImageUri, this));
            // The copy keeps the source file's name, so a file with that name in the target
            // directory is the destination.
            File targetFile = new File(imagesFolderPath, currentFile.getName());
            try {
                FileUtils.copy(currentFile, targetFile);
                // run media scan

                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri imageUri = Uri.fromFile(targetFile);
                scanIntent.setData(imageUri);
                sendBroadcast(scanIntent);
                Toast.makeText(this, R.string.save_to_gallery_result_success, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
