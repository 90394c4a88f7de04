/*
 * Sound-effect entry that adds nothing to the name and positions kept by Sound.
 */
package net.dalrivik.portal.model;

/**
 * SEデータクラス
 * <p/>
 */
public class Se extends Sound {
    private static final long serialVersionUID = -115157389476948213L;
    public Se(String name, long startPosition, long endPosition) {
        super(name, startPosition, endPosition);
    }
}
