/*
 * A plain stand-in for the USB (UVC) infrared camera, a device this machine lacks: no USB traffic
 * and no native code. While previewing it sends RGB565 frames of the preview size to the frame
 * callback on its own thread, at the preview rate. Each frame pictures the image file named by the
 * system property uvccamera.scene, scaled to the frame size, or is plain grey when that is unset.
 * It logs each control value set under the tag UVCCamera.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UVCCamera {
	private static final String TAG = "UVCCamera";
	public static int DEFAULT_PREVIEW_WIDTH = 640, DEFAULT_PREVIEW_HEIGHT = 480;
	public static int DEFAULT_PREVIEW_MIN_FPS = 1, DEFAULT_PREVIEW_MAX_FPS = 30;

	private USBMonitor.UsbControlBlock mCtrlBlock;
	private int mWidth = DEFAULT_PREVIEW_WIDTH, mHeight = DEFAULT_PREVIEW_HEIGHT;
	private volatile IFrameCallback mFrameCallback;
	private volatile Thread mPreviewThread;

	public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
		mCtrlBlock = ctrlBlock;
	}

	/**
	 * Any size is accepted here. The library's UVCCamera throws IllegalArgumentException for a
	 * zero width or height, or for a size the camera rejects.
	 */
	public synchronized void setPreviewSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setFrameCallback(IFrameCallback callback) {
		mFrameCallback = callback;
	}

	public synchronized void startPreview() {
		if (mCtrlBlock == null || mPreviewThread != null)
			return;
		// The scene is read once per preview start and the same buffer goes to every frame, so all
		// frames are identical, unlike a live camera.
		final ByteBuffer frame = scene(mWidth, mHeight);
		final long interval = 1000 / Math.max(DEFAULT_PREVIEW_MAX_FPS, 1);
		mPreviewThread = new Thread(() -> {
			while (mPreviewThread == Thread.currentThread()) {
				IFrameCallback callback = mFrameCallback;
				if (callback != null) {
					try {
						frame.clear();
						callback.onFrame(frame);
					} catch (RuntimeException e) {
						Log.e(TAG, "frame callback failed", e);
					}
				}
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, TAG);
		mPreviewThread.setDaemon(true);
		mPreviewThread.start();
	}

	private void stopPreview() {
		Thread thread;
		synchronized (this) {
			thread = mPreviewThread;
			mPreviewThread = null;
		}
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Stops the preview and closes the connection. */
	public void close() {
		stopPreview();
		USBMonitor.UsbControlBlock ctrlBlock;
		synchronized (this) {
			ctrlBlock = mCtrlBlock;
			mCtrlBlock = null;
		}
		if (ctrlBlock != null)
			ctrlBlock.close();
	}

	/** Takes a control value; returns the value taken. */
	public int setValue(int flag, int value) {
		Log.i(TAG, "setValue " + flag + " " + value);
		return value;
	}

	/** One RGB565 frame of the scene, native byte order, width*height*2 bytes. */
	private static ByteBuffer scene(int width, int height) {
		ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.nativeOrder());
		String path = System.getProperty("uvccamera.scene");
		Bitmap picture = null;
		if (path != null && !path.isEmpty()) {
			try (InputStream in = new FileInputStream(path)) {
				picture = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				Log.w(TAG, "scene not readable: " + path, e);
			}
		}
		int[] pixels = new int[width * height];
		if (picture != null)
			Bitmap.createScaledBitmap(picture, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
		else
			java.util.Arrays.fill(pixels, 0xff808080);
		for (int p : pixels)
			frame.putShort((short) ((p >> 8 & 0xf800) | (p >> 5 & 0x07e0) | (p >> 3 & 0x001f)));
		return frame;
	}
}
