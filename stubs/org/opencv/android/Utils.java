/*
 * Stand-in for OpenCV's Android glue (its Android natives don't run here): conversions between
 * Bitmaps and Mats, made in Java through the Bitmap's ARGB pixels. Mats hold RGBA, RGB or grey.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
	/** Fills mat with the bitmap as a CV_8UC4 RGBA Mat of the same size. */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int width = bmp.getWidth(), height = bmp.getHeight();
		int[] pixels = new int[width * height];
		// getPixels yields unpremultiplied colours, while the library by default copies the
		// Bitmap's stored premultiplied values.
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0, j = 0; i < pixels.length; i++) {
			int p = pixels[i];
			rgba[j++] = (byte) (p >> 16);
			rgba[j++] = (byte) (p >> 8);
			rgba[j++] = (byte) p;
			rgba[j++] = (byte) (p >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	/** Writes a CV_8UC1, CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into a bitmap of the same size. */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		// The library's native size check fails with a CvException instead of
		// IllegalArgumentException.
		if (mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth())
			throw new IllegalArgumentException("Mat and Bitmap sizes differ");
		Mat rgba = mat;
		if (mat.type() == CvType.CV_8UC1) {
			rgba = new Mat();
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
		} else if (mat.type() == CvType.CV_8UC3) {
			rgba = new Mat();
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
		} else if (mat.type() != CvType.CV_8UC4)
			throw new IllegalArgumentException("Mat type not supported: " + CvType.typeToString(mat.type()));
		byte[] bytes = new byte[(int) rgba.total() * 4];
		rgba.get(0, 0, bytes);
		int[] pixels = new int[bytes.length / 4];
		for (int i = 0, j = 0; i < pixels.length; i++, j += 4)
			pixels[i] = (bytes[j + 3] & 0xff) << 24 | (bytes[j] & 0xff) << 16 | (bytes[j + 1] & 0xff) << 8 | (bytes[j + 2] & 0xff);
		bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
	}
}
