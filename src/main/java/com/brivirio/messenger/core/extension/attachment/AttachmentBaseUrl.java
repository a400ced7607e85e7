/*
 * Adds a URL and a byte size to the named attachment base, and passes the name to the parent
 * constructor. Neither value is checked, so a null URL or a size of 0 or less is stored as given.
 */
package com.brivirio.messenger.core.extension.attachment;

/**
 * Base for attachments whose content is a remote file: its URL and size in bytes.
 */
public abstract class AttachmentBaseUrl extends AttachmentBase {

    private String url;
    private long size;

    public AttachmentBaseUrl() {
    }

    /**
     * @param name     file name
     * @param url      remote reference (or a local path while uploading)
     * @param fileSize size in bytes, 0 or less when unknown
     */
    public AttachmentBaseUrl(String name, String url, long fileSize) {
        super(name);
        this.url = url;
        // Kept without checks, so 0 or a negative size comes back unchanged from getSize.
        this.size = fileSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
