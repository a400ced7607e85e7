/*
 * Hosts the file picker screen and returns the chosen files to the caller as an activity result.
 * onCreate adds a FilePickerFragment, or finds the one restored after recreation, and registers
 * itself as the fragment's listener. Back presses go to the fragment first. Picked paths are saved
 * as recent files, turned into DocumentInfo entries and returned in an extra that getDocuments
 * reads back.
 */
package com.brivirio.messenger.module.attach.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.DocumentInfo;
import com.brivirio.messenger.common.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends BaseActivity implements FilePickerFragment.FilePickerListener {
    private static final String EXTRA_DOCUMENT_INFO = "extra_document_info";

    private static final String TAG_FILE_PICKED_FRAGMENT = "TAG_FILE_PICKED_FRAGMENT";

    private FilePickerFragment mFilePickerFragment;

    public static Intent prepareIntent(Context context) {
        return new Intent(context, FilePickerActivity.class);
    }

    public static List<DocumentInfo> getDocuments(Intent data) {
        // This is an unchecked cast of the ArrayList built in onFilesPicked. An intent without the
        // extra gives null.
        return (List<DocumentInfo>) data.getSerializableExtra(EXTRA_DOCUMENT_INFO);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_picker);

        initActionBar(true);

        ButterKnife.bind(this);

        setTitle(R.string.title_documents);

        if (savedInstanceState == null) {
            mFilePickerFragment = new FilePickerFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mFilePickerFragment, TAG_FILE_PICKED_FRAGMENT)
                    .commit();
        } else {
            // After recreation the fragment manager has already re-added the fragment, so it is
            // found by its tag. The listener is set again below because the restored instance
            // starts without one.
            mFilePickerFragment = (FilePickerFragment) getSupportFragmentManager().findFragmentByTag(TAG_FILE_PICKED_FRAGMENT);
        }

        mFilePickerFragment.setFilePickerListener(this);
    }

    @Override
    public void onBackPressed() {
        // The fragment returns false when it used the press to go back one folder, and only true
        // lets the activity close.
        if (mFilePickerFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        // An empty or null title, as at the root listing, falls back to the default documents
        // title.
        if (TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(R.string.title_documents);
        } else {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onFilesPicked(List<String> filePaths) {
        getCoreService().getRecentFilesManager().addFilePaths(filePaths);

        ArrayList<DocumentInfo> documentInfoList = new ArrayList<>();
        for (String filePath : filePaths) {
            File file = new File(filePath);
            // Each path becomes a file URI with the file's current size and modification time, and
            // the first argument is left null.
            documentInfoList.add(new DocumentInfo(null, filePath, Uri.fromFile(file).toString(), file.length(), file.lastModified()));
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_DOCUMENT_INFO, documentInfoList);
        setResult(RESULT_OK, data);
        finish();
    }
}
