/*
 * Uncaught-exception handler that turns off the portal's background music, then passes the crash
 * on to the handler that was the default when this object was built.
 */
package net.dalrivik.portal.logic;

import android.content.Context;

import net.dalrivik.portal.service.PortalAudioService;

/**
 * Crash Handler is used to stop BGM when application crashes(via
 * UncaughtExceptionHandler)
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler default_handler;
	private Context context;

	public CrashHandler(Context context) {
		this.context = context;
		// Captured at construction, so this object must be created before it is set as the default
		// for the earlier handler to be kept.
		this.default_handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		// Music is stopped before the crash is handed on.
		PortalAudioService.bgmOFF(context);
		
		this.default_handler.uncaughtException(t, e);
	}
}
