/*
 * Lazily created single instance that wraps the system ConnectivityManager taken from the
 * application context. It answers two questions: whether the active network is connected, and
 * whether that network is something other than Wi-Fi.
 */
package net.dalrivik.portal.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dalrivik.portal.android.PortalApplication;

/**
 * Check network(Online/Offline).
 */
public class ConnectivityChecker implements NetworkStatus {

	private ConnectivityManager connectivityManager;

	private static ConnectivityChecker instance = null;

	private ConnectivityChecker() {
		this.connectivityManager = (ConnectivityManager) PortalApplication
				.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Created on the first call; later calls return the same instance and manager.
	 */
	public static ConnectivityChecker getInstance() {
		if (instance == null)
			instance = new ConnectivityChecker();
		return instance;
	}


	/**
	 * Check current network environment is mobile data (any active network other than Wi-Fi).
	 */
	public boolean isMobileData() {
		NetworkInfo active_net_info = this.connectivityManager
				.getActiveNetworkInfo();

		// No active network counts as not mobile data, and any type other than Wi-Fi counts as
		// mobile.
		return active_net_info != null
				&& active_net_info.getType() != ConnectivityManager.TYPE_WIFI;

	}

	/**
	 * Check current network is good for communicating with server.
	 */
	@Override
	public boolean isConnected() {
		NetworkInfo active_net_info = this.connectivityManager
				.getActiveNetworkInfo();

		// No active network means offline.
		if (active_net_info != null) {
			return active_net_info.isConnected();
		}
		return false;
	}
}
