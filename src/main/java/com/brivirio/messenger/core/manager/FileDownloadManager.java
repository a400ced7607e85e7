/*
 * Tracks attachment downloads that are handed to Android's DownloadManager, keyed by message id,
 * and finishes them once the system reports completion. downloadAttach enqueues a request and
 * records a DownloadInfo in a shared map that is saved as JSON in settings after each change, so
 * pending downloads survive a restart. A periodic timer polls running downloads and posts progress
 * events. The broadcast receiver moves each finished file to its stored destination, decrypts it,
 * posts completion or failure events and drops the entry. Both the receiver and the timer use the
 * managers fetched in allManagersCreated, so that method must run before either of them.
 */
package com.brivirio.messenger.core.manager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.util.Pair;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.MediaGalleryType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloadFailed;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloaded;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoading;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoadingCancel;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentBaseUrl;
import com.brivirio.messenger.utils.DownloadManagerResolver;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.squareup.moshi.Types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDownloadManager extends BaseManager {

    private static final String TAG = "FileDownloadManager";

    /**
     * Settings key under which the whole in-flight map is stored as one JSON string.
     */
    private static final String KEY_DOWNLOAD_STATES = "KEY_DOWNLOAD_STATES";

    /**
     * Message id to DownloadInfo for every download that has been enqueued and not yet finished,
     * failed or stopped. Each structural change happens inside a block synchronized on this map
     * and is followed by persistDownloadingInfos. allManagersCreated replaces the initial empty
     * map with the restored one when restoring succeeds.
     */
    private Map<Long, DownloadInfo> mDownloadingInfos = new HashMap<>();

    private com.brivirio.messenger.core.manager.security.SecurityManager mSecurityManager;
    private NetworkInfoManager mNetworkInfoManager;

    private MessageManager mMessageManager;
    private BubbleManager mBubbleManager;

    private SettingsHelper mSettingsHelper;

    /**
     * Public constructor
     * @param coreService a {@link CoreService} instance
     */
    public FileDownloadManager(CoreService coreService) {
        super(coreService);
        // With a divider of 4, onTimerWithDivider runs on every fourth base timer tick, as its own
        // doc describes.
        setTimerDivider(4);
    }

    @Override
    public void onApplicationLoaded() {
        super.onApplicationLoaded();

        // hack for send broadcast of attachment be loaded if download manager left completed attachments
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Runs the receiver's full completion scan directly, over the entries restored from
        // settings. Because the receiver queries the status of each entry and ignores the intent's
        // extras, downloads that are still running are left as they are. Those that finished while
        // no receiver was registered get moved, decrypted and reported.
        mDownloadReceiver.onReceive(getContext(), intent);
    }

    /**
     * Initialize instance
     */
    @Override
    public void allManagersCreated() {
        // The receiver and the timer poll dereference these fields, so they have to be set before
        // a broadcast or a tick can arrive.
        mMessageManager = mCoreService.getMessageManager();
        mSecurityManager = mCoreService.getSecurityManager();
        mNetworkInfoManager = mCoreService.getNetworkInfoManager();
        mSettingsHelper = mCoreService.getSettingsHelperPref();
        mBubbleManager = mCoreService.getBubbleManager();


        // restore mDownloadingInfos
        Map<Long, DownloadInfo> infos = deserializeDownloadingInfos();
        // Null means that nothing was stored or that parsing failed; in that case the empty map
        // from the field initializer stays in use.
        if (infos != null) {
            mDownloadingInfos = infos;
        }

        // register receiver, to handle broadcasts
        getContext().registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Download attach by given {@link Message}
     * @param context Context used for download manager
     * @param needAutoOpen need auto open file after download
     * @param requestPermission if has not permission will case request
     */
    public void downloadAttach(Message message, Context context, boolean needAutoOpen, boolean requestPermission) {
        // check is already in downloading
        if (mDownloadingInfos.containsKey(message.getId())) {
            // Deduplication is by message id alone. A second call while an entry exists, including
            // one restored from settings, returns without enqueueing or posting anything.
            logger.debug("Attachment downloading already exist");

            return;
        }

        // check permission
        if (!PermissionUtil.isCanWriteStorage(context)) {

            // Without storage permission, nothing is enqueued. When asked to, and the context is
            // an Activity, a permission request with code 220 is raised. Nothing here resumes the
            // download after the permission is granted, so the caller has to call again.
            if (requestPermission) {
                if (context instanceof Activity) {
                    PermissionUtil.requestPermissionForWriteToStorage(((Activity) context), 220);
                }
            }

            // return because permission not granted yet
            return;
        }

        AttachmentBase attachment = MessageUtils.extractAttachment(message);
        // Only URL-based attachments can be downloaded; any other attachment type, or none,
        // returns silently.
        if (!(attachment instanceof AttachmentBaseUrl)) {
            return;
        }

        // VERIFY IF DOWNLOADMANAGER ENABLED
        if (context instanceof Activity) {
            // The resolver check runs only for Activity contexts; when it returns false the
            // download is abandoned.
            if (!DownloadManagerResolver.resolve(context)) {
                return;
            }
        }

        // obtain download manager
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        // parse uri
        String url = ((AttachmentBaseUrl) attachment).getUrl();
        String name = ((AttachmentBaseUrl) attachment).getName();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            logger.error("uri with wrong scheme {}, {}", uri, scheme);
            return;
        }

        // generate request
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Either Wi-Fi or mobile data may carry the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(name);
        // set destination folder, and path to file

        String destFileName = FileUtils.createLocalFileNameFor(message, FileUtils.IO.WRITE);
        File destFile = new File(destFileName);
        // An existing file at the local destination is removed first. getDownloadState treats any
        // existing file for an untracked message as fully downloaded, so a stale copy would
        // otherwise show as complete.
        if (destFile.exists()) {
            destFile.delete();
        }
        // DownloadManager writes into the public Downloads directory under the fixed name
        // "brivirio". The receiver later copies the file from the DownloadManager's local URI to
        // destFile's path, which is stored in DownloadInfo.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "brivirio");

        // disable show notification
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // enable notify on media gallery about image
        MediaGalleryType showInMedia = mSettingsHelperPref.getSetting("media_in_gallery", Settings.DEFAULT_MEDIA_GALLERY_TYPE);
        // The media scanner is allowed only when the gallery setting is ALWAYS; any other value
        // keeps the file out of the media index.
        if (MediaGalleryType.ALWAYS.equals(showInMedia)) {
            request.allowScanningByMediaScanner();
        }

        // start download
        long downloadId = downloadManager.enqueue(request);

        // save to download
        synchronized (mDownloadingInfos) {
            // A new DownloadInfo starts with both byte counters at -1. Persisting inside the same
            // lock keeps the stored JSON consistent with the map.
            mDownloadingInfos.put(message.getId(), new DownloadInfo(downloadId, needAutoOpen, destFile.getAbsolutePath()));
            persistDownloadingInfos();
        }

        // send event
        mEventBus.post(new MessageAttachmentLoading(message, 0, 0));
    }

    /**
     * Stop download and delete it file
     *
     * @param message
     */
    public void stopDownload(Message message) {

        // A message that is not tracked is ignored completely: no file is deleted and no event is
        // posted.
        DownloadInfo downloadInfo = mDownloadingInfos.get(message.getId());

        if (downloadInfo != null) {

            DownloadManager downloadManager = ((DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE));
            // DownloadManager.remove cancels the system download and discards its partial file.
            downloadManager.remove(downloadInfo.downloadId);

            // remove() also persists the shrunken map, so the entry is not restored on the next
            // start.
            remove(message);

            // The local copy is looked up with READ mode and deleted if present, so
            // getDownloadState falls back to (0, 0) for this message.
            String destFileName = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
            if (FileUtils.isFileExists(destFileName)) {
                File file = new File(destFileName);
                file.delete();
            }

            // The canceled flag is saved through MessageManager before the cancel event is posted,
            // so subscribers read the updated message.
            message.setIsCanceled(true);
            mMessageManager.update(message);


            mEventBus.post(new MessageAttachmentLoadingCancel(message));
        }
    }

    /**
     * Indicate is {@link Message} already on download
     * @param message given message
     * @return true if on download
     */
    public boolean isInProgress(Message message) {
        // True from enqueue until the receiver, stopDownload or remove drops the entry. A download
        // that DownloadManager has marked failed still counts until the receiver processes it.
        return mDownloadingInfos.containsKey(message.getId());
    }

    /**
     * Indicate is {@link Message} with {@link AttachmentBase} already downloaded
     * @param message given message
     * @param attachment given attachment
     * @return true if downloaded
     */
    public boolean isCompleted(AttachmentBase attachment, Message message) {
        // Completion means more than zero bytes and downloaded at least equal to total. Examples:
        // a fresh entry (-1, -1) gives false, a poll of (500, 1000) gives false, a 1000-byte file
        // on disk gives (1000, 1000) and true, and an empty file gives (0, 0) and false.
        Pair<Integer, Integer> state = getDownloadState(attachment, message);
        return state != null && state.first > 0 && state.first.intValue() >= state.second.intValue();
    }

    /**
     * Indicate is {@link Message}'s attach completed
     * @param message given message
     * @return true if downloaded
     */
    public boolean isCompleted(Message message) {
        // Same rule as the two-argument overload, with the attachment taken from the message.
        Pair<Integer, Integer> state = getDownloadState(message);
        return state != null && state.first > 0 && state.first.intValue() >= state.second.intValue();
    }

    /**
     * Get  download state of message, pair states {0} - downloaded, {1} - total
     * @param message given message
     * @return download state
     */
    public Pair<Integer, Integer> getDownloadState(Message message) {
        // The attachment comes from the message itself; the result then follows the two-argument
        // overload.
        return getDownloadState(MessageUtils.extractAttachment(message), message);
    }

    /**
     * Get  download state of message with attachment, pair states {0} - downloaded, {1} - total
     * @param message given message
     * @param attachment given attachment
     * @return download state
     */
    public Pair<Integer, Integer> getDownloadState(AttachmentBase attachment, Message message) {
        // A tracked entry wins over any file on disk, so while a download is in flight the polled
        // counters are reported, starting at (-1, -1).
        DownloadInfo info = mDownloadingInfos.get(message.getId());
        if (info != null) {
            return new Pair<>(info.bytesDownloaded, info.bytesTotal);
        }

        String destFileName = FileUtils.createLocalFileNameFor(attachment, message, FileUtils.IO.READ);
        File destFile = new File(destFileName);
        if (destFile.exists()) {
            // The file length is cast to int. A file longer than Integer.MAX_VALUE bytes wraps
            // around, for example to a negative number, which isCompleted reads as not complete.
            int size = (int) destFile.length();
            return new Pair<>(size, size);
        }
        else {
            // No file and no entry gives (0, 0), which every isCompleted overload treats as not
            // downloaded.
            return new Pair<>(0, 0);
        }
    }

    /**
     * Check if download completed by model
     * @param md CompletedModel
     * @return true if downloaded completed
     */
    public boolean isCompleted(CompletedModel md) {
        // Applies the same completion rule as the Pair-based overloads to a CompletedModel.
        return md.getBytesDownloaded() > 0 && md.getBytesDownloaded() >= md.getBytesTotal();
    }

    /**
     * Follows the same lookup order as getDownloadState but also returns the local file name and
     * whether it exists. For a tracked entry the name is null and exists is false, even if a file
     * is already present.
     */
    public CompletedModel getDownloadStateCompletedModel(AttachmentBase attachment, Message message) {
        DownloadInfo info = mDownloadingInfos.get(message.getId());
        if (info != null) {
            return new CompletedModel(info.bytesDownloaded, info.bytesTotal, null, false);
        }

        String destFileName = FileUtils.createLocalFileNameFor(attachment, message, FileUtils.IO.READ);
        File destFile = new File(destFileName);
        boolean exists = destFile.exists();
        if (exists) {
            int size = (int) destFile.length();
            return new CompletedModel(size, size, destFileName, exists);
        } else {
            return new CompletedModel(0, 0, destFileName, false);
        }
    }

    /**
     * Polls the progress of running downloads, called on every n-th timer tick
     */
    @Override
    public void onTimerWithDivider() {
        // Returns early so that no system service lookup or locking happens when nothing is in
        // flight.
        if (mDownloadingInfos.isEmpty()) {
            return;
        }

        DownloadManager downloadManager = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // The lock is held for the whole loop, so the receiver, downloadAttach and remove wait
        // until polling ends. The loop changes only fields of DownloadInfo, never the map's
        // structure, so iterating entrySet is safe here.
        synchronized (mDownloadingInfos) {
            // iterate each element of mDownloadingInfos map, to see progress for each downloading
            for (Map.Entry<Long, DownloadInfo> entry : mDownloadingInfos.entrySet()) {
                DownloadInfo downloadInfo = entry.getValue();
                DownloadManager.Query query = new DownloadManager.Query();
                Message message = mMessageManager.findById(entry.getKey());

                // An entry whose message no longer exists is just skipped on this tick; the
                // receiver is the one that collects such entries and removes them.
                if (message == null) {
                    logger.debug("onTimerWithDivider: Not found message with id {}, remove from infos, continue", entry.getKey());
                    continue;
                }

                query.setFilterById(downloadInfo.downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor == null) {
                    continue;
                }

                // The cursor is empty when DownloadManager no longer knows the id; the entry is
                // then left for the receiver to handle.
                if (cursor.moveToFirst()) {
                    int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusColumn);

                    switch (status) {
                        // Progress is taken only from running downloads.
                        case DownloadManager.STATUS_RUNNING:
                            int bytesDownloadedColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int bytesDownloaded = cursor.getInt(bytesDownloadedColumn);

                            Integer previousBytesDownloaded = downloadInfo.bytesDownloaded;
                            // previousBytesDownloaded starts at -1 for a fresh entry. So the first
                            // poll, even one reporting 0 bytes, counts as growth and posts a
                            // progress event.
                            if (previousBytesDownloaded == null) {
                                previousBytesDownloaded = 0;
                            }

                            // The total is fetched only while it is still unknown (at most 0).
                            // DownloadManager reports -1 until the size is known, so a later tick
                            // fills it in and keeps it from then on.
                            if (downloadInfo.bytesTotal <= 0) {
                                int bytesTotalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                int bytesTotal = cursor.getInt(bytesTotalColumn);
                                downloadInfo.bytesTotal = bytesTotal;
                            }

                            // Events fire only on growth. For example, previous 4096 and now 4096
                            // posts nothing, while now 8192 stores 8192 and posts (8192, total).
                            if (bytesDownloaded > previousBytesDownloaded) {
                                downloadInfo.bytesDownloaded = bytesDownloaded;

                                mEventBus.post(new MessageAttachmentLoading(message, downloadInfo.bytesDownloaded, downloadInfo.bytesTotal));
                                logger.debug("Attachment downloading {} from {}", downloadInfo.bytesDownloaded, downloadInfo.bytesTotal);
                            }
                            break;
                        // Paused, pending, successful and failed downloads are not handled by
                        // polling; the completion broadcast handles finishing and failure.
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            break;
                        case DownloadManager.STATUS_FAILED:
                            logger.debug("download failed with id {}", downloadInfo.downloadId);
                            break;
                    }
                }
                // Closed for each entry that had a cursor, whether or not it held a row.
                cursor.close();
            }
        }
    }

    /**
     * Listener to receive events in download
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        // Scans every tracked entry on each completion broadcast instead of reading the download
        // id from the intent. One broadcast therefore finishes every download that is done, and
        // the synthetic intent from onApplicationLoaded works the same way.
        @RequiresApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.debug("download action = {}", action);

            // started download completed successful
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Entries to drop are collected and removed after the loop. Removing from a
                // HashMap while iterating its entrySet would throw
                // ConcurrentModificationException.
                synchronized (mDownloadingInfos) {

                    // if we foun completed message with id, then remove it
                    List<Long> removeDownloadingInfos = new ArrayList<>();
                    // if we foun completed message, then save it's
                    List<Message> completedMessages = new ArrayList<>();
                    // iterate mDownloadingInfos, and find completed, and remove it

                    for (Map.Entry<Long, DownloadInfo> entry: mDownloadingInfos.entrySet()) {
                        long downloadId = entry.getValue().downloadId;

                        // find message by id
                        Message message = mMessageManager.findById(entry.getKey());

                        boolean needAutoOpen = entry.getValue().needAutoOpen;
                        // The message was deleted, so the entry is dropped without touching
                        // DownloadManager or the file.
                        if (message == null) {
                            removeDownloadingInfos.add(entry.getKey());
                            logger.debug("BroadcastReceiver: Not found message with id {}, remove from infos, continue", entry.getKey());

                            continue;
                        }

                        // Decryption needs the message's bubble. Without it, the entry is dropped
                        // and the download is never finished here.
                        Bubble bubble = mBubbleManager.load(message.getBubbleId());
                        if (bubble == null) {
                            removeDownloadingInfos.add(entry.getKey());
                            logger.debug("BroadcastReceiver: Not found bubble with id {}, remove from infos, continue", message.getBubbleId());
                            continue;
                        }

                        // check status of started download
                        DownloadManager.Query query = new DownloadManager.Query();
                        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                        query.setFilterById(downloadId);
                        Cursor cursor = downloadManager.query(query);

                        // With a null or empty cursor, the entry stays in the map and is checked
                        // again on the next broadcast.
                        if (cursor != null && cursor.moveToFirst()) {
                            int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            // The status is read as an int and widened to long before it is
                            // compared with the DownloadManager constants.
                            long currentStatus = cursor.getInt(statusColumn);
                            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            // This is the DownloadManager's local URI string. It is turned into a
                            // file path for the copy and also serves as the image cache key.
                            String currentFilePath = cursor.getString(uriIndex);

                            int uriTotalSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            // The reported total size is used only for the network statistics on
                            // success.
                            int totalSize = cursor.getInt(uriTotalSize);

                            // check if download success
                            logger.debug("download status = {}, size = {}", currentStatus, totalSize);
                            // The order matters. The file is first copied from the system download
                            // location to destPath, and decryption then runs on destPath, so it
                            // must see the moved file. Cache eviction uses the
                            // DownloadManager local URI string, not destPath.
                            if (DownloadManager.STATUS_SUCCESSFUL == currentStatus) {

                                // Start time for the log below, which covers both the move and the
                                // decryption.
                                long now = System.currentTimeMillis();
                                // destPath was computed at enqueue time from the WRITE-mode local
                                // file name and is restored together with the map.
                                String destPath = entry.getValue().destPath;

                                // move the downloaded file to its local destination
                                moveFile(new File(FileUtils.getRealPathFromURI(Uri.parse(currentFilePath), getContext())), destPath);

                                // recheck now if local file is encrypted
                                mSecurityManager.decryptFile(Uri.fromFile(new File(destPath)).toString(), message, bubble);

                                // Logs the elapsed milliseconds and whether this ran on the main
                                // looper.
                                logger.debug("DownloadReceiver decryptFile time {}, isMainThread {}", System.currentTimeMillis() - now, Looper.getMainLooper() == Looper.myLooper());

                                if (AttachmentType.IMAGE.equals(message.getAttachmentType())) {
                                    // clear image from cache
                                    BriviRioApplication.getImageLoader().removeFromCache(currentFilePath);
                                }

                                // set completed message to list and send event later
                                completedMessages.add(message);

                                // add message id to list of remove mDownloadingInfos
                                removeDownloadingInfos.add(message.getId());

                                // Opens the file at destPath only when the original downloadAttach
                                // call asked for it.
                                if (needAutoOpen) {
                                    MediaUtil.openFileToView(context, Uri.fromFile(new File(destPath)).toString());
                                }

                                // notify about attachment downloaded
                                FileUtils.notifyAndroidFileEvent(context, new File(destPath));

                                // stats download
                                mNetworkInfoManager.onAttachmentDownloaded(totalSize);
                            } else if (DownloadManager.STATUS_FAILED == currentStatus) {
                                // fail download, remote downloadId from list
                                logger.debug("mDownloadReceiver status failed {}", downloadId);

                                // The failure reason code is only logged.
                                int uriReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                logger.debug("mDownloadReceiver status failed {}", uriReason);

                                // Each failure processed here adds one attempt, for example 2
                                // becomes 3, and the message is saved before the failure event.
                                message.setAttempts(message.getAttempts() + 1);
                                mMessageManager.update(message);

                                mEventBus.post(new MessageAttachmentDownloadFailed(message));

                                // Dropping the entry lets a later downloadAttach call enqueue the
                                // same message again.
                                removeDownloadingInfos.add(message.getId());
                            } else if (DownloadManager.STATUS_PAUSED == currentStatus) {
                                // A paused download keeps its entry and waits for a later
                                // broadcast.
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                logger.debug("download paused, reason {}", reason);
                            }

                            // Reached only when the cursor had a row; the cursor is closed after
                            // every status branch.
                            cursor.close();
                        } else {
                            logger.debug("BroadcastReceiver: cursor is null or unable moveToFirst");
                        }
                    }

                    // Applies the collected removals only now that the iteration has finished.
                    for (Long msgId : removeDownloadingInfos) {
                        mDownloadingInfos.remove(msgId);
                    }

                    // persist updated mDownloadingInfos
                    persistDownloadingInfos();

                    // Completion events are posted last, after removal and persistence, so
                    // subscribers querying isInProgress or getDownloadState already see the
                    // finished state.
                    for (Message message : completedMessages) {
                        mEventBus.post(new MessageAttachmentDownloaded(message));
                    }
                }
            }
        }
    };

    /**
     * Moves by copying and then deleting rather than renaming, which also works when source and
     * destination are on different filesystems. Returns true only when the copy completed without
     * an IOException; a missing source gives false.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean moveFile(File source, String dest) {
        if (source.exists()) {
            boolean result = false;
            File destFile = new File(dest);
            // create parent folder if needed
            String parent = destFile.getParent();
            // The result is not checked here. If the directory cannot be created, opening the
            // output stream fails and the IOException is logged.
            FileDownloadManager.checkMakeDirs(parent);
            // Opening a FileOutputStream already creates or truncates the destination, so any
            // earlier content is overwritten.
            try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(destFile)) {
                if (!destFile.exists()) {
                    destFile.createNewFile();
                }

                FileDownloadManager.writeToOutputStream(in, out);
                // The source is deleted only after the full copy and flush. If an IOException is
                // thrown first, the source stays in place and the result is false.
                source.delete();
                result = true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

            return result;
        }
        return false;
    }

    private static void writeToOutputStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 1 KB chunks until read returns -1 at end of stream. A null input stream copies
        // nothing and only flushes, which leaves an empty file.
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        if (inputStream != null) {
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        outputStream.flush();
    }

    /**
     * 파일을 저장할 폴더가 생성 되었는지 여부 및 생성을 보장한다.
     *
     * @param path
     * @return
     */
    public static boolean checkMakeDirs(String path) {
        // Returns true if the path already exists or mkdirs succeeds. exists() is also true when a
        // plain file sits at that path. Any exception is logged and gives false.
        boolean result = false;
        try {
            File dir = new File(path);
            if (dir.exists()) {
                result = true;
            } else {
                if (dir.mkdirs()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }
    /**
     * 파일을 저장할 폴더를 생성한다.(결과에 대한 보장없음)
     *
     * @param path
     */
    public static void makeDirs(String path) {
        // Same as checkMakeDirs but reports no result; failures are either ignored or logged.
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Remove message from mDownloadingInfos
     * @param message given message
     */
    public void remove(Message message) {
        // Removes the entry and persists the map under the same lock as all other changes.
        synchronized (mDownloadingInfos) {
            mDownloadingInfos.remove(message.getId());
            persistDownloadingInfos();
        }
    }

    /**
     * Save mDownloadingInfos to shared preference
     */
    private void persistDownloadingInfos() {
        // save mDownloadingInfos to shared preference
        String json = MapperProvider.getInstance().adapter(Map.class).toJson(mDownloadingInfos);
        // The whole map is rewritten on every call. Every caller shown here calls it while holding
        // the lock on mDownloadingInfos, so the JSON never reflects a half-changed map.
        mSettingsHelper.setSetting(KEY_DOWNLOAD_STATES, json);
    }

    /**
     * Load and deserialize mDownloadingInfos from shared preference
     */
    @Nullable
    private Map<Long, DownloadInfo> deserializeDownloadingInfos() {
        // A blank value or any parsing exception gives null, and the caller keeps its empty map.
        try {
            // restore mDownloadingInfos
            String json = mSettingsHelper.getSetting(KEY_DOWNLOAD_STATES, "");
            if (StringUtils.isBlank(json)) {
                return null;
            }

            // JSON object keys are text, so declaring Long keys and DownloadInfo values lets the
            // adapter turn them back into message ids and typed entries.
            ParameterizedType type = Types.newParameterizedType(Map.class, Long.class, DownloadInfo.class);
            return (Map<Long, DownloadInfo>) MapperProvider.getInstance().adapter(type).fromJson(json);
        }
        catch (Exception e) {
            logger.error("unable to deserialize downloading infos", e);
            return null;
        }
    }

    /**
     * Same answer as isInProgress, but read under the map's lock.
     */
    public boolean contains(Message message) {
        synchronized (mDownloadingInfos) {
            return mDownloadingInfos.containsKey(message.getId());
        }
    }

    /**
     * Returns the DownloadManager id for a tracked message, or null when the message is not
     * tracked.
     */
    public Long getId(Message message) {
        synchronized (mDownloadingInfos) {
            DownloadInfo info = mDownloadingInfos.get(message.getId());
            return info != null ? info.downloadId : null;
        }
    }

    /**
     * Download information
     */
    private static class DownloadInfo {
        /**
         * Mutable per-download state. A value of -1 means unknown: the byte counters stay at -1
         * until the first running poll, and the total stays there until DownloadManager reports a
         * size. The timer updates the fields in place, and the next persist saves them.
         */
        long downloadId = -1;
        int bytesDownloaded = -1;
        int bytesTotal = -1;
        boolean needAutoOpen = false;
        String destPath = null;

        DownloadInfo(long downloadId, boolean needAutoOpen, String destPath) {
            this.downloadId = downloadId;
            this.needAutoOpen = needAutoOpen;
            this.destPath = destPath;
        }

        @Override
        public String toString() {
            return "DownloadInfo{" +
                    "downloadId=" + downloadId +
                    ", bytesDownloaded=" + bytesDownloaded +
                    ", bytesTotal=" + bytesTotal +
                    ", needAutoOpen=" + needAutoOpen +
                    '}';
        }
    }

    /**
     * Snapshot returned by getDownloadStateCompletedModel. exists is true only when the result
     * came from a file on disk rather than from a tracked entry.
     */
    public class CompletedModel {
        private int bytesDownloaded;
        private int bytesTotal;
        private String localFileName;
        private boolean exists;

        public CompletedModel(int bytesDownloaded, int bytesTotal, String localFileName, boolean exists) {
            this.bytesDownloaded = bytesDownloaded;
            this.bytesTotal = bytesTotal;
            this.localFileName = localFileName;
            this.exists = exists;
        }

        public int getBytesDownloaded() {
            return bytesDownloaded;
        }

        public int getBytesTotal() {
            return bytesTotal;
        }

        public String getLocalFileName() {
            return localFileName;
        }

        public boolean isExists() {
            return exists;
        }
    }
}
