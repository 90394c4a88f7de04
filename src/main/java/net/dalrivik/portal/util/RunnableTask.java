/*
 * Task whose result is a Runnable, run on completion unless null.
 */
package net.dalrivik.portal.util;

public abstract class RunnableTask<Params> extends RunnableProgressTask<Params, Runnable> {
	@Override
	protected void onPostExecute(Runnable result) {
		if(result != null) {
			result.run();
		}
	}
}
