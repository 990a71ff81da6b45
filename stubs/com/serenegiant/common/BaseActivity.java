/*
 * Stand-in for the USB camera library's BaseActivity (served only from jitpack, out of reach here):
 * an Activity that runs tasks on a worker thread or on the UI thread after a delay.
 */
package com.serenegiant.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BaseActivity extends Activity {
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private ScheduledExecutorService mWorker;

	/** Runs the task on the UI thread after the delay. */
	public final void runOnUiThread(Runnable task, long delayMillis) {
		// An earlier pending post of the same task stays queued here, while the library's
		// BaseActivity removes it before posting.
		mUIHandler.postDelayed(task, delayMillis);
	}

	/** Runs the task on the worker thread after the delay. */
	protected final synchronized void queueEvent(Runnable task, long delayMillis) {
		if (mWorker == null)
			mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "BaseActivity-worker");
				thread.setDaemon(true);
				return thread;
			});
		mWorker.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onDestroy() {
		synchronized (this) {
			if (mWorker != null)
				mWorker.shutdown();
		}
		super.onDestroy();
	}
}
