/*
 * Reads media metadata and frames, formats durations and builds the intents that let other apps
 * view or share files. File URIs leaving the app pass through toShareableUri, which swaps them for
 * FileProvider content URIs when AndroidUtil.isGreaterOrN() holds. MIME types come from
 * getMimeType, which looks only at the extension. When no app can handle an intent the failure is
 * logged, and opening a file also shows a toast.
 */
package com.brivirio.messenger.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentBaseUrl;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Audio, video and file helpers: durations, thumbnails and handing files to other apps.
 */
public class MediaUtil {

    /**
     * Longest side of the thumbnails made by getImageThumbnail, in pixels.
     */
    public static final int THUMBNAIL_SIZE = 320;

    private static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch";

    private static final Logger logger = LoggerProvider.getLogger(MediaUtil.class);

    private MediaUtil() {
    }

    /**
     * Duration of the audio or video in milliseconds, or 0 when it can't be read.
     */
    public static int getDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure, including a duration string that Integer.parseInt rejects, is caught
            // below and gives 0.
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            logger.error("getDuration {}", uri, e);
            return 0;
        } finally {
            // The retriever is released in every case; an exception from release is ignored so it
            // can't replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives "1:05".
     */
    public static String getStringDuration(long millis) {
        // Negative input is clamped to 0 and sub-second parts are dropped, so 999 gives "0:00".
        // Example with hours: 3725000 ms is 3725 s, giving "1:02:05".
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0, millis));
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Call time in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. Example: 65000 gives
     * "01:05".
     */
    public static String getCallStringDuration(long millis) {
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0, millis));
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        // Unlike getStringDuration, the minutes are padded below one hour, so 5000 gives "00:05";
        // from one hour on both formats match.
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A thumbnail of the image file, at most THUMBNAIL_SIZE pixels on its longer side, or null when
     * the file can't be decoded.
     */
    public static Bitmap getImageThumbnail(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        String path = imagePath.startsWith("file://") ? Uri.parse(imagePath).getPath() : imagePath;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: 4000 x 3000 gives sample size 8 (1500 / 8 = 187 drops below 320), so the decode
        // is 500 x 375. The scale 320 / 500 = 0.64 then brings it to 320 x 240.
        options.inSampleSize = ImageUtil.calculateInSampleSize(bounds.outWidth, bounds.outHeight, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The scale is taken against the longer side; when the sampled bitmap already fits, it is
        // returned without a copy.
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap may return its input, so the sampled bitmap is recycled only when a
        // new one replaced it.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * A frame of the video file (512 x 384 at most), or null when none can be read.
     */
    public static Bitmap getVideoThumbnail(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        String path = videoPath.startsWith("file://") ? Uri.parse(videoPath).getPath() : videoPath;
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * The watch page of a YouTube video: https://www.youtube.com/watch?v=videoId.
     */
    public static Uri getYouTubeUri(String videoId) {
        // appendQueryParameter encodes the id, so characters that are special in URLs don't break
        // the query.
        return Uri.parse(YOUTUBE_WATCH_URL).buildUpon().appendQueryParameter("v", videoId).build();
    }

    /**
     * Opens the file (a file:// or content:// URI string) in an app that can view its type. Local
     * files are passed through the app's FileProvider from Android 7 on. Shows a toast when no app
     * can open it.
     */
    public static void openFileToView(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(toShareableUri(context, uri), getMimeType(uriString));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.error("No app to open {}", uriString, e);
            Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a media or file message: the downloaded file when there is one, otherwise its remote
     * URL as text. Messages without a URL attachment share their text.
     */
    public static void share(Message message, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        AttachmentBase attachment = MessageUtils.extractAttachment(message);
        if (attachment instanceof AttachmentBaseUrl) {
            // FileUtils.createLocalFileNameFor with READ gives the path where the downloaded file
            // would be; the file is shared only when it exists there.
            String localPath = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
            if (localPath != null && FileUtils.isFileExists(localPath)) {
                Uri fileUri = Uri.fromFile(new File(localPath));
                intent.setType(getMimeType(localPath));
                intent.putExtra(Intent.EXTRA_STREAM, toShareableUri(activity, fileUri));
                // The read grant lets the receiving app open the FileProvider URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, ((AttachmentBaseUrl) attachment).getUrl());
            }
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message.getText());
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
        } catch (ActivityNotFoundException e) {
            // When nothing can handle the chooser, the failure is only logged and the user sees no
            // message.
            logger.error("No app to share {}", message.getId(), e);
        }
    }

    /**
     * MIME type from the file extension, "*&#47;*" when unknown.
     */
    private static String getMimeType(String path) {
        // getFileExtensionFromUrl gives an empty string for some names, and FileUtils.getExtension
        // is tried then. The extension is lower-cased before the lookup, so "Report.PDF" gives
        // "pdf" and then "application/pdf".
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (TextUtils.isEmpty(extension)) {
            extension = FileUtils.getExtension(path);
        }
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }

    /**
     * file:// URIs become content:// URIs of the app's FileProvider (authority
     * "&lt;package&gt;.provider") from Android 7 on, where file URIs can't leave the app. Falls
     * back to the file URI when the provider can't serve the file.
     */
    private static Uri toShareableUri(Context context, Uri uri) {
        // Content URIs, other schemes and older systems pass through unchanged.
        if (!"file".equals(uri.getScheme()) || !AndroidUtil.isGreaterOrN()) {
            return uri;
        }
        try {
            // The authority must match the provider declared for the app; getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's roots.
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                    new File(uri.getPath()));
        } catch (IllegalArgumentException e) {
            logger.error("FileProvider can't share {}", uri, e);
            return uri;
        }
    }
}
