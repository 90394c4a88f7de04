/*
 * Checked exception with no members of its own beyond a serial version id.
 */
package net.dalrivik.portal.util;

/**
 * Base64 デコードに失敗したことを示す例外。
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;
}
