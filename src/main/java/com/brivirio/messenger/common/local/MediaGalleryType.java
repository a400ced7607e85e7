/*
 * Two-valued option whose labels reuse the always and never strings of DownloadType; Settings uses
 * ALWAYS as the default.
 */
package com.brivirio.messenger.common.local;

import com.brivirio.messenger.R;

public enum MediaGalleryType {
    ALWAYS(R.string.auto_download_type_always),
    NEVER(R.string.auto_download_type_never);

    private int mNameResId;

    MediaGalleryType(int nameResId) {
        mNameResId = nameResId;
    }

    public int getNameResId() {
        return mNameResId;
    }
}
