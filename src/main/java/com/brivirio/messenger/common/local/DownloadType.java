/*
 * Three auto-download options, each with the string resource for its label; Settings uses ALWAYS
 * as the default.
 */
package com.brivirio.messenger.common.local;

import com.brivirio.messenger.R;

public enum DownloadType {
    ALWAYS(R.string.auto_download_type_always),
    NEVER(R.string.auto_download_type_never),
    ONLY_WIFI(R.string.auto_download_type_only_wifi);

    private int mNameResId;

    DownloadType(int nameResId) {
        mNameResId = nameResId;
    }

    public int getNameResId() {
        return mNameResId;
    }
}
