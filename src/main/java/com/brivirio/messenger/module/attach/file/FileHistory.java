/*
 * Mutable holder for one back-stack entry of the file picker, filled through its setters and read
 * back when returning to that folder. Being Serializable, it holds only a File, a String and an
 * int.
 */
package com.brivirio.messenger.module.attach.file;

import java.io.File;
import java.io.Serializable;

/**
 * One step of the picker's back stack: the folder that was open (null for the root list), its
 * title and the first visible row, so going back restores the same view.
 */
public class FileHistory implements Serializable {

    private File diretory;
    private String title;
    private int position;

    public File getDiretory() {
        return diretory;
    }

    public void setDiretory(File diretory) {
        this.diretory = diretory;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
