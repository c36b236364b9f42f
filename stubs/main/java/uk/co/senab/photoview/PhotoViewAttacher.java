/*
 * Stand-in for PhotoView 1.x's PhotoViewAttacher (uk.co.senab.photoview), which no registry serves:
 * written from the app's calls only. It attaches to an ImageView, shows the whole picture centred
 * and reports a single tap on the picture to the OnPhotoTapListener with the tap's place on it
 * (0..1 across and down); a tap beside the picture, or with no listener, is the view's own click.
 * No pinch zoom.
 */
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
	private ImageView imageView;
	private OnPhotoTapListener photoTapListener;
	private final GestureDetector detector;

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnTouchListener(this);
		detector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}

	/** Call after the drawable changed: shows the new picture whole and centred. */
	public void update() {
		if (imageView != null) {
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.invalidate();
		}
	}

	public void cleanup() {
		if (imageView != null) {
			imageView.setOnTouchListener(null);
		}
		imageView = null;
		photoTapListener = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	private void tap(float x, float y) {
		Drawable d = imageView == null ? null : imageView.getDrawable();
		if (d != null && photoTapListener != null) {
			RectF shown = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			imageView.getImageMatrix().mapRect(shown);
			shown.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
			if (shown.width() > 0 && shown.height() > 0 && shown.contains(x, y)) {
				photoTapListener.onPhotoTap(imageView, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
				return;
			}
		}
		if (imageView != null) {
			imageView.performClick();
		}
	}
}
