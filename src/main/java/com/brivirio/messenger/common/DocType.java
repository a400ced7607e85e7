/*
 * Maps a file name to one of a fixed set of document kinds by its extension, and gives each kind
 * the colour resource its badge uses. Several kinds share one colour, so they are grouped
 * visually.
 */
package com.brivirio.messenger.common;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

import com.brivirio.messenger.R;

import java.util.Locale;

/**
 * Document kinds recognised by file extension, each with the colour its badge is drawn in.
 */
public enum DocType {
    PDF("pdf", R.color.briviRioRed),
    DOC("doc", R.color.briviRioBlue),
    DOCX("docx", R.color.briviRioBlue),
    ODT("odt", R.color.briviRioBlue),
    RTF("rtf", R.color.briviRioBlue),
    TXT("txt", R.color.second_dark),
    XLS("xls", R.color.briviRioGreen),
    XLSX("xlsx", R.color.briviRioGreen),
    ODS("ods", R.color.briviRioGreen),
    CSV("csv", R.color.briviRioGreen),
    PPT("ppt", R.color.briviRioOrange),
    PPTX("pptx", R.color.briviRioOrange),
    ODP("odp", R.color.briviRioOrange),
    ZIP("zip", R.color.briviRioBrown),
    RAR("rar", R.color.briviRioBrown),
    SEVEN_ZIP("7z", R.color.briviRioBrown),
    APK("apk", R.color.briviRioTurkis);

    private final String mExtension;
    @ColorRes
    private final int mColorResId;

    DocType(String extension, @ColorRes int colorResId) {
        mExtension = extension;
        mColorResId = colorResId;
    }

    /**
     * Lower-case extension without the dot, e.g. "pdf".
     */
    public String getExtension() {
        return mExtension;
    }

    @ColorRes
    public int getColorResId() {
        return mColorResId;
    }

    /**
     * Looks the type up by the extension after the last dot of a file name, ignoring case. Returns
     * null for a null name, a name without an extension or an unknown extension.
     */
    @Nullable
    public static DocType getTypeByName(@Nullable String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // Rejects names with no dot and names ending in a dot, so "report." returns null instead
        // of being looked up.
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        // Only the text after the last dot counts: "archive.tar.7z" gives "7z", which is
        // SEVEN_ZIP, and "Report.PDF" gives "pdf", which is PDF. Locale.US keeps the lower-casing
        // the same whatever the device language.
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        // Linear scan over all constants; each extension appears once in the list, so the first
        // match is the only match.
        for (DocType type : values()) {
            if (type.mExtension.equals(extension)) {
                return type;
            }
        }
        return null;
    }
}
