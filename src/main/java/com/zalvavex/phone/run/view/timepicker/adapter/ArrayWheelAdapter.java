package com.zalvavex.phone.run.view.timepicker.adapter;

import android.content.Context;

/**
 * Items of a WheelView taken from an array; each shows as its toString().
 */
public class ArrayWheelAdapter<T> {
	private final T[] items;
	private int textSize = 15;
	private final float scaledDensity;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * @param textSize in sp
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
	}

	/** The text size in pixels. */
	public float getTextSizePx() {
		return textSize * scaledDensity;
	}
}
