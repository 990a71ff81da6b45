/*
 * Stand-in for the USB camera library's UVCCameraHandler (served only from jitpack, out of reach
 * here): it drives one UVCCamera at the handler's preview size. Creating it starts nothing; the
 * camera's preview thread runs only while a camera is open. close() is carried out on the UI thread
 * after the calls already made, so a value set right after it still reaches the camera.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.CameraViewInterface;

public class UVCCameraHandler {
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private final int mWidth, mHeight;
	private UVCCamera mUVCCamera;
	private IFrameCallback mFrameCallback;
	private boolean mReleased;

	private UVCCameraHandler(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Only width and height are kept; the activity, camera view, encoder type and format are
	 * ignored. So nothing is drawn to the view, unlike with the library's handler.
	 */
	public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView, int encoderType, int width, int height, int format) {
		return new UVCCameraHandler(width, height);
	}

	public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
		if (mReleased)
			return;
		closeCamera();
		mUVCCamera = new UVCCamera();
		mUVCCamera.open(ctrlBlock);
	}

	public synchronized boolean isOpened() {
		return mUVCCamera != null;
	}

	/** Starts the preview at the handler's size. */
	public synchronized void startPreview(Object surface) {
		// The surface is ignored, so frames reach only the preview callback.
		if (mUVCCamera == null)
			return;
		mUVCCamera.setPreviewSize(mWidth, mHeight);
		mUVCCamera.setFrameCallback(mFrameCallback);
		mUVCCamera.startPreview();
	}

	public synchronized void setPreviewCallback(IFrameCallback callback) {
		mFrameCallback = callback;
		if (mUVCCamera != null)
			mUVCCamera.setFrameCallback(callback);
	}

	/** Sends a control value to the camera; returns the value it took, or 0 with no camera open. */
	public synchronized int setValue(int flag, int value) {
		return mUVCCamera != null ? mUVCCamera.setValue(flag, value) : 0;
	}

	/** Stops the preview and closes the camera and its connection. */
	public void close() {
		mUIHandler.post(this::closeCamera);
	}

	/** Closes the camera at once and ends the handler. */
	public synchronized void release() {
		mReleased = true;
		closeCamera();
	}

	private synchronized void closeCamera() {
		if (mUVCCamera != null) {
			mUVCCamera.close();
			mUVCCamera = null;
		}
	}
}
