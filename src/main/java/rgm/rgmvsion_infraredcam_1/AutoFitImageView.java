/*
 * An ImageView subclass that adds no behaviour of its own; its three constructors pass straight to
 * ImageView, so it can be built in code or inflated from layout XML.
 */
package rgm.rgmvsion_infraredcam_1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that shows the processed camera image (image_view_opencv in the layout).
 */
public class AutoFitImageView extends ImageView {
	public AutoFitImageView(Context context) {
		super(context);
	}

	public AutoFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoFitImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
