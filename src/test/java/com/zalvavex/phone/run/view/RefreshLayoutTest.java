package com.zalvavex.phone.run.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		// Thirty rows are more than fit on screen, so the list can sit away from its end.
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
		// Idling lets layout run before any touch is sent.
		ShadowLooper.idleMainLooper();
	}

	private void pullUpToEnd() {
		long t = SystemClock.uptimeMillis();
		// DOWN at y 800, then MOVE to y 600, is an upward drag of 200 pixels; no UP is sent, and
		// the list is then jumped to its last row.
		refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
		refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.setSelection(list.getCount() - 1);
		// Idling runs whatever the jump to the last row queued on the main looper before the count
		// is checked.
		ShadowLooper.idleMainLooper();
	}

	private String footerText() {
		// The footer's text view is looked up among the list's children by its id.
		return ((TextView) list.findViewById(R.id.lv_refresh_loadmore_text)).getText().toString();
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextPageOncePerLoad() {
		// At the top, with no pull, no load may be asked for.
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals(0, loads);
		pullUpToEnd();
		assertEquals(1, loads);
		assertEquals(list.getContext().getString(R.string.xlistview_header_hint_loading), footerText());
		pullUpToEnd(); // still loading
		assertEquals(1, loads);
		// setLoading(false) ends the current load, so the next pull at the end loads again.
		refreshLayout.setLoading(false);
		pullUpToEnd();
		assertEquals(2, loads);
		refreshLayout.setLoading(false);
		// After noMore, a pull at the end asks for nothing and the footer shows the no-more text.
		refreshLayout.noMore();
		pullUpToEnd();
		assertEquals(2, loads);
		assertEquals(list.getContext().getString(R.string.no_more), footerText());
	}

	@Test
	public void aScrollViewLoadsOnlyWhenPulledUpAtItsEnd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshLayout layout = new RefreshLayout(activity);
		ScrollView scroll = new ScrollView(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		// A 5000-pixel child makes the content taller than the screen, so the ScrollView starts at
		// its top, not its end.
		content.addView(new View(activity), new LinearLayout.LayoutParams(100, 5000));
		scroll.addView(content);
		layout.addView(scroll);
		layout.setOnLoadListener(() -> loads++);
		activity.setContentView(layout);
		ShadowLooper.idleMainLooper();
		pullUp(layout); // the first touch lays the page out again with the ScrollView first
		pullUp(layout);
		assertEquals(0, loads);
		// ScrollView clamps a scroll past its end to its last position.
		scroll.scrollTo(0, content.getHeight());
		pullUp(layout);
		assertEquals(1, loads);
	}

	private static void pullUp(RefreshLayout layout) {
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
		// Unlike pullUpToEnd, this also sends UP and so ends the gesture.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 600, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void refreshingCanBeSetWithoutNotifying() {
		// The static form sets the refreshing state with notify false; only the state itself is
		// checked.
		RefreshLayout.setRefreshing(refreshLayout, true, false);
		assertTrue(refreshLayout.isRefreshing());
	}
}
