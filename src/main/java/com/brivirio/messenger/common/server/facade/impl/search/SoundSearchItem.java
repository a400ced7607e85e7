/*
 * A sound search result that adds a duration and a file size to the shared fields; it uses the
 * constructor without dimensions, so width and height stay 0.
 */
package com.brivirio.messenger.common.server.facade.impl.search;

public class SoundSearchItem extends SearchItem {
    private int duration;
    private int fileSize;

    public SoundSearchItem(String title, String url, String preview, String source, String extension, int duration, int fileSize) {
        super(title, url, preview, source, extension);
        this.duration = duration;
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getDuration() {
        return duration;
    }
}
