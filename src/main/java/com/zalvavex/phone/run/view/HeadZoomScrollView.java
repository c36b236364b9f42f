/*
 * Stretches the first view inside the scroll content by raising its layout height while the
 * content sits at the top and the finger moves down. When the finger lifts, the view returns to
 * the height it had when the pull began. Moves that do not pull down fall through to ScrollView,
 * so normal scrolling still works.
 */
package com.zalvavex.phone.run.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * ScrollView whose header (the first view inside its child) grows while the user pulls down at the
 * top. Letting go after a pull of more than a fifth of the header's height asks for a refresh.
 */
public class HeadZoomScrollView extends ScrollView {
	private static final float DAMPING = 0.4f;
	private View header;
	private int headerHeight;
	private float startY = -1;
	private int pulled;
	private RefreshListener refreshListener;

	public interface RefreshListener {
		void OnRefresh();
	}

	public HeadZoomScrollView(Context context) {
		super(context);
	}

	public HeadZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The header is looked up on the first touch. It stays null, and the view acts as a plain
		// ScrollView, while the content has no ViewGroup child with children.
		if (header == null && getChildCount() > 0 && getChildAt(0) instanceof ViewGroup
				&& ((ViewGroup) getChildAt(0)).getChildCount() > 0) {
			header = ((ViewGroup) getChildAt(0)).getChildAt(0);
		}
		if (header == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Once scrolled away from the top, the pull start is forgotten so a later pull
				// measures from a fresh point.
				if (getScrollY() > 0) {
					startY = -1;
					break;
				}
				if (startY < 0) {
					startY = ev.getY();
					// The height at the start of the pull is the base for both stretching and
					// restoring.
					headerHeight = header.getHeight();
				}
				// Only 0.4 of the finger travel is applied: 100 px down stretches the header by 40
				// px.
				pulled = (int) ((ev.getY() - startY) * DAMPING);
				if (pulled > 0) {
					setHeaderHeight(headerHeight + pulled);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (startY >= 0 && pulled > 0) {
					setHeaderHeight(headerHeight);
					// Integer division: a 200 px header needs a stretch above 40 px, which is more
					// than 100 px of finger travel.
					if (pulled > headerHeight / 5 && refreshListener != null) {
						refreshListener.OnRefresh();
					}
				}
				startY = -1;
				pulled = 0;
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = height;
		header.setLayoutParams(lp);
	}
}
