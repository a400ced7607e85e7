/*
 * Lets the user browse device storage and pick one file with a tap, or several through a
 * contextual action mode. fillRootDir builds the root listing (a Storage entry plus recent files),
 * and fillDir builds a folder's sorted contents headed by a ".." row, both pushed into a
 * FileAdapter that shares this fragment's selection list. Entering a folder pushes a FileHistory
 * holding the previous folder, title and scroll position, which the ".." row and the back key pop
 * again. The folder and history are saved in onStop and restored in onViewCreated, and picked
 * paths leave through FilePickerListener.
 */
package com.brivirio.messenger.module.attach.file;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerFragment extends BaseFragment implements FileItemListener, ActionMode.Callback {
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 5;

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;

    /**
     * Null while the root listing is shown. fillDir sets it only once a folder is accepted.
     */
    private File mCurrentDir = null;
    /**
     * Stack of folders left behind, newest last. Each entry brings back the folder, the title and
     * the first visible position.
     */
    private List<FileHistory> mHistories = new ArrayList<>();
    private String mTitle;

    private FileAdapter mAdapter;

    /**
     * The adapter reads this same list object, so toggling entries here and calling
     * notifyDataSetChanged redraws the check marks.
     */
    private List<FileItem> mSelectedItems = new ArrayList<>();

    private ActionMode mActionMode;

    private FileWindowCallbackDelegate mFileWindowCallbackDelegate;

    private FilePickerListener mFilePickerListener;

    public void setFilePickerListener(FilePickerListener filePickerListener) {
        mFilePickerListener = filePickerListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_picker, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.menu_file_pick, menu);

        Window window = getActivity().getWindow();
        // The window callback stays wrapped while the action mode lives. The wrapper keeps the
        // previous callback so that onDestroyActionMode can put it back.
        mFileWindowCallbackDelegate = new FileWindowCallbackDelegate(window.getCallback(), (FilePickerActivity) getActivity());
        window.setCallback(mFileWindowCallbackDelegate);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_done:
                List<String> filePaths = new ArrayList<>();
                for (FileItem selectedItem : mSelectedItems) {
                    filePaths.add(selectedItem.getFile().getAbsolutePath());
                }
                mFilePickerListener.onFilesPicked(new ArrayList<>(filePaths));
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onStop() {
        // Saves the folder and history each time the screen leaves view, for the next
        // onViewCreated to restore. At the root listing the saved folder is null.
        saveCurrentDir();
        saveHistories();
        super.onStop();
    }

    private void saveCurrentDir() {
        getCoreService().getRecentFilesManager().saveLastDir(mCurrentDir);
    }

    private void saveHistories() {
        getCoreService().getRecentFilesManager().saveHistories(mHistories);
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs whenever the mode ends, including when the last file is unchecked. Clearing the
        // shared list and redrawing removes every check mark.
        mSelectedItems.clear();
        mAdapter.setMultiChoiceMode(false);
        mAdapter.notifyDataSetChanged();

        Window.Callback windowCallback = mFileWindowCallbackDelegate.getCallback();
        if (windowCallback != null) {
            getActivity().getWindow().setCallback(windowCallback);
        }
    }

    private void updateToolBarTitle(String title) {
        logger.debug("updateToolBarTitle {}", title);
        mFilePickerListener.setToolbarTitle(title);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new FileAdapter(new ArrayList<>());
        mAdapter.setFileItemListener(this);
        mAdapter.setSelectedItems(mSelectedItems);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        if (PermissionUtil.isCanReadStorage(getContext())) {
            String currentDir = getCoreService().getRecentFilesManager().getLastDir();
            try {
                // If no folder was saved, new File on a null path throws and the catch shows the
                // root listing. A saved path that is no longer a directory shows the root listing
                // too.
                File file = new File(currentDir);
                if (!file.isDirectory()) {
                    fillRootDir();
                } else {
                    fillDir(file);
                    // History is loaded only when the saved folder itself was restored, so ".."
                    // and back retrace the saved path. The title comes from the folder's name
                    // because mTitle is not saved.
                    mHistories = getCoreService().getRecentFilesManager().getHistories();
                    if (mCurrentDir != null) {
                        updateToolBarTitle(mCurrentDir.getName());
                    }
                }
            } catch (Exception e) {
                fillRootDir();
            }
        } else {
            PermissionUtil.requestPermissionForReadFromStorage(this, REQUEST_CODE_PERMISSION_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_STORAGE:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    fillRootDir();
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void fillRootDir() {
        mCurrentDir = null;
        mAdapter.clear();
        FileItem internal = new FileItem();
        internal.setTitle("Storage");
        internal.setIcon(R.drawable.ic_folder_vector);
        internal.setSubTitle("");
        // The Storage row carries a real directory, so tapping it opens that folder through
        // onFileItemClick.
        internal.setFile(Environment.getExternalStorageDirectory());

        List<Object> items = new ArrayList<>();
        items.add(internal);

        // Recent files follow a "recent" header string, which the adapter draws as a header row.
        // With no recent files only the Storage row is shown.
        Collection<String> filePaths = getCoreService().getRecentFilesManager().getRecentFiles();
        if (!filePaths.isEmpty()) {
            items.add(getString(R.string.recent));
            List<File> files = new ArrayList<>();
            for (String filePath : filePaths) {
                files.add(new File(filePath));
            }

            List<FileItem> fileItems = new ArrayList<>();
            for (File file : files) {
                FileItem item = fillFileItem(file);
                fileItems.add(item);
            }
            items.addAll(fileItems);
        }

        mAdapter.clearAndAddItems(items);
    }

    private boolean fillDir(File f) {
        // For an unreadable folder, && binds tighter than || in the test below. That makes it an
        // error when the path lies outside all three storage prefixes, or whenever storage is
        // "mounted" or "mounted_ro". For example, "/sdcard/Music" with storage in another state
        // passes and is listed as empty.
        if (!f.canRead()) {
            // An unreadable directory on unmounted external storage is shown as an empty list
            if (!f.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().toString())
                    && !f.getAbsolutePath().startsWith("/sdcard")
                    && !f.getAbsolutePath().startsWith("/mnt/sdcard")
                    || Environment.getExternalStorageState().equals("mounted")
                    || Environment.getExternalStorageState().equals("mounted_ro")) {
                showErrorDialog("Access Denied");
                return false;
            }
            mCurrentDir = f;
            mAdapter.clear();
            return true;
        }

        File[] files;
        try {
            files = f.listFiles();
        } catch (Exception e) {
            showErrorDialog(e.getLocalizedMessage());
            return false;
        }
        // listFiles gives null on an I/O failure or for a path that is not a directory. Both cases
        // show an error and return false, leaving mCurrentDir and the list as they were.
        if (files == null) {
            showErrorDialog("Unknown Error");
            return false;
        }
        mCurrentDir = f;
        mAdapter.clear();

        // Folders sort before files, then names compare ignoring case, so [b.txt, Docs/, a.txt]
        // becomes [Docs/, a.txt, b.txt].
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File file1, File file2) {
                if (file1.isDirectory() != file2.isDirectory()) {
                    return file1.isDirectory() ? -1 : 1;
                }
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        });

        for (File file : files) {
            if (!file.getName().startsWith(".")) {
                FileItem item = fillFileItem(file);
                mAdapter.getData().add(item);
            }
        }

        // The ".." row has no file, which onFileItemClick treats as going back one level. It is
        // inserted at index 0 after sorting, so it heads the list.
        FileItem item = new FileItem();
        item.setTitle("..");
        item.setSubTitle("Folder");
        item.setIcon(R.drawable.ic_folder_vector);
        item.setFile(null);
        mAdapter.getData().add(0, item);
        mAdapter.notifyDataSetChanged();

        return true;
    }

    private FileItem fillFileItem(File file) {
        FileItem item = new FileItem();
        item.setTitle(file.getName());
        item.setFile(file);
        if (file.isDirectory()) {
            item.setIcon(R.drawable.ic_folder_vector);
            item.setSubTitle("Folder");
        } else {
            String fileName = file.getName();
            // The extension is the text after the last dot, so "report.final.pdf" gives "pdf",
            // while a name with no dot gives "?".
            String[] s = fileName.split("\\.");
            String extension = "?";
            if (s.length > 1) {
                extension = s[s.length - 1];
            }
            item.setExtension(extension);
            item.setSubTitle(FileUtils.formatFileSize(file.length()));
            String lowerCaseFileName = fileName.toLowerCase();
            // Only these image endings get a thumbnail path, and the adapter loads it in place of
            // the extension badge.
            if (lowerCaseFileName.endsWith(".jpg") || lowerCaseFileName.endsWith(".png") ||
                    lowerCaseFileName.endsWith(".gif") || lowerCaseFileName.endsWith(".jpeg")) {
                item.setThumb(file.getAbsolutePath());
            }
        }

        return item;
    }

    @Override
    public void onFileItemClick(FileItem item) {
        File file = item.getFile();
        // A null file is the ".." row: the last history entry is popped and its folder is shown,
        // or the root listing when the entry stored no folder.
        if (file == null) {
            try {
                FileHistory his = mHistories.remove(mHistories.size() - 1);
                updateToolBarTitle(his.getTitle());
                if (his.getDiretory() != null) {
                    fillDir(his.getDiretory());
                } else {
                    fillRootDir();
                }
                mRecyclerView.scrollToPosition(his.getPosition());
            } catch (Exception e) {
                // With the history empty, remove(-1) throws and control lands here, so ".." at the
                // top level redraws the root listing.
                fillRootDir();
            }
        } else if (file.isDirectory()) {
            FileHistory his = new FileHistory();
            // The entry is built before leaving, so it records the folder, title and scroll
            // position being left.
            his.setPosition(((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());
            his.setDiretory(mCurrentDir);
            his.setTitle(mTitle);
            updateToolBarTitle(mTitle);

            // When the folder cannot be opened, the entry is dropped and the user stays where they
            // were.
            if (!fillDir(file)) {
                return;
            }

            mHistories.add(his);

            mTitle = item.getTitle();
            updateToolBarTitle(mTitle);
            mRecyclerView.getLayoutManager().scrollToPosition(0);
        } else if (file.canRead()) {
            // An empty file is not picked, so the tap does nothing.
            if (file.length() == 0) {
                return;
            }

            mFilePickerListener.onFilesPicked(Collections.singletonList(file.getAbsolutePath()));
        } else {
            showErrorDialog("Unable to read file");
        }
    }

    @Override
    public void onFileItemLongClick(FileItem item) {
        // A long press starts selection only on a non-empty regular file, and only when selection
        // is not already running.
        if (mAdapter.isMultiChoiceModeEnabled()) {
            return;
        }

        if (item.getFile() == null) {
            return;
        }

        if (item.getFile().isDirectory()) {
            return;
        }

        if (item.getFile().length() <= 0) {
            return;
        }

        // The action mode must exist before onFileItemChecked runs, because that method sets the
        // mode's title or finishes it.
        mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(this);
        mAdapter.setMultiChoiceMode(true);

        onFileItemChecked(item);
    }

    @Override
    public void onFileItemChecked(FileItem item) {
        // While selecting, folders and the ".." row still navigate, and only files are toggled.
        if (item.getFile() == null) {
            onFileItemClick(item);
            return;
        }

        if (!item.getFile().exists()) {
            return;
        }

        if (item.getFile().isDirectory()) {
            onFileItemClick(item);
            return;
        }

        if (item.getFile().length() <= 0) {
            return;
        }

        if (mSelectedItems.contains(item)) {
            mSelectedItems.remove(item);
        } else {
            mSelectedItems.add(item);
        }

        mAdapter.notifyDataSetChanged();

        // The mode title shows the count, such as "3" for three checked files. Unchecking the last
        // one finishes the mode, and onDestroyActionMode then clears the selection.
        if (mSelectedItems.size() > 0) {
            mActionMode.setTitle(String.valueOf(mSelectedItems.size()));
        } else {
            mActionMode.finish();
        }
    }

    public void showErrorDialog(String message) {
        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public boolean onBackPressed() {
        // Returns false after going back one folder, which consumes the press. Returning true
        // means no history is left and the host may close.
        if (mHistories.size() > 0) {
            FileHistory his = mHistories.remove(mHistories.size() - 1);
            mTitle = his.getTitle();
            updateToolBarTitle(mTitle);
            if (his.getDiretory() != null) {
                fillDir(his.getDiretory());
            } else {
                fillRootDir();
            }
            mRecyclerView.scrollToPosition(his.getPosition());
            return false;
        }

        return true;
    }

    public interface FilePickerListener {
        void onFilesPicked(List<String> filePaths);

        void setToolbarTitle(String title);
    }
}
