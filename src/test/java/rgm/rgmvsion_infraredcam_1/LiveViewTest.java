/*
 * Covers the start screen and the live view. Before the camera is connected, the test checks the
 * photo layout, the blinking connect message, the two picker carousels and the CAMERA permission
 * request, and denying that request gives a toast. Connecting the camera then puts a mid-grey
 * 640x480 frame on the image view and hides the message.
 */
package rgm.rgmvsion_infraredcam_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private Host host;

	@After
	public void finish() {
		host.finish();
	}

	@Test
	public void startShowsPhotoLayoutAndAFrameOfTheCameraReachesTheImageView() {
		host = new Host();
		assertEquals(View.VISIBLE, host.view(R.id.take_photo).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.take_photo_small).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.take_video_big).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.settings_menu_frame).getVisibility());
		TextView message = (TextView) host.view(R.id.textView_connect_usb_message);
		assertEquals("Please, connect your \nRGMVision \n InfraRedCAM 1", message.getText().toString());
		// The message's animation repeats without end.
		assertEquals(Animation.INFINITE, message.getAnimation().getRepeatCount());
		assertEquals(1, ((ViewGroup) host.view(R.id.carousel_resolution_picker)).getChildCount());
		assertEquals(4, ((ViewGroup) host.view(R.id.carousel_led_picker)).getChildCount());
		assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		host.answerPermission(false);
		assertEquals("You can't access the camera without your permission!", ShadowToast.getTextOfLatestToast());

		host.connectCamera();
		Bitmap frame = host.shown();
		// With no resolution stored, the frame shown is 640x480.
		assertEquals(640, frame.getWidth());
		assertEquals(480, frame.getHeight());
		// The stand-in camera sees plain grey when no scene is named.
		int pixel = frame.getPixel(320, 240);
		// Red and blue must each lie within 8 of 128.
		assertTrue(Math.abs(Color.red(pixel) - 128) < 8 && Math.abs(Color.blue(pixel) - 128) < 8);
		assertEquals(View.INVISIBLE, message.getVisibility());
	}
}
