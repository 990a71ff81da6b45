/*
 * Stand-in for OpenCV's Android glue (its Android natives don't run here): initDebug loads the
 * OpenCV natives of the bytedeco jars, which also hold the org.opencv classes. No OpenCV Manager
 * exists here, so initAsync reports a failure.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

	public static boolean initDebug() {
		try {
			Loader.load(opencv_java.class);
			return true;
		} catch (Throwable e) {
			Log.e("OpenCVLoader", "OpenCV natives not loaded", e);
			return false;
		}
	}

	public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
		// Ignores version and appContext and calls back at once, rather than binding to the
		// Manager service as the library does.
		callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
		return false;
	}
}
