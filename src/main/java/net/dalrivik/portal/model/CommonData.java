package net.dalrivik.portal.model;

public class CommonData {
    String fileName;
    int size;
    int crc;
    int version;

    /**
     * The constructor takes version first, but toString prints it last.
     */
    public CommonData(int version, String fileName, int size, int crc) {
        this.fileName = fileName;
        this.size = size;
        this.crc = crc;
        this.version = version;
    }

    public int getCrc() {
        return crc;
    }

    public String toCsv() {
        // crc is printed in lowercase hex with no "0x", and the file name is not escaped. For
        // example, version 3, file name "a", size 16 and crc 255 give "3,a,16,ff".
        return String.format("%d,%s,%d,%x", version, fileName, size, crc);
    }

    public String getFileName() {
        return fileName;
    }

    public int getSize() {
        return size;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "CommonData: " + fileName + ", " + size + ", " + Integer.toHexString(crc) + "," + version;
    }
}
