/*
 * Value object describing one document by type, name, URI, size and last-modification time; the
 * full constructor sets the fields once and there are no setters, so they are read back only
 * through the getters.
 */
package com.brivirio.messenger.common.ui;

import com.brivirio.messenger.common.DocType;

import java.io.Serializable;

public class DocumentInfo implements Serializable {
    private DocType mDocType;
    private String mName;
    private String mUri;
    private long mLastModification;
    private long mSize;

    /**
     * Leaves every field at its Java default: null type, name and URI, and zero size and
     * modification time.
     */
    public DocumentInfo() {

    }

    /**
     * The argument order puts size before lastModification.
     */
    public DocumentInfo(DocType docType, String name, String uri, long size, long lastModification) {
        this.mDocType = docType;
        this.mName = name;
        this.mUri = uri;
        this.mSize = size;
        this.mLastModification = lastModification;
    }

    public DocType getDocType() {
        return mDocType;
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }

    public String getUri() {
        return mUri;
    }

    public long getLastModification() {
        return mLastModification;
    }

    @Override
    public String toString() {
        return "DocumentInfo{" +
                "mDocType=" + mDocType +
                ", mName='" + mName + '\'' +
                ", mUri='" + mUri + '\'' +
                ", mSize=" + mSize +
                '}';
    }
}
