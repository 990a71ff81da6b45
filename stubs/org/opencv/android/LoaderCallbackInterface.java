/*
 * Stand-in for OpenCV's Android glue (its Android natives don't run here): the status codes and the
 * callback through which OpenCV's loading is reported.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
	int SUCCESS = 0;
	/** No OpenCV Manager could load the library. */
	int INIT_FAILED = 0xff;

	/**
	 * Lacks the library's onPackageInstall callback.
	 */
	void onManagerConnected(int status);
}
