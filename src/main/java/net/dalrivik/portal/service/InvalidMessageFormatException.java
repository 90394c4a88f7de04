/*
 * A checked exception carrying only a text message, so code calling the throwing constructor must
 * catch it or declare it.
 */
package net.dalrivik.portal.service;

/**
 * 送信データがメッセージとして不正なときに Message のコンストラクタが投げる例外。
 * PortalService はこれを STATUS_INVALID_MESSAGE_FORMAT の Response にして返します。
 */
public class InvalidMessageFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidMessageFormatException(String message) {
		super(message);
	}
}
