/*
 * Stand-in for androidx.viewpager's ViewPager (Google's Maven is out of reach here): it shows all of
 * the adapter's pages side by side, the current one opaque and the others dimmed. It moves to a page
 * on setCurrentItem, on a tap of that page, or on a horizontal swipe, and tells every
 * OnPageChangeListener of each change through onPageSelected.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends LinearLayout {
	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private final List<OnPageChangeListener> mListeners = new ArrayList<>();
	private final int mTouchSlop;
	private PagerAdapter mAdapter;
	private int mCurItem;
	private float mDownX;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * A null adapter throws here, while androidx's ViewPager accepts null and clears its pages.
	 * This stub also makes every page at once, not only those near the current one.
	 */
	public void setAdapter(PagerAdapter adapter) {
		removeAllViews();
		mAdapter = adapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View page = adapter.instantiateItem(this, i);
			page.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			page.setOnClickListener(v -> setCurrentItem(position));
		}
		mCurItem = Math.min(mCurItem, Math.max(adapter.getCount() - 1, 0));
		updatePages();
	}

	public void setCurrentItem(int item) {
		if (mAdapter == null || item < 0 || item >= mAdapter.getCount() || item == mCurItem)
			return;
		mCurItem = item;
		updatePages();
		// Only onPageSelected is ever sent; onPageScrolled and onPageScrollStateChanged never
		// come.
		for (OnPageChangeListener listener : new ArrayList<>(mListeners))
			listener.onPageSelected(item);
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		mListeners.add(listener);
	}

	private void updatePages() {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setAlpha(i == mCurItem ? 1f : 0.4f);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			mDownX = event.getX();
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			mDownX = event.getX();
		else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - mDownX;
			if (Math.abs(dx) > mTouchSlop)
				setCurrentItem(mCurItem + (dx < 0 ? 1 : -1));
		}
		return true;
	}
}
