/*
 * Carries one sound file's name, size and type as a serializable value; fileType is stored and
 * serialized but has no getter.
 */
package net.dalrivik.portal.model;

import java.io.Serializable;

/**
 * One downloadable sound file of the sound setting: its file name, its size in bytes (a download
 * is kept only when its size matches) and its type.
 */
public class SoundFile implements Serializable {
    /**
     * Fixed, so that serialized instances stay readable as long as the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;
    private String fileName;
    private int fileSize;
    private int fileType;

    public SoundFile(String fileName, int fileSize, int fileType) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }
}
