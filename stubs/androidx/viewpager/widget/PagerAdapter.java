/*
 * Stand-in for androidx.viewpager's PagerAdapter (Google's Maven is out of reach here): it gives the
 * pages that the ViewPager stand-in shows.
 */
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike androidx, no isViewFromObject override is required here.
 */
public abstract class PagerAdapter {
	public abstract int getCount();

	/** Makes the page for the position and adds it to the container. */
	public abstract View instantiateItem(ViewGroup container, int position);
}
