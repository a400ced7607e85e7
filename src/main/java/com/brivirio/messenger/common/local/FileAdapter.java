/*
 * Moshi adapter that stores a File as its absolute path string and rebuilds a File from that path;
 * a null File is written as null.
 */
package com.brivirio.messenger.common.local;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.io.File;

public class FileAdapter {
    @ToJson
    String toJson(File file) {
        if (file != null) {
            // A relative file is written in absolute form, so after a round trip it no longer
            // depends on the working directory.
            return file.getAbsolutePath();
        }
        return null;
    }

    @FromJson
    File fromJson(String input) {
        try {
            // A null input makes the File constructor throw NullPointerException, which the catch
            // turns into a null result.
            return new File(input);
        } catch (Exception e) {
            return null;
        }
    }
}
