/*
 * Robolectric tests of PlanDetailActivity, opened with the extras its callers pass. These are a
 * planDetail from the recommended list, isIntelligent for a plan built from the user's body, and
 * isDelete for a plan the user has ordered. Each test starts from RunFixture.reset and a login,
 * reads plans through RunFixture.call and ApiUtil.analysisPlanList, and opens the screen fully set
 * up before asserting on its views.
 */
package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.RunFixture;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.bean.SportsPlan;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.task.RefreshDataTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A plan's page, opened as the plan lists and the weight page open it. */
@RunWith(RobolectricTestRunner.class)
public class PlanDetailActivityTest {

    @After
    public void tearDown() {
        RunFixture.reset();
    }

    @Before
    public void setUp() {
        RunFixture.reset();
        RunFixture.logIn();
    }

    /**
     * Parses listRecommendedPlan and returns the PlanDetail of the plan at index; an index past
     * the end of the list throws.
     */
    private static PlanDetail recommended(int index) {
        SportsPlan plan = ApiUtil.analysisPlanList(RunFixture.call("listRecommendedPlan")).get(index);
        return plan.getPlanDetail();
    }

    private static PlanDetailActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), PlanDetailActivity.class);
        // setup takes the activity through create, start and resume, and Wait.idle then lets its
        // pending work run.
        PlanDetailActivity detail = Robolectric.buildActivity(PlanDetailActivity.class, intent).setup().get();
        Wait.idle();
        return detail;
    }

    private static String text(PlanDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlanItsDaysAndRunsIt() {
        PlanDetailActivity detail = open(new Intent().putExtra("planDetail", recommended(0)));
        assertEquals("First 5 km", text(detail, R.id.plan_name));
        assertEquals("(Day 1)", text(detail, R.id.cur_day));
        // Without isDelete the delete button is GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.button_delete).getVisibility());
        ListView days = (ListView) detail.findViewById(R.id.detail_lv);
        // Footer rows are subtracted so only the plan's 20 days are counted.
        assertEquals(20, days.getAdapter().getCount() - days.getFooterViewsCount());

        // With no treadmill connected the run button only shows a toast. Once
        // GVariable.isConnected is set, it starts RunningActivity, sets RefreshDataTask.MODE to 5
        // and passes a planDetail whose plan list has 3 entries.
        detail.findViewById(R.id.btn_goto_run).performClick();
        assertEquals(detail.getString(R.string.please_connect_the_treadmill), ShadowToast.getTextOfLatestToast());
        GVariable.isConnected = true;
        detail.findViewById(R.id.btn_goto_run).performClick();
        Intent run = shadowOf(detail).getNextStartedActivity();
        assertEquals(RunningActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(5, RefreshDataTask.MODE);
        assertEquals(3, ((PlanDetail) run.getParcelableExtra("planDetail")).getPlanList().size());
    }

    @Test
    public void theIntelligentPlanComesFromTheUsersBody() {
        // A height of 170 and a weight of 80.0 must yield the plan named Weight loss walk.
        RunFixture.call("editUserInfo", "height", "170", "weight", "80.0");
        PlanDetailActivity detail = open(new Intent().putExtra("isIntelligent", true));
        assertEquals("Weight loss walk", text(detail, R.id.plan_name));
        assertTrue(((ListView) detail.findViewById(R.id.detail_lv)).getAdapter().getCount() > 0);
    }

    @Test
    public void anOrderedPlanIsDeleted() {
        // One recorded run moves the ordered plan on to its second day.
        RunFixture.call("record", "time", "20", "distance", "2100", "calorie", "150", "channelId", "101");
        PlanDetail ordered = recommended(0);
        PlanDetailActivity detail = open(new Intent().putExtra("planDetail", ordered).putExtra("isDelete", true));
        // The join count is the plan's userNumber, a space, then the join_people string.
        assertEquals(ordered.getUserNumber() + " " + detail.getString(R.string.join_people), text(detail, R.id.user_number));
        assertEquals("(Day 2)", text(detail, R.id.cur_day));
        detail.findViewById(R.id.button_delete).performClick();
        // Confirming the dialog deletes the plan: a success toast appears, the screen finishes and
        // listOrderPlan comes back empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.idle();
        assertEquals(detail.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        assertEquals(0, RunFixture.call("listOrderPlan").optJSONArray("listPlan").length());
    }
}
