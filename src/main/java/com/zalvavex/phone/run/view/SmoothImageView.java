/*
 * Animates between a thumbnail's bounds and the view's own laid-out bounds through the scale and
 * translation properties. The pivot sits at the top-left corner, so the scaled corner lands on the
 * thumbnail's screen position. setOriginalInfo supplies that position. Both directions end by
 * calling the listener with their mode through the runnable built by complete.
 */
package com.zalvavex.phone.run.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * ImageView that grows out of the thumbnail it was opened from (transformIn) and shrinks back onto
 * it (transformOut). The thumbnail's size and screen position come from setOriginalInfo.
 */
public class SmoothImageView extends ImageView {
	public static final int STATE_TRANSFORM_IN = 1;
	public static final int STATE_TRANSFORM_OUT = 2;
	/**
	 * Duration in milliseconds, used in both directions.
	 */
	private static final long DURATION = 300;

	/**
	 * The thumbnail's size in pixels and its top-left corner in screen coordinates, matched
	 * against getLocationOnScreen.
	 */
	private int originalWidth, originalHeight, originalLocationX, originalLocationY;
	private TransformListener transformListener;

	public interface TransformListener {
		/**
		 * @param mode STATE_TRANSFORM_IN or STATE_TRANSFORM_OUT
		 */
		void onTransformComplete(int mode);
	}

	public SmoothImageView(Context context) {
		super(context);
	}

	public SmoothImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOriginalInfo(int width, int height, int locationX, int locationY) {
		originalWidth = width;
		originalHeight = height;
		originalLocationX = locationX;
		originalLocationY = locationY;
	}

	public void setOnTransformListener(TransformListener listener) {
		transformListener = listener;
	}

	public void transformIn() {
		if (getWidth() == 0) {
			// not laid out yet: start once the size is known
			getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The listener removes itself first, so the retry runs only once, and it runs
					// within this pre-draw pass, before the frame is drawn.
					getViewTreeObserver().removeOnPreDrawListener(this);
					transformIn();
					return true;
				}
			});
			return;
		}
		// Jumps to the thumbnail's bounds at once, then animates to scale 1 and zero translation,
		// which is the view's own layout.
		moveToThumbnail();
		animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(DURATION)
				.withEndAction(complete(STATE_TRANSFORM_IN)).start();
	}

	public void transformOut() {
		// Without a laid-out size or a thumbnail size there is nothing to shrink to, so the
		// listener is told at once.
		if (getWidth() == 0 || originalWidth == 0 || originalHeight == 0) {
			complete(STATE_TRANSFORM_OUT).run();
			return;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		setPivotX(0);
		setPivotY(0);
		// Each scale factor is thumbnail size over view size: a 100 px thumbnail and a 1000 px
		// view give 0.1. Each translation is the difference of the two screen positions.
		animate().scaleX(originalWidth / (float) getWidth()).scaleY(originalHeight / (float) getHeight())
				.translationX(originalLocationX - location[0]).translationY(originalLocationY - location[1])
				.setDuration(DURATION).withEndAction(complete(STATE_TRANSFORM_OUT)).start();
	}

	private void moveToThumbnail() {
		// Without a thumbnail size the view stays as it is, so transformIn then animates from its
		// current state.
		if (originalWidth == 0 || originalHeight == 0) {
			return;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		setPivotX(0);
		setPivotY(0);
		setScaleX(originalWidth / (float) getWidth());
		setScaleY(originalHeight / (float) getHeight());
		setTranslationX(originalLocationX - location[0]);
		setTranslationY(originalLocationY - location[1]);
	}

	private Runnable complete(final int mode) {
		return new Runnable() {
			@Override
			public void run() {
				if (transformListener != null) {
					transformListener.onTransformComplete(mode);
				}
			}
		};
	}
}
