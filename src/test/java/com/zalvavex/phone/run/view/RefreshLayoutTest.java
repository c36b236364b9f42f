package com.zalvavex.phone.run.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** Pull-to-refresh asks for the next page when a list is pulled up at its end, once per load. */
@RunWith(RobolectricTestRunner.class)
public class RefreshLayoutTest {
	private RefreshLayout refreshLayout;
	private ListView list;
	private int loads;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		refreshLayout = new RefreshLayout(activity);
		list = new ListView(activity);
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		refreshLayout.addView(list);
		refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				loads++;
			}
		});
		activity.setContentView(refreshLayout);
		ShadowLooper.idleMainLooper();
	}

	private void pullUpToEnd() {
		long t = SystemClock.uptimeMillis();
		refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
		refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
	}

	private String footerText() {
		return ((TextView) list.findViewById(R.id.lv_refresh_loadmore_text)).getText().toString();
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextPageOncePerLoad() {
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals(0, loads);
		pullUpToEnd();
		assertEquals(1, loads);
		assertEquals(list.getContext().getString(R.string.xlistview_header_hint_loading), footerText());
		pullUpToEnd(); // still loading
		assertEquals(1, loads);
		refreshLayout.setLoading(false);
		pullUpToEnd();
		assertEquals(2, loads);
		refreshLayout.setLoading(false);
		refreshLayout.noMore();
		pullUpToEnd();
		assertEquals(2, loads);
		assertEquals(list.getContext().getString(R.string.no_more), footerText());
	}
}
