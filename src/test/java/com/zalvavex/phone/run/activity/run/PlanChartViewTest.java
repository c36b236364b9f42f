/*
 * Lays a PlanChartView out at a fixed 1200 by 1800 and reads each column back as a string of piece
 * images, top to bottom. The column builder and the test share GVariable.chartIndex, the static
 * running index, which the chart reads and which the teardown resets. The test first lays out
 * three steps with index 1, then moves the index with setRunningIndex and checks the columns
 * again.
 */
package com.zalvavex.phone.run.activity.run;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.config.GVariable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The plan chart fills each step's column by its speed, in the colour of its place in the run. */
@RunWith(RobolectricTestRunner.class)
public class PlanChartViewTest {

	@After
	public void tearDown() {
		// chartIndex is static and outlives the test, so it is put back to -1 for whichever test
		// runs next.
		GVariable.chartIndex = -1;
	}

	/** Per column, from the top: the image of each piece ("-" for an empty one). */
	private static String column(PlanChartView chart, int i) {
		LinearLayout column = (LinearLayout) chart.getChildAt(i);
		StringBuilder s = new StringBuilder();
		for (int j = 0; j < column.getChildCount(); j++) {
			// The drawable's source resource id tells the piece kinds apart: over ('o'), begin
			// ('b') and no ('n').
			int res = shadowOf(((ImageView) column.getChildAt(j)).getDrawable()).getCreatedFromResId();
			s.append(res == R.drawable.plan_run_over ? 'o' : res == R.drawable.plan_run_begin ? 'b' : res == R.drawable.plan_run_no ? 'n' : '-');
		}
		return s.toString();
	}

	private static PlanStep step(int speed) {
		PlanStep step = new PlanStep();
		step.setSpeed(speed);
		return step;
	}

	@Test
	public void columnsFollowSpeedAndRunningIndex() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlanChartView chart = new PlanChartView(activity);
		ArrayList<PlanStep> steps = new ArrayList<PlanStep>();
		steps.add(step(65));
		steps.add(step(60));
		steps.add(step(200));
		chart.setSteps(steps);
		GVariable.chartIndex = 1;
		chart.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 1200, 1800);
		// The chart makes 12 columns even though only three steps are given.
		assertEquals(12, chart.getChildCount());
		// With index 1, column 0 is before the running step: speed 65 gives 7 "over" pieces at the
		// bottom of 18.
		assertEquals("-----------ooooooo", column(chart, 0));
		assertEquals("------------bbbbbb", column(chart, 1));
		// Speed 200 fills the whole column of 18 with "no" pieces, because step 2 lies after the
		// running index.
		assertEquals("nnnnnnnnnnnnnnnnnn", column(chart, 2));
		// Column 3 has no step and shows 18 empty pieces.
		assertEquals("------------------", column(chart, 3));

		GVariable.speed = 30;
		// After the index moves to 2, column 1 turns "over" at its own 6 pieces. The running
		// column 2 is drawn from GVariable.speed 30 as 3 "begin" pieces, not from its step speed
		// of 200.
		chart.setRunningIndex(2, true);
		assertEquals("------------oooooo", column(chart, 1));
		assertEquals("---------------bbb", column(chart, 2));
	}
}
