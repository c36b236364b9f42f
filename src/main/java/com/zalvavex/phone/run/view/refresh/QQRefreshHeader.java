package com.zalvavex.phone.run.view.refresh;

import android.content.Context;
import android.view.View;

import com.zalvavex.phone.run.R;

/**
 * The look of the refresh header: RefreshLayout's spinner takes its colour.
 */
public class QQRefreshHeader extends View {

	public QQRefreshHeader(Context context) {
		super(context);
	}

	int getColor() {
		return getResources().getColor(R.color.theme_blue_color);
	}
}
