/*
 * Robolectric tests of the settings overlay opened by the settings button: its toggles and
 * carousels store modes in shared preferences and send LED and autofocus values to the camera. It
 * closes through the top or bottom exit area or Back, and a chosen resolution either reopens the
 * open camera or waits for the next connection. The tests also cover the version snackbar, the
 * shop link on the connect message and the gallery intent.
 */
package rgm.rgmvsion_infraredcam_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Every view that must appear with the overlay and disappear when it closes.
	 */
	private static final int[] OVERLAY = {R.id.settings_menu_frame, R.id.facial_tracking, R.id.autofocus_change, R.id.filter_change,
			R.id.carousel_resolution_picker, R.id.carousel_led_picker, R.id.version, R.id.textView_working_mode, R.id.textView_leds, R.id.textView_intelligent_mode};
	private Host host;

	@After
	public void finish() {
		host.finish();
	}

	private void openSettings() {
		host.press(R.id.settings);
		// 100 ms of looper time passes before every overlay view must be visible; closing waits
		// 600 ms before all must be hidden.
		Host.idleFor(100);
		for (int id : OVERLAY)
			assertEquals(View.VISIBLE, host.view(id).getVisibility());
	}

	private void closeSettings(Runnable exit) {
		exit.run();
		Host.idleFor(600);
		for (int id : OVERLAY)
			assertEquals(View.INVISIBLE, host.view(id).getVisibility());
	}

	private void pick(int carousel, int position) {
		((ViewGroup) host.view(carousel)).getChildAt(position).performClick();
	}

	@Test
	public void theOverlayOpensAndClosesThreeWaysStoringAndApplyingTheModes() {
		host = new Host();
		host.connectCamera();
		openSettings();
		host.view(R.id.facial_tracking).performClick();
		host.view(R.id.autofocus_change).performClick();
		host.view(R.id.filter_change).performClick();
		assertEquals(true, Host.stored("first_start_facial_tracking"));
		assertEquals(true, Host.stored("first_start_filters_state"));
		pick(R.id.carousel_led_picker, 3);
		// The LED value goes to the camera as soon as it is picked; the logged values read "03".
		assertEquals("03", Host.cameraValues(Host.LED));
		// A single ACTION_DOWN on the top exit area is enough to close the overlay.
		closeSettings(() -> Host.touch(host.view(R.id.settings_menu_exit_top), MotionEvent.ACTION_DOWN, 1, 1));
		// Autofocus and LED mode are checked only after closing, while facial tracking and filters
		// were already stored by their clicks.
		assertEquals("1", Host.cameraValues(Host.AUTOFOCUS));
		assertEquals(true, Host.stored("first_start_autofocus_state"));
		assertEquals(3, Host.stored("first_start_led_mode"));
		assertTrue(ShadowToast.showedToast("Facial tracking enabled"));
		assertEquals("Press the image (right/left) to select your color filter", ShadowToast.getTextOfLatestToast());

		openSettings();
		host.view(R.id.facial_tracking).performClick();
		// Back closes the overlay without finishing the activity.
		closeSettings(() -> host.activity.onBackPressed());
		assertFalse(host.activity.isFinishing());
		assertEquals("Facial tracking disabled", ShadowToast.getTextOfLatestToast());
		openSettings();
		closeSettings(() -> Host.touch(host.view(R.id.settings_menu_exit_bottom), MotionEvent.ACTION_DOWN, 1, 1));

		host.finish();
		// A new activity restores the toggles from what was stored.
		host = new Host();
		assertFalse(((ToggleButton) host.view(R.id.facial_tracking)).isChecked());
		assertTrue(((ToggleButton) host.view(R.id.filter_change)).isChecked());
		assertTrue(((ToggleButton) host.view(R.id.autofocus_change)).isChecked());
	}

	@Test
	public void aNewResolutionReopensTheOpenCameraAtThatSizeAndIsKeptForTheNextStart() {
		// USB 3 is stored before start; position 1 of the resolution carousel then gives 1280x720.
		Host.store("first_start_usb3", true);
		host = new Host();
		host.connectCamera();
		openSettings();
		pick(R.id.carousel_resolution_picker, 1);
		closeSettings(() -> host.activity.onBackPressed());
		// Reopening the camera asks for USB permission a second time, and the answer carries a
		// device equal to the connected one.
		assertEquals(2, Host.usbPermissionRequests());
		Host.answerUsb(Host.device(Host.CAMERA_NAME, "USB-3.0"), true);
		// Waits for frames at the new size, then half a second more before the checks.
		Host.waitFor(() -> host.shown().getWidth() == 1280 && host.shown().getHeight() == 720);
		Host.idleFor(500);
		assertEquals(View.VISIBLE, host.view(R.id.image_view_opencv).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.textView_connect_usb_message).getVisibility());

		host.finish();
		host = new Host();
		// After a restart the stored resolution is used, so the first frames are already 1280
		// wide.
		host.connectCamera();
		assertEquals(1280, host.shown().getWidth());
	}

	@Test
	public void aNewResolutionWithTheCameraClosedIsUsedAtTheNextConnection() {
		Host.store("first_start_usb3", true);
		host = new Host();
		openSettings();
		pick(R.id.carousel_resolution_picker, 1);
		closeSettings(() -> host.activity.onBackPressed());
		// The resolution is picked with no camera open, and the first connection already gives
		// 720-row frames.
		host.connectCamera();
		assertEquals(720, host.shown().getHeight());
	}

	@Test
	public void theVersionButtonShowsTheVersionInASnackbar() {
		host = new Host();
		openSettings();
		// take_photo is disabled while the version area is held and enabled again on release; the
		// idle lets the snackbar show.
		host.touch(R.id.version, MotionEvent.ACTION_DOWN);
		assertFalse(host.view(R.id.take_photo).isEnabled());
		host.touch(R.id.version, MotionEvent.ACTION_UP);
		assertTrue(host.view(R.id.take_photo).isEnabled());
		Host.idle();
		ArrayList<View> bars = new ArrayList<>();
		// Searches the whole window for the snackbar's text: exactly one view must match, and it
		// must be shown.
		host.activity.getWindow().getDecorView().findViewsWithText(bars, "App provided by RGM Vision \u00a9 - Version 1.0", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, bars.size());
		assertTrue(bars.get(0).isShown());
	}

	@Test
	public void theConnectMessageOpensTheShopAndTheGalleryButtonOpensTheGallery() {
		host = new Host();
		// A lone ACTION_DOWN on the message starts the shop link as an ACTION_VIEW intent.
		host.touch(R.id.textView_connect_usb_message, MotionEvent.ACTION_DOWN);
		Intent shop = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals(Uri.parse(host.activity.getString(R.string.shop_link)), shop.getData());

		host.press(R.id.gallery);
		// The gallery is started for a result, viewing the external image store.
		ShadowActivity.IntentForResult gallery = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
	}
}
