/*
 * Opens the weight picker as a popup window on an empty activity and drags its whole-number and
 * tenths wheels with synthetic touch events. It then checks what OK hands to the listener as
 * whole.tenths plus the type. setCurrentPos places the whole wheel before a drag, and within one
 * test both wheels keep their positions between OK presses. A second picker class is checked the
 * same way, with content repointed at its popup.
 */
package com.zalvavex.phone.run.popwin;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.view.timepicker.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The weight picker hands on the value its wheels show in their middle rows. */
@RunWith(RobolectricTestRunner.class)
public class WheelPickerTest {
	private PopHeightHelper picker;
	private View content;
	private final ArrayList<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		picker = new PopHeightHelper(activity);
		picker.setOnHeightListener(new PopHeightHelper.OnHeightListener() {
			@Override
			public void onHeight(int height, int geWei, int type) {
				heard.add(height + "." + geWei + " type " + type);
			}
		});
		picker.setType(2);
		picker.show(root);
		// The helper's popup is found as the application's latest popup window, and drag looks up
		// wheels inside it.
		content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Drags the wheel by the given number of rows (positive: the finger moves up). */
	private void drag(int id, int rows) {
		WheelView wheel = (WheelView) content.findViewById(id);
		// Exact width and free height, so the measured height is the wheel's own stack of rows.
		wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		float row = wheel.getMeasuredHeight() / 7f; // seven visible rows
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1000, 0));
		for (int i = 1; i <= Math.abs(rows); i++) {
			// Each move steps half a pixel more than a row, so every step crosses one row
			// boundary.
			wheel.onTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, 1000 - Integer.signum(rows) * i * (row + 0.5f), 0));
		}
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	@Test
	public void okGivesTheWholeAndTenthsTheWheelsShow() {
		picker.setCurrentPos(65);
		// Tenths start at 0, and three rows up give 3, so OK reports 65.3.
		drag(R.id.id_gewei, 3);
		content.findViewById(R.id.btnOK).performClick();
		picker.setCurrentPos(400); // no such value: the wheel's first, 5
		drag(R.id.id_height, 2);
		// The whole wheel goes from 5 up two rows to 7; tenths, still at 3 from the first drag,
		// drop one to 2.
		drag(R.id.id_gewei, -1);
		content.findViewById(R.id.btnOK).performClick();
		assertEquals(Arrays.asList("65.3 type 2", "7.2 type 2"), heard);
	}

	@Test
	public void wheelsStopAtTheirEnds() {
		// Twelve rows up stop the tenths at 9, and three rows down from the first whole value stay
		// at 5.
		drag(R.id.id_gewei, 12);
		drag(R.id.id_height, -3);
		content.findViewById(R.id.btnCancel).performClick();
		assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// Cancel hides the popup, yet the OK press after it still reports 5.9.
		content.findViewById(R.id.btnOK).performClick();
		assertEquals(Arrays.asList("5.9 type 2"), heard);
	}

	@Test
	public void theOtherWeightPickersTenthsEndAtNine() {
		Activity activity = (Activity) content.getContext();
		PopAgeHelper age = new PopAgeHelper(activity);
		age.setOnHeightListener(new PopAgeHelper.OnHeightListener() {
			@Override
			public void onHeight(int height, int geWei, int type) {
				heard.add(height + "." + geWei);
			}
		});
		age.setCurrentPos(70);
		age.show(activity.findViewById(android.R.id.content));
		content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// content now points at the age picker's popup; twelve rows up stop its tenths at 9,
		// giving 70.9.
		drag(R.id.id_gewei, 12);
		content.findViewById(R.id.btnOK).performClick();
		assertEquals(Arrays.asList("70.9"), heard);
	}
}
