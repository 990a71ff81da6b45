/*
 * Robolectric tests of saving photos and videos from MainActivity, driven through Host: each test
 * names a scene, builds the activity, connects the camera and presses buttons, then checks
 * permission requests, toasts, view states and the files under DCIM. Photos and video frames are
 * judged by sampling one dark and one bright pixel of a white-over-black scene after it has been
 * turned for rotation 270. The recording test feeds the microphone through ShadowAudioRecord and
 * reads the saved MP4 back with FFmpegFrameGrabber to check its size, its audio format and that
 * the last audio reached the file. After each test, finish ends the activity and clears the audio
 * source.
 */
package rgm.rgmvsion_infraredcam_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private Host host;
	/**
	 * Set on the test thread and read inside the audio source on the recorder's thread, hence
	 * volatile; once it is true, reads return a tone instead of silence and take 300 ms longer.
	 */
	private volatile boolean stopping;

	@After
	public void finish() {
		host.finish();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Grey below 40 counts as the scene's black and above 215 as its white, which leaves a margin
	 * for the lossy JPEG and MP4 encodings.
	 */
	private static boolean dark(int grey) {
		return grey < 40;
	}

	private static boolean bright(int grey) {
		return grey > 215;
	}

	/** Waits for the one picture the photo button saves, and checks that it holds the scene turned for rotation 270. */
	private static void assertPhotoOfTheScene() {
		// Host.photo blocks until a .jpg media scan is seen, so the checks after it find the
		// finished file; exactly one file may exist, named by date and time, and it must be the
		// one that was scanned.
		Mat picture = Host.photo(Imgcodecs.IMREAD_GRAYSCALE);
		assertEquals(1, Host.saved().length);
		assertTrue(Host.saved()[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(Host.saved()[0].getPath(), Host.lastMediaScan());
		// The photo is 480 wide and 640 tall because the 640x480 frame stands on end after the
		// quarter turn; row 320 is its middle height.
		assertEquals(480, picture.cols());
		assertEquals(640, picture.rows());
		// The flipped frame turned a quarter: the scene's black bottom stands on the left.
		assertTrue(dark((int) picture.get(320, 40)[0]));
		assertTrue(bright((int) picture.get(320, 440)[0]));
	}

	@Test
	public void thePhotoButtonSavesTheNextFrameOnceStorageIsAllowed() throws Exception {
		// The scene must be named before connectCamera opens the camera.
		Host.scene(Color.WHITE, Color.BLACK);
		host = new Host();
		host.connectCamera();
		// Storage is not yet granted, so the press only asks for WRITE_EXTERNAL_STORAGE and
		// nothing is saved; once answerPermission grants it, the photo comes from a later frame.
		host.press(R.id.take_photo);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(0, Host.saved().length);
		host.answerPermission(true);
		assertPhotoOfTheScene();
	}

	@Test
	public void thePhotoButtonWithStorageAllowedSavesAtOnceAndWithoutACameraSavesNothing() throws Exception {
		// Storage is granted up front, so the press goes straight to capture; with no camera it
		// only shows the connect toast, and half a second of looper time confirms that no file
		// turns up later.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host = new Host();
		host.press(R.id.take_photo);
		assertEquals("Please, connect your RGMVision InfraRedCAM 1", ShadowToast.getTextOfLatestToast());
		Host.idleFor(500);
		assertEquals(0, Host.saved().length);

		Host.scene(Color.WHITE, Color.BLACK);
		// The same activity then gets the camera, and a single press saves at once with no
		// permission request.
		host.connectCamera();
		host.press(R.id.take_photo);
		assertPhotoOfTheScene();
	}

	@Test
	public void theVideoButtonSwitchesLayoutsAndTheSmallPhotoButtonSwitchesBack() {
		host = new Host();
		assertIconsHidden();
		pressAndSeeItFlash(R.id.take_video, R.id.take_video_icon);
		// In the video layout, the big record button and the small photo button replace the two
		// large buttons.
		assertEquals(View.VISIBLE, host.view(R.id.take_video_big).getVisibility());
		assertEquals(View.VISIBLE, host.view(R.id.take_photo_small).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.take_photo).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.take_video).getVisibility());
		// Recording without a camera shows only the connect toast and leaves the layout as it was.
		host.press(R.id.take_video_big);
		assertEquals("Please, connect your RGMVision InfraRedCAM 1", ShadowToast.getTextOfLatestToast());
		pressAndSeeItFlash(R.id.take_photo_small, R.id.take_photo_icon);
		assertEquals(View.VISIBLE, host.view(R.id.take_photo).getVisibility());
		assertEquals(View.VISIBLE, host.view(R.id.take_video).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.take_video_big).getVisibility());
		assertIconsHidden();
	}

	private void assertIconsHidden() {
		assertEquals(View.INVISIBLE, host.view(R.id.take_photo_icon).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.take_video_icon).getVisibility());
	}

	/** Pressing the button fades the icon in; once that and the fade-out are over, it rests hidden. */
	private void pressAndSeeItFlash(int button, int icon) {
		// Down and up are sent without Host.press, whose idle would run the whole animation before
		// its start could be checked.
		host.touch(button, MotionEvent.ACTION_DOWN);
		host.touch(button, MotionEvent.ACTION_UP);
		Animation fadeIn = host.view(icon).getAnimation();
		// The fade-in is checked before the looper has run; after idle, both fades are over and
		// the view's animation has been cleared to null.
		assertFalse(fadeIn.hasEnded());
		Host.idle();
		assertTrue(fadeIn.hasEnded());
		assertNull(host.view(icon).getAnimation());
	}

	private String requested() {
		return shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0];
	}

	/** With the camera open, presses record in the video layout; storage is asked for first, and granted. */
	private void recordAndAllowStorage() {
		host = new Host();
		host.connectCamera();
		// take_video only switches layouts; take_video_big starts the chain of permission
		// requests.
		host.press(R.id.take_video);
		host.press(R.id.take_video_big);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested());
		// Callers assert what follows the storage grant: either an audio request or a recording
		// already under way.
		host.answerPermission(true);
	}

	private void stopRecording() {
		// A visible chronometer shows that recording is under way; one second of looper time
		// passes before the second press stops it.
		assertEquals(View.VISIBLE, host.view(R.id.chronometer).getVisibility());
		Host.idleFor(1000);
		host.press(R.id.take_video_big);
	}

	@Test
	public void theBigVideoButtonAsksForStorageThenAudioThenRecords() {
		recordAndAllowStorage();
		// With storage granted, the same chain asks next for RECORD_AUDIO, and the chronometer
		// stays hidden until that is granted too.
		assertEquals(Manifest.permission.RECORD_AUDIO, requested());
		assertEquals(View.INVISIBLE, host.view(R.id.chronometer).getVisibility());
		host.answerPermission(true);
		stopRecording();
	}

	@Test
	public void grantingStorageWithAudioAlreadyAllowedStartsTheRecording() {
		// Audio is allowed beforehand, so the storage grant alone must start recording.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		recordAndAllowStorage();
		stopRecording();
	}

	@Test
	public void aRecordingThatCannotStartIsTakenBackAndSaysSo() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		// Folders where the videos of the next half minute go: none can be written.
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/RGMVision_InfraRedCAM_1");
		for (long now = System.currentTimeMillis(), t = now; t < now + 30000; t += 1000)
			assertTrue(new File(folder, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(t)) + ".mp4").mkdir());
		host = new Host();
		host.connectCamera();
		host.press(R.id.take_video);
		host.press(R.id.take_video_big);
		// The failure is reported by toast, and the chronometer and red dot are put back to
		// hidden.
		assertEquals("The video can't be recorded!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, host.view(R.id.chronometer).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.recording_dot_icon).getVisibility());
		Host.idleFor(1000);
		// A later press of the big button must go through without throwing.
		host.press(R.id.take_video_big);
	}

	@Test
	public void theBigVideoButtonRecordsTheSceneWithSoundAndStops() throws Exception {
		// The microphone, at the pace of real time: silence, then a 440 Hz tone in the read that is under way as the
		// recording stops, which ends late.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					// Sleeps for as long as the requested shorts last at 96000 a second, which is
					// 48000 Hz in two channels as checked below; for example, 4800 shorts take 50
					// ms.
					Thread.sleep(sizeInShorts * 1000L / 96000);
					if (stopping)
						Thread.sleep(300);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < sizeInShorts; i++)
					audioData[offsetInShorts + i] = (short) (stopping ? 8000 * Math.sin(i / 2 * 2 * Math.PI * 440 / 48000) : 0);
				return sizeInShorts;
			}
		});
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		Host.scene(Color.WHITE, Color.BLACK);
		host = new Host();
		host.connectCamera();
		host.press(R.id.take_video);
		host.press(R.id.take_video_big);
		assertEquals(View.VISIBLE, host.view(R.id.chronometer).getVisibility());
		assertEquals(View.VISIBLE, host.view(R.id.recording_dot_icon).getVisibility());
		assertEquals(R.drawable.taking_video_button, shadowOf(((ImageButton) host.view(R.id.take_video_big)).getDrawable()).getCreatedFromResId());
		// While recording, these five buttons are disabled and dimmed to alpha 128 of 255.
		for (int id : new int[]{R.id.take_photo_small, R.id.gallery, R.id.settings, R.id.flip, R.id.USB_connection}) {
			assertFalse(host.view(id).isEnabled());
			assertEquals(128, ((ImageButton) host.view(id)).getImageAlpha());
		}
		// Not while recording: the small photo button keeps the video layout.
		host.press(R.id.take_photo_small);
		assertEquals(View.VISIBLE, host.view(R.id.take_video_big).getVisibility());

		// Real time lets the recorder's threads write frames and silent audio, then one second of
		// main-looper time passes.
		Thread.sleep(1500);
		Host.idleFor(1000);
		stopping = true;
		// This gives the audio thread time to see stopping, so a read lengthened by 300 ms is
		// still running when the press below stops recording; the loud samples it returns must
		// still reach the file.
		Thread.sleep(100);
		host.press(R.id.take_video_big);
		assertEquals(View.INVISIBLE, host.view(R.id.chronometer).getVisibility());
		assertTrue(host.view(R.id.gallery).isEnabled());
		assertEquals(255, ((ImageButton) host.view(R.id.gallery)).getImageAlpha());
		File video = Host.saved()[0];
		assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
		assertEquals(video.getPath(), Host.lastMediaScan());

		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
			// SHORT sample mode makes the grabber return 16-bit samples, which are read through a
			// ShortBuffer below.
			grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
			grabber.start();
			assertEquals(480, grabber.getImageWidth());
			assertEquals(640, grabber.getImageHeight());
			assertEquals(48000, grabber.getSampleRate());
			assertEquals(2, grabber.getAudioChannels());
			// getRGB takes x before y, so these are the same middle-row points as in the photo
			// check; the low byte is blue, which equals the grey level in a grey image.
			BufferedImage picture = new Java2DFrameConverter().convert(grabber.grabImage());
			assertTrue(dark(picture.getRGB(40, 320) & 0xff));
			assertTrue(bright(picture.getRGB(440, 320) & 0xff));
			// The last samples reached the sound track.
			int loudest = 0;
			// Reads every audio frame to the end and keeps the largest absolute sample; only the
			// tone from the last, late read can go above 4000.
			for (Frame samples; (samples = grabber.grabSamples()) != null; )
				for (ShortBuffer buffer = (ShortBuffer) samples.samples[0]; buffer.hasRemaining(); )
					loudest = Math.max(loudest, Math.abs(buffer.get()));
			assertTrue(loudest > 4000);
		}
	}
}
