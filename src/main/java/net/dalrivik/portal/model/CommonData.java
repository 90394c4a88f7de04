package net.dalrivik.portal.model;

public class CommonData {
    String label;
    int size;
    int flags;
    int index;

    /**
     * The constructor takes index first, but toString prints it last.
     */
    public CommonData(int index, String label, int size, int flags) {
        this.label = label;
        this.size = size;
        this.flags = flags;
        this.index = index;
    }

    public int getFlags() {
        return flags;
    }

    public String toCsv() {
        // flags is printed in lowercase hex with no "0x", and the label is not escaped. For
        // example, index 3, label "a", size 16 and flags 255 give "3,a,16,ff".
        return String.format("%d,%s,%d,%x", index, label, size, flags);
    }

    public String getLabel() {
        return label;
    }

    public int getSize() {
        return size;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "CommonData: " + label + ", " + size + ", " + Integer.toHexString(flags) + "," + index;
    }
}
