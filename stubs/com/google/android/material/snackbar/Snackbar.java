/*
 * Stand-in for Material Components' Snackbar (Google's Maven is out of reach here): a bar with the
 * text at the bottom of the view's window, taken away again after the duration.
 */
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {
	public static final int LENGTH_INDEFINITE = -2, LENGTH_SHORT = -1, LENGTH_LONG = 0;
	private final FrameLayout parent;
	private final TextView bar;
	private final int duration;

	private Snackbar(FrameLayout parent, CharSequence text, int duration) {
		this.parent = parent;
		this.duration = duration;
		bar = new TextView(parent.getContext());
		bar.setText(text);
		bar.setTextColor(Color.WHITE);
		bar.setBackgroundColor(0xFF323232);
		int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
		bar.setPadding(padding, padding, padding, padding);
	}

	/**
	 * Takes the nearest FrameLayout ancestor. Material prefers a CoordinatorLayout or the content
	 * view, and throws IllegalArgumentException when no parent fits instead of failing on a cast.
	 */
	public static Snackbar make(View view, CharSequence text, int duration) {
		View root = view;
		while (!(root instanceof FrameLayout) && root.getParent() instanceof View)
			root = (View) root.getParent();
		return new Snackbar((FrameLayout) root, text, duration);
	}

	public void show() {
		parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		if (duration != LENGTH_INDEFINITE)
			bar.postDelayed(() -> parent.removeView(bar), duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
	}
}
