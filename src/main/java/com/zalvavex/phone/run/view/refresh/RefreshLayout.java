package com.zalvavex.phone.run.view.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull-to-refresh in the listener form of SuggestionsListNewActivity, built on the tree's
 * view.RefreshLayout (SwipeRefreshLayout with load-more).
 */
public class RefreshLayout extends com.zalvavex.phone.run.view.RefreshLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public RefreshLayout(Context context) {
		super(context);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshListener(final OnRefreshListener listener) {
		setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
	}

	/**
	 * SwipeRefreshLayout draws its own spinner while refreshing; the header takes its colour.
	 */
	public void setRefreshHeader(View header) {
		if (header instanceof QQRefreshHeader) {
			setColorSchemeColors(((QQRefreshHeader) header).getColor());
		}
	}

	public void refreshComplete() {
		setRefreshing(false);
	}
}
