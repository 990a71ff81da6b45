/*
 * Stand-in for the CarouselPicker library (served only from jitpack, out of reach here): a
 * ViewPager whose pages are text items, each a TextView in the adapter's text colour.
 */
package in.goodiebag.carouselpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class CarouselPicker extends ViewPager {
	/**
	 * Only calls ViewPager's constructor, whereas the library's picker also reads its own XML
	 * attributes and scales pages as they scroll.
	 */
	public CarouselPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface PickerItem {
		String getText();

		int getTextSize();
	}

	public static class TextItem implements PickerItem {
		private final String text;
		private final int textSize;

		public TextItem(String text, int textSize) {
			this.text = text;
			this.textSize = textSize;
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public int getTextSize() {
			return textSize;
		}
	}

	public static class CarouselViewAdapter extends PagerAdapter {
		private final Context context;
		private final List<PickerItem> items;
		private final int drawable;
		private int textColor;

		public CarouselViewAdapter(Context context, List<PickerItem> items, int drawable) {
			this.context = context;
			this.items = items;
			this.drawable = drawable;
		}

		public void setTextColor(int textColor) {
			this.textColor = textColor;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			TextView view = new TextView(context);
			view.setText(items.get(position).getText());
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, items.get(position).getTextSize() * 2);
			view.setTextColor(textColor);
			view.setGravity(Gravity.CENTER);
			if (drawable != 0)
				view.setBackgroundResource(drawable);
			container.addView(view);
			return view;
		}
	}
}
