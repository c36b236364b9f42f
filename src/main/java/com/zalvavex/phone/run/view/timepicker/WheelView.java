/*
 * Keeps an index into an ArrayWheelAdapter and draws the rows around it centred in the view, with
 * the row height taken from the adapter's text size. Touch moves add up in dragOffset, and each
 * full row of it shifts the index through setCurrentItem. That method wraps or bounds-checks the
 * index and notifies listeners only on a real change. It does nothing until setViewAdapter has
 * been called with a non-empty adapter.
 */
package com.zalvavex.phone.run.view.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavex.phone.run.view.timepicker.adapter.ArrayWheelAdapter;

import java.util.ArrayList;

/**
 * Vertical picker wheel: shows visibleItems rows of its adapter with the current item in the
 * middle. Dragging turns it by whole rows; a cyclic wheel wraps around at both ends. Every change of
 * the current item is reported to the changing listeners.
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> adapter;
	/**
	 * onDraw draws visibleItems / 2 rows on each side of the middle, so an even count such as 4
	 * still draws 5 rows.
	 */
	private int visibleItems = 5;
	/**
	 * Starts at 0 and is not reset when the adapter changes.
	 */
	private int currentItem;
	private boolean cyclic;
	private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private float lastY;
	private float dragOffset;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		// Row height and measured height follow this text size, so a new layout is requested.
		textPaint.setTextSize(adapter.getTextSizePx());
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// The double modulo maps negative indices into range: -1 with 12 items becomes 11.
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		// Setting the same index again is silent, so listeners see only real changes.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	private int itemHeight() {
		// Rows are 2.2 times the text size: 40 px text gives 88 px rows.
		return (int) (textPaint.getTextSize() * 2.2f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for visibleItems rows; resolveSize caps the height under an AT_MOST parent and
		// takes an EXACTLY size as given.
		int height = resolveSize(itemHeight() * visibleItems, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragOffset = 0;
				// Keeps parents such as a ScrollView from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				dragOffset += event.getY() - lastY;
				lastY = event.getY();
				// a drag of one row downwards shows the previous item
				int rows = (int) (dragOffset / itemHeight());
				if (rows != 0) {
					// The remainder below one row is kept so slow drags still add up. With 88 px
					// rows, a 200 px downward drag moves 2 rows, from item 5 to item 3, and keeps
					// 24 px.
					dragOffset -= rows * itemHeight();
					int count = adapter == null ? 0 : adapter.getItemsCount();
					// A non-cyclic wheel clamps to the ends instead of ignoring the move, so a
					// fast drag past an end stops on the first or last item.
					setCurrentItem(cyclic ? currentItem - rows : Math.max(0, Math.min(count - 1, currentItem - rows)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A partial row left at release is dropped; the wheel neither snaps nor flings.
				dragOffset = 0;
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int h = itemHeight();
		int count = adapter.getItemsCount();
		float centre = getHeight() / 2f;
		for (int row = -visibleItems / 2; row <= visibleItems / 2; row++) {
			int index = currentItem + row;
			if (cyclic) {
				index = ((index % count) + count) % count;
			}
			CharSequence text = adapter.getItemText(index);
			// Rows that get no text from the adapter are left blank.
			if (text == null) {
				continue;
			}
			textPaint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
			// Moving the baseline down by a third of the text size roughly centres the glyphs on
			// the row.
			float y = centre + row * h + textPaint.getTextSize() / 3;
			canvas.drawText(text.toString(), getWidth() / 2f, y, textPaint);
		}
		// The two lines frame the middle row, one row height apart around the centre.
		canvas.drawLine(0, centre - h / 2f, getWidth(), centre - h / 2f, linePaint);
		canvas.drawLine(0, centre + h / 2f, getWidth(), centre + h / 2f, linePaint);
	}
}
