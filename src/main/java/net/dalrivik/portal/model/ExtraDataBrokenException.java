/*
 * Checked IOException raised when extra data is found damaged during editing, with or without a
 * message.
 */
package net.dalrivik.portal.model;

import java.io.IOException;

/**
 * 編集時に追加情報が破損していた時に発生する例外
 */
public class ExtraDataBrokenException extends IOException {
    public ExtraDataBrokenException() {}

    public ExtraDataBrokenException(String message) {
        super(message);
    }
}
