/*
 * Handler with a paused flag; resume clears the flag and drains the pending vector front to back,
 * posting each runnable to this handler's looper.
 */
package app.handler;

import android.os.Handler;

import java.util.Vector;

public class DeferredHandler extends Handler {
	private boolean paused;
	final Vector<Runnable> pending = new Vector<Runnable>();

	public final void pause() {
		paused = true;
	}

	// Posts every queued runnable in order
	public final void resume() {
		paused = false;
		while (pending.size() > 0) {
			final Runnable r = pending.elementAt(0);
			pending.removeElementAt(0);
			post(r);
		}
	}
}
