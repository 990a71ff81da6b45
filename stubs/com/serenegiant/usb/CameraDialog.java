/*
 * Stand-in for the USB camera library's CameraDialog (served only from jitpack, out of reach here):
 * only the interface of the dialog's parent, which MainActivity implements.
 */
package com.serenegiant.usb;

public class CameraDialog {
	public interface CameraDialogParent {
		USBMonitor getUSBMonitor();

		void onDialogResult(boolean canceled);
	}
}
