/*
 * Checked exception for an HTTP error status. The two-argument constructor stores the code and
 * reason and sets the message to "http status = " plus the code.
 */
package net.dalrivik.portal.model;

// HTTPエラーが起きた時に返すException
public class HttpException extends Exception {
	private static final long serialVersionUID = -4554210906618778552L;
	private int statusCode;
	private String reason;

	/**
	 * Leaves the status code at 0 and the reason null.
	 */
	public HttpException() {
		super();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public HttpException(int statusCode, String reason) {
		super("http status = " + statusCode);
		this.statusCode = statusCode;
		this.reason = reason;
	}
}
