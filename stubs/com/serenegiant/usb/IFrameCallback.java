/*
 * Stand-in for the USB camera library's IFrameCallback (served only from jitpack, out of reach
 * here): receives each preview frame.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	void onFrame(ByteBuffer frame);
}
