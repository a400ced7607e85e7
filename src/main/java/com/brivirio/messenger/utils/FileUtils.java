/*
 * Works out where message media lives on external storage under a BriviRio folder, and handles the
 * file chores around it: copying, clean-up, resolving URIs to paths, formatting sizes and
 * notifying the media scanner. createLocalFileNameFor maps an attachment to a folder type and a
 * name built from its attachment id and extension, then asks getDirectoryFor for the folder.
 * getDirectoryFor swaps image, gif and video writes into dot-prefixed "Hide" folders when saving
 * to gallery is off. On reads it falls back to those hidden folders when the visible file is
 * missing, and it creates folders and .nomedia markers as needed. Read results whose file exists
 * are kept in the shared sFilePathCache, which prepareForReadCache warms in advance on the
 * connection thread.
 */
package com.brivirio.messenger.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentBaseUrl;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.manager.JobPriority;
import com.brivirio.messenger.module.profile.ProfileAvatar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.slf4j.Logger;

/**
 * Only static members and a private constructor, so it is never instantiated.
 */
public final class FileUtils {
    public static final String URI_TYPE_FILE = "file";
    public static final String URI_TYPE_CONTENT = "content";
    protected static final Logger logger = LoggerProvider.getLogger(FileUtils.class);
    /**
     * Shared by every caller, with room for 300 entries; keys come from createCacheKey and values
     * are absolute paths. Entries are added only by createLocalFileNameFor for READ lookups whose
     * file exists and whose message status is READ, RECEIVED or SEND.
     */
    public static LruCache<String, String> sFilePathCache = new LruCache<>(300);

    private FileUtils() {

    }

    /**
     * Precomputes and caches the local file paths of media messages on the connection thread.
     */
    public static void prepareForReadCache(final List<Message> messages) {
        // With nothing to resolve, no job is scheduled on the connection thread.
        if (messages.isEmpty() == true) {
            return;
        }
        // The loop runs later on the connection thread at MIDDLE priority, and it iterates the
        // list object it was given at that time.
        BriviRioApplication.getInstance().getCoreService().runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                for (Message message : messages) {
                    if (MessageUtils.isMediaAttachment(message.getAttachmentType())) {
                        // The returned path is discarded; the call is made for its side effect of
                        // filling sFilePathCache when the file exists and the status qualifies.
                        FileUtils.createLocalFileNameFor(message, IO.READ);
                    }
                }
            }

            @Override
            public String getGroup() {
                // Group and log string use the same label for this job.
                return "prepareForReadCache";
            }

            @Override
            public String getLogString() {
                return "prepareForReadCache";
            }
        }, JobPriority.MIDDLE);
    }

    public static String getNameFromUriString(String uri, Context context) {
        // Yields only the last path segment of the resolved path, or null when the scheme is
        // neither content nor file or the content query fails; getOrCreateRealPathFromURI relies
        // on that null.
        String apath = getRealPathFromURI(Uri.parse(uri), context);
        return apath != null
                ? new File(apath).getName() : null;
    }

    public static String getDCIMFolder() {
        // Points at the Camera subfolder of the public DCIM directory, with a trailing slash, and
        // does not create it.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
    }

    public static void removeIfIsTemporary(File file) {
        // A substring test on the absolute path, so any file inside the tmp folder or its
        // subfolders is deleted; calling getTmpFolder also creates that folder if it is missing.
        if (file.getAbsolutePath().contains(getTmpFolder().getAbsolutePath())) {
            file.delete();
        }
    }

    public static void notifyAndroidFileEvent(Context context, File file) {
        // From KitKat on, only this one file is scanned, and the completion listener does nothing.
        // Older releases get a media-mounted broadcast for the whole external storage root
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    public static void move(File from, File to) {
        // File.renameTo only renames, so the source and destination must be on the same filesystem
        // for it to work.
        from.renameTo(to);
    }

    public static Uri copyFileBriviRioFolder(Context context, Message message) {
        // WRITE resolution can select a hidden folder when gallery saving is off, and its result
        // is never cached.
        String localFileName = FileUtils.createLocalFileNameFor(message, IO.WRITE);
        // Expects the message's attachment to be an AttachmentBaseUrl whose URL parses as a Uri.
        Uri uri = Uri.parse(((AttachmentBaseUrl) MessageUtils.extractAttachment(message)).getUrl());
        // When the attachment already points at the target file, the copy is skipped and the same
        // Uri is returned.
        if (uri.equals(Uri.fromFile(new File(localFileName)))) {
            return uri;
        }

        File file = copy(context, uri, localFileName);
        return Uri.fromFile(file);
    }

    public static boolean isHiddenGalleryAttachments(List<Message> attachments) {

        // An empty list counts as not hidden, rather than vacuously all hidden.
        if (attachments.isEmpty()) {
            return false;
        }
        for (Message msg : attachments) {
            // A single visible attachment makes the whole set visible.
            if (!isHiddenGalleryAttachment(msg)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isHiddenGalleryAttachment(Message message) {
        String filePath = FileUtils.createLocalFileNameFor(message, IO.READ);
        if (filePath == null) {
            return false;
        }
        // Hidden is decided by the resolved read path containing "Hide", which holds for the
        // IMAGE_HIDE, VIDEO_HIDE and GIF_HIDE folder names. A READ resolves there only when the
        // visible file is missing and the hidden one exists.
        return filePath.contains("Hide");
    }

    public static String createLocalFileNameForProfileAvatar(ProfileAvatar profileAvatar, IO io) {
        // isReceived is true, so no Sent subfolder is used; the file name is the avatar's uuid
        // with no extension.
        String rootFolder = getDirectoryFor(DirectoryType.MY_PROFILE_PHOTOS, true, io);
        return new File(rootFolder, profileAvatar.getUuid()).getAbsolutePath();
    }

    public static String getDirectoryFor(DirectoryType directoryName, boolean isReceived, IO io) {
        // With no filename, a READ cannot probe the hidden folders, while a WRITE can still be
        // swapped to them.
        return getDirectoryFor(directoryName, isReceived, io, null, false);
    }

    /**
     * Builds the folder under the external storage root from pathFromRoot. For example, IMAGE with
     * isReceived true, WRITE and gallery saving off resolves to "<root>/BriviRio/.Brivirio Image
     * Hide".
     */
    public static String getDirectoryFor(DirectoryType directoryName, boolean isReceived, IO io, String filename, boolean forceExists) {


        File root = Environment.getExternalStorageDirectory();

        DirectoryType alternativeDirectory = null;
        // forceExists skips both the hidden swap and the read fallback, so the named folder is
        // used as given.
        if (!forceExists) {
            if (IO.WRITE.equals(io)) {
                // media is written to the hidden folders when saving to gallery is off
                if (!BriviRioApplication.getInstance().getCoreService().getGalleryManager().isSaveToGallery()) {
                    if (DirectoryType.IMAGE.equals(directoryName)) {
                        directoryName = DirectoryType.IMAGE_HIDE;
                    } else if (DirectoryType.GIF.equals(directoryName)) {
                        directoryName = DirectoryType.GIF_HIDE;
                    } else if (DirectoryType.VIDEO.equals(directoryName)) {
                        directoryName = DirectoryType.VIDEO_HIDE;
                    }
                }
            } else if (IO.READ.equals(io)) {
                // The fallback needs the file name so it can test whether the file itself exists
                // in each folder.
                if (filename != null) {
                    File f = new File(root, pathFromRoot(directoryName, isReceived) + filename);
                    // Only IMAGE, GIF and VIDEO have hidden counterparts; other types keep their
                    // folder even when the file is missing.
                    if (!f.exists()) {
                        if (DirectoryType.IMAGE.equals(directoryName)) {
                            alternativeDirectory = DirectoryType.IMAGE_HIDE;
                        } else if (DirectoryType.GIF.equals(directoryName)) {
                            alternativeDirectory = DirectoryType.GIF_HIDE;
                        } else if (DirectoryType.VIDEO.equals(directoryName)) {
                            alternativeDirectory = DirectoryType.VIDEO_HIDE;
                        }

                        // The early return skips folder creation and marker handling, since the
                        // hidden file already exists there.
                        if (alternativeDirectory != null && new File(root, pathFromRoot(alternativeDirectory, isReceived) + filename).exists()) {
                            File directory = new File(root, pathFromRoot(alternativeDirectory, isReceived));
                            return directory.getAbsolutePath();
                        }
                    }
                }
            }
        }
        // Reached for writes, for reads that found the visible file or had no hidden copy, and for
        // forceExists. Even a READ creates the folder here if it is missing.
        File directory = new File(root, pathFromRoot(directoryName, isReceived));
        if (directory.exists() == false) {
            directory.mkdirs();
            // Sent folders, wallpaper and audio get a .nomedia marker when they are created;
            // received visible images, gifs, videos, documents and profile photos get none.
            if (isReceived == false || directoryName.equals(DirectoryType.WALLPAPER) || directoryName.equals(DirectoryType.AUDIO)) {
                /**
                 * Make pictures from BriviRio are not added in gallery.
                 * They are displayed only inside BriviRio application.
                 */
                createNoMediaFileInFolder(directory);
            }

            if (DirectoryType.IMAGE_HIDE.equals(directoryName) || DirectoryType.VIDEO_HIDE.equals(directoryName)
                    || DirectoryType.GIF_HIDE.equals(directoryName)) {
                /**
                 * Make pictures from BriviRio are not added in gallery.
                 * They are displayed only inside BriviRio application.
                 */
                createNoMediaFileInFolder(directory);
            }
        } else {
            // AUDIO folders receive the marker even when they already exist; other folders only at
            // creation.
            if (directoryName.equals(DirectoryType.AUDIO)) {
                createNoMediaFileInFolder(directory);
            }
        }
        return directory.getAbsolutePath();
    }

    private static String pathFromRoot(DirectoryType directoryName, boolean isReceived) {
        // Always starts and ends with a separator. IMAGE sent gives "/BriviRio/Brivirio
        // Images/Sent/", and received gives "/BriviRio/Brivirio Images/".
        return File.separator + "BriviRio" + File.separator + directoryName.getValue() + (isReceived == true ? "" : File.separator + "Sent") + File.separator;
    }

    public static void createNoMediaFileInFolder(File file) {
        // An empty file named .nomedia; a failure to create it is only printed and not passed on.
        File nomedia = new File(file, ".nomedia");
        if (nomedia.exists() == false) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteNoMediaFileInFolder(File file) {
        File nomedia = new File(file, ".nomedia");
        if (nomedia.exists()) {
            try {
                nomedia.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static File getTmpFolder() {
        File root = Environment.getExternalStorageDirectory();
        // The .nomedia marker is added only when the folder is first created.
        File directory = new File(root, File.separator + "BriviRio" + File.separator + "tmp" + File.separator);
        if (directory.exists() == false) {
            directory.mkdirs();
            createNoMediaFileInFolder(directory);
        }
        return directory;
    }

    /**
     * Copies in 1 KB chunks and truncates the destination; the loop ends when read reports end of
     * stream.
     */
    public static void copy(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(destination);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Streams a content or file Uri into the destination path, overwriting it, and returns that
     * File, or null after an IOException. An open failure is a FileNotFoundException, so it also
     * lands in the catch.
     */
    public static File copy(Context context, Uri sourceUri, String destination) {
        File outputFile = null;
        ContentResolver contentResolver = context.getContentResolver();

        InputStream input = null;
        FileOutputStream output = null;
        try {
            // open input and output streams
            input = contentResolver.openInputStream(sourceUri);
            outputFile = new File(destination);
            output = new FileOutputStream(outputFile, false);

            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (IOException e) {
            logger.error("Error while copy file", e);
            // A partial copy is no copy: it is removed, and null is returned as when the source
            // cannot be opened.
            if (outputFile != null) {
                outputFile.delete();
            }
            outputFile = null;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                logger.error("Error while copy file", e);
            }

            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                logger.error("Error while copy file", e);
            }
        }

        return outputFile;
    }

    public static String getTmpFileFor(Message message, IO io) {
        // Uses the tmp folder in place of the typed folder, so hide rules and the Sent subfolder
        // do not apply; isMy comes from the message.
        return createLocalFileNameFor(message, true, null, io, false);
    }

    /**
     * For general usage
     */
    public static String createLocalFileNameFor(Message message, IO io) {
        return createLocalFileNameFor(message, false, null, io, false);
    }

    public static String createLocalFileNameFor(AttachmentBase attachmentBase, Message message, IO io) {
        return createLocalFileNameFor(attachmentBase, message, false, null, io, false);
    }

    private static String createCacheKey(Message message, boolean isTmp, Boolean isMy, boolean forceExists) {

        // For example, message id 42, not tmp, no override and not forced gives
        // "42_false_null_false". The io value is left out because only READ consults the cache.
        return message.getId() + "_" + isTmp + "_" + (isMy == null ? "null" : isMy) + "_" + forceExists;
    }

    private static boolean isAllowToCache(Message message, IO io) {
        // WRITE paths depend on the current gallery setting, so they are never cached.
        if (!IO.READ.equals(io)) {
            return false;
        }
        MessageStatus messageStatus = message.getStatus();
        // Any other status is resolved afresh on each call.
        if (MessageStatus.READ.equals(messageStatus)
                || MessageStatus.RECEIVED.equals(messageStatus)
                || MessageStatus.SEND.equals(messageStatus)) {
            return true;
        }

        return false;
    }

    /**
     * Returns null for a missing attachment or an unsupported attachment type; otherwise it
     * returns the absolute path, which may not exist yet.
     */
    public static String createLocalFileNameFor(AttachmentBase attachment, Message message, boolean isTmp, Boolean isMyOverride, IO io, boolean forceExists) {
        DirectoryType directoryName = null;
        String localFileName = null;
        long currentTimeMillis = System.currentTimeMillis();

        if (attachment == null) {
            return null;
        }

        String cacheKey = createCacheKey(message, isTmp, isMyOverride, forceExists);
        // Only READ uses a cached value; WRITE always recomputes so that the gallery setting is
        // honoured.
        localFileName = IO.READ.equals(io) ? sFilePathCache.get(cacheKey) : null;
        if (localFileName != null) {
            return localFileName;
        }

        AttachmentType attachmentType = message.getAttachmentType();
        // Expects an IMAGE message to carry an AttachmentImage; animated images go to the GIF
        // folder.
        switch (attachmentType) {
            case IMAGE:
                directoryName = DirectoryType.IMAGE;
                AttachmentImage attachmentImage = (AttachmentImage) attachment;
                if (AttachmentImage.ImageType.ANIMATED.equals(attachmentImage.getImageType())) {
                    directoryName = DirectoryType.GIF;
                }
                break;
            case VIDEO:
                directoryName = DirectoryType.VIDEO;
                break;
            case AUDIO:
                directoryName = DirectoryType.AUDIO;
                break;
            case FILE:
                directoryName = DirectoryType.DOCUMENT;
                break;
            default:
                // Other attachment types return null here, and nothing is cached for them.
                return localFileName;
        }
        long attachmentId = message.getAttachmentId();

        // Taken from the attachment's own name after its last dot, so it is empty when the name is
        // null or has no dot.
        String extension = getExtension(attachment.getName());
        // An explicit override wins over the message. getDirectoryFor receives !isMy, so the
        // user's own messages go to the Sent subfolder.
        boolean isMy = isMyOverride == null
                ? message.getIsMy()
                : isMyOverride;
        boolean isExtensionExists = TextUtils.isEmpty(extension) == false;
        // For example, VIDEO with attachment id 7 and the name "clip.mov" gives "/VIDEO-7.mov",
        // and with no extension "/VIDEO-7.mp4". Documents without an extension get no suffix.
        switch (directoryName) {
            case VIDEO:
                localFileName = File.separator + "VIDEO-" + String.valueOf(attachmentId) + (isExtensionExists == true ? "." + extension : ".mp4");
                break;
            case AUDIO:
                localFileName = File.separator + "AUDIO-" + String.valueOf(attachmentId) + (isExtensionExists == true ? "." + extension : ".3gp");
                break;
            case IMAGE:
                localFileName = File.separator + "IMAGE-" + String.valueOf(attachmentId) + (isExtensionExists == true ? "." + extension : ".jpg");
                break;
            case GIF:
                localFileName = File.separator + "GIF-" + String.valueOf(attachmentId) + (isExtensionExists == true ? "." + extension : ".gif");
                break;
            case DOCUMENT:
                localFileName = File.separator + "DOCUMENT-" + String.valueOf(attachmentId) + (isExtensionExists == true ? "." + extension : "");
                break;
            default:
                localFileName = "unknown";
                break;
        }
        String path = isTmp ? getTmpFolder().getAbsolutePath() : getDirectoryFor(directoryName, !isMy, io, localFileName, forceExists);
        // getAbsolutePath drops the trailing separator and the name begins with one, so, for
        // example, "<root>/BriviRio/Brivirio Video/Sent" plus "/VIDEO-7.mp4" joins with a single
        // slash.
        localFileName = path + localFileName;
        // A read is kept only once the file stands, so a write after it may still pick the hidden folder.
        if (isAllowToCache(message, io) && new File(localFileName).exists()) {
            sFilePathCache.put(cacheKey, localFileName);
        }
        return localFileName;
    }

    public static String createLocalFileNameFor(Message message, boolean isTmp, Boolean isMyOverride, IO io, boolean forceExists) {
        // A message without an extractable attachment leads to a null result from the overload
        // below.
        AttachmentBase attachment = MessageUtils.extractAttachment(message);
        return createLocalFileNameFor(attachment, message, isTmp, isMyOverride, io, forceExists);
    }


    /**
     * Builds a fresh path for a video recording in the received-side video folder, visible or
     * hidden depending on the gallery setting.
     */
    public static String getPathForVidRec() {
        // hide or not
        DirectoryType directoryType = null;
        if (!BriviRioApplication.getInstance().getCoreService().getGalleryManager().isSaveToGallery()) {
            directoryType = DirectoryType.VIDEO_HIDE;
        } else {
            directoryType = DirectoryType.VIDEO;
        }


        String videoPath = getDirectoryFor(directoryType, true, IO.WRITE);
        long currentTimeMillis = System.currentTimeMillis();
        // The name comes from the current time in milliseconds, so two calls within the same
        // millisecond give the same path.
        File file = new File(videoPath, File.separator + "VIDEO-" + String.valueOf(currentTimeMillis) + ".mp4");
        return file.getAbsolutePath();
    }

    /**
     * For example, "a.tar.gz" gives "gz", "name." gives "", ".nomedia" gives "nomedia", and
     * "readme" gives "".
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dotPos = filename.lastIndexOf(".");
        if (dotPos == -1) {
            return "";
        }
        return filename.substring(dotPos + 1);
    }

    /**
     * Deletes the tmp folder recursively, including the folder itself and its .nomedia marker; the
     * next getTmpFolder call recreates both.
     */
    public static void clearTmpFolder() {
        try {
            File cacheDir = FileUtils.getTmpFolder();
            if (cacheDir != null && cacheDir.exists()) {
                deleteFile(cacheDir, true);
            }
        } catch (Exception e) {
            logger.error("Error while clear root directory", e);
        }
    }

    /**
     * Only top-level entries are checked. An entry modified exactly 24 hours ago or earlier is
     * removed, while one 23 hours old stays, and the .nomedia marker is always kept.
     */
    public static void clearTmpFolder24() {
        try {

            File cacheDir = FileUtils.getTmpFolder();
            if (cacheDir != null && cacheDir.exists()) {
                long oneDayMs = TimeUnit.DAYS.toMillis(1);
                File[] files = cacheDir.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (file.lastModified() <= System.currentTimeMillis() - oneDayMs && !file.getName().equals(".nomedia")) {
                        logger.debug("Remove old file {}", file.getAbsolutePath());
                        // File.delete removes a directory only when it is empty, so non-empty
                        // subfolders survive.
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error while clear root directory", e);
        }
    }

    /**
     * Empties the app's private cache directory through deleteFile, which also tries to remove the
     * directory itself.
     */
    public static void clearCacheFolder(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                deleteFile(cacheDir, true);
            }
        } catch (Exception e) {
            logger.error("Error while clear cache directory", e);
        }
    }

    public static boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns -1 for a missing file, which keeps it apart from an existing empty file of length 0.
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        }
        return -1;
    }

    /**
     * Depth first: children are deleted before their directory. A "stickers" directory is skipped
     * with its contents, and its ancestors then stay because File.delete fails on a non-empty
     * directory.
     */
    private static void deleteFile(File directory, boolean keepStickers) {
        if (directory.isDirectory()) {
            if (keepStickers && directory.getName().equals("stickers")) {
                return;
            } else {
                File[] children = directory.listFiles();
                for (File child : children)
                    deleteFile(child, keepStickers);
            }
        }
        logger.debug("deleteFile {}", directory.getAbsolutePath());
        directory.delete();
    }

    public static String getOrCreateRealPathFromURI(Context context, Uri uri) {
        String stringUri = uri.toString();
        String result = null;
        if (getNameFromUriString(stringUri, context) == null) {
            // MimeTypeMap guesses the extension from the URI text, so a URI without a recognisable
            // extension yields an empty one and a name ending in ".".
            String extension = MimeTypeMap.getFileExtensionFromUrl(stringUri);
            String destination = context.getCacheDir() + File.separator + System.currentTimeMillis() + "." + extension;
            copy(context, uri, destination);
            stringUri = "file://" + destination;
            result = getRealPathFromURI(Uri.parse(stringUri), context);
        } else {
            result = getRealPathFromURI(uri, context);
        }
        return result;
    }

    @Nullable
    public static String getRealPathFromURI(Uri uri, Context context) {
        // The content scheme goes through a MediaStore query and the file scheme returns the Uri
        // path directly; any other scheme is logged and returns null.
        String type = uri.getScheme();
        logger.debug("getRealPathFromURI type {} for uri {}", type, uri);
        switch (type) {
            case URI_TYPE_CONTENT:
                return getRealPathFromContent(uri, context);
            case URI_TYPE_FILE:
                return uri.getPath();
            default:
                logger.error("Unknown uri type {}", type);
                return null;
        }
    }

    private static String getRealPathFromContent(Uri contentUri, Context context) {
        Cursor cursor = null;
        try {
            // Reads the _data column. Providers without it make getColumnIndexOrThrow throw, and
            // an empty cursor makes getString throw; the catch turns both cases, and a null
            // cursor, into null.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            logger.error("Error while retrieving path of file from URI", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static Uri getPhotoOutputUri() {
        // The name is fixed, so each camera capture overwrites the previous one in the tmp folder.
        return Uri.fromFile(new File(FileUtils.getTmpFolder(), "tmp_from_camera.jpg"));
    }

    /**
     * Binary units rounded to whole numbers with the default half-even rounding of DecimalFormat,
     * and each unit is used only when the value is strictly above 1. For example, 1024 gives "1024
     * Bytes", 1536 gives "2 KB" and 2560 gives "2 KB".
     */
    public static String formatFileSize(long size) {
        String hrSize = null;
        double b = size;
        double k = size / 1024.0;
        double m = size / 1024.0 / 1024.0;
        double g = size / 1024.0 / 1024.0 / 1024.0;
        double t = size / 1024.0 / 1024.0 / 1024.0 / 1024.0;

        DecimalFormat dec = new DecimalFormat("0");

        if (t > 1) {
            hrSize = dec.format(t).concat(" TB");
        } else if (g > 1) {
            hrSize = dec.format(g).concat(" GB");
        } else if (m > 1) {
            hrSize = dec.format(m).concat(" MB");
        } else if (k > 1) {
            hrSize = dec.format(k).concat(" KB");
        } else {
            hrSize = dec.format(b).concat(" Bytes");
        }

        return hrSize;
    }

    /**
     * Overwrites the file with the body in 4 KB chunks and returns true only after the flush. A
     * read or write failure returns false.
     */
    public static boolean writeResponseBodyToDisk(ResponseBody body, File fileToWrite) {
        try {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                if (!fileToWrite.exists()) {
                    fileToWrite.createNewFile();
                }

                byte[] fileReader = new byte[4096];

                body.contentLength();

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(fileToWrite);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }
                outputStream.flush();
                return true;
            } catch (IOException e) {
                logger.error("writeResponseBodyToDisk", e);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            return false;
        } catch (IOException e) {
            // failures while closing the streams
            logger.error("writeResponseBodyToDisk", e);
            return false;
        }
    }

    public static void scan(Context context, String path) {
        scan(context, Uri.fromFile(new File(path)));
    }

    /**
     * Asks the media scanner to index this single Uri; the path overload wraps the path in a file
     * Uri first.
     */
    public static void scan(Context context, Uri uri) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * READ enables the path cache and the hidden-folder fallback, while WRITE enables the swap
     * into hidden folders when gallery saving is off.
     */
    public enum IO {
        READ,
        WRITE
    }

    /**
     * Each value is a folder name under BriviRio. The hide variants begin with a dot and contain
     * "Hide", which isHiddenGalleryAttachment tests for.
     */
    public enum DirectoryType {
        IMAGE("Brivirio Images"),
        GIF("Brivirio Gifs"),
        VIDEO("Brivirio Video"),
        AUDIO("Brivirio Audio"),
        DOCUMENT("Brivirio Documents"),
        WALLPAPER("WallPaper"),
        PROFILE_PHOTOS("Brivirio Profile Photos"),
        MY_PROFILE_PHOTOS("Brivirio My Profile Photos"),
        VIDEO_HIDE(".Brivirio Video Hide"),
        IMAGE_HIDE(".Brivirio Image Hide"),
        GIF_HIDE(".Brivirio Gifs Hide");

        private final String value;

        DirectoryType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
