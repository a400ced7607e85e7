/*
 * Holds a list of FileHistory entries in one Serializable object, so the whole navigation history
 * can be stored as a single value.
 */
package com.brivirio.messenger.module.attach.file;

import java.io.Serializable;
import java.util.List;

public class FileHistoryWrapper implements Serializable {
    private List<FileHistory> items;

    public FileHistoryWrapper(List<FileHistory> items) {
        this.items = items;
    }

    public List<FileHistory> getItems() {
        return items;
    }

    public void setItems(List<FileHistory> items) {
        this.items = items;
    }
}
