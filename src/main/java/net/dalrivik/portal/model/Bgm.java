/*
 * Background-music entry: the name and start and end positions kept by Sound plus a file path,
 * serialized along with them.
 */
package net.dalrivik.portal.model;

/**
 * BGMデータクラス
 * <p/>
 */
public class Bgm extends Sound {
    private static final long serialVersionUID = -2876250044877216896L;
    protected String path;

    public Bgm(String name, String path, long startPosition, long endPosition) {
        super(name, startPosition, endPosition);
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

}
