package com.brivirio.messenger.module.gallery.wallpaper;

/**
 * Receives the clicked item as it is: an Integer resource id or a String address.
 */
public interface WallpapersClickListener {

    // region Public methods

    void onWallpaperClick(Object wallpaper);

    // endregion
}
