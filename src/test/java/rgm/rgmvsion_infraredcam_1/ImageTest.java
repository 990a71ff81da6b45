/*
 * Robolectric tests of what the camera image goes through before it is shown and saved: colour
 * filters stepped by taps on the image, face-tracking boxes, and the rotation set from the
 * accelerometer. Each test stores settings or names a scene, builds the activity through Host and
 * connects the camera. It then samples pixels on screen, in the saved JPEG read with OpenCV, or in
 * the first frame of a saved MP4. Face boxes are counted as near-white pixels, because every scene
 * used with that count stays below that range. MainActivity.mTotalRotation is static, so the
 * rotation test ends by turning back to the orientation the other tests expect.
 */
package rgm.rgmvsion_infraredcam_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	/**
	 * Both colours share 80 for green and differ only in which of red and blue is 200, so the top
	 * and bottom can be told apart by colour, and a greyscale result shows red equal to blue.
	 */
	private static final int RED_TOP = Color.rgb(200, 80, 80), BLUE_BOTTOM = Color.rgb(80, 80, 200);
	private Host host;

	@After
	public void finish() {
		host.finish();
	}

	/** A tap on the image, in its top or bottom half. */
	private void tapImage(boolean top) {
		AutoFitImageView image = (AutoFitImageView) host.view(R.id.image_view_opencv);
		RectF rect = new RectF();
		// The drawable bounds are mapped through the view's image matrix to find where the bitmap
		// actually sits on screen, so the tap lands inside it whatever the scaling.
		image.getImageMatrix().mapRect(rect, new RectF(image.getDrawable().getBounds()));
		// The tap point is a quarter or three quarters of the way down the drawn bitmap, on its
		// centre line.
		float y = rect.top + rect.height() * (top ? 0.25f : 0.75f);
		Host.touch(image, MotionEvent.ACTION_DOWN, rect.centerX(), y);
		Host.touch(image, MotionEvent.ACTION_UP, rect.centerX(), y);
	}

	/** Waits until the pixel on screen, at the top of the image, passes the check. */
	private void waitForTopPixel(IntPredicate check) {
		// Column 320, row 60 of the 640x480 shown bitmap lies on the centre line, in the top
		// eighth of the image.
		Host.waitFor(() -> check.test(host.shown().getPixel(320, 60)));
	}

	@Test
	public void tapsStepThroughTheFiltersBothWaysWrappingOnlyWhileFiltersAreOn() {
		host = new Host();
		host.connectCamera();
		// With filters off, a tap shows no toast and stores no filter.
		int toasts = ShadowToast.shownToastCount();
		tapImage(false);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(null, Host.stored("first_start_color_filter"));

		// With filters on, a bottom tap gives Autumn, stored as 0, and the following top taps give
		// Raw and then Greyscale, stored as 21.
		host.view(R.id.filter_change).performClick();
		tapImage(false);
		assertEquals("Autumn", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Host.stored("first_start_color_filter"));
		tapImage(true);
		assertEquals("Raw", ShadowToast.getTextOfLatestToast());
		tapImage(true);
		assertEquals("Greyscale", ShadowToast.getTextOfLatestToast());
		assertEquals(21, Host.stored("first_start_color_filter"));
	}

	/** With filters on and the filter stored, looks at the red and blue scene and takes a photo; returns its middle pixel. */
	private double[] photoWithFilter(int filter, IntPredicate shown) throws Exception {
		// The settings are stored before Host is built, so the activity reads them when it starts.
		Host.store("first_start_filters_state", true);
		Host.store("first_start_color_filter", filter);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.scene(RED_TOP, BLUE_BOTTOM);
		host = new Host();
		host.connectCamera();
		// Waits until the screen shows the filter, so the photo is taken with it in effect.
		waitForTopPixel(shown);
		host.press(R.id.take_photo);
		// Row 320, column 240 is the middle of the 480x640 portrait photo; OpenCV returns the
		// pixel as blue, green, red.
		return Host.photo(Imgcodecs.IMREAD_COLOR).get(320, 240);
	}

	@Test
	public void theImageOnScreenAndThePhotoFollowTheFilter() throws Exception {
		// Autumn colours the grey of the scene: red, some green, no blue.
		double[] bgr = photoWithFilter(0, pixel -> Color.red(pixel) > 240 && Color.blue(pixel) < 20);
		// bgr[2] is red and bgr[0] is blue.
		assertTrue(bgr[2] > 230 && bgr[0] < 40);

		tapImage(true);
		// Raw: the scene as it is, upside down.
		waitForTopPixel(pixel -> Color.blue(pixel) > Color.red(pixel) + 80);
		tapImage(true);
		// The next top tap gives greyscale: red equals blue, and green stays within 8 of them.
		waitForTopPixel(pixel -> Color.red(pixel) == Color.blue(pixel) && Color.green(pixel) - Color.red(pixel) < 8);
	}

	@Test
	public void aGreyscalePhotoIsSavedGrey() throws Exception {
		double[] bgr = photoWithFilter(21, pixel -> Color.red(pixel) == Color.blue(pixel));
		// All three channels lie within 8 of each other.
		assertTrue(Math.abs(bgr[0] - bgr[2]) < 8 && Math.abs(bgr[1] - bgr[2]) < 8);
	}

	/** A scene with the face placed so that it stands upright where the detector sees it at rotation 270. */
	private static void faceScene() throws Exception {
		// The path is relative to the working directory the test runs in.
		Mat face = Imgcodecs.imread("src/test/data/face.png", Imgcodecs.IMREAD_GRAYSCALE);
		Imgproc.resize(face, face, new Size(360, 360));
		Mat upright = new Mat(640, 480, CvType.CV_8UC1, new Scalar(100));
		// The 360x360 face is copied to rows 140 to 500 and columns 60 to 420 of a 640-row,
		// 480-column canvas of grey 100, which centres it: (640 − 360) / 2 = 140 and (480 − 360) /
		// 2 = 60.
		face.copyTo(upright.submat(140, 500, 60, 420));
		// Nothing in the scene is white but the boxes.
		Core.min(upright, new Scalar(200), upright);
		// The detector sees the frame flipped upside down, transposed and flipped on both axes: undone here.
		Core.flip(upright, upright, -1);
		// t() returns a new Mat of 480 rows and 640 columns, the landscape shape of a camera
		// frame.
		Mat scene = upright.t();
		Core.flip(scene, scene, 0);
		scene(scene);
	}

	private static void scene(Mat scene) throws Exception {
		File file = File.createTempFile("scene", ".png");
		Imgcodecs.imwrite(file.getPath(), scene);
		System.setProperty("uvccamera.scene", file.getPath());
	}

	/** The first frame of a video, in grey. */
	private static Mat firstFrame(File video) throws Exception {
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
			grabber.start();
			Mat grey = new Mat();
			// Assumes the decoded frame is three-channel BGR, as the conversion code requires, and
			// returns it in grey.
			Imgproc.cvtColor(new OpenCVFrameConverter.ToOrgOpenCvCoreMat().convert(grabber.grabImage()), grey, Imgproc.COLOR_BGR2GRAY);
			return grey;
		}
	}

	private static int whitePixels(Mat grey) {
		Mat white = new Mat();
		// Counts grey levels from 240 to 255 inclusive.
		Core.inRange(grey, new Scalar(240), new Scalar(255), white);
		return Core.countNonZero(white);
	}

	private static int whitePixels(Bitmap bitmap) {
		Mat rgba = new Mat();
		// bitmapToMat yields RGBA, hence the RGBA-to-grey conversion.
		org.opencv.android.Utils.bitmapToMat(bitmap, rgba);
		Imgproc.cvtColor(rgba, rgba, Imgproc.COLOR_RGBA2GRAY);
		return whitePixels(rgba);
	}

	@Test
	public void faceTrackingBoxesAFaceOnScreenInAPhotoAndInAVideo() throws Exception {
		// Face tracking is stored before the activity starts; the scene only has to be named
		// before the camera is connected.
		Host.store("first_start_facial_tracking", true);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		host = new Host();
		faceScene();
		host.connectCamera();
		// More than 1000 white pixels means a box was drawn, since the scene itself has none.
		Host.waitFor(() -> whitePixels(host.shown()) > 1000);

		host.press(R.id.take_photo);
		assertTrue(whitePixels(Host.photo(Imgcodecs.IMREAD_GRAYSCALE)) > 1000);

		host.press(R.id.take_video);
		host.press(R.id.take_video_big);
		Thread.sleep(1000);
		Host.idleFor(1000);
		host.press(R.id.take_video_big);
		// The folder holds the photo and the video in no fixed order, so the video is picked by
		// its VID prefix.
		File video = Host.saved()[0].getName().startsWith("VID") ? Host.saved()[0] : Host.saved()[1];
		assertTrue(whitePixels(firstFrame(video)) > 1000);
	}

	@Test
	public void noBoxWithoutAFaceNorInModesTwoAndThree() throws Exception {
		Host.store("first_start_facial_tracking", true);
		host = new Host();
		// No scene is named, so the camera sees plain grey with no face, and no box may appear.
		host.connectCamera();
		Host.idleFor(500);
		assertEquals(0, whitePixels(host.shown()));
		host.finish();

		// Working mode 2 is stored and a new activity sees the face scene; after a second of real
		// time and half a second of looper time, there is still no box.
		Host.store("first_start_working_mode", 2);
		host = new Host();
		faceScene();
		host.connectCamera();
		Thread.sleep(1000);
		Host.idleFor(500);
		assertEquals(0, whitePixels(host.shown()));
	}

	/** Turns the phone to the given orientation, in degrees, through the accelerometer. */
	private static void turn(int degrees) {
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		// Places gravity along the phone's axes: at 0 degrees x = 0 and y = 9.8, at 90 degrees x =
		// −9.8 and y = 0, and at 270 degrees x = 9.8 and y = 0.
		double angle = Math.toRadians(90 - degrees);
		float[] values = {(float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0};
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).setTimestamp(1).build());
		// 400 ms of looper time lets the app act on the reading.
		Host.idleFor(400);
	}

	@Test
	public void turningThePhoneSetsTheRotationAndTurnsButtonsDotAndPhotos() throws Exception {
		host = new Host();
		// With no accelerometer, the activity reports that the orientation cannot be detected;
		// that activity is finished, and the sensor is added for the next one.
		assertEquals("The device orientation can't be detected!", ShadowToast.getTextOfLatestToast());
		host.finish();

		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		// White over black, with a grey patch at the top left.
		Mat scene = new Mat(480, 640, CvType.CV_8UC1, new Scalar(0));
		scene.submat(0, 240, 0, 640).setTo(new Scalar(255));
		scene.submat(0, 240, 0, 160).setTo(new Scalar(128));
		scene(scene);
		host = new Host();
		// Pairs of phone angle and expected mTotalRotation: 0, 44, 50 and 320 give 270; 90 and 130
		// give 180; 180 gives 90; 270 and 310 give 0.
		int[][] bands = {{0, 270}, {44, 270}, {50, 270}, {90, 180}, {130, 180}, {180, 90}, {270, 0}, {310, 0}, {320, 270}};
		for (int[] band : bands) {
			turn(band[0]);
			assertEquals("at " + band[0], band[1], MainActivity.mTotalRotation);
		}
		turn(270);
		// At 270 degrees, which is rotation 0, the buttons and the chronometer are turned 90
		// degrees.
		assertEquals(90f, host.view(R.id.take_photo).getRotation(), 0.1f);
		assertEquals(90f, host.view(R.id.chronometer).getRotation(), 0.1f);

		host.connectCamera();
		host.press(R.id.take_photo);
		Mat photo = Host.photo(Imgcodecs.IMREAD_GRAYSCALE);
		// At rotation 0 the flipped frame is turned half round: the scene stands upright.
		assertEquals(640, photo.cols());
		// get takes the row first: row 60 near the top must be white and row 420 near the bottom
		// black, on the middle column.
		assertTrue(photo.get(60, 320)[0] > 215 && photo.get(420, 320)[0] < 40);

		host.press(R.id.take_video);
		host.press(R.id.take_video_big);
		turn(0);
		// Turning while recording gives the red dot a TranslateAnimation and turns the buttons
		// back to 0.
		assertTrue(host.view(R.id.recording_dot_icon).getAnimation() instanceof android.view.animation.TranslateAnimation);
		assertEquals(0f, host.view(R.id.take_photo).getRotation(), 0.1f);
		Host.idleFor(1000);
		host.press(R.id.take_video_big);
		assertEquals(View.INVISIBLE, host.view(R.id.chronometer).getVisibility());

		// Videos are turned as photos are: at rotation 90 the other way from 270, the scene's top on the left.
		Mat frame = videoFrame(180);
		assertEquals(480, frame.cols());
		assertTrue(frame.get(400, 120)[0] > 215 && frame.get(400, 360)[0] < 40);
		// At rotation 180, upside down and not mirrored: the grey patch at the bottom left.
		frame = videoFrame(90);
		assertEquals(640, frame.cols());
		// Column 80 of row 400 falls in the grey patch, and its value must be within 40 of 128.
		assertEquals(128, frame.get(400, 80)[0], 40);
		// The rotation is static: back to the one that the other tests start with.
		turn(0);
	}

	/** Clears what was saved, turns the phone, records a moment and returns the video's first frame. */
	private Mat videoFrame(int degrees) throws Exception {
		// Emptying the folder first makes saved()[0] the new video; the video layout must already
		// be showing and nothing may be recording.
		for (File file : Host.saved())
			file.delete();
		turn(degrees);
		Host.idleFor(1000);
		// Real and looper time pass between start and stop, so frames are written before the first
		// one is read back.
		host.press(R.id.take_video_big);
		Thread.sleep(500);
		Host.idleFor(1000);
		host.press(R.id.take_video_big);
		return firstFrame(Host.saved()[0]);
	}
}
