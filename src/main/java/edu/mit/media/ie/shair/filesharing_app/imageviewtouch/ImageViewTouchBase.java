package edu.mit.media.ie.shair.filesharing_app.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose image can be fitted to the view and zoomed by a matrix.
 */
public class ImageViewTouchBase extends ImageView {

	public enum DisplayType {
		/** The image is scaled to fit the view. */
		FIT_TO_SCREEN
	}

	public ImageViewTouchBase(Context context) {
		super(context);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Drops any pinch matrix and fits the image again; a null type leaves the view as it is.
	 */
	public void setDisplayType(DisplayType type) {
		if (type == DisplayType.FIT_TO_SCREEN) {
			setImageMatrix(null);
			setScaleType(ScaleType.FIT_CENTER);
		}
	}
}
