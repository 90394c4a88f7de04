/*
 * Checked IOException for a failed write while downloading edit data, optionally carrying a
 * message and cause.
 */
package net.dalrivik.portal.model;

import java.io.IOException;

/**
 * 編集データダウンロード時に書き込みに失敗した時に発生する例外
 */
public class ExtraDataWriteFailException extends IOException {

	public ExtraDataWriteFailException() {
	}

	public ExtraDataWriteFailException(String message, Throwable cause) {
		super(message, cause);
	}

}
