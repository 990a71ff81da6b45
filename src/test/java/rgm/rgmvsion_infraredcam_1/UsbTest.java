/*
 * Checks the app's USB camera handling under Robolectric, with each test driving a Host through
 * plug-ins, unplugs, permission answers and button presses. Results are read from toasts through
 * ShadowToast, from view visibility and enabled state, from the USB button's drawable resource,
 * and from Host's request counts, camera values and stored values. Where a behaviour only shows at
 * the next start, the test finishes the host and builds a new one, which reads the values the
 * first one stored.
 */
package rgm.rgmvsion_infraredcam_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
	private Host host;

	@After
	public void finish() {
		host.finish();
	}

	/**
	 * Robolectric's drawable shadow records the resource id that the drawable was created from,
	 * which tells the connected picture apart from the button animation.
	 */
	private int usbPicture() {
		return shadowOf(((ImageButton) host.view(R.id.USB_connection)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pluggingTheCameraInOpensItAndSendsTheStoredLedAndAutofocusModes() {
		// These values are stored before the Host is made, so the start reads them. LED mode 2 is
		// expected back as "2" and autofocus true as "1".
		Host.store("first_start_led_mode", 2);
		Host.store("first_start_autofocus_state", true);
		host = new Host();
		host.connectCamera();
		assertTrue(ShadowToast.showedToast("RGMVision InfraRedCAM 1 plugged in :)"));
		assertEquals(1, Host.usbPermissionRequests());
		assertEquals(R.drawable.usb_connected, usbPicture());
		assertEquals(View.INVISIBLE, host.view(R.id.textView_connect_usb_message).getVisibility());
		assertEquals("2", Host.cameraValues(Host.LED));
		assertEquals("1", Host.cameraValues(Host.AUTOFOCUS));
	}

	@Test
	public void aRefusedPermissionOpensNothing() {
		host = new Host();
		UsbDevice camera = Host.device(Host.CAMERA_NAME, "USB-3.0");
		Host.plugIn(camera);
		Host.answerUsb(camera, false);
		Host.idleFor(1000);
		assertEquals(View.INVISIBLE, host.view(R.id.image_view_opencv).getVisibility());
		assertEquals(View.VISIBLE, host.view(R.id.textView_connect_usb_message).getVisibility());
		assertEquals(R.drawable.usb_connection_button_animation, usbPicture());
	}

	@Test
	public void aDeviceWithoutANameIsTakenSilentlyAndAnyOtherNameIsRefused() {
		host = new Host();
		// The count is taken first, so that only toasts caused by the plug-in are compared.
		int toasts = ShadowToast.shownToastCount();
		Host.plugIn(Host.device(null, "USB-2.0"));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(1, Host.usbPermissionRequests());

		Host.plugIn(Host.device("Webcam", "USB-2.0"));
		assertEquals("Make sure that you have plug in your RGMVision InfraRedCAM 1. If you have any problems, please, contact RGMVsion", ShadowToast.getTextOfLatestToast());
		// The refused name adds no permission request, so the count stays at the one made for the
		// nameless device.
		assertEquals(1, Host.usbPermissionRequests());
	}

	@Test
	public void aUsb3CameraOffersFourResolutionsToTheNextStartAndAnyOtherOne() {
		host = new Host();
		Host.plugIn(Host.device(Host.CAMERA_NAME, "USB-3.0"));
		// The resolution choice shows up at the next start, so each plug-in is followed by
		// finishing the host and starting a new one.
		host.finish();
		host = new Host();
		assertEquals(4, ((ViewGroup) host.view(R.id.carousel_resolution_picker)).getChildCount());

		Host.plugIn(Host.device(Host.CAMERA_NAME, "USB-2.0"));
		host.finish();
		host = new Host();
		assertEquals(1, ((ViewGroup) host.view(R.id.carousel_resolution_picker)).getChildCount());
	}

	@Test
	public void unpluggingTheCameraHidesTheImage() {
		host = new Host();
		UsbDevice camera = host.connectCamera();
		Host.unplug(camera);
		assertEquals("RGMVision InfraRedCAM 1 unplugged  :(", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, host.view(R.id.image_view_opencv).getVisibility());
	}

	@Test
	public void theUsbButtonClosesTheCameraAndReopensIt() {
		host = new Host();
		host.connectCamera();
		host.press(R.id.USB_connection);
		assertEquals("00", Host.cameraValues(Host.LED));
		assertEquals(R.drawable.usb_connection_button_animation, usbPicture());
		assertEquals(View.INVISIBLE, host.view(R.id.image_view_opencv).getVisibility());
		assertFalse(host.view(R.id.take_photo).isEnabled());
		// The close's disconnect blinks the connect message; it must arrive before the reopen.
		Host.waitFor(() -> host.view(R.id.textView_connect_usb_message).getAnimation() != null);
		Host.idleFor(1000);
		assertTrue(host.view(R.id.take_photo).isEnabled());

		host.press(R.id.USB_connection);
		// Pressing the button again asks for permission a second time, and the button shows the
		// connected picture before any answer comes.
		assertEquals(2, Host.usbPermissionRequests());
		assertEquals(R.drawable.usb_connected, usbPicture());
		Host.answerUsb(Host.device(Host.CAMERA_NAME, "USB-3.0"), true);
		Host.waitFor(() -> host.view(R.id.image_view_opencv).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theUsbButtonWithNoCameraAsksForIt() {
		host = new Host();
		host.press(R.id.USB_connection);
		assertEquals("Please, connect your RGMVision InfraRedCAM 1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flipTurnsTheImageAndIsStoredForTheNextStart() throws Exception {
		Host.scene(Color.WHITE, Color.BLACK);
		host = new Host();
		host.connectCamera();
		// Flipped is the default: the white top half shows at the bottom.
		Host.waitFor(() -> Color.red(host.shown().getPixel(320, 10)) < 20);
		host.press(R.id.flip);
		Host.waitFor(() -> Color.red(host.shown().getPixel(320, 10)) > 235);
		assertEquals(false, Host.stored("first_start_flip_display"));

		host.finish();
		Host.scene(Color.WHITE, Color.BLACK);
		host = new Host();
		host.connectCamera();
		// After the restart only 200 ms pass before the check, so the stored flip must already
		// apply to the first frames shown.
		Host.idleFor(200);
		assertTrue(Color.red(host.shown().getPixel(320, 10)) > 235);
	}
}
