/*
 * Shows a live preview from a USB video-class camera after OpenCV processing, and saves photos as
 * JPEG and videos with microphone sound as MP4. USBMonitor callbacks open the camera through
 * UVCCameraHandler, which hands each frame to mIFrameCallback. That callback copies the frame into
 * final_Image and applies the optional flip, face boxes and color map. It also feeds the recorder
 * when a video is running, then posts the result to imageViewOpenCV. Button touch handlers on the
 * UI thread drive the rest by setting shared flags such as captureImageFlag and
 * videoRecordingFlag, or by starting and stopping the FFmpeg recorder and its audio thread. Menu
 * settings are kept in SharedPreferences and applied when the menu's fade-out ends, which can
 * rebuild the camera handler at a new size.
 */
package rgm.rgmvsion_infraredcam_1;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.CameraViewInterface;

import in.goodiebag.carouselpicker.CarouselPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

/**
 * Serves as CameraDialog's parent by handing out its USBMonitor, and listens to the blinking
 * connect-prompt animation through empty callbacks. It also receives the results of the camera,
 * storage and audio permission requests it makes itself.
 */
public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent, AnimationListener, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final boolean DEBUG = true;
	private static final String TAG = "rgm";
	private ImageButton VideoButton, VideoButtonBig, GalleryButton, USBCConnection, ImageButtonBig, ImageButtonSmall, VideoIcon, ImageIcon, SettingsButton, VersionButton, FlipButton;
	private ImageButton RecordingDotIcon;
	/**
	 * Public and static; shown, started and stopped by the recording start and stop paths, and
	 * rotated with the buttons when the device turns.
	 */
	public static Chronometer chronometer;
	/**
	 * Read together with videoRecordingFlag when controlOrientation decides whether the recording
	 * dot slides to or from its landscape position.
	 */
	public static boolean isRecordingBackground;
	/**
	 * The capture size in use, set from the working mode in onCreate and when the settings menu
	 * closes. mTotalRotation follows the orientation sensor bands (270 for the natural
	 * orientation, then 180, 90, 0). mTotalRotationRecordVideo is copied from it when a recording
	 * starts, so turning the phone mid-video does not change the frame size the recorder expects.
	 */
	public static int resolution_Width = 640, resolution_Height = 480, mTotalRotation = 270, mTotalRotationRecordVideo = 270;
	/**
	 * Each preferences file holds a single key spelled the same as the file's name, for example
	 * "first_start_color_filter" inside the file of that name.
	 */
	private static SharedPreferences FlipDisplayStatePreferences, ColorFilterStatePreferences, WorkingModeStatePreferences, LEDModeStatePreferences, FacialTrackingStatePreferences, AutofocusStatePreferences, FiltersStatePreferences, USB3ModePreferences;
	/**
	 * Indexes into colorFilterNames: 21 is the plain grey entry and 22 the untouched "Raw" entry.
	 * 22 is also the last index, so it is the wrap point when preview taps step through filters.
	 */
	private static int rawColorFilter = 22, greyscaleColorFilter = 21;
	/**
	 * Records which action a storage-permission request was made for: true for a photo, false for
	 * a video, so a grant in onRequestPermissionsResult resumes the right one.
	 */
	private boolean image_Video_Permission = true;
	/**
	 * The last device accepted in onAttach; it is kept after detach and used by the USB button and
	 * the working-mode change to ask for access again.
	 */
	private UsbDevice attached_device;
	private AudioRecord mAudioRecord;
	private Surface mSurface;
	/**
	 * Guards creation, replacement and use of mCameraHandler and mUSBMonitor between the USB
	 * callbacks and the UI thread.
	 */
	private final Object mSync = new Object();
	// Guards bitmap, which the frame thread replaces, and the recorder while a frame goes in.
	private final Object mFrameSync = new Object();
	/**
	 * videoRecordingFlag is read by the frame callback on every frame to decide whether to record
	 * it. The previous* values hold what was in effect at the last menu close, so
	 * hide_Settings_Menu acts and shows toasts only for settings that changed.
	 */
	private boolean attach, videoRecordingFlag = false, autofocusState, facialTrackingState, filterState, previousAutofocusState, previousFacialTrackingState, previousFilterState, flipDisplay;
	private String RGMVision_InfraRedCAM_1_name = "RGMVision InfraRedCAM 1", RGMVision_InfraRedCAM_1_text = "\nRGMVision \n InfraRedCAM 1", device_name = "Unknown device", shopLink;
	/**
	 * One flag per orientation band; true means entering that band still has to animate. Entering
	 * a band clears its own flag and sets the other three, so sensor readings that stay inside one
	 * band do not replay the rotation.
	 */
	private boolean portrait_flag = true, right_landscape_flag = true, inverse_portrait_flag = true, left_landscape_flag = true, usb3Mode;
	/**
	 * The two intervals are lock-out delays, in milliseconds, before the re-enable runnables below
	 * run; ledMode is the LED picker index 0 to 3.
	 */
	private int ledMode, interval_big_button = 1000, interval_video_background_button = 1000, previousWorkingMode;
	/**
	 * Created while the activity is built on the main thread, so everything posted to them runs on
	 * the UI thread.
	 */
	private Handler handler_big_button = new Handler(), handler_video_background_button = new Handler();

	/**
	 * Ends the short lock-out after the big photo, small photo or big video button is released.
	 * While recording, only the big video button comes back, so the other controls stay locked
	 * until the video is stopped.
	 */
	private final Runnable runnable_big_button = new Runnable() {
		@Override
		public void run() {
			if (!videoRecordingFlag) {
				VideoButtonBig.setEnabled(true);
				ImageButtonBig.setEnabled(true);
				VideoButton.setEnabled(true);
				ImageButtonSmall.setEnabled(true);
				GalleryButton.setEnabled(true);
				SettingsButton.setEnabled(true);
				FlipButton.setEnabled(true);
				USBCConnection.setEnabled(true);
			} else
				VideoButtonBig.setEnabled(true);
		}
	};

	/**
	 * Delay in milliseconds between onConnect and sending the stored autofocus and LED settings to
	 * the camera.
	 */
	private int hardware_initialization_wait = 500;
	private Handler handler_hardware_initialization = new Handler();

	/**
	 * Replays stored hardware settings after a connect. Autofocus is sent only when it is on,
	 * because control_Autofocus with it off would send 0 and show a "disabled" toast. The LED mode
	 * is sent in every case, including mode 0.
	 */
	private final Runnable runnable_hardware_initialization = new Runnable() {
		@Override
		public void run() {
			if (autofocusState)
				control_Autofocus();
			control_LEDs();
		}
	};

	/**
	 * Unlike runnable_big_button, re-enables all eight buttons whatever the recording state; used
	 * after the USB and settings buttons are released.
	 */
	private final Runnable runnable_video_background_button = new Runnable() {
		@Override
		public void run() {
			USBCConnection.setEnabled(true);
			ImageButtonBig.setEnabled(true);
			VideoButton.setEnabled(true);
			ImageButtonSmall.setEnabled(true);
			GalleryButton.setEnabled(true);
			SettingsButton.setEnabled(true);
			FlipButton.setEnabled(true);
			VideoButtonBig.setEnabled(true);
		}
	};

	/**
	 * resolutionChanged is set by the settings-menu close path when the working mode changes or
	 * the handler is rebuilt, and read once by onDisconnect.
	 */
	private boolean settingsMenuOpened = false, resolutionChanged = false;
	/**
	 * last_Touch_State is 0 after a finger goes down, 2 after it moves and 1 after it lifts.
	 * colorFilter is an index into colorFilterNames, kept within 0 to 22.
	 */
	private int last_Touch_State, colorFilter;
	private Button SettingsMenu, SettingsMenuExitTop, SettingsMenuExitBottom;
	private ToggleButton FacialTracking, Autofocus, Filters;
	private TextView textViewWorkingMode, textViewLEDMode, textViewIntelligenceWorkingMode;
	private Animation text_blink;
	private CarouselPicker CarouselLEDPicker, CarouselResolutionPicker;
	private Paint paint = new Paint();
	private TextView textViewConnectUsbMessage;
	private Toast toast;
	/**
	 * final_Image is the frame being processed, made anew for each frame on the frame thread. The
	 * face, filter, photo and video steps all read or replace it within one callback.
	 */
	private Mat haar_Cascade_Image, final_Image;
	private Scalar white_Color = new Scalar(255, 255, 255);
	private Typeface font, fontFace;
	private Canvas canvas;
	/**
	 * Entries 0 to 20 follow OpenCV's colormap numbering, because color_Filter passes the index
	 * straight to applyColorMap as the colormap code. The last two entries are handled by
	 * color_Filter itself.
	 */
	private String[] colorFilterNames = {"Autumn", "Bone", "Jet", "Winter", "Rainbow", "Ocean", "Summer", "Spring", "Cool", "HSV", "Pink", "Hot", "Parula", "Magma", "Inferno", "Plasma", "Viridis", "Cividis", "Twilight", "Twilight Shifted", "Turbo", "Greyscale", "Raw"};
	/**
	 * bitmap is what imageViewOpenCV shows, and the frame thread may replace it when the size
	 * changes. src_bitmap receives the raw frame bytes and must match the camera's frame size.
	 */
	private Bitmap bitmap = null, canvas_bitmap = Bitmap.createBitmap(resolution_Width, resolution_Height, Bitmap.Config.ARGB_8888), mutable_bitmap;
	private Bitmap src_bitmap;
	private String folder_name = "/RGMVision_InfraRedCAM_1";
	/**
	 * The public DCIM subfolder named by folder_name; captureImage and start_Video_Capture create
	 * it when it does not exist.
	 */
	private File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + folder_name), videoFile;
	private FFmpegFrameRecorder ffmpeg_Frame_Recorder;
	private int workingMode;
	public boolean captureImageFlag = false;
	/**
	 * image_Mode doubles as working mode 0, the 640x480 entry of the resolution picker.
	 */
	private static final int REQUEST_STORAGE_PERMISSION = 0, REQUEST_RECORD_AUDIO_PERMISSION = 1, REQUEST_CAMERA_PERMISSION = 2, image_Mode = 0;
	/**
	 * Image and background alpha for usable (fully opaque) and dimmed buttons.
	 */
	private static final int full_alpha = 255, half_alpha = 128;
	/**
	 * fps_Video is the recorder frame rate for the working mode. The 48 kHz rate is used by both
	 * the AudioRecord and the recorder, so they agree. previous_state is the last orientation band
	 * (0 to 3), which gives the start angle for the next rotation animation.
	 */
	private int fps_Video = 60, sampleAudioRateInHz = 48000, previous_state;
	private String videoPath;
	private AudioRecordRunnable mAudioRecordRunnable;
	private CameraViewInterface mUVCCameraView;
	private Thread mAudioThread;
	private USBMonitor mUSBMonitor;
	private long lastFrameTime = 0;
	private UVCCameraHandler mCameraHandler;
	private static final String string_snackbar_version = "App provided by RGM Vision \u00a9 - Version 1.0";
	private static final boolean USE_SURFACE_ENCODER = false;
	/**
	 * Loop condition of the audio thread; set true just before the thread starts, and set false by
	 * stop_Video_Capture to end it.
	 */
	private boolean mRunAudioThread = false;
	private static AutoFitImageView imageViewOpenCV;
	private OrientationEventListener orientationEventListener;
	private CascadeClassifier face_Classifier;

	/**
	 * On SUCCESS loads the face cascade and the overlay font; any other status goes to the base
	 * loader callback.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS: {
					if (DEBUG) Log.i(TAG, "OpenCV loaded successfully");
					initializeOpenCVDependencies();

				}
				break;

				default:
					super.onManagerConnected(status);
				break;
			}
		}
	};

	private final OnDeviceConnectListener mOnDeviceConnectListener = new OnDeviceConnectListener() {
		// Accepts the camera by its product name. The configuration name is checked first to learn
		// whether the device runs in USB 3 mode; String.valueOf turns a null name into "null", so
		// it compares false instead of throwing. The stored flag decides at the next onCreate
		// whether the picker offers the three larger sizes.
		@Override
		public void onAttach(UsbDevice device) {
			if (device != null) {
				if (String.valueOf(device.getConfiguration(0).getName()).equals("USB-3.0")) {
					usb3Mode = true;

					SharedPreferences.Editor USB3ModePreferencesEditor = USB3ModePreferences.edit();
					USB3ModePreferencesEditor.putBoolean("first_start_usb3", usb3Mode);
					USB3ModePreferencesEditor.apply();

				} else {
					usb3Mode = false;

					SharedPreferences.Editor USB3ModePreferencesEditor = USB3ModePreferences.edit();
					USB3ModePreferencesEditor.putBoolean("first_start_usb3", usb3Mode);
					USB3ModePreferencesEditor.apply();
				}
				// String.format with %s turns a null product name into "null", which is why the
				// second branch compares against "null plugged in". Such devices get access
				// requested without a toast.
				device_name = String.format("%s", device.getProductName()) + " plugged in";
				if (device_name.equals(RGMVision_InfraRedCAM_1_name + " plugged in")) {
					device_name = device_name + " :)";
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(MainActivity.this, device_name, Toast.LENGTH_LONG);
					toast.show();

					// attached_device and attach let the USB button and the working-mode change
					// ask for access again later without a new attach.
					mUSBMonitor.requestPermission(device);
					attached_device = device;
					attach = true;
				} else if (device_name.equals("null plugged in")) {
					mUSBMonitor.requestPermission(device);
					attached_device = device;
					attach = true;
				} else {
					device_name = "Make sure that you have plug in your " + RGMVision_InfraRedCAM_1_name + ". If you have any problems, please, contact RGMVsion";
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(MainActivity.this, device_name, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}

		// Opens the camera and starts the preview under mSync, then schedules the stored settings.
		// UI changes go through runOnUiThread so they run on the UI thread whichever thread
		// delivers this callback.
		@Override
		public void onConnect(final UsbDevice device, final UsbControlBlock ctrlBlock, final boolean createNew) {
			if (DEBUG) Log.v(TAG, "onConnect:");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					USBCConnection.setImageResource(R.drawable.usb_connected);
					textViewConnectUsbMessage.clearAnimation();
					textViewConnectUsbMessage.setVisibility(View.INVISIBLE);
				}
			});

			// Holding mSync keeps a handler rebuild, which takes the same lock, from swapping
			// mCameraHandler between the null check and these calls.
			synchronized (mSync) {
				if (mCameraHandler != null) {
					mCameraHandler.open(ctrlBlock);
					startPreview();
					updateItems();
				}
			}

			// Posted even when no handler existed; control_Autofocus and control_LEDs then find
			// isActive false and do nothing.
			handler_hardware_initialization.postDelayed(runnable_hardware_initialization, hardware_initialization_wait);
		}

		// Closing and restarting the blinking connect prompt both happen on the UI thread, after
		// this callback returns.
		@Override
		public void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock) {
			if (DEBUG) Log.v(TAG, "onDisconnect:");

			synchronized (mSync) {
				if (mCameraHandler != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// resolutionChanged is consumed here: a disconnect right after a
							// resolution switch only clears the flag. The handler is gone if
							// onDestroy came first.
							if (!resolutionChanged) {
								textViewConnectUsbMessage.startAnimation(text_blink);
								if (mCameraHandler != null)
									mCameraHandler.close();
							} else
								resolutionChanged = false;
						}
					});
				}
			}
		}

		// Shows a toast only for the expected product name, but hides the preview and clears
		// attach on any detach, even with a null device.
		@Override
		public void onDettach(UsbDevice device) {
			if (device != null) {
				device_name = String.format("%s", device.getProductName()) + " unplugged ";
				if (device_name.equals(RGMVision_InfraRedCAM_1_name + " unplugged ")) {
					device_name = device_name + " :(";
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(MainActivity.this, device_name, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			imageViewOpenCV.setVisibility(View.INVISIBLE);
			attach = false;
		}

		// A refused or cancelled access request leaves all state as it is.
		@Override
		public void onCancel(UsbDevice device) {

		}
	};

	/**
	 * Shows the processed preview only while the camera is open; skipped once the activity is
	 * finishing.
	 */
	private final Runnable mUpdateItemsOnUITask = new Runnable() {
		@Override
		public void run() {
			if (isFinishing())
				return;

			final int visible_active = isActive() ? View.VISIBLE : View.INVISIBLE;
			imageViewOpenCV.setVisibility(visible_active);
		}
	};

	/**
	 * Reads the field once into a local, so a null written by onDestroy or a handler rebuild
	 * between the check and the call is not dereferenced. Returns 0 when there is no handler.
	 */
	private int setValue(final int flag, final int value) {
		final UVCCameraHandler handler = mCameraHandler;

		return handler != null ? handler.setValue(flag, value) : 0;
	}

	private final IFrameCallback mIFrameCallback = new IFrameCallback() {
		// Runs for each preview frame on the thread the handler delivers frames on. The flip comes
		// before face tracking so the boxes match what is shown. The video frame is taken before
		// color_Filter, so recordings carry no color map, and the photo is taken after it, so
		// saved images do.
		@Override
		public void onFrame(ByteBuffer frame) {
			// clear sets the position to 0 and the limit to capacity, so the copy below reads the
			// frame from its first byte.
			frame.clear();

			synchronized (mFrameSync) {
				// copyPixelsFromBuffer needs at least width × height × 2 bytes for RGB_565, for
				// example 640 × 480 × 2 = 614,400; a smaller frame buffer makes it throw.
				src_bitmap.copyPixelsFromBuffer(frame);
				// Replaces the display bitmap when the settings menu has changed the static size.
				if ((bitmap.getWidth() != resolution_Width) || (bitmap.getHeight() != resolution_Height))
					bitmap = Bitmap.createBitmap(resolution_Width, resolution_Height, Bitmap.Config.RGB_565);

				final_Image = new Mat();

				// bitmapToMat gives a four-channel RGBA Mat whatever the bitmap format, and the
				// later color conversions rely on that channel order.
				Utils.bitmapToMat(src_bitmap, final_Image);

				// matToBitmap needs the bitmap and the Mat to be the same size, so the bitmap
				// follows the Mat when they differ, for example while src_bitmap still has the old
				// size.
				if ((bitmap.getWidth() != final_Image.cols()) || (bitmap.getHeight() != final_Image.rows()))
					bitmap = Bitmap.createBitmap(final_Image.cols(), final_Image.rows(), Bitmap.Config.RGB_565);

				// Flip code 0 mirrors around the horizontal axis, turning the picture upside down.
				if (flipDisplay)
					Core.flip(final_Image, final_Image, 0);

				// Face boxes are drawn only in working modes 0 and 1, the 640x480 and 1280x720
				// sizes.
				if (facialTrackingState && (workingMode == image_Mode || workingMode == 1))
					face_Tracking();

				if (videoRecordingFlag)
					update_Video_Capture();

				color_Filter();

				// Set on the UI thread and cleared here before saving, so one tap saves one frame.
				if(captureImageFlag) {
					captureImageFlag = false;
					captureImage();
				}

				// Done last so the shown image includes every step above.
				Utils.matToBitmap(final_Image, bitmap);
			}

			// Posted after the lock is released. The posted task takes mFrameSync again, so it
			// does not read bitmap while this callback's locked block is replacing or drawing into
			// it.
			imageViewOpenCV.post(mUpdateImageTask);
		}
	};

	private final Runnable mUpdateImageTask = new Runnable() {
		@Override
		public void run() {
			synchronized (mFrameSync) {
				imageViewOpenCV.setImageBitmap(bitmap);
			}
		}
	};

	/**
	 * Sets up the views, reads stored settings and picks the capture size before the camera
	 * handler is created, because the handler is built with that size. Touch and change listeners
	 * are attached after the stored toggle states are set, so restoring those states does not fire
	 * the listeners.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full-screen window flags and immersive system UI flags hide the status and navigation
		// bars.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		chronometer = findViewById(R.id.chronometer);
		RecordingDotIcon = findViewById(R.id.recording_dot_icon);
		ImageButtonBig = findViewById(R.id.take_photo);
		ImageButtonSmall = findViewById(R.id.take_photo_small);
		VideoButton = findViewById(R.id.take_video);
		VideoButtonBig = findViewById(R.id.take_video_big);
		GalleryButton = findViewById(R.id.gallery);
		FlipButton = findViewById(R.id.flip);
		ImageIcon = findViewById(R.id.take_photo_icon);
		VideoIcon = findViewById(R.id.take_video_icon);
		USBCConnection = findViewById(R.id.USB_connection);
		textViewConnectUsbMessage = findViewById(R.id.textView_connect_usb_message);
		imageViewOpenCV = findViewById(R.id.image_view_opencv);
		SettingsButton = findViewById(R.id.settings);
		VersionButton = findViewById(R.id.version);
		SettingsMenu = findViewById(R.id.settings_menu_frame);
		SettingsMenuExitTop = findViewById(R.id.settings_menu_exit_top);
		SettingsMenuExitBottom = findViewById(R.id.settings_menu_exit_bottom);
		FacialTracking = findViewById(R.id.facial_tracking);
		Autofocus = findViewById(R.id.autofocus_change);
		Filters = findViewById(R.id.filter_change);
		textViewWorkingMode = findViewById(R.id.textView_working_mode);
		textViewLEDMode = findViewById(R.id.textView_leds);
		textViewIntelligenceWorkingMode = findViewById(R.id.textView_intelligent_mode);
		CarouselResolutionPicker = findViewById(R.id.carousel_resolution_picker);
		CarouselLEDPicker = findViewById(R.id.carousel_led_picker);

		// usb3Mode comes from the last attach. On a fresh install it is false, so only the 640x480
		// item is offered until a USB 3 attach is seen and the activity is created again.
		USB3ModePreferences = getSharedPreferences("first_start_usb3", MODE_PRIVATE);
		usb3Mode = USB3ModePreferences.getBoolean("first_start_usb3", false);

		List<CarouselPicker.PickerItem> resolution = new ArrayList<>();
		List<CarouselPicker.PickerItem> LEDs = new ArrayList<>();

		// Item order must match working modes 0 to 3, because the picker's page index is stored
		// directly as workingMode.
		resolution.add(new CarouselPicker.TextItem("640x480-60 fps", 7));

		if(usb3Mode) {
			resolution.add(new CarouselPicker.TextItem("1280x720-60 fps", 7));
			resolution.add(new CarouselPicker.TextItem("1920x1080-30 fps", 7));
			resolution.add(new CarouselPicker.TextItem("2592x1944-15 fps", 7));

		}

		// Item index 0 to 3 becomes ledMode, the value control_LEDs sends.
		LEDs.add(new CarouselPicker.TextItem("None", 7));
		LEDs.add(new CarouselPicker.TextItem("Short distance", 7));
		LEDs.add(new CarouselPicker.TextItem("Mid distance", 7));
		LEDs.add(new CarouselPicker.TextItem("Long distance", 7));

		CarouselPicker.CarouselViewAdapter carouselPickerResolution = new CarouselPicker.CarouselViewAdapter(this, resolution, 0);
		carouselPickerResolution.setTextColor(getResources().getColor(R.color.softOrange));
		CarouselResolutionPicker.setAdapter(carouselPickerResolution);

		CarouselPicker.CarouselViewAdapter carouselPickerLED = new CarouselPicker.CarouselViewAdapter(this, LEDs, 0);
		carouselPickerLED.setTextColor(getResources().getColor(R.color.softOrange));
		CarouselLEDPicker.setAdapter(carouselPickerLED);

		WorkingModeStatePreferences = getSharedPreferences("first_start_working_mode", MODE_PRIVATE);
		workingMode = WorkingModeStatePreferences.getInt("first_start_working_mode", image_Mode);
		previousWorkingMode = workingMode;

		LEDModeStatePreferences = getSharedPreferences("first_start_led_mode", MODE_PRIVATE);
		ledMode = LEDModeStatePreferences.getInt("first_start_led_mode", 0);

		CarouselResolutionPicker.setCurrentItem(workingMode);
		CarouselLEDPicker.setCurrentItem(ledMode);

		// Maps the working mode to the capture size, the recording frame rate and the preview
		// frame-rate range written to UVCCamera's static defaults. hide_Settings_Menu repeats the
		// same table, so both must change together; an unknown mode keeps the current values.
		switch (workingMode) {
			case image_Mode:
				resolution_Width = 640;
				resolution_Height = 480;
				fps_Video = 60;
				UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 40;
				UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 60;
			break;

			case 1:
				resolution_Width = 1280;
				resolution_Height = 720;
				fps_Video = 55;
				UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 40;
				UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 60;
			break;

			case 2:
				resolution_Width = 1920;
				resolution_Height = 1080;
				fps_Video = 25;
				UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 1;
				UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 30;
			break;

			case 3:
				resolution_Width = 2592;
				resolution_Height = 1944;
				fps_Video = 13;
				UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 1;
				UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 15;
			break;

			default:
		}

		// Camera permission is asked for at run time only on Android 9 and later; a refusal is
		// answered with a toast in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}
		}

		// Both bitmaps start at the chosen size, for example 1280x720 for mode 1.
		bitmap = Bitmap.createBitmap(resolution_Width, resolution_Height, Bitmap.Config.RGB_565);
		src_bitmap = Bitmap.createBitmap(resolution_Width, resolution_Height, Bitmap.Config.RGB_565);
		mUVCCameraView = findViewById(R.id.camera_view);
		// For example 1920 / 1080 ≈ 1.78 for mode 2; the cast to float keeps the fraction.
		mUVCCameraView.setAspectRatio((float) resolution_Width / resolution_Height);

		synchronized (mSync) {
			mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
			// The handler is built for the chosen size, so a later size change needs a new
			// handler, which hide_Settings_Menu creates.
			mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, 1, resolution_Width, resolution_Height, 0);
		}

		// Starts in the photo layout, with the big photo and small video buttons visible and the
		// other pair hidden; enableButtons swaps the pairs.
		ImageButtonSmall.setVisibility(View.INVISIBLE);
		VideoButtonBig.setVisibility(View.INVISIBLE);

		text_blink = AnimationUtils.loadAnimation(this, R.anim.text_blink);
		text_blink.setAnimationListener(this);
		// The prompt blinks until onConnect clears its animation and hides it.
		textViewConnectUsbMessage.startAnimation(text_blink);
		textViewConnectUsbMessage.setText("Please, connect your " + RGMVision_InfraRedCAM_1_text);

		USBCConnection.setEnabled(true);
		ImageButtonBig.setEnabled(true);
		VideoButton.setEnabled(true);
		ImageButtonSmall.setEnabled(true);
		GalleryButton.setEnabled(true);
		SettingsButton.setEnabled(true);
		FlipButton.setEnabled(true);
		VideoButtonBig.setEnabled(true);

		// postAtTime at uptime plus 1000 ms acts as a one-second delay.
		handler_big_button.postAtTime(runnable_big_button, SystemClock.uptimeMillis() + interval_big_button);
		handler_video_background_button.postAtTime(runnable_video_background_button, SystemClock.uptimeMillis() + interval_video_background_button);
		// The listener reports the device angle in degrees; controlOrientation turns it into
		// mTotalRotation and button rotations.
		orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				controlOrientation(orientation);
			}
		};

		if (orientationEventListener.canDetectOrientation())
			orientationEventListener.enable();
		else {
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(MainActivity.this, "The device orientation can't be detected!", Toast.LENGTH_LONG);
			toast.show();
		}

		FlipDisplayStatePreferences = getSharedPreferences("first_start_flip_display", MODE_PRIVATE);
		// First-start defaults are a flipped display, the Raw filter, and tracking, filters and
		// autofocus all off.
		flipDisplay = FlipDisplayStatePreferences.getBoolean("first_start_flip_display", true);

		ColorFilterStatePreferences = getSharedPreferences("first_start_color_filter", MODE_PRIVATE);
		colorFilter = ColorFilterStatePreferences.getInt("first_start_color_filter", rawColorFilter);

		FacialTrackingStatePreferences = getSharedPreferences("first_start_facial_tracking", MODE_PRIVATE);
		facialTrackingState = FacialTrackingStatePreferences.getBoolean("first_start_facial_tracking", false);
		previousFacialTrackingState = facialTrackingState;
		// setChecked runs before the change listeners are attached below, so restoring a toggle
		// does not write its preference back. The text colour is therefore set here by hand.
		if (facialTrackingState) {
			FacialTracking.setChecked(true);
			FacialTracking.setTextColor(getResources().getColor(R.color.colorPrimary));
		}

		FiltersStatePreferences = getSharedPreferences("first_start_filters_state", MODE_PRIVATE);
		filterState = FiltersStatePreferences.getBoolean("first_start_filters_state", false);
		previousFilterState = filterState;
		if (filterState) {
			Filters.setChecked(true);
			Filters.setTextColor(getResources().getColor(R.color.colorPrimary));
		}

		AutofocusStatePreferences = getSharedPreferences("first_start_autofocus_state", MODE_PRIVATE);
		autofocusState = AutofocusStatePreferences.getBoolean("first_start_autofocus_state", false);
		previousAutofocusState = autofocusState;
		if (autofocusState) {
			Autofocus.setChecked(true);
			Autofocus.setTextColor(getResources().getColor(R.color.colorPrimary));
		}

		// When filters are on, taps on the preview step through the color filters. A lift in the
		// upper half of the shown image goes back one filter, and a lift in the lower half goes
		// forward one. The image rectangle comes from mapping the drawable's bounds through the
		// view's image matrix, and each lift also re-triggers autofocus when it is on.
		imageViewOpenCV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				boolean responded = false;

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						last_Touch_State = 0;
						responded = true;
					break;

					case MotionEvent.ACTION_MOVE: {
						final RectF rect = new RectF();

						final Drawable drawable = imageViewOpenCV.getDrawable();

						if (drawable != null) {
							final Matrix mat = imageViewOpenCV.getImageMatrix();

							final RectF drawableRect = new RectF(drawable.getBounds());

							mat.mapRect(rect, drawableRect);
						}
						last_Touch_State = 2;
						responded = true;
					}
					break;

					case MotionEvent.ACTION_UP: {
						if (last_Touch_State == 0) {
							final RectF rect = new RectF();

							final Drawable drawable = imageViewOpenCV.getDrawable();

							if (drawable != null) {
								final Matrix mat = imageViewOpenCV.getImageMatrix();

								final RectF drawableRect = new RectF(drawable.getBounds());
								mat.mapRect(rect, drawableRect);
							}
						}

						// autofocus control
						if (autofocusState)
							setValue(4194304, 1);

						// rect stays all zeros when no image is set, and then neither branch below
						// matches, since the first needs x > 0 and x < 0 at once.
						final RectF rect = new RectF();

						final Drawable drawable = imageViewOpenCV.getDrawable();

						if (drawable != null) {
							final Matrix mat = imageViewOpenCV.getImageMatrix();

							final RectF drawableRect = new RectF(drawable.getBounds());

							mat.mapRect(rect, drawableRect);
						}

						// Example: an image drawn with top 100 and height 800 has its midline at
						// 500; a lift at y = 300 inside its width steps back, and a lift at y =
						// 650 steps forward.
						if ((event.getY() > rect.top) && (event.getY() < rect.top + rect.height() / 2) && (event.getX() > rect.left) && (event.getX() < rect.right)) {
							if (filterState) {
								// Wraps from 0 down to 22, the Raw entry: 0 → -1 → 22.
								colorFilter--;

								if (colorFilter < 0)
									colorFilter = rawColorFilter;

								if (toast != null)
									toast.cancel();
								toast = Toast.makeText(MainActivity.this, colorFilterNames[colorFilter], Toast.LENGTH_SHORT);
								toast.show();

								// Stored at once so the choice survives a restart.
								SharedPreferences.Editor colorFilterEditor = ColorFilterStatePreferences.edit();
								colorFilterEditor.putInt("first_start_color_filter", colorFilter);
								colorFilterEditor.apply();
							}
						} else if ((event.getY() > rect.top) && (event.getY() > rect.top + rect.height() / 2) && (event.getX() > rect.left) && (event.getX() < rect.right)) {
							if (filterState) {
								// Wraps past 22 to 0, the Autumn entry: 22 → 23 → 0.
								colorFilter++;

								if (colorFilter > rawColorFilter)
									colorFilter = 0;

								if (toast != null)
									toast.cancel();
								toast = Toast.makeText(MainActivity.this, colorFilterNames[colorFilter], Toast.LENGTH_SHORT);
								toast.show();

								SharedPreferences.Editor colorFilterEditor = ColorFilterStatePreferences.edit();
								colorFilterEditor.putInt("first_start_color_filter", colorFilter);
								colorFilterEditor.apply();
							}
						}

						last_Touch_State = 1;
						responded = true;
					}
					break;
				}

				return responded;
			}
		});

		// Locks the other buttons while pressed. On lift it locks itself for 500 ms and asks the
		// frame callback for a photo, asking first for storage permission if it is missing.
		// Returns false so the view's own handling of the event goes on.
		ImageButtonBig.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					VideoButton.setEnabled(false);
					GalleryButton.setEnabled(false);
					SettingsButton.setEnabled(false);
					FlipButton.setEnabled(false);
					USBCConnection.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButtonBig.setEnabled(false);
					interval_big_button = 500;
					handler_big_button.postDelayed(runnable_big_button, interval_big_button);

					if (mCameraHandler.isOpened()) {

						// Marks any storage request made here as being for a photo.
						image_Video_Permission = true;
						if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
						} else {
							// The next frame through mIFrameCallback saves the photo.
							captureImageFlag = true;
						}
					} else {
						if (toast != null)
							toast.cancel();
						toast = Toast.makeText(MainActivity.this, "Please, connect your " + RGMVision_InfraRedCAM_1_name, Toast.LENGTH_LONG);
						toast.show();
					}
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
				return false;
			}
		});

		// Small photo button of the video layout. While recording it only locks itself for 500 ms.
		// Otherwise it switches back to the photo layout with a fade of the photo icon, without
		// taking a photo.
		ImageButtonSmall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					VideoButtonBig.setEnabled(false);
					GalleryButton.setEnabled(false);
					SettingsButton.setEnabled(false);
					FlipButton.setEnabled(false);
					USBCConnection.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						if (videoRecordingFlag) {
							ImageButtonSmall.setEnabled(false);
							interval_big_button = 500;
							handler_big_button.postDelayed(runnable_big_button, interval_big_button);
						} else {
							Animation fadein = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
							Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
							fadein.setDuration(500);
							fadeout.setDuration(500);

							ImageIcon.startAnimation(fadein);
							fadein.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									ImageIcon.startAnimation(fadeout);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}
							});

							// Re-enables every button of the photo layout, undoing the locks set
							// on press.
							enableButtons(false);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after either branch, so these two come back at once even while
					// recording.
					VideoButtonBig.setEnabled(true);
					GalleryButton.setEnabled(true);
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
				return false;
			}
		});

		// Switches to the video layout, fading the video icon in and out; no recording starts
		// here.
		VideoButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButtonBig.setEnabled(false);
					GalleryButton.setEnabled(false);
					SettingsButton.setEnabled(false);
					FlipButton.setEnabled(false);
					USBCConnection.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Animation fadein = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
					Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
					fadein.setDuration(500);
					fadeout.setDuration(500);
					VideoIcon.startAnimation(fadein);

					fadein.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							VideoIcon.startAnimation(fadeout);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});

					enableButtons(true);

					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
				return false;
			}
		});

		// Big record button. On press it dims the other buttons only when both permissions are
		// held and the camera is open. On lift it stops a running video, or starts one after
		// asking for storage and then audio permission if either is missing.
		VideoButtonBig.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && mCameraHandler.isOpened()) {
						ImageButtonSmall.setEnabled(false);
						GalleryButton.setEnabled(false);
						SettingsButton.setEnabled(false);
						FlipButton.setEnabled(false);
						USBCConnection.setEnabled(false);

						ImageButtonSmall.setImageAlpha(half_alpha);
						GalleryButton.setImageAlpha(half_alpha);
						SettingsButton.setImageAlpha(half_alpha);
						FlipButton.setImageAlpha(half_alpha);
						USBCConnection.setImageAlpha(half_alpha);

						ImageButtonSmall.getBackground().setAlpha(half_alpha);
						GalleryButton.getBackground().setAlpha(half_alpha);
						SettingsButton.getBackground().setAlpha(half_alpha);
						FlipButton.getBackground().setAlpha(half_alpha);
						USBCConnection.getBackground().setAlpha(half_alpha);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					VideoButtonBig.setEnabled(false);
					// A one-second lock-out, longer than the 500 ms of the photo buttons.
					interval_big_button = 1000;
					handler_big_button.postDelayed(runnable_big_button, interval_big_button);

					if (mCameraHandler.isOpened()) {
						// Stopping restores the dimmed buttons to full alpha and enabled state,
						// and finishes the file. It then asks the media scanner to index the file
						// so it appears in galleries.
						if (videoRecordingFlag) {
							chronometer.stop();
							chronometer.setVisibility(View.INVISIBLE);
							RecordingDotIcon.clearAnimation();
							RecordingDotIcon.setVisibility(View.INVISIBLE);
							VideoButtonBig.setImageResource(R.drawable.take_video_button_animation);

							ImageButtonSmall.setEnabled(true);
							GalleryButton.setEnabled(true);
							SettingsButton.setEnabled(true);
							FlipButton.setEnabled(true);
							USBCConnection.setEnabled(true);

							ImageButtonSmall.setImageAlpha(full_alpha);
							GalleryButton.setImageAlpha(full_alpha);
							SettingsButton.setImageAlpha(full_alpha);
							FlipButton.setImageAlpha(full_alpha);
							USBCConnection.setImageAlpha(full_alpha);

							ImageButtonSmall.getBackground().setAlpha(full_alpha);
							GalleryButton.getBackground().setAlpha(full_alpha);
							SettingsButton.getBackground().setAlpha(full_alpha);
							FlipButton.getBackground().setAlpha(full_alpha);
							USBCConnection.getBackground().setAlpha(full_alpha);

							stop_Video_Capture();

							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(videoFile);
							intent.setData(contentUri);
							sendBroadcast(intent);
						} else {
							// Marks the pending request as being for a video, so a storage grant
							// goes on to the audio check.
							image_Video_Permission = false;

							if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
							} else if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
							} else {
								start_Video_Capture();
							}
						}

						// Vibrates for 100 ms on Android 8 and later; earlier versions get no
						// vibration here.
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
					} else {
						if (toast != null)
							toast.cancel();
						toast = Toast.makeText(MainActivity.this, "Please, connect your " + RGMVision_InfraRedCAM_1_name, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				return false;
			}
		});

		// Opens the system viewer for images in external storage.
		GalleryButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButtonBig.setEnabled(false);
					ImageButtonSmall.setEnabled(false);
					VideoButton.setEnabled(false);
					VideoButtonBig.setEnabled(false);
					SettingsButton.setEnabled(false);
					FlipButton.setEnabled(false);
					USBCConnection.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButtonBig.setEnabled(true);
					ImageButtonSmall.setEnabled(true);
					VideoButton.setEnabled(true);
					VideoButtonBig.setEnabled(true);
					SettingsButton.setEnabled(true);
					FlipButton.setEnabled(true);
					USBCConnection.setEnabled(true);

					Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 0);

					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
				return false;
			}
		});

		// Toggles the connection. An open camera is closed and the LEDs are sent mode 0; a known
		// but closed device is asked for access again; with neither, a toast asks for the camera.
		USBCConnection.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButtonSmall.setEnabled(false);
					GalleryButton.setEnabled(false);
					SettingsButton.setEnabled(false);
					FlipButton.setEnabled(false);
					VideoButtonBig.setEnabled(false);
					VideoButton.setEnabled(false);
					ImageButtonBig.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Locked for one second, after which runnable_video_background_button
					// re-enables all buttons.
					USBCConnection.setEnabled(false);
					interval_video_background_button = 1000;
					handler_video_background_button.postDelayed(runnable_video_background_button, interval_video_background_button);

					if (attach && mCameraHandler.isOpened()) {
						ImageButtonSmall.setEnabled(true);
						GalleryButton.setEnabled(true);
						SettingsButton.setEnabled(true);
						FlipButton.setEnabled(true);
						VideoButtonBig.setEnabled(true);
						USBCConnection.setImageResource(R.drawable.usb_connection_button_animation);
						imageViewOpenCV.setVisibility(View.INVISIBLE);
						mCameraHandler.close();
						// LED mode control: switch LEDs off
						setValue(2097152, 0);
					} else if (attached_device != null && !mCameraHandler.isOpened()) {
						mUSBMonitor.requestPermission(attached_device);
						attach = true;
						USBCConnection.setImageResource(R.drawable.usb_connected);
					} else {
						if (toast != null)
							toast.cancel();
						toast = Toast.makeText(MainActivity.this, "Please, connect your " + RGMVision_InfraRedCAM_1_name, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				return false;
			}
		});

		// Flips the preview upside down. The frame callback reads flipDisplay on its next frame,
		// and the choice is stored at once.
		FlipButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButtonSmall.setEnabled(false);
					GalleryButton.setEnabled(false);
					SettingsButton.setEnabled(false);
					USBCConnection.setEnabled(false);
					VideoButtonBig.setEnabled(false);
					VideoButton.setEnabled(false);
					ImageButtonBig.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButtonSmall.setEnabled(true);
					GalleryButton.setEnabled(true);
					SettingsButton.setEnabled(true);
					USBCConnection.setEnabled(true);
					VideoButtonBig.setEnabled(true);
					VideoButton.setEnabled(true);
					ImageButtonBig.setEnabled(true);

					flipDisplay = !flipDisplay;

					SharedPreferences.Editor flipDisplayEditor = FlipDisplayStatePreferences.edit();
					flipDisplayEditor.putBoolean("first_start_flip_display", flipDisplay);
					flipDisplayEditor.apply();
				}
				return false;
			}
		});

		// Opens the settings menu with a 500 ms fade-in; the rest of its controls become visible
		// when the fade starts.
		SettingsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButtonSmall.setEnabled(false);
					GalleryButton.setEnabled(false);
					FlipButton.setEnabled(false);
					USBCConnection.setEnabled(false);
					VideoButtonBig.setEnabled(false);
					VideoButton.setEnabled(false);
					ImageButtonBig.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					SettingsButton.setEnabled(false);
					interval_video_background_button = 1000;
					handler_video_background_button.postDelayed(runnable_video_background_button, interval_video_background_button);

					// The connect prompt stays hidden while the menu is open; hide_Settings_Menu
					// starts its blink again when the mode changes or no camera is open.
					textViewConnectUsbMessage.clearAnimation();
					textViewConnectUsbMessage.setVisibility(View.INVISIBLE);

					SettingsMenuExitTop.setVisibility(View.VISIBLE);
					SettingsMenuExitBottom.setVisibility(View.VISIBLE);
					CarouselResolutionPicker.setVisibility(View.VISIBLE);
					CarouselLEDPicker.setVisibility(View.VISIBLE);

					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

					Animation fadeinTop = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in);
					Animation fadeinDown = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in);
					fadeinTop.setDuration(500);
					fadeinDown.setDuration(500);
					SettingsMenu.startAnimation(fadeinTop);

					fadeinTop.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// Set when the fade starts, which is what onBackPressed checks.
							settingsMenuOpened = true;
							SettingsMenu.setVisibility(View.VISIBLE);
							Autofocus.setVisibility(View.VISIBLE);
							FacialTracking.setVisibility(View.VISIBLE);
							Filters.setVisibility(View.VISIBLE);
							CarouselResolutionPicker.setVisibility(View.VISIBLE);
							CarouselLEDPicker.setVisibility(View.VISIBLE);
							VersionButton.setVisibility(View.VISIBLE);
							textViewWorkingMode.setVisibility(View.VISIBLE);
							textViewLEDMode.setVisibility(View.VISIBLE);
							textViewIntelligenceWorkingMode.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				}
				return false;
			}
		});

		// Runs on every touch event of the gesture, not only the lift, so one tap can start
		// hide_Settings_Menu more than once.
		SettingsMenuExitTop.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hide_Settings_Menu();
				return false;
			}
		});

		SettingsMenuExitBottom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hide_Settings_Menu();
				return false;
			}
		});

		// Stores the tracking choice at once, and the frame callback reads facialTrackingState on
		// its next frame; the toast waits until the menu closes.
		FacialTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				FacialTracking.setChecked(isChecked);
				facialTrackingState = isChecked;

				SharedPreferences.Editor facialTrackingEditor = FacialTrackingStatePreferences.edit();
				facialTrackingEditor.putBoolean("first_start_facial_tracking", facialTrackingState);
				facialTrackingEditor.apply();

				if (!isChecked)
					FacialTracking.setTextColor(getResources().getColor(R.color.softOrange));
				else
					FacialTracking.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
		});

		// Unlike the other toggles, autofocus is stored only when the menu closes or
		// control_Autofocus runs, and the camera receives it at menu close.
		Autofocus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				Autofocus.setChecked(isChecked);
				autofocusState = isChecked;

				if (!isChecked)
					Autofocus.setTextColor(getResources().getColor(R.color.softOrange));
				else
					Autofocus.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
		});

		// Stored at once; the frame callback reads filterState on its next frame.
		Filters.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				Filters.setChecked(isChecked);
				filterState = isChecked;

				SharedPreferences.Editor filtersEditor = FiltersStatePreferences.edit();
				filtersEditor.putBoolean("first_start_filters_state", filterState);
				filtersEditor.apply();

				if (!isChecked)
					Filters.setTextColor(getResources().getColor(R.color.softOrange));
				else
					Filters.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
		});

		// Shows the version snackbar; the other buttons are locked only while the finger is down.
		VersionButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButtonBig.setEnabled(false);
					ImageButtonSmall.setEnabled(false);
					VideoButton.setEnabled(false);
					VideoButtonBig.setEnabled(false);
					GalleryButton.setEnabled(false);
					SettingsButton.setEnabled(false);
					SettingsMenuExitTop.setEnabled(false);
					SettingsMenuExitBottom.setEnabled(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButtonBig.setEnabled(true);
					ImageButtonSmall.setEnabled(true);
					VideoButton.setEnabled(true);
					VideoButtonBig.setEnabled(true);
					GalleryButton.setEnabled(true);
					SettingsButton.setEnabled(true);
					SettingsMenuExitTop.setEnabled(true);
					SettingsMenuExitBottom.setEnabled(true);

					Snackbar.make(findViewById(android.R.id.content), string_snackbar_version, Snackbar.LENGTH_SHORT).show();
				}
				return false;
			}
		});

		// On the first touch of the prompt, opens the URL held in the shop_link string resource in
		// a viewer app.
		textViewConnectUsbMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					shopLink = getString(R.string.shop_link);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shopLink));
					startActivity(intent);
				}
				return false;
			}
		});

		// Stores the page index as workingMode at once, so face tracking and its detector scale
		// follow it on the next frame. The capture size itself changes only when the settings menu
		// closes.
		CarouselResolutionPicker.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				workingMode = i;
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		// Unlike the resolution picker, the LED choice reaches the camera at once; it is stored
		// when the menu closes.
		CarouselLEDPicker.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				ledMode = i;
				control_LEDs();
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	/**
	 * super is not called, so Back only closes the settings menu and otherwise does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (settingsMenuOpened)
			hide_Settings_Menu();
	}

	/**
	 * Loads OpenCV from the app package when possible, otherwise through the OpenCV Manager. On
	 * success, initializeOpenCVDependencies runs on every start, so the cascade file is written
	 * again each time. Registering the monitor lets attach and connect callbacks arrive.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (DEBUG) Log.v(TAG, "onStart:");

		if (!OpenCVLoader.initDebug()) {
			if (DEBUG)
				Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
		} else {
			if (DEBUG) Log.d(TAG, "OpenCV library found inside package. Using it!");
			mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}

		synchronized (mSync) {
			mUSBMonitor.register();
		}

		if (mUVCCameraView != null)
			mUVCCameraView.onResume();
	}

	/**
	 * Closes the camera through queueEvent with a delay argument of 0 and pauses the camera view.
	 * It also unregisters the monitor so no USB callbacks arrive while the activity is stopped.
	 */
	@Override
	protected void onStop() {
		if (DEBUG) Log.v(TAG, "onStop:");

		queueEvent(new Runnable() {
			@Override
			public void run() {
				mCameraHandler.close();
			}
		}, 0);

		if (mUVCCameraView != null)
			mUVCCameraView.onPause();

		imageViewOpenCV.setVisibility(View.INVISIBLE);
		mUSBMonitor.unregister();
		super.onStop();
	}

	/**
	 * Releases the handler and destroys the monitor, then nulls both so the null checks in the USB
	 * callbacks and setValue skip them.
	 */
	@Override
	public void onDestroy() {
		if (DEBUG) Log.v(TAG, "onDestroy:");
		if (mCameraHandler != null) {
			mCameraHandler.release();
			mCameraHandler = null;
		}

		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}

		mUVCCameraView = null;
		orientationEventListener.disable();
		super.onDestroy();
	}

	/**
	 * On a grant, resumes the action that made the request; on a refusal, a toast explains why it
	 * cannot go on. An empty result array, which Android gives for an interrupted request, counts
	 * as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSION:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(MainActivity.this, "You can't access the camera without your permission!", Toast.LENGTH_LONG);
					toast.show();
				}

				break;

			case REQUEST_STORAGE_PERMISSION:
				// On a storage grant, a photo request resumes by setting the capture flag, and a
				// video request moves on to audio permission if that is still missing. If audio is
				// already granted, recording starts here.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (image_Video_Permission)
						captureImageFlag = true;
					else if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
						ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
					else
						start_Video_Capture();
				}
				else {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(MainActivity.this, "You can't save pictures and videos without your permission!", Toast.LENGTH_LONG);
					toast.show();
				}

				break;

			// Only the video path asks for audio, so a grant here starts recording.
			case REQUEST_RECORD_AUDIO_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					start_Video_Capture();
				} else {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(MainActivity.this, "You can't save videos without your permission!", Toast.LENGTH_LONG);
					toast.show();
				}

				break;

			default:
		}
	}

	/**
	 * Wraps the camera view's SurfaceTexture in a new Surface and releases the one from an earlier
	 * connect. It then starts the preview on it and registers mIFrameCallback, which begins the
	 * frame processing.
	 */
	private void startPreview() {
		synchronized (mSync) {
			final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();

			if (mSurface != null) {
				mSurface.release();
			}

			mSurface = new Surface(st);
			mCameraHandler.startPreview(mSurface);
			mCameraHandler.setPreviewCallback(mIFrameCallback);
		}
		updateItems();
	}

	/**
	 * Called by CameraDialog to reach the monitor; read under mSync, the lock the field is set
	 * under in onCreate.
	 */
	@Override
	public USBMonitor getUSBMonitor() {
		synchronized (mSync) {
			return mUSBMonitor;
		}
	}

	@Override
	public void onDialogResult(boolean canceled) {

	}

	/**
	 * Runs mUpdateItemsOnUITask through BaseActivity's runOnUiThread overload with a delay
	 * argument of 100.
	 */
	private void updateItems() {
		runOnUiThread(mUpdateItemsOnUITask, 100);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * CascadeClassifier loads from a file path, so the cascade XML is copied from the raw resource
	 * into a private app directory in 4096-byte chunks until read returns -1. Then the bold
	 * overlay font is set on paint.
	 */
	void initializeOpenCVDependencies() {
		InputStream is = getResources().openRawResource(R.raw.haarcascade_frontalface_default);
		File cascadeDir = getDir("haarcascade_frontalface_default", Context.MODE_PRIVATE);
		File cascadeFile = new File(cascadeDir, "haarcascade_frontalface_default.xml");
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(cascadeFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		byte[] buffer = new byte[4096];
		int bytesRead;

		try {
			while ((bytesRead = is.read(buffer)) != -1)
				os.write(buffer, 0, bytesRead);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			is.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The classifier reads the copied file when it is constructed, so the streams are closed
		// before this point.
		face_Classifier = new CascadeClassifier(cascadeFile.getAbsolutePath());

		fontFace = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
		font = Typeface.create(fontFace, Typeface.BOLD);
		paint.setTypeface(font);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * True only when a handler exists and reports the camera open; control_Autofocus, control_LEDs
	 * and mUpdateItemsOnUITask depend on it.
	 */
	private boolean isActive() {
		return mCameraHandler != null && mCameraHandler.isOpened();
	}

	/**
	 * Maps the sensor angle to four bands: 315–44 (270), 55–124 (180), 135–224 (90) and 235–304
	 * (0). Angles in the 10-degree gaps keep the last band, which damps jitter at the edges.
	 * ORIENTATION_UNKNOWN, -1 for a flat device, is below 45 and so counts as the first band.
	 */
	void controlOrientation(int orientation) {
		if ((orientation >= 315) || (orientation < 45)) {
			// mTotalRotation is written on every call, but the animations run only on the first
			// call after entering the band.
			mTotalRotation = 270;
			if (portrait_flag) {
				portrait_flag = false;

				right_landscape_flag = true;
				inverse_portrait_flag = true;
				left_landscape_flag = true;

				// The buttons' angle for each state is 0 (state 0), -90 (1), -180 (2) and 90 (3).
				// Each case animates from the old state's angle to this band's, so from state 1
				// the buttons turn from -90 to 0.
				switch (previous_state) {
					case 1:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", -90, 0).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", -90, 0).start();

						// Leaving a landscape band while recording slides the recording dot back
						// from its (135, -130) offset to its place.
						if (videoRecordingFlag || isRecordingBackground) {
							TranslateAnimation animationRecordingDotIcon = new TranslateAnimation(135f, 0f, -130f, 0f);
							animationRecordingDotIcon.setFillAfter(true);
							animationRecordingDotIcon.setDuration(300);
							RecordingDotIcon.startAnimation(animationRecordingDotIcon);
						}
						break;

					case 2:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", -180, 0).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", -180, 0).start();
						break;

					case 3:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", 90, 0).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", 90, 0).start();

						if (videoRecordingFlag || isRecordingBackground) {
							TranslateAnimation animationRecordingDotIcon = new TranslateAnimation(135f, 0f, -130f, 0f);
							animationRecordingDotIcon.setFillAfter(true);
							animationRecordingDotIcon.setDuration(300);
							RecordingDotIcon.startAnimation(animationRecordingDotIcon);
						}
						break;

					default:
				}

				// Recorded so the next band change knows its start angle.
				previous_state = 0;
			}
		} else if ((orientation >= 55) && (orientation < 125)) {
			mTotalRotation = 180;
			if (right_landscape_flag) {
				right_landscape_flag = false;

				inverse_portrait_flag = true;
				left_landscape_flag = true;
				portrait_flag = true;

				// Coming from state 3 no case matches, so the buttons are not animated, but
				// previous_state still becomes 1.
				switch (previous_state) {
					case 0:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", 0, -90).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", 0, -90).start();
						break;

					case 2:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", -180, -90).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", -180, -90).start();
						break;

					default:
				}

				// Entering either landscape band while recording moves the dot by (135, -130);
				// setFillAfter keeps it there after the animation.
				if (videoRecordingFlag || isRecordingBackground) {
					TranslateAnimation animationRecordingDotIcon = new TranslateAnimation(0f, 135f, 0f, -130f);
					animationRecordingDotIcon.setFillAfter(true);
					animationRecordingDotIcon.setDuration(300);
					RecordingDotIcon.startAnimation(animationRecordingDotIcon);
				}

				previous_state = 1;
			}
		} else if ((orientation >= 135) && (orientation < 225)) {
			mTotalRotation = 90;
			if (inverse_portrait_flag) {
				inverse_portrait_flag = false;

				left_landscape_flag = true;
				portrait_flag = true;
				right_landscape_flag = true;

				// Turns to -180 from 0 or -90, but to +180 from state 3, where the buttons sit at
				// +90; both end at the same visual angle.
				switch (previous_state) {
					case 0:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", 0, -180).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", 0, -180).start();
						break;

					case 1:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", -90, -180).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", -90, -180).start();

						if (videoRecordingFlag || isRecordingBackground) {
							TranslateAnimation animationRecordingDotIcon = new TranslateAnimation(135f, 0f, -130f, 0f);
							animationRecordingDotIcon.setFillAfter(true);
							animationRecordingDotIcon.setDuration(300);
							RecordingDotIcon.startAnimation(animationRecordingDotIcon);
						}
						break;

					case 3:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", 90, 180).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", 90, 180).start();

						if (videoRecordingFlag || isRecordingBackground) {
							TranslateAnimation animationRecordingDotIcon = new TranslateAnimation(135f, 0f, -130f, 0f);
							animationRecordingDotIcon.setFillAfter(true);
							animationRecordingDotIcon.setDuration(300);
							RecordingDotIcon.startAnimation(animationRecordingDotIcon);
						}
						break;

					default:
				}

				previous_state = 2;
			}
		} else if ((orientation >= 235) && (orientation < 305)) {
			mTotalRotation = 0;
			if (left_landscape_flag) {
				left_landscape_flag = false;

				portrait_flag = true;
				right_landscape_flag = true;
				inverse_portrait_flag = true;

				// From state 2 the buttons start at 180, the same visual angle as -180, and turn
				// to 90; from state 1 no case matches.
				switch (previous_state) {
					case 0:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", 0, 90).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", 0, 90).start();
						break;

					case 2:
						ObjectAnimator.ofFloat(ImageButtonBig, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(VideoButton, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(ImageButtonSmall, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(VideoButtonBig, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(GalleryButton, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(SettingsButton, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(FlipButton, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(chronometer, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(VideoIcon, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(ImageIcon, "rotation", 180, 90).start();
						ObjectAnimator.ofFloat(USBCConnection, "rotation", 180, 90).start();
						break;

					default:
				}

				if (videoRecordingFlag || isRecordingBackground) {
					TranslateAnimation animationRecordingDotIcon = new TranslateAnimation(0f, 135f, 0f, -130f);
					animationRecordingDotIcon.setFillAfter(true);
					animationRecordingDotIcon.setDuration(300);
					RecordingDotIcon.startAnimation(animationRecordingDotIcon);
				}

				previous_state = 3;
			}
		}
	}

	/**
	 * true shows the video layout (small photo, big record button) and false the photo layout (big
	 * photo, small video button). Alpha is reset too, so buttons dimmed during a recording come
	 * back fully opaque.
	 */
	void enableButtons(boolean value) {
		if (value) {
			ImageButtonBig.setVisibility(View.INVISIBLE);
			ImageButtonSmall.setVisibility(View.VISIBLE);
			VideoButton.setVisibility(View.INVISIBLE);
			VideoButtonBig.setVisibility(View.VISIBLE);

			ImageButtonSmall.setImageAlpha(full_alpha);
			VideoButtonBig.setImageAlpha(full_alpha);
			VideoButton.setImageAlpha(full_alpha);
			SettingsButton.setImageAlpha(full_alpha);
			FlipButton.setImageAlpha(full_alpha);
			USBCConnection.setImageAlpha(full_alpha);
			GalleryButton.setImageAlpha(full_alpha);

			ImageButtonSmall.getBackground().setAlpha(full_alpha);
			VideoButtonBig.getBackground().setAlpha(full_alpha);
			VideoButton.getBackground().setAlpha(full_alpha);
			SettingsButton.getBackground().setAlpha(full_alpha);
			FlipButton.getBackground().setAlpha(full_alpha);
			USBCConnection.getBackground().setAlpha(full_alpha);
			GalleryButton.getBackground().setAlpha(full_alpha);

			ImageButtonBig.setEnabled(false);
			ImageButtonSmall.setEnabled(true);
			VideoButton.setEnabled(false);
			VideoButtonBig.setEnabled(true);
			SettingsButton.setEnabled(true);
			FlipButton.setEnabled(true);
			USBCConnection.setEnabled(true);
			GalleryButton.setEnabled(true);
		} else {
			ImageButtonBig.setVisibility(View.VISIBLE);
			ImageButtonSmall.setVisibility(View.INVISIBLE);
			VideoButton.setVisibility(View.VISIBLE);
			VideoButtonBig.setVisibility(View.INVISIBLE);

			ImageButtonBig.setImageAlpha(full_alpha);
			VideoButton.setImageAlpha(full_alpha);

			ImageButtonBig.getBackground().setAlpha(full_alpha);
			VideoButton.getBackground().setAlpha(full_alpha);

			ImageButtonBig.setEnabled(true);
			ImageButtonSmall.setEnabled(false);
			VideoButton.setEnabled(true);
			VideoButtonBig.setEnabled(false);
			SettingsButton.setEnabled(true);
			FlipButton.setEnabled(true);
			USBCConnection.setEnabled(true);
			GalleryButton.setEnabled(true);
		}
	}

	/**
	 * Example: colorFilter 2 turns the frame grey, maps it through Jet, which OpenCV returns in
	 * BGR order, and swaps that to RGB for display. Index 21 leaves a single-channel grey image,
	 * while 22, or filters off, leaves the frame untouched.
	 */
	private void color_Filter() {
		if (filterState)
			if (colorFilter != rawColorFilter) {
				if (colorFilter != greyscaleColorFilter) {
					Imgproc.cvtColor(final_Image, final_Image, Imgproc.COLOR_RGB2GRAY);
					Imgproc.applyColorMap(final_Image, final_Image, colorFilter);
					Imgproc.cvtColor(final_Image, final_Image, Imgproc.COLOR_BGR2RGB);
				} else
					Imgproc.cvtColor(final_Image, final_Image, Imgproc.COLOR_RGB2GRAY);
			}
	}

	/**
	 * For rotations 90 and 270 the frame is transposed and flipped on both axes, a mirror across
	 * the anti-diagonal that swaps width and height (640x480 becomes 480x640). Faces lying
	 * sideways in the sensor image then stand upright, mirrored, for the detector. The same step
	 * afterwards restores the layout with the boxes in place, and other rotations detect on the
	 * frame as it is.
	 */
	private void face_Tracking() {
		if (mTotalRotation == 90) {
			haar_Cascade_Image = final_Image.clone();
			Core.flip(haar_Cascade_Image.t(), haar_Cascade_Image, -1);

			MatOfRect mofRects = new MatOfRect();

			switch (workingMode) {
				case image_Mode:
				case 1:
					// Uses a scale step of 1.1 between pyramid levels and needs at least 5
					// neighbouring hits per face; faces smaller than 150x150 pixels are ignored.
					// The larger step of 1.22 for modes 2 and 3 means fewer levels to scan.
					face_Classifier.detectMultiScale(haar_Cascade_Image, mofRects, 1.1, 5, Objdetect.CASCADE_SCALE_IMAGE, new Size(150, 150));
					break;

				case 2:
				case 3:
					face_Classifier.detectMultiScale(haar_Cascade_Image, mofRects, 1.22, 5, Objdetect.CASCADE_SCALE_IMAGE, new Size(150, 150));
					break;

				default:
			}

			Rect[] faces = mofRects.toArray();
			// Boxes are drawn on the turned copy in white with a 4-pixel line.
			for (Rect rect : faces)
				Imgproc.rectangle(haar_Cascade_Image, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), white_Color, 4);

			Core.flip(haar_Cascade_Image.t(), haar_Cascade_Image, -1);
		} else if (mTotalRotation == 270) {
			haar_Cascade_Image = final_Image.clone();
			Core.flip(haar_Cascade_Image.t(), haar_Cascade_Image, -1);

			MatOfRect mofRects = new MatOfRect();

			switch (workingMode) {
				case image_Mode:
				case 1:
					face_Classifier.detectMultiScale(haar_Cascade_Image, mofRects, 1.1, 5, Objdetect.CASCADE_SCALE_IMAGE, new Size(150, 150));
					break;

				case 2:
				case 3:
					face_Classifier.detectMultiScale(haar_Cascade_Image, mofRects, 1.22, 5, Objdetect.CASCADE_SCALE_IMAGE, new Size(150, 150));
					break;

				default:
			}

			Rect[] faces = mofRects.toArray();
			for (Rect rect : faces)
				Imgproc.rectangle(haar_Cascade_Image, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), white_Color, 4);

			Core.flip(haar_Cascade_Image.t(), haar_Cascade_Image, -1);
		} else {
			haar_Cascade_Image = final_Image.clone();

			MatOfRect mofRects = new MatOfRect();

			switch (workingMode) {
				case image_Mode:
				case 1:
					face_Classifier.detectMultiScale(haar_Cascade_Image, mofRects, 1.1, 5, Objdetect.CASCADE_SCALE_IMAGE, new Size(150, 150));
					break;

				case 2:
				case 3:
					face_Classifier.detectMultiScale(haar_Cascade_Image, mofRects, 1.22, 5, Objdetect.CASCADE_SCALE_IMAGE, new Size(150, 150));
					break;

				default:
			}

			Rect[] faces = mofRects.toArray();
			for (Rect rect : faces)
				Imgproc.rectangle(haar_Cascade_Image, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), white_Color, 4);
		}

		// The marked copy replaces the frame for the later steps.
		final_Image = haar_Cascade_Image.clone();
	}

	/**
	 * Sends autofocus on (1) or off (0), tells the user, and stores the state; with no open camera
	 * nothing is sent or stored.
	 */
	private void control_Autofocus() {
		if (isActive()) {
			// autofocus control
			if (autofocusState) {
				setValue(4194304, 1);
				if (toast != null)
					toast.cancel();
				toast = Toast.makeText(MainActivity.this, "Autofocus enabled", Toast.LENGTH_LONG);
				toast.show();
			} else {
				setValue(4194304, 0);
				if (toast != null)
					toast.cancel();
				toast = Toast.makeText(MainActivity.this, "Autofocus disabled", Toast.LENGTH_LONG);
				toast.show();
			}

			SharedPreferences.Editor autofocusEditor = AutofocusStatePreferences.edit();
			autofocusEditor.putBoolean("first_start_autofocus_state", autofocusState);
			autofocusEditor.apply();
		}
	}

	/**
	 * ledMode 0 to 3 is sent as the value; any other value sends 0, the same as "None".
	 */
	private void control_LEDs() {
		if (isActive()) {
			// LED mode control
			switch (ledMode) {
				case 0:
					setValue(2097152, 0);
					break;

				case 1:
					setValue(2097152, 1);
					break;

				case 2:
					setValue(2097152, 2);
					break;

				case 3:
					setValue(2097152, 3);
					break;

				default:
					setValue(2097152, 0);
			}
		}
	}

	/**
	 * File names have one-second resolution, so two captures within the same second get the same
	 * name. The image is turned to match mTotalRotation before writing; 180 needs no turn.
	 */
	private void captureImage() {
		if (!folder.exists())
			folder.mkdirs();

		String imageName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		File imageFile = new File(folder, imageName);

		String imagePath = imageFile.getAbsolutePath();

		// imwrite takes three-channel data as BGR, so with filters on and a colour image the
		// channels are swapped back before writing.
		if(filterState && final_Image.channels() > 1)
			Imgproc.cvtColor(final_Image, final_Image, Imgproc.COLOR_BGR2RGB);

		// Turns a copy, so the rotations below leave final_Image alone; it is still drawn to the
		// screen after this call.
		Mat temp = final_Image.clone();

		// At 90, a transpose plus horizontal flip turns the image a quarter clockwise. At 0,
		// flipping both axes turns it half round, and at 270 a transpose plus vertical flip turns
		// it a quarter anticlockwise. For example, a 640x480 frame taken at 270 is saved as
		// 480x640.
		if (mTotalRotation == 90)
			Core.flip(temp.t(), temp, 1);
		else if (mTotalRotation == 0)
			Core.flip(temp, temp, -1);
		else if (mTotalRotation == 270)
			Core.flip(temp.t(), temp, 0);

		// The .jpg extension makes imwrite encode JPEG.
		Imgcodecs.imwrite(imagePath, temp);

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(imageFile);
		intent.setData(contentUri);
		// Asks the media scanner to index the new file so it appears in galleries.
		sendBroadcast(intent);
	}

	/**
	 * Shows the recording marks, builds a recorder for a time-stamped MP4 and starts the audio
	 * thread. videoRecordingFlag is set last, after start succeeds, so the frame callback does not
	 * feed a recorder that is not running.
	 */
	public void start_Video_Capture() {
		VideoButtonBig.setImageResource(R.drawable.taking_video_button);

		// The base is set to now, so the chronometer counts from zero.
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.setVisibility(View.VISIBLE);
		RecordingDotIcon.setVisibility(View.VISIBLE);
		chronometer.start();

		if (!folder.exists())
			folder.mkdirs();

		// Names have one-second resolution, so two videos started within one second share a name.
		String videoName = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";

		videoFile = new File(folder, videoName);
		videoPath = videoFile.getAbsolutePath();

		// Routes FFmpeg's own log output through JavaCV's log callback.
		FFmpegLogCallback.set();

		// Latched once; update_Video_Capture turns every frame by this value until the recording
		// stops.
		mTotalRotationRecordVideo = mTotalRotation;

		// For 90 and 270 the recorder gets height and width swapped to match the turned frames, so
		// 1280x720 becomes a 720x1280 video. The last argument, 2, is the audio channel count,
		// matching the stereo AudioRecord.
		if ((mTotalRotationRecordVideo == 270) || (mTotalRotationRecordVideo == 90))
			ffmpeg_Frame_Recorder = new FFmpegFrameRecorder(videoPath, resolution_Height, resolution_Width, 2);
		else
			ffmpeg_Frame_Recorder = new FFmpegFrameRecorder(videoPath, resolution_Width, resolution_Height, 2);

		// MP4 container with YUV420P frames for the video encoder.
		ffmpeg_Frame_Recorder.setFormat("mp4");
		ffmpeg_Frame_Recorder.setFrameRate(fps_Video);
		ffmpeg_Frame_Recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
		// 10,000,000 bit/s video, two encoder threads and 194,000 bit/s audio.
		ffmpeg_Frame_Recorder.setVideoBitrate(10000000);
		ffmpeg_Frame_Recorder.setVideoQuality(0);
		ffmpeg_Frame_Recorder.setVideoOption("threads", "2");
		ffmpeg_Frame_Recorder.setAudioBitrate(194000);
		ffmpeg_Frame_Recorder.setSampleRate(sampleAudioRateInHz);

		mAudioRecordRunnable = new AudioRecordRunnable();

		try {
			ffmpeg_Frame_Recorder.start();

			// The audio thread starts after the recorder, so its first recordSamples goes to a
			// running recorder.
			mAudioThread = new Thread(mAudioRecordRunnable);
			mRunAudioThread = true;
			mAudioThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing is recorded: the recording marks above are taken back and the user is told.
			chronometer.stop();
			chronometer.setVisibility(View.INVISIBLE);
			RecordingDotIcon.setVisibility(View.INVISIBLE);
			VideoButtonBig.setImageResource(R.drawable.take_video_button_animation);
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(MainActivity.this, "The video can't be recorded!", Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		videoRecordingFlag = true;
	}

	/**
	 * Called from the frame callback inside mFrameSync for each frame while recording. A failing
	 * frame is logged and skipped, and recording goes on with the next frame.
	 */
	public void update_Video_Capture() {
		try {
			Mat temp = final_Image.clone();

			// Turns each frame to the latched orientation, as captureImage does; 180 needs no turn.
			// For 90 and 270, the transpose swaps width and height to match the swapped recorder
			// size.
			if (mTotalRotationRecordVideo == 90)
				Core.flip(temp.t(), temp, 1);
			else if (mTotalRotationRecordVideo == 0)
				Core.flip(temp, temp, -1);
			else if (mTotalRotationRecordVideo == 270)
				Core.flip(temp.t(), temp, 0);

			// Converts the OpenCV Mat into a JavaCV Frame for the recorder.
			ffmpeg_Frame_Recorder.record(new OpenCVFrameConverter.ToOrgOpenCvCoreMat().convert(temp));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop_Video_Capture() {
		// Cleared first so the frame callback stops calling record before the recorder is stopped
		// and released; mFrameSync waits for a frame that is being recorded.
		videoRecordingFlag = false;

		// Ends the audio loop before the recorder stops. The join waits until the thread has
		// recorded its last samples and released its AudioRecord; if the wait is interrupted, the
		// thread's interrupt status is restored.
		mRunAudioThread = false;

		try {
			mAudioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		// Cleared so the next start creates a new thread.
		mAudioThread = null;

		synchronized (mFrameSync) {
			try {
				// stop writes out the rest of the MP4 file and release frees the encoder; an
				// exception here is only logged.
				ffmpeg_Frame_Recorder.stop();
				ffmpeg_Frame_Recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hides the menu with a 500 ms fade. When the fade ends it stores the working mode, LED mode
	 * and autofocus, then applies whatever changed since the last close, rebuilding the camera
	 * handler when the size must change.
	 */
	private void hide_Settings_Menu() {
		settingsMenuOpened = false;

		SettingsMenuExitTop.setVisibility(View.INVISIBLE);
		SettingsMenuExitBottom.setVisibility(View.INVISIBLE);
		Animation fadeoutTop = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_out);
		fadeoutTop.setDuration(500);
		SettingsMenu.startAnimation(fadeoutTop);

		fadeoutTop.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The controls hide as the fade starts; the menu frame itself hides when the fade
				// ends.
				FacialTracking.setVisibility(View.INVISIBLE);
				Autofocus.setVisibility(View.INVISIBLE);
				Filters.setVisibility(View.INVISIBLE);
				CarouselResolutionPicker.setVisibility(View.INVISIBLE);
				CarouselLEDPicker.setVisibility(View.INVISIBLE);
				VersionButton.setVisibility(View.INVISIBLE);
				textViewWorkingMode.setVisibility(View.INVISIBLE);
				textViewLEDMode.setVisibility(View.INVISIBLE);
				textViewIntelligenceWorkingMode.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				SettingsMenu.setVisibility(View.INVISIBLE);

				// The working mode and LED mode are stored here rather than on each picker change.
				SharedPreferences.Editor workingModeEditor = WorkingModeStatePreferences.edit();
				workingModeEditor.putInt("first_start_working_mode", workingMode);
				workingModeEditor.apply();

				SharedPreferences.Editor LEDModeEditor = LEDModeStatePreferences.edit();
				LEDModeEditor.putInt("first_start_led_mode", ledMode);
				LEDModeEditor.apply();

				SharedPreferences.Editor autofocusEditor = AutofocusStatePreferences.edit();
				autofocusEditor.putBoolean("first_start_autofocus_state", autofocusState);
				autofocusEditor.apply();

				// The same mode table as in onCreate; it sets the size used by the rebuild below.
				switch (workingMode) {
					case image_Mode:
						resolution_Width = 640;
						resolution_Height = 480;
						fps_Video = 60;
						UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 40;
						UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 60;
						break;

					case 1:
						resolution_Width = 1280;
						resolution_Height = 720;
						fps_Video = 55;
						UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 40;
						UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 60;
						break;

					case 2:
						resolution_Width = 1920;
						resolution_Height = 1080;
						fps_Video = 25;
						UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 1;
						UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 30;
						break;

					case 3:
						resolution_Width = 2592;
						resolution_Height = 1944;
						fps_Video = 13;
						UVCCamera.DEFAULT_PREVIEW_MIN_FPS = 1;
						UVCCamera.DEFAULT_PREVIEW_MAX_FPS = 15;
						break;

					default:
				}

				// Only a change since the last close reaches the camera; for example, on → off
				// sends 0 once.
				if (previousAutofocusState != autofocusState) {
					previousAutofocusState = autofocusState;
					control_Autofocus();
				}

				// The toast is shown only with an open camera, but the snapshot is updated either
				// way.
				if (previousFacialTrackingState != facialTrackingState) {
					previousFacialTrackingState = facialTrackingState;
					if (previousFacialTrackingState) {
						if (mCameraHandler.isOpened()) {
							if (toast != null)
								toast.cancel();
							toast = Toast.makeText(MainActivity.this, "Facial tracking enabled", Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						if (mCameraHandler.isOpened()) {
							if (toast != null)
								toast.cancel();
							toast = Toast.makeText(MainActivity.this, "Facial tracking disabled", Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}

				if (previousFilterState != filterState) {
					previousFilterState = filterState;
					if (previousFilterState) {
						// The hint appears only in modes 0 and 1.
						if (mCameraHandler.isOpened() && (workingMode == image_Mode || workingMode == 1)) {
							if (toast != null)
								toast.cancel();
							toast = Toast.makeText(MainActivity.this, "Press the image (right/left) to select your color filter", Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}

				// A mode change with an open camera in USB 3 mode swaps the handler for one built
				// at the new size. Because the new handler is not open, access to the attached
				// device is asked for again. Without a camera, the prompt just blinks.
				if (previousWorkingMode != workingMode) {
					previousWorkingMode = workingMode;
					if (attach && mCameraHandler.isOpened()) {
						if (usb3Mode) {
							mUVCCameraView = findViewById(R.id.camera_view);
							synchronized (mSync) {
								if (mCameraHandler != null) {
									mCameraHandler.setPreviewCallback(null);
									mCameraHandler.release();
									mCameraHandler = null;
								}
							}

							// The static defaults are set before the new handler is created from
							// them.
							UVCCamera.DEFAULT_PREVIEW_WIDTH = resolution_Width;
							UVCCamera.DEFAULT_PREVIEW_HEIGHT = resolution_Height;

							mUVCCameraView.setAspectRatio((float) resolution_Width / resolution_Height);
							synchronized (mSync) {
								mCameraHandler = UVCCameraHandler.createHandler(MainActivity.this, mUVCCameraView, 1, resolution_Width, resolution_Height, 0);
							}
						}

						if (attached_device != null && !mCameraHandler.isOpened()) {
							mUSBMonitor.requestPermission(attached_device);
							attach = true;
							USBCConnection.setImageResource(R.drawable.usb_connected);
						}
					} else
						textViewConnectUsbMessage.startAnimation(text_blink);

					// Set for any mode change, whether or not a camera was open.
					resolutionChanged = true;
				}

				// Runs whenever no camera is open at this point, including right after the swap
				// above. It resizes the static defaults, both bitmaps and the view's aspect ratio,
				// then builds a fresh handler at the current size.
				if (!mCameraHandler.isOpened()) {
					UVCCamera.DEFAULT_PREVIEW_WIDTH = resolution_Width;
					UVCCamera.DEFAULT_PREVIEW_HEIGHT = resolution_Height;

					bitmap = Bitmap.createBitmap(resolution_Width, resolution_Height, Bitmap.Config.RGB_565);
					src_bitmap = Bitmap.createBitmap(resolution_Width, resolution_Height, Bitmap.Config.RGB_565);
					mUVCCameraView.setAspectRatio((float) resolution_Width / resolution_Height);

					synchronized (mSync) {
						mCameraHandler.release();
						mCameraHandler = UVCCameraHandler.createHandler(MainActivity.this, mUVCCameraView, 1, resolution_Width, resolution_Height, 0);
					}

					// The prompt blinks because no camera is open after the rebuild.
					textViewConnectUsbMessage.startAnimation(text_blink);
					resolutionChanged = true;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * Runs on its own thread while a video records. It reads 16-bit stereo samples at 48 kHz from
	 * the microphone and passes each filled part of the buffer to the recorder until
	 * mRunAudioThread is cleared, then stops and releases the AudioRecord.
	 */
	private class AudioRecordRunnable implements Runnable {
		@Override
		public void run() {
			// Urgent-audio priority keeps the microphone reads ahead of other threads.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// getMinBufferSize returns a size in bytes; the same number is used for the
			// AudioRecord buffer and, below, as the ShortBuffer's size in 16-bit samples.
			final int bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

			// Without audio permission the thread ends at once, and the video is still recorded
			// without sound.
			if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			// Records from the microphone with the rate, channels, encoding and buffer size above.
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleAudioRateInHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			ShortBuffer audioData = ShortBuffer.allocate(bufferSize);

			mAudioRecord.startRecording();

			while (mRunAudioThread) {
				int bufferReadResult = mAudioRecord.read(audioData.array(), 0, audioData.capacity());
				// The limit marks how many samples this read filled, so recordSamples takes only
				// those.
				audioData.limit(bufferReadResult);

				// Samples reach the recorder only when the read returned some.
				if (bufferReadResult > 0 && ffmpeg_Frame_Recorder != null) {
					try {
						ffmpeg_Frame_Recorder.recordSamples(audioData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Runs after the loop ends, before the join in stop_Video_Capture returns.
			if (mAudioRecord != null) {
				mAudioRecord.stop();
				mAudioRecord.release();
			}
		}
	}
}
