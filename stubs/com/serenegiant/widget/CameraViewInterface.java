/*
 * Stand-in for the USB camera library's CameraViewInterface (served only from jitpack, out of reach
 * here): the view that the camera previews into.
 */
package com.serenegiant.widget;

import android.graphics.SurfaceTexture;

public interface CameraViewInterface {
	void setAspectRatio(double aspectRatio);

	SurfaceTexture getSurfaceTexture();

	void onResume();

	void onPause();
}
