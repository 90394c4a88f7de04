package net.dalrivik.portal.util;

import android.util.Base64;

/**
 * Base64 エンコード・デコードを提供するクラス。
 */
public class Base64Utils {
	
	/**
	 * Base64 文字列をデコードする。
	 * @param value エンコードされた文字列
	 * @return デコードされたバイト列
	 */
	public static byte[] decodeBase64(String value) {
		// Null in gives null out instead of an exception.
		if(value == null) {
			return null;
		}
		return Base64.decode(value, Base64.DEFAULT);
	}

	/**
	 * バイト列を Base64 文字列にエンコードする。
	 * @param data エンコードするバイト列
	 * @return エンコードされた文字列
	 */
	public static String encodeBase64(byte[] data) {
		if(data == null) {
			return null;
		}
		// DEFAULT inserts line breaks in long output and ends with a newline.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
}
