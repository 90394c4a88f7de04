/*
 * Serializable snapshot of a sound set: BGM and SE entries, sound files, a directory name, a
 * completion flag and a timestamp. The constructor keeps the given arrays themselves, not copies.
 * Changes made to those arrays after construction therefore show up in this object and in what
 * gets serialized.
 */
package net.dalrivik.portal.model;

import java.io.Serializable;

/**
 * サウンドデータのシリアライズ用クラス
 */
public class SerializableSoundData implements Serializable {
    private static final long serialVersionUID = -3254083428550688931L;
    private Bgm[] bgms;
    private Se[] ses;
    private String dirName;
    private SoundFile[] soundFiles;
    private boolean complete;
    private long timestamp;

    public SerializableSoundData(Bgm[] bgms, Se[] ses, SoundFile[] soundFiles, String dirName, boolean complete, long timestamp) {
        this.bgms = bgms;
        this.ses = ses;
        this.soundFiles = soundFiles;
        this.dirName = dirName;
        this.complete = complete;
        this.timestamp = timestamp;
    }

    public Bgm[] getBgms() {
        return this.bgms;
    }

    public String getDirName() {
        return dirName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }

    public Se[] getSes() {
        return ses;
    }
}
