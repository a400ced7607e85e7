/*
 * Callbacks for a file row: plain tap, long press, and tap while selecting.
 */
package com.brivirio.messenger.module.attach.file;

public interface FileItemListener {
    void onFileItemClick(FileItem item);
    void onFileItemLongClick(FileItem item);
    void onFileItemChecked(FileItem item);
}
