package net.dalrivik.portal.logic;

/**
 * Implementations record each post's status for getLastStatusCode.
 */
public interface HttpRequester {
  // status code from last requested query
  public int getLastStatusCode();

  // post data and return full response.
  // null if error.
  public byte[] post(String url, byte[] data, String userAgent);
}
