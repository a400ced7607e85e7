// Stand-in for the library life.knowledge4.videotrimmer (not served by any registry here),
// written from the callers in this tree: only the members they use.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void onTrimStarted();

    /**
     * The trimmed file, its range in the source in milliseconds, and its frame size and bit rate.
     */
    void getResult(Uri uri, long start, long end, int width, int height, int bitrate);

    void cancelAction();

    void onError(String message);
}
