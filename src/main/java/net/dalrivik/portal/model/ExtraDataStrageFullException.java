/*
 * Checked IOException for edit-data downloads that cannot be written because storage is full,
 * optionally with message and cause.
 */
package net.dalrivik.portal.model;

import java.io.IOException;

/**
 * 編集データダウンロード時にストレージが満杯で書き込めなかった時に発生する例外
 *
 */
public class ExtraDataStrageFullException extends IOException {
	public ExtraDataStrageFullException() {
	}

	public ExtraDataStrageFullException(String message, Throwable cause) {
		super(message, cause);
	}
}
