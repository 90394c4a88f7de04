/*
 * Holds one resource part, with its size, CRC and version fixed at construction. A completed flag
 * is the only mutable state. The fields are package-private, so other classes in this package read
 * them directly, while the getters serve callers elsewhere.
 */
package net.dalrivik.portal.model;

/**
 * One row of table Resource (resource.db), which is one resource line of the meta file: a zip part
 * (fileName) of the joined resource name, its part index, size and CRC, its version, the joined
 * size (totalSize) and the joined file's CRC (fileCrc, -1 when none).
 */
public class ResourceItem {
    final String appId;
    final String fileName;
    final String name;
    final int partIndex;
    final long size;
    final int crc;
    final float version;
    final long totalSize;
    final int fileCrc;
    /**
     * Not final, because setCompleted changes it after construction; the nine-argument constructor
     * starts it at false.
     */
    boolean completed;

    public ResourceItem(String appId, String fileName, String name, int partIndex, long size, int crc, float version, long totalSize, int fileCrc) {
        this(appId, fileName, name, partIndex, size, crc, version, totalSize, fileCrc, false);
    }

    public ResourceItem(String appId, String fileName, String name, int partIndex, long size, int crc, float version, long totalSize, int fileCrc, boolean completed) {
        this.appId = appId;
        this.fileName = fileName;
        this.name = name;
        this.partIndex = partIndex;
        this.size = size;
        this.crc = crc;
        this.version = version;
        this.totalSize = totalSize;
        this.fileCrc = fileCrc;
        this.completed = completed;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return name;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns the same size field as getSize; both give the part's own size, not totalSize.
     */
    public long getPartSize() {
        return size;
    }

    /**
     * Returns -1 when the joined file has no CRC, so a caller has to treat -1 as "absent" rather
     * than as a checksum.
     */
    public int getFileCrc() {
        return fileCrc;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
