/*
 * Serializable base for sound entries holding a name and a start and end position. Bgm adds a file
 * path and Se adds nothing. The fields are protected so subclasses can set them directly.
 */
package net.dalrivik.portal.model;

import java.io.Serializable;

/**
 * サウンドデータの抽象スーパークラス
 * <p/>
 */
abstract public class Sound implements Serializable {
    private static final long serialVersionUID = 622913521170914011L;
    protected String name;
    protected long startPosition;
    protected long endPosition;

    /**
     * Leaves the name null and both positions 0.
     */
    public Sound() {
    }

    public long getEndPosition() {
        return this.endPosition;
    }

    public long getStartPosition() {
        return this.startPosition;
    }

    public String getName() {
        return name;
    }

    public Sound(String name, long startPosition, long endPosition) {
        this.name = name;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }
}
