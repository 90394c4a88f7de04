/*
 * Holds one HTTP response: status code, headers, body bytes, content type and length, and
 * per-domain records. Setters fill it in, and getters expose only the status, the body and single
 * headers.
 */
package net.dalrivik.portal.model;

import java.util.HashMap;
import java.util.Map;

/**
 * fetch結果
 */
public class HttpResult {
	/**
	 * putHeader overwrites an existing key, and getHeader needs the exact key, returning null when
	 * it is absent.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Keyed by domain, so a later addRecord for the same domain replaces the earlier record.
	 */
	private final Map<String, HttpRecord> records = new HashMap<String, HttpRecord>();
	private int statusCode;
	private byte body[];
	private String contentType;
	private long contentLength;

	/**
	 * 本文
	 */
	public byte[] getBody() {
		// Returns the stored array itself, so changes by the caller show up in this result.
		return body;
	}

	/**
	 * headerへ
	 */
	public String getHeader(String name) {
		return headers.get(name);
	}

	/**
	 * ステータスコード
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setBody(byte body[]) {
		this.body = body;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public void addRecord(String domain, HttpRecord rec) {
		records.put(domain, rec);
	}

	public void putHeader(String key, String value) {
		headers.put(key, value);
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	

}
