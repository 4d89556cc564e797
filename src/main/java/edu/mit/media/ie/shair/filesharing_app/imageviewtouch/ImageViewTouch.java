package edu.mit.media.ie.shair.filesharing_app.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that the user zooms with a pinch.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	private ScaleGestureDetector scaleDetector;

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Starts from the matrix the current scale type shows, then zooms around the fingers.
				Matrix matrix = new Matrix(getImageMatrix());
				// The scale factor is relative to the previous onScale call, so each call
				// multiplies onto the matrix already shown.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				// ImageView applies the image matrix only under MATRIX; copying it first makes the
				// first pinch start from the fitted picture.
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed so the view keeps getting the rest of a gesture after its first
		// touch.
		scaleDetector.onTouchEvent(event);
		return true;
	}
}
