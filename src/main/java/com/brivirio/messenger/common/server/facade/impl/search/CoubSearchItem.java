/*
 * A Coub search result that adds a separate audio track URL to the shared SearchItem fields; width
 * and height stay 0 because it uses the parent constructor without dimensions.
 */
package com.brivirio.messenger.common.server.facade.impl.search;

public class CoubSearchItem extends SearchItem {
    private String audioUrl;

    public CoubSearchItem(String title, String url, String preview, String source, String audioUrl, String extension) {
        super(title, url, preview, source, extension);
        this.audioUrl = audioUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    @Override
    public String toString() {
        return super.toString() +
                "CoubSearchItem{" +
                "audioUrl='" + audioUrl + '\'' +
                '}';
    }
}
