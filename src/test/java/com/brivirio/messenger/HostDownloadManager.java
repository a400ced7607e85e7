package com.brivirio.messenger;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's download service as the host answers it: an enqueued request is fetched over HTTP(S)
 * (with the device's trust) into its destination, under a name of its own if that file exists, and
 * ACTION_DOWNLOAD_COMPLETE is broadcast; a query reads each download's status, local file and size.
 * Robolectric's own shadow only keeps the requests.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager {

    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final Map<Long, Object[]> sDownloads = new ConcurrentHashMap<>();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        long id = sNextId.getAndIncrement();
        Uri source = shadow.getUri();
        File destination = new File(shadow.getDestination().getPath());
        sDownloads.put(id, new Object[]{id, DownloadManager.STATUS_RUNNING, null, 0L, 0L, 0});
        new Thread(() -> {
            File file = destination.exists() ? new File(destination.getPath() + "-" + id) : destination;
            try (InputStream in = new URL(source.toString()).openStream()) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath());
                sDownloads.put(id, new Object[]{id, DownloadManager.STATUS_SUCCESSFUL, Uri.fromFile(file).toString(), file.length(), file.length(), 0});
            } catch (Exception e) {
                sDownloads.put(id, new Object[]{id, DownloadManager.STATUS_FAILED, null, 0L, 0L, DownloadManager.ERROR_HTTP_DATA_ERROR});
            }
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_REASON});
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        for (Object[] download : sDownloads.values()) {
            if (ids == null || java.util.Arrays.stream(ids).anyMatch(id -> id == (long) download[0])) {
                cursor.addRow(download);
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            removed += sDownloads.remove(id) != null ? 1 : 0;
        }
        return removed;
    }
}
