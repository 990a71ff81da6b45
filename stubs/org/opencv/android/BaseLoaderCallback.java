/*
 * Stand-in for OpenCV's Android glue (its Android natives don't run here): a loader callback that,
 * on a failure status, logs it and finishes the activity, which cannot work without OpenCV.
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	private static final String TAG = "OpenCVLoader";
	protected Context mAppContext;

	public BaseLoaderCallback(Context appContext) {
		mAppContext = appContext;
	}

	@Override
	public void onManagerConnected(int status) {
		// The library first shows an error dialog and finishes on its dismissal; this stub
		// finishes at once.
		if (status == SUCCESS)
			return;
		Log.e(TAG, "OpenCV loading failed, status " + status);
		if (mAppContext instanceof Activity)
			((Activity) mAppContext).finish();
	}
}
