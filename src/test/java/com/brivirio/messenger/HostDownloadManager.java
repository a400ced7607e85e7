/*
 * Makes the app's download requests really fetch their files in tests. enqueue first claims a free
 * destination file, then lets the parent shadow record the request and hand out its id. A daemon
 * thread then copies the URL's bytes into that file and sets the request shadow's status and
 * sizes. Last, it posts ACTION_DOWNLOAD_COMPLETE with the id to the main looper, for failed
 * fetches as well as successful ones.
 */
package com.brivirio.messenger;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * The device's download service as the host runs it (Robolectric's own shadow only records the
 * requests): each request is fetched on a thread of its own with the device's trust (see
 * HostApplication), written where the request says (a file that is there already gives the new one
 * a "-N" suffix, as the service names it), marked successful or failed, and announced with
 * ACTION_DOWNLOAD_COMPLETE on the main thread, as Android's download service does.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        File wanted = new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath());
        // The result is ignored: false also comes back when the directories already exist.
        wanted.getParentFile().mkdirs();
        File dest = wanted;
        try {
            // createNewFile checks and creates in one step and returns false when the name is
            // taken, so the loop claims the first free name. For example, if "clip.mp4" exists,
            // the file becomes "clip.mp4-1", then "clip.mp4-2"; the suffix goes after the
            // extension.
            for (int n = 1; !dest.createNewFile(); n++) {
                dest = new File(wanted.getParentFile(), wanted.getName() + "-" + n);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The request is pointed at the claimed file before super.enqueue records it, so the
        // recorded request names the file that is really written.
        request.setDestinationUri(Uri.fromFile(dest));
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        // An effectively final copy of dest, for the lambda to capture.
        File file = dest;
        Thread fetch = new Thread(() -> {
            shadow.setStatus(DownloadManager.STATUS_RUNNING);
            try (InputStream in = new URL(shadow.getUri().toString()).openStream();
                 OutputStream out = Files.newOutputStream(file.toPath())) {
                // The body is copied in one pass, so the returned byte count serves as both the
                // total size and the bytes so far.
                long size = in.transferTo(out);
                shadow.setTotalSize(size);
                shadow.setBytesSoFar(size);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                // Any failure to connect, read or write ends here, and the broadcast below is
                // still sent.
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            // The broadcast is posted rather than sent from the fetch thread, so receivers run on
            // the main thread.
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }, "download " + id);
        // As a daemon, a fetch that never finishes does not keep the JVM alive after the tests
        // end.
        fetch.setDaemon(true);
        fetch.start();
        return id;
    }
}
