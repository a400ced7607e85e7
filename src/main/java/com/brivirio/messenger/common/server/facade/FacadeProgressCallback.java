/*
 * Extends FacadeCallback with byte progress: bytes written so far out of the total size.
 */
package com.brivirio.messenger.common.server.facade;

public interface FacadeProgressCallback<T> extends FacadeCallback<T> {

    void onProgress(long bytesWritten, long totalSize);
}
