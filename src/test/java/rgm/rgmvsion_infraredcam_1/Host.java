/*
 * Plays the system's part around one MainActivity under Robolectric: it builds and tears down the
 * activity, plugs the camera in and out with USB broadcasts, answers permission requests, sends
 * touches and drives the paused main looper. Static helpers read back what the app leaves behind:
 * files under DCIM, media-scan broadcasts, shared preferences, and log lines from the camera and
 * USB classes. Because background threads do real work, waitFor alternates looper time with real
 * sleeps. finish must run after each test so that the camera threads stop and the scene property
 * is cleared.
 */
package rgm.rgmvsion_infraredcam_1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Does the host's part for MainActivity under Robolectric: the lifecycle, USB, permissions, touches. */
final class Host {
	static final String CAMERA_NAME = "RGMVision InfraRedCAM 1";
	/** The camera's control flags for the LEDs and autofocus. */
	static final int LED = 2097152, AUTOFOCUS = 4194304;

	/**
	 * Built when the field is initialised, so every Host owns a new activity; setup() takes it
	 * through create, start and resume.
	 */
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
	final MainActivity activity;

	Host() {
		activity = controller.setup().get();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The configuration name is chosen by the caller, and connectCamera passes "USB-3.0";
	 * getSerial always answers "1".
	 */
	static UsbDevice device(String productName, String configurationName) {
		UsbConfiguration configuration = new UsbConfiguration(1, configurationName, 0x80, 250);
		configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "video", 14, 1, 0)});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "RGM", productName, "1.0",
				new UsbConfiguration[]{configuration}, "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "1";
			}
		});
	}

	/** Plugs the device in, as the system does: in the device list, then the attach broadcast. */
	static void plugIn(UsbDevice device) {
		// The device joins the manager's list before the broadcast, so a receiver that looks it up
		// finds it; idle then delivers the broadcast on the main looper.
		shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
	}

	static void unplug(UsbDevice device) {
		// The mirror of plugIn: the device leaves the list first, then the detach broadcast is
		// sent.
		shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
	}

	/** The system's answer to the USB permission request. */
	static void answerUsb(UsbDevice device, boolean granted) {
		// Sent only to the app's own package, with the device and the grant in the standard
		// UsbManager extras.
		app().sendBroadcast(new Intent("com.serenegiant.USB_PERMISSION").setPackage(app().getPackageName())
				.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		idle();
	}

	/** Plugs in the camera, grants USB permission and waits until frames reach the image view and the camera is set up. */
	UsbDevice connectCamera() {
		UsbDevice device = device(CAMERA_NAME, "USB-3.0");
		plugIn(device);
		answerUsb(device, true);
		waitFor(this::frameShown);
		// The stored LED and autofocus modes go to the camera 500 ms after it opens.
		idleFor(500);
		return device;
	}

	/** The system's answer to the last runtime permission request. */
	void answerPermission(boolean granted) {
		// Only the first permission of the last request is answered. Granting it in the shadow
		// application before the callback means that permission checks made from
		// onRequestPermissionsResult already see it; 0 and -1 are PackageManager's
		// PERMISSION_GRANTED and PERMISSION_DENIED.
		String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		if (granted)
			shadowOf(app()).grantPermissions(permission);
		activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{granted ? 0 : -1});
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	void touch(int id, int action) {
		// An x and y of 1 fall just inside the view's top-left corner.
		touch(view(id), action, 1, 1);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, with metaState 0; the event comes
		// from obtain's pool, so it is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	void press(int id) {
		touch(id, MotionEvent.ACTION_DOWN);
		touch(id, MotionEvent.ACTION_UP);
		// View posts its click on ACTION_UP, so this idle is what runs the click handler and
		// anything it posts.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		// Advances the main looper's clock by millis and runs every task that falls due by then;
		// no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the main looper and the app's own threads run until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		// The deadline uses wall-clock time because the app's own threads need real time; each
		// round gives the looper 50 ms of virtual time and the threads 20 ms of real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idleFor(50);
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure rather than being swallowed.
			throw new AssertionError(e);
		}
	}

	/** The values sent to the stand-in camera for a flag, in order, as it logged them. */
	static String cameraValues(int flag) {
		// Messages are matched on the flag between spaces, so each value follows the prefix; two
		// logged LED values, 0 and then 3, give "03", as SettingsTest expects.
		String prefix = "setValue " + flag + " ";
		StringBuilder values = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UVCCamera"))
			if (item.msg.startsWith(prefix))
				values.append(item.msg.substring(prefix.length()));
		return values.toString();
	}

	/** Whether the image view is shown and a frame has reached it. */
	boolean frameShown() {
		// Being visible is not enough: a frame must also have been set, and callers of shown()
		// rely on this being true first.
		return view(R.id.image_view_opencv).getVisibility() == View.VISIBLE && ((AutoFitImageView) view(R.id.image_view_opencv)).getDrawable() != null;
	}

	/** The image on screen. */
	Bitmap shown() {
		// Fails if no frame has arrived, so callers first wait for frameShown, as connectCamera
		// does.
		return ((BitmapDrawable) ((AutoFitImageView) view(R.id.image_view_opencv)).getDrawable()).getBitmap();
	}

	/** Names a picture for the stand-in camera to see: a top half and a bottom half of two colours. */
	static void scene(int top, int bottom) throws IOException {
		// Rows 0 to 23, the upper half of 48, are painted with the top colour over a background
		// filled with the bottom one.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(bottom);
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 64; x++)
				picture.setPixel(x, y, top);
		File file = File.createTempFile("scene", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The temp file stays on disk; finish clears the property.
		System.setProperty("uvccamera.scene", file.getPath());
	}

	/** How many times the app asked for USB permission. */
	static int usbPermissionRequests() {
		// Counts logged requests, not answered ones; SettingsTest expects 2 after a resolution
		// change reopens the camera.
		return (int) ShadowLog.getLogsForTag("USBMonitor").stream().filter(item -> item.msg.startsWith("requestPermission")).count();
	}

	/** The files that the app saved in DCIM/RGMVision_InfraRedCAM_1. */
	static File[] saved() {
		// listFiles gives null when the folder does not exist yet, and that becomes an empty
		// array; the file order is not fixed, so callers holding a photo and a video pick by name.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/RGMVision_InfraRedCAM_1").listFiles();
		return files == null ? new File[0] : files;
	}

	/** The last media scan that the app asked for. */
	static String lastMediaScan() {
		String scanned = null;
		// Walks every broadcast so the latest scan wins; returns null if the app never asked for
		// one.
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
			if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(intent.getAction()))
				scanned = intent.getData().getPath();
		return scanned;
	}

	/** Waits for the photo that the app saves and has scanned, and reads it. */
	static Mat photo(int flags) {
		// The .jpg check keeps an earlier video scan from being taken for the photo.
		waitFor(() -> lastMediaScan() != null && lastMediaScan().endsWith(".jpg"));
		return Imgcodecs.imread(lastMediaScan(), flags);
	}

	/** A stored setting: the app keeps each under a preference file and key of the same name. */
	static Object stored(String name) {
		// Mode 0 is MODE_PRIVATE; the result is null when the setting was never stored.
		return app().getSharedPreferences(name, 0).getAll().get(name);
	}

	static void store(String name, Object value) {
		SharedPreferences.Editor editor = app().getSharedPreferences(name, 0).edit();
		// Only Boolean and Integer are handled, and any other type fails the Integer cast; commit
		// writes at once, so an activity built right after reads the value.
		if (value instanceof Boolean)
			editor.putBoolean(name, (Boolean) value);
		else
			editor.putInt(name, (Integer) value);
		editor.commit();
	}

	/** Ends the activity, which stops the camera's threads. */
	void finish() {
		controller.pause().stop();
		// onStop closes the camera on the app's own threads (the stand-in's close takes a turn of the UI thread). Its
		// disconnect reaches the UI after the activity has gone, as when Android stops and destroys it in one go.
		sleep(100);
		idle();
		sleep(100);
		controller.destroy();
		idle();
		// With the property cleared, the next test's camera sees plain grey again, as LiveViewTest
		// expects.
		System.clearProperty("uvccamera.scene");
	}
}
