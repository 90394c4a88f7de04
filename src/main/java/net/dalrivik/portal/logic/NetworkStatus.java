package net.dalrivik.portal.logic;

/**
 * Implemented here by ConnectivityChecker.
 */
public interface NetworkStatus {
  /**
   * Check service is available(Online)
   */
  public boolean isConnected();
}
