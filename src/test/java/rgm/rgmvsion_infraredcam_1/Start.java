/*
 * Steps the Host helper through a fixed order of stages and calls printToasts after each one.
 * printToasts compares Robolectric's toast count with the count kept in toastsPrinted, so each
 * stage reports only the toasts that are new since the previous stage.
 */
package rgm.rgmvsion_infraredcam_1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: `mvn test -Dtest=Start [-Duvccamera.scene=FILE]`.
 * It plugs in the camera, grants USB permission, waits for a frame to reach the image view, saves a picture of the window
 * to target/start.png and prints what the toasts said.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		printToasts();
		UsbDevice camera = Host.device(Host.CAMERA_NAME, "USB-3.0");
		Host.plugIn(camera);
		printToasts();
		Host.answerUsb(camera, true);
		Host.waitFor(host::frameShown);
		Host.idleFor(1000);
		printToasts();

		View decor = host.activity.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so a window that fills the w360dp-h640dp screen gives a 360
		// by 640 picture.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window picture: " + png.getAbsolutePath());
		host.finish();
	}

	private int toastsPrinted;

	/**
	 * Only the newest toast's text is printed, so when several toasts appeared since the last
	 * call, the earlier ones go unprinted. The count then catches up, so no toast is printed
	 * twice.
	 */
	private void printToasts() {
		if (ShadowToast.shownToastCount() > toastsPrinted)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toastsPrinted = ShadowToast.shownToastCount();
	}
}
