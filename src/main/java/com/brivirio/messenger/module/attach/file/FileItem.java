/*
 * Mutable row model for the file picker list, filled through its setters. Identity for equals and
 * hashCode comes from the file, falling back to the title for rows without a file, so two
 * separately built items for the same file match.
 */
package com.brivirio.messenger.module.attach.file;

import java.io.File;

/**
 * A row of the file picker: a file or folder, or the ".." row (no file). Rows are equal when
 * they point at the same file, so a selection survives a refill of the list.
 */
public class FileItem {

    private String title;
    private String subTitle;
    /**
     * Drawable resource for the row icon, 0 for none.
     */
    private int icon;
    private File file;
    private String extension;
    /**
     * Path of a picture to show as the icon, for image files.
     */
    private String thumb;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileItem)) {
            return false;
        }
        FileItem other = (FileItem) o;
        // A row without a file equals only another row without a file that has the same title,
        // where two null titles count as the same. It never equals a row that has a file.
        if (file == null || other.file == null) {
            return file == other.file && (title == null ? other.title == null : title.equals(other.title));
        }
        return file.equals(other.file);
    }

    @Override
    public int hashCode() {
        // Matches equals: rows with a file hash by their file, rows without one hash by title, and
        // the hash is 0 when both are null. Changing the file or title changes the hash, so items
        // must not be changed while they sit in a hash set.
        if (file != null) {
            return file.hashCode();
        }
        return title != null ? title.hashCode() : 0;
    }
}
