/*
 * Stand-in for the USB camera library's USBMonitor (served only from jitpack, out of reach here): it
 * follows USB attach and detach, asks the UsbManager for permission and opens the device once it is
 * granted. onAttach and onDettach come on the UI thread; onConnect, onDisconnect and onCancel come
 * on the monitor's own thread, after the call that caused them has returned.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class USBMonitor {
	private static final String TAG = "USBMonitor";
	private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);

		void onDettach(UsbDevice device);

		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		void onCancel(UsbDevice device);
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final OnDeviceConnectListener mListener;
	private final Map<UsbDevice, UsbControlBlock> mCtrlBlocks = new ConcurrentHashMap<>();
	private final ExecutorService mAsync = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "USBMonitor");
		thread.setDaemon(true);
		return thread;
	});
	private boolean mRegistered;

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null)
				return;
			final String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					openDevice(device);
				else
					queue(() -> mListener.onCancel(device));
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
				mListener.onAttach(device);
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				mListener.onDettach(device);
				final UsbControlBlock ctrlBlock = mCtrlBlocks.get(device);
				if (ctrlBlock != null)
					ctrlBlock.close();
			}
		}
	};

	public USBMonitor(Context context, OnDeviceConnectListener listener) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mListener = listener;
	}

	/** Listens for attach, detach and permission answers, and reports each device already attached. */
	public synchronized void register() {
		if (mRegistered)
			return;
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
		else
			mContext.registerReceiver(mUsbReceiver, filter);
		mRegistered = true;
		// Attached devices are reported only once, on the caller's thread. The library's monitor
		// also rechecks the device list every two seconds while registered and reports from its
		// own thread.
		for (UsbDevice device : mUsbManager.getDeviceList().values())
			mListener.onAttach(device);
	}

	public synchronized void unregister() {
		if (mRegistered) {
			mContext.unregisterReceiver(mUsbReceiver);
			mRegistered = false;
		}
	}

	public void destroy() {
		unregister();
		for (UsbControlBlock ctrlBlock : mCtrlBlocks.values())
			ctrlBlock.close();
		mAsync.shutdown();
	}

	/** Opens the device at once if permission is held; otherwise asks for it and waits for the answer. */
	public void requestPermission(UsbDevice device) {
		// The library's requestPermission returns a boolean and answers a null device with
		// onCancel. This one returns nothing, and a null device throws.
		Log.i(TAG, "requestPermission " + device.getDeviceName());
		if (mUsbManager.hasPermission(device)) {
			openDevice(device);
			return;
		}
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
	}

	private void openDevice(UsbDevice device) {
		UsbDeviceConnection connection = mUsbManager.openDevice(device);
		if (connection == null) {
			queue(() -> mListener.onCancel(device));
			return;
		}
		final UsbControlBlock ctrlBlock = new UsbControlBlock(device, connection);
		mCtrlBlocks.put(device, ctrlBlock);
		queue(() -> mListener.onConnect(device, ctrlBlock, true));
	}

	private void queue(Runnable task) {
		if (!mAsync.isShutdown())
			mAsync.execute(task);
	}

	/** An open connection to a device. */
	public final class UsbControlBlock {
		private final UsbDevice mDevice;
		private UsbDeviceConnection mConnection;

		private UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
			mDevice = device;
			mConnection = connection;
		}

		/** Closes the connection and reports onDisconnect. */
		public void close() {
			synchronized (this) {
				if (mConnection == null)
					return;
				mConnection.close();
				mConnection = null;
			}
			mCtrlBlocks.remove(mDevice, this);
			queue(() -> mListener.onDisconnect(mDevice, this));
		}
	}
}
