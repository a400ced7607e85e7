// Stand-in for the device's media store (authority "media"), a host that the JVM does not have.
// Written from the app's queries and writes: the external images, video and files tables with the
// columns that the app reads (_id, _data, mime_type, media_type, bucket_id, bucket_display_name,
// date_modified, datetaken), an entry's file opened for reading or writing, and an entry dropped.
// The test host registers it; a run puts pictures in it as a camera app does: a new entry, then its
// file written through the content resolver.
package host.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * One table of files; images and video are its rows of that media type. A new entry's file goes
 * under the entry's relative path, by default Pictures/ for an image and Movies/ for a video, as
 * the device's media store places it; its bucket is the folder it lies in.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " date_modified INTEGER, datetaken INTEGER)");
        return true;
    }

    /** The media type of the rows that a content URI names, or -1 for every file. */
    private static int mediaTypeOf(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/external/images/media")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (path.startsWith("/external/video/media")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (path.startsWith("/external/file")) {
            return -1;
        }
        throw new IllegalArgumentException("unknown media URI " + uri);
    }

    private static boolean isEntry(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath() != null && uri.getPath().contains("/audio/")) {
            // the device's sounds (its ringtones among them) are not kept here: no cursor, the caller names them by their number
            return null;
        }
        int mediaType = mediaTypeOf(uri);
        if (mediaType != -1) {
            selection = DatabaseUtils.concatenateWhere(selection, "media_type = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(mediaType)});
        }
        if (isEntry(uri)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
        return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** The form with its arguments in a bundle, as the device takes a page's limit and offset. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        Bundle args = queryArgs == null ? Bundle.EMPTY : queryArgs;
        String sortOrder = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            sortOrder = (sortOrder == null ? "_id" : sortOrder) + " LIMIT " + args.getInt(ContentResolver.QUERY_ARG_LIMIT)
                    + " OFFSET " + args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0);
        }
        return query(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int mediaType = mediaTypeOf(uri);
        ContentValues row = new ContentValues(values);
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        row.remove(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath == null) {
            relativePath = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        }
        // the storage's top folder (DCIM, Pictures, ...) as the device names it, then the rest of the path
        String[] folders = relativePath.split("/", 2);
        File file = row.containsKey(MediaStore.MediaColumns.DATA)
                ? new File(row.getAsString(MediaStore.MediaColumns.DATA))
                : new File(new File(Environment.getExternalStoragePublicDirectory(folders[0]), folders.length > 1 ? folders[1] : ""),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        File folder = file.getParentFile();
        long now = System.currentTimeMillis();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        row.put(MediaStore.MediaColumns.BUCKET_ID, folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        return ContentUris.withAppendedId(uri, mDb.insert("files", "_id", row));
    }

    /** The file of an entry, or null when there is no such entry. */
    private File fileOf(Uri uri) {
        try (Cursor row = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return row.moveToFirst() ? new File(row.getString(0)) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = isEntry(uri) ? fileOf(uri) : null;
        if (file == null) {
            throw new FileNotFoundException("no media entry " + uri);
        }
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** Drops an entry and its file, as the device's media store does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = isEntry(uri) ? fileOf(uri) : null;
        if (file == null) {
            return 0;
        }
        file.delete();
        return mDb.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app does not change media entries");
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = isEntry(uri) ? query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null) : null) {
            return row != null && row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
