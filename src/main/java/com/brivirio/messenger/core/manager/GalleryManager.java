package com.brivirio.messenger.core.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.MediaGalleryType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.gallery.entity.BucketItem;
import com.brivirio.messenger.module.gallery.entity.MediaItem;
import com.brivirio.messenger.module.gallery.entity.ThumbItem;
import com.brivirio.messenger.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryManager extends BaseManager {

    /**
     * Selects which media table, label and GIF filter the bucket and per-bucket queries use;
     * WALLPAPER has no branch of its own in either switch.
     */
    public enum GalleryType {
        PHOTO,
        VIDEO,
        WALLPAPER,
        GIF
    }

    /**
     * MIME types accepted by isImage; matching is exact and case-sensitive because it goes through
     * List.contains.
     */
    private static final List<String> IMAGE_MIME_TYPES =
            new ArrayList<String>(Arrays.asList("image/png", "image/jpg", "image/jpeg"));

    /**
     * The GIF MIME type checked by isGif; a file can also count as a GIF by its path ending.
     */
    private static final List<String> GIF_MIME_TYPES = new ArrayList<String>(Arrays.asList("image/gif"));

    public GalleryManager(CoreService service) {
        super(service);
    }

    /**
     * Looks up the MINI_KIND thumbnail row for one image id and returns its file path with the
     * image id, or null when no such row exists. The LIMIT 1 is appended to the sort-order string,
     * so at most one row is read.
     */
    public ThumbItem getThumbnailForImage(long id) {
        Cursor cursor;
        String[] projectionPhotos = {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID};

        StringBuilder where = new StringBuilder();
        final List<String> selectionArgs = new ArrayList<>();

        where.append(MediaStore.Images.Thumbnails.KIND).append("=?").append(" ")
                .append("AND")
                .append(" ").append(MediaStore.Images.Thumbnails.IMAGE_ID).append("=?");
        // The arguments fill the placeholders in order: thumbnail kind first, then image id.
        selectionArgs.add(String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND));
        selectionArgs.add(String.valueOf(id));

        cursor = getContext().getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                projectionPhotos,
                where.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                MediaStore.Images.Thumbnails.IMAGE_ID + " DESC "
                        + " LIMIT 1");

        // Despite the names, thumbIdColumn indexes DATA, the thumbnail file path, and
        // imageIdColumn indexes IMAGE_ID.
        final int thumbIdColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
        final int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);

        ThumbItem thumbItem = null;
        if (cursor.moveToFirst()) {
            int thumbId = cursor.getInt(imageIdColumn);
            String filePath = cursor.getString(thumbIdColumn);
            thumbItem = new ThumbItem(thumbId, filePath);
        }
        cursor.close();
        return thumbItem;
    }

    /**
     * Builds the folder list for one gallery type from a single newest-first scan. The all bucket
     * leads, and each other bucket follows in the order its newest file appears. A bucket under
     * the DCIM folder is moved to the front and renamed instead. Example: rows from Download (7),
     * DCIM/Camera (5), Download (7) give [Camera(5), All(-1), Download(7)]. When the query returns
     * no cursor the list is empty, without even the all bucket.
     */
    public List<BucketItem> getBuckets(GalleryType type) {
        String dcimFolder = FileUtils.getDCIMFolder();
        Uri uri = null;
        String sortOrder = null;

        String galleryName = null;
        String selectionArgs = null;
        String[] projection = null;
        String bucketId = null;
        String bucketName = null;
        String path = null;
        String mimeType = null;
        String imageId = null;

        switch (type) {
            case PHOTO:
            case GIF:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                imageId = MediaStore.Images.Media._ID;
                path = MediaStore.Images.Media.DATA;
                bucketId = MediaStore.Images.Media.BUCKET_ID;
                bucketName = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                mimeType = MediaStore.Images.Media.MIME_TYPE;

                // The DESC order puts the newest file first, which decides the cover path of every
                // bucket and of the all bucket.
                String columnNameForOrdering = Build.VERSION.SDK_INT <= 28 ? MediaStore.Images.Media.DATE_TAKEN : MediaStore.Images.Media.DATE_MODIFIED;
                sortOrder = columnNameForOrdering + " DESC";
                // PHOTO and GIF share the images table and differ only in this label and in the
                // GIF filter applied in the loop.
                galleryName = GalleryType.GIF.equals(type) ? getContext().getString(R.string.gallery_bucket_name_all_gifs)
                        : getContext().getString(R.string.gallery_bucket_name_all_photo);
                break;
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                imageId = MediaStore.Video.Media._ID;
                path = MediaStore.Video.Media.DATA;
                bucketId = MediaStore.Video.Media.BUCKET_ID;
                bucketName = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                mimeType = MediaStore.Images.Media.MIME_TYPE;

                String colName = Build.VERSION.SDK_INT <= 28 ? MediaStore.Video.Media.DATE_TAKEN : MediaStore.Images.Media.DATE_MODIFIED;
                sortOrder = colName + " DESC";
                galleryName = getContext().getString(R.string.gallery_bucket_name_all_video);
                break;
            // Any other type, such as WALLPAPER, leaves uri and every column name null and gets an
            // empty label.
            default:
                galleryName = "";
                break;
        }
        projection = new String[]{
                bucketId,
                bucketName,
                path,
                imageId,
                mimeType
        };
        // The variable named selectionArgs is passed as the selection and is null, so every row of
        // the table is read; filtering happens in the loop.
        Cursor cursor = getContext().getContentResolver().query(uri, projection, selectionArgs, null, sortOrder);
        // The all bucket uses id -1, the value getImagesOfBucket reads as no folder filter. Its
        // path starts null and is filled from the first row that passes the GIF filter.
        BucketItem all = new BucketItem(-1L, null, galleryName);

        List<BucketItem> bucketItemList = new ArrayList<>();
        if (cursor == null) return bucketItemList;
        bucketItemList.add(all);

        int bucketIdColumn = cursor.getColumnIndex(bucketId);
        int bucketNameColumn = cursor.getColumnIndex(bucketName);
        int imagePathColumn = cursor.getColumnIndex(path);
        int mimeTypeColumn = cursor.getColumnIndex(mimeType);
        try {
            while (cursor.moveToNext()) {
                int bId = cursor.getInt(bucketIdColumn);
                String filePath = cursor.getString(imagePathColumn);
                String bName = cursor.getString(bucketNameColumn);
                String mType = cursor.getString(mimeTypeColumn);
                // Non-GIF types drop GIF rows and the GIF type keeps only GIF rows, judged by MIME
                // type or a .gif ending.
                if (!GalleryType.GIF.equals(type) && isGif(filePath, mType)) continue;
                if (GalleryType.GIF.equals(type) && !isGif(filePath, mType)) continue;

                BucketItem item = new BucketItem(bId, filePath, bName);
                // Whether a bucket is already listed depends on BucketItem.equals. Only the first
                // row of each bucket is added, so its path is that bucket's newest file.
                if (!bucketItemList.contains(item)) {
                    // A bucket whose first file lies under the DCIM folder is inserted at index 0,
                    // ahead of the all bucket. It gets a fixed label: the photo label for PHOTO
                    // and the video label for any other type. Several such buckets end up in
                    // reverse order of discovery.
                    if (filePath != null && filePath.startsWith(dcimFolder)) {
                        int rId = type == GalleryType.PHOTO ? R.string.gallery_bucket_name_photo : R.string.gallery_bucket_name_video;
                        item.setDisplayName(getContext().getString(rId));
                        bucketItemList.add(0, item);
                    } else {
                        bucketItemList.add(item);
                    }
                }
                // TextUtils.isEmpty also treats a null or empty path from an earlier row as unset,
                // so the all bucket ends up with the first usable path.
                if (TextUtils.isEmpty(all.getPath())) {
                    all.setPath(filePath);
                }
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return bucketItemList;
    }

    private boolean isImage(String mimeType) {
        return IMAGE_MIME_TYPES.contains(mimeType);
    }

    /**
     * True for the image/gif MIME type, or for a path ending in lowercase .gif whatever its MIME
     * type; a null path is judged by MIME type alone. Example: "clip.GIF" with image/png gives
     * false.
     */
    public boolean isGif(String path, String mimeType) {
        return GIF_MIME_TYPES.contains(mimeType) || (path != null && path.endsWith(".gif"));
    }

    /**
     * Returns one page of images and videos, newest first. For example, limit 30 and offset 60
     * return the 61st to the 90th item.
     */
    public List<MediaItem> getImagesAndVideo(int limit, int offset) {
        // MEDIA_TYPE is read so images and videos can be told apart within a single Files table
        // query.
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE
        };

        // The Files table covers all external files, so the selection below keeps only image and
        // video rows.
        Uri queryUri = MediaStore.Files.getContentUri("external");
        String columnNameForOrdering = Build.VERSION.SDK_INT > 28 ? MediaStore.Files.FileColumns.DATE_MODIFIED : MediaStore.Files.FileColumns.DATE_TAKEN;
        // Below API 30, paging rides at the end of the sort-order string; limit 20 and offset 0
        // give "... DESC limit 20 offset 0".
        String sortOrder = columnNameForOrdering + " DESC limit " + String.valueOf(limit) + " offset " + String.valueOf(offset);

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        Cursor mediaCursor;
        // From API 30 the sort order, limit and offset go to the provider as separate keys of the
        // query-args Bundle instead of the combined string.
        if (Build.VERSION.SDK_INT >= 30) {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, columnNameForOrdering + " DESC");
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
            mediaCursor = getContext().getContentResolver().query(queryUri, projection, queryArgs, null);
        } else {
            mediaCursor = getContext().getContentResolver().query(queryUri, projection, selection,
                    null, sortOrder);
        }

        List<MediaItem> imageItemList = new ArrayList<>();
        // A null cursor yields an empty list, not null.
        if (mediaCursor == null) return imageItemList;

        final int id = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        final int data = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        final int mediaType = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        final int mimeTypeColumn = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);

        while (mediaCursor.moveToNext()) {
            long imageId = mediaCursor.getLong(id);
            String path = mediaCursor.getString(data);
            String mimeType = mediaCursor.getString(mimeTypeColumn);
            int type = mediaCursor.getInt(mediaType);
            // Any row that is not a video is treated as an image, which the selection makes the
            // only other case.
            boolean isVideo = (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type);

            MediaItem imageItem = new MediaItem(imageId, "file:///" + path, mimeType);
            imageItem.setVideo(isVideo);
            imageItemList.add(imageItem);
        }
        mediaCursor.close();
        return imageItemList;
    }

    /**
     * Returns every image in the images table, newest first, with no paging and no GIF filtering;
     * a missing cursor gives an empty list.
     */
    public List<MediaItem> getImages() {
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String columnNameForOrdering = Build.VERSION.SDK_INT > 28 ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN;
        String sortOrder = columnNameForOrdering + " DESC ";
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
        Cursor cursor = getContext().getContentResolver().query(queryUri, projection, null, null, sortOrder);
        List<MediaItem> imageItemList = new ArrayList<>();
        if (cursor == null) return imageItemList;

        final int id = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        final int data = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        final int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);

        while (cursor.moveToNext()) {
            long imageId = cursor.getLong(id);
            String path = cursor.getString(data);
            String mimeType = cursor.getString(mimeTypeColumn);
            MediaItem imageItem = new MediaItem(imageId, "file:///" + path, mimeType);
            imageItemList.add(imageItem);
        }

        cursor.close();
        return imageItemList;
    }

    /**
     * Lists the media of one bucket, newest first, with the same GIF split as getBuckets. A
     * bucketId of -1, the all bucket, clears the selection so the whole table is read. Unlike the
     * other list methods, it returns null rather than an empty list when the query gives no
     * cursor.
     */
    public List<MediaItem> getImagesOfBucket(long bucketId, GalleryType type) {
        Uri queryUri = null;
        String selection = null;
        String sortOrder = null;

        String[] selectionArgs = null;
        String[] projection = null;
        String IMAGE_ID = null;
        String PATH = null;
        String MIME_TYPE = null;
        String columnNameForOrdering = null;

        // Both branches filter on the images BUCKET_ID column.
        String BUCKET_ID = MediaStore.Images.Media.BUCKET_ID;
        switch (type) {
            case PHOTO:
            case GIF:
                IMAGE_ID = MediaStore.Images.Media._ID;
                PATH = MediaStore.Images.Media.DATA;
                queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = BUCKET_ID + "=?";
                if (bucketId == -1L) selection = null;
                MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;
                columnNameForOrdering = Build.VERSION.SDK_INT <= 28 ? MediaStore.Images.Media.DATE_TAKEN : MediaStore.Images.Media.DATE_MODIFIED;
                sortOrder = columnNameForOrdering + " DESC";

                break;

            case VIDEO:
                IMAGE_ID = MediaStore.Video.Media._ID;
                PATH = MediaStore.Video.Media.DATA;
                MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;
                queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                selection = BUCKET_ID + "=?";
                if (bucketId == -1L) {
                    selection = null;
                }
                columnNameForOrdering = Build.VERSION.SDK_INT <= 28 ? MediaStore.Video.Media.DATE_TAKEN : MediaStore.Images.Media.DATE_MODIFIED;
                sortOrder = columnNameForOrdering + " DESC";
                break;
        }
        projection = new String[]{IMAGE_ID, PATH, MIME_TYPE};

        // based on same folders (buckets)
        if (bucketId != -1L) {
            // The argument is supplied only when the selection holds its placeholder; for -1 both
            // stay null, so their counts always match.
            selectionArgs = new String[]{String.valueOf(bucketId)};
        }

        Cursor cursor = getContext().getContentResolver().query(queryUri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) return null;

        // Column indexes are looked up with the image column names for both tables.
        final int id = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        final int data = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        final int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
        List<MediaItem> imageItemList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long imageId = cursor.getLong(id);
            String path = cursor.getString(data);
            String mimeType = cursor.getString(mimeTypeColumn);
            if (!GalleryType.GIF.equals(type) && isGif(path, mimeType)) continue;
            if (GalleryType.GIF.equals(type) && !isGif(path, mimeType)) continue;
            MediaItem imageItem = new MediaItem(imageId, "file:///" + path, mimeType);
            imageItemList.add(imageItem);
        }
        cursor.close();
        return imageItemList;
    }

    public String getFullVideoPath(long videoId) {
        Uri queryUri = null;
        String selection = null;
        String sortOrder = null;
        String[] selectionArgs = null;
        String IMAGE_ID = null;
        String PATH = null;
        String limit = " LIMIT 1";

        IMAGE_ID = MediaStore.Video.Media._ID;
        PATH = MediaStore.Video.Media.DATA;
        queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        selection = IMAGE_ID + "=?";
        sortOrder = Build.VERSION.SDK_INT >= 30 ? IMAGE_ID : IMAGE_ID + limit;

        String[] projection = new String[]{IMAGE_ID, PATH};
        selectionArgs = new String[]{String.valueOf(videoId)};
        Cursor cursor = getContext().getContentResolver().query(queryUri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) return null;
        final int data = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        if (cursor.moveToFirst()) {
            String path = cursor.getString(data);
            // The cursor is closed on each exit before returning.
            cursor.close();
            return "file:///" + path;
        }
        cursor.close();
        return null;
    }

    /**
     * Same lookup as getFullVideoPath, run against the images table.
     */
    public String getFullImagePath(long imageId) {
        Uri queryUri = null;
        String selection = null;
        String sortOrder = null;
        String[] selectionArgs;
        String IMAGE_ID;
        String PATH;
        String limit = " LIMIT 1";

        IMAGE_ID = MediaStore.Images.Media._ID;
        PATH = MediaStore.Images.Media.DATA;
        queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        selection = IMAGE_ID + "=?";
        sortOrder = Build.VERSION.SDK_INT >= 30 ? IMAGE_ID : IMAGE_ID + limit;

        String[] projection = new String[]{IMAGE_ID, PATH};
        selectionArgs = new String[]{String.valueOf(imageId)};
        Cursor cursor = getContext().getContentResolver().query(queryUri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) return null;
        final int data = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        if (cursor.moveToFirst()) {
            String path = cursor.getString(data);
            cursor.close();
            return "file:///" + path;
        }
        cursor.close();
        return null;
    }

    /**
     * True for every stored media_in_gallery value except NEVER; when nothing is stored, the
     * default from Settings decides.
     */
    public boolean isSaveToGallery() {
        MediaGalleryType mediaGalleryType = mSettingsHelperPref.getSetting("media_in_gallery",
                Settings.DEFAULT_MEDIA_GALLERY_TYPE);
        return !MediaGalleryType.NEVER.equals(mediaGalleryType);
    }

    @Override
    public void allManagersCreated() {

    }
}
