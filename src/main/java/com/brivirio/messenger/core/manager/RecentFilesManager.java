/*
 * Keeps file-picker state in settings: a saved list of FileHistory entries, the last chosen
 * directory, and a capped list of recently used file paths, each with a timestamp. Recent files
 * are cached in memory in a FilesList. When the cache is empty, they are parsed from one settings
 * string in which a path and its time are joined by ";" and entries are joined by "~". Entries
 * whose file no longer exists are dropped on each read. Every change that leaves the list
 * non-empty is written back through persist, and the list keeps at most 40 entries, one per path.
 */
package com.brivirio.messenger.core.manager;

import androidx.annotation.NonNull;

import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.attach.file.FileHistory;
import com.brivirio.messenger.module.attach.file.FileHistoryWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class RecentFilesManager extends BaseManager {

    /**
     * Entry separator in the stored string, for example "/a.txt;200~/b.txt;100" holds two entries.
     */
    private static final String FILE_DELIMITER = "~";
    private static final String TIME_DELIMITER = ";";

    /**
     * Cap enforced in FilesList.add by dropping whatever sits at index 40 after an insert.
     */
    private static final int MAX_RECENTS = 40;

    /**
     * An empty list doubles as "not loaded yet", so getRecentFiles parses the stored string again
     * whenever this is empty.
     */
    private FilesList mFileList = new FilesList(0);

    public RecentFilesManager(CoreService service) {
        super(service);
    }

    public void saveHistories(List<FileHistory> histories) {
        FileHistoryWrapper fileHistoryWrapper = new FileHistoryWrapper(histories);

        // The whole list is stored as one wrapped object under a single key, replacing any earlier
        // value.
        mSettingsHelperPref.setSetting("KEY_LAST_DIR_HISTORY", fileHistoryWrapper);
    }

    public List<FileHistory> getHistories() {
        // Settings.DEFAULT_LAST_DIR_HISTORY is returned when nothing has been saved yet.
        return mSettingsHelperPref.getSetting("KEY_LAST_DIR_HISTORY", Settings.DEFAULT_LAST_DIR_HISTORY).getItems();
    }

    public void saveLastDir(File folder) {
        // A null or non-directory argument stores an empty string, so getLastDir then returns ""
        // and not a stale path or a plain file.
        if(folder == null) {
            mSettingsHelperPref.setSetting("KEY_LAST_DIR", "");
            return;
        }

        if(!folder.isDirectory()) {
            mSettingsHelperPref.setSetting("KEY_LAST_DIR", "");
            return;
        }

        mSettingsHelperPref.setSetting("KEY_LAST_DIR", folder.getAbsolutePath());
    }

    public String getLastDir() {
        return mSettingsHelperPref.getSetting("KEY_LAST_DIR", "");
    }

    @NonNull
    public Collection<String> getRecentFiles() {
        // Only parses settings when the cache is empty; otherwise the in-memory list is used as
        // is.
        if(mFileList.size() == 0) {
            String recentFiles = mSettingsHelperPref.getSetting("KEY_RECENT_FILES", "");
            if (recentFiles.length() > 0) {

                StringTokenizer stringTokenizer = new StringTokenizer(recentFiles, FILE_DELIMITER);

                // countTokens gives the number of "~"-separated entries, used only as the starting
                // capacity.
                mFileList = new FilesList(stringTokenizer.countTokens());

                while (stringTokenizer.hasMoreTokens()) {
                    String filePathAndTime = stringTokenizer.nextToken();
                    // An entry needs exactly one ";" to be kept: "/a.txt;200" splits to two parts,
                    // while "/a.txt" or "/a;b.txt;200" give one or three parts and are skipped.
                    String[] arr = filePathAndTime.split(TIME_DELIMITER);

                    if(arr.length == 2) {
                        String filePath = arr[0];

                        File file = new File(filePath);

                        // Paths of files that no longer exist are not loaded at all.
                        if (file.exists()) {
                            long timeForFile = Long.parseLong(arr[1]);
                            // add removes any earlier entry with the same path and inserts at the
                            // front, so the load order is reversed; getFilesList sorts by time
                            // before returning.
                            mFileList.add(filePath, timeForFile);
                        }
                    }
                }
            } else {
                mFileList = new FilesList(0);
            }
        }

        // Runs on every call, including right after a fresh load, and ends with persist, so each
        // read rewrites the stored string.
        removeDeleted();
        return mFileList.getFilesList();
    }

    private void removeDeleted() {
        List<Data> deleted = new ArrayList<>();

        // Stale entries are collected first and removed in a second loop, because removing from
        // the list inside this for-each would throw ConcurrentModificationException.
        for (Data data : mFileList) {
            final File file = new File(data.filePath);

            if(!file.exists()) {
                deleted.add(data);
            }
        }

        for (Data data : deleted) {
            remove(data);
        }

        persist();
    }

    /**
     * Data does not override equals, so this removes only the same instance held in the list. It
     * does not persist.
     */
    public void remove(Data data) {
        mFileList.remove(data);
    }

    /**
     * Stamps the path with the current time, which moves an existing path to the newest position.
     */
    public void addFilePath(String filePath) {
        mFileList.add(filePath);

        persist();
    }

    public void addFilePaths(List<String> filePaths) {
        // Each path gets its own currentTimeMillis. Paths added in the same millisecond share a
        // timestamp, so their order after sorting depends on the sort's stability.
        for (String path : filePaths) {
            mFileList.add(path);
        }

        persist();
    }

    /**
     * An empty list writes nothing, so the stored string keeps its previous value.
     */
    public void persist() {
        if (mFileList.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Data data : mFileList) {
                stringBuilder.append(data.filePath);
                stringBuilder.append(TIME_DELIMITER);
                stringBuilder.append(data.timestamp);
                stringBuilder.append(FILE_DELIMITER);
            }
            // Drops the trailing "~" left by the loop: "/a.txt;200~/b.txt;100~" becomes
            // "/a.txt;200~/b.txt;100".
            stringBuilder.setLength(stringBuilder.length() - 1);

            mSettingsHelperPref.setSetting("KEY_RECENT_FILES", stringBuilder.toString());
        }
    }

    @Override
    public void allManagersCreated() {

    }

    /**
     * One recent-file entry: an absolute path and the time in milliseconds that getFilesList sorts
     * by.
     */
    public static class Data {
        final String filePath;
        final long timestamp;

        public Data(String filePath, long timestamp) {
            this.filePath = filePath;
            this.timestamp = timestamp;
        }
    }

    static class FilesList implements Iterable<Data> {

        @NonNull
        private final List<Data> filesList;
        // newest first
        static final Comparator<Data> COMPARATOR = new Comparator<Data>() {
            // Compares o2 against o1 to give descending order. Long.compareTo avoids the overflow
            // that subtracting two large timestamps could cause.
            @Override
            public int compare(Data o1, Data o2) {
                return Long.valueOf(o2.timestamp).compareTo(o1.timestamp);
            }
        };

        FilesList(int capacity) {
            filesList = new ArrayList<>(capacity);
        }

        void add(String filePath) {
            final long timestamp = System.currentTimeMillis();
            add(filePath, timestamp);
        }

        /**
         * Keeps paths unique and caps the size. For example, with 40 entries and a new path, the
         * new entry goes to index 0 and the one pushed to index 40 is removed. That is the last in
         * list order, not necessarily the oldest timestamp.
         */
        void add(String filePath, long timestamp) {
            Iterator<Data> iterator = filesList.iterator();

            while (iterator.hasNext()) {
                Data temp = iterator.next();

                if(temp.filePath.equals(filePath)) {
                    iterator.remove();
                }
            }

            filesList.add(0, new Data(filePath, timestamp));

            if(filesList.size() > MAX_RECENTS) {
                filesList.remove(MAX_RECENTS);
            }
        }

        /**
         * Stops at the first match; since add keeps paths unique, there is at most one.
         */
        void remove(String filePath) {
            Iterator<Data> iterator = filesList.iterator();

            Data target = null;
            while (iterator.hasNext()) {
                Data temp = iterator.next();

                if(filePath.equals(temp.filePath)) {
                    target = temp;
                    break;
                }
            }

            if (target != null) {
                filesList.remove(target);
            }
        }

        void remove(Data target) {
            filesList.remove(target);
        }

        Collection<String> getFilesList() {
            // Sorts the backing list in place, so later iteration, including persist, also sees
            // newest first.
            Collections.sort(filesList, COMPARATOR);

            // Returns a new collection of paths, so callers cannot change the internal list
            // through it.
            Collection<String> collection = new ArrayList<>(filesList.size());
            for (Data data : filesList) {
                collection.add(data.filePath);
            }

            return collection;
        }

        int size() {
            return filesList.size();
        }

        @Override
        public Iterator<Data> iterator() {
            // Returns the live list's iterator; calling remove on it changes this list.
            return filesList.iterator();
        }
    }
}
