/*
 * Lets background work publish Runnables as progress; each one is run in order on the UI thread.
 */
package net.dalrivik.portal.util;

import android.os.AsyncTask;

public abstract class RunnableProgressTask <Params, Result> extends AsyncTask<Params, Runnable, Result> {
	@Override protected void onProgressUpdate(Runnable...update){
		for(Runnable u : update) {
			u.run();
		}
	}
}
