/*
 * Stand-in for the USB camera library's preview view (served only from jitpack, out of reach here):
 * a TextureView that keeps the given aspect ratio when measured. It gives a SurfaceTexture of its
 * own until the platform has made one (Robolectric makes none).
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
	private double mRequestedAspect = -1.0;
	private SurfaceTexture mOwnSurfaceTexture;

	public UVCCameraTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAspectRatio(double aspectRatio) {
		if (mRequestedAspect != aspectRatio) {
			mRequestedAspect = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is ignored here, while the library's aspect-ratio view subtracts padding before
		// fitting the ratio.
		if (mRequestedAspect > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
			if (width > height * mRequestedAspect)
				width = (int) (height * mRequestedAspect);
			else
				height = (int) (width / mRequestedAspect);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public synchronized SurfaceTexture getSurfaceTexture() {
		SurfaceTexture surfaceTexture = super.getSurfaceTexture();
		if (surfaceTexture != null)
			return surfaceTexture;
		if (mOwnSurfaceTexture == null)
			mOwnSurfaceTexture = new SurfaceTexture(0);
		return mOwnSurfaceTexture;
	}

	/**
	 * Both do nothing in this stub, whereas the library's view sets up its preview rendering on
	 * resume and releases it on pause.
	 */
	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
}
