/*
 * Checked IOException for a network error while downloading edit data, optionally carrying a
 * message and cause.
 */
package net.dalrivik.portal.model;

import java.io.IOException;

/**
 * 編集データダウンロード中にネットワークエラーが起こった時に発生する例外
 *
 */
public class ExtraDataNetworkException extends IOException {
	public ExtraDataNetworkException() {
		
	}

	public ExtraDataNetworkException(String message, Throwable cause) {
		super(message, cause);
	}

}
