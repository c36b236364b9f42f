package com.zalvavex.phone.run.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.okhttp.OkHttpUtils;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.RunFixture;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.PlanDetailActivity;
import com.zalvavex.phone.run.activity.RunningActivity;
import com.zalvavex.phone.run.activity.SelfPlanWebActivity;
import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.bean.SportsPlan;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.ble.TreadmillStandIn;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.fragment.go.GoPlanListAdapter;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.task.RefreshDataTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The Go tab as MainActivity shows it: free-run modes and the plan lists from the server. */
@RunWith(RobolectricTestRunner.class)
public class MenuGoFragmentTest {
    private FragmentActivity activity;
    private MenuGoFragment go;

    @After
    public void tearDown() {
        RunFixture.reset();
    }

    @Before
    public void setUp() {
        RunFixture.reset();
        // The user is logged in before the fragment is built, since the plan lists asserted below
        // belong to that user.
        RunFixture.logIn();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        go = new MenuGoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, go).commitNow();
        Wait.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Wait.idle();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private void tapRow(int listId, int position) {
        ListView lv = list(listId);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        Wait.idle();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void planTabsListTheServersPlans() {
        click(R.id.rb_plan_run);
        // The recommended list holds two plans; row 0 must show its title and 2083m/20min.
        assertEquals(2, list(R.id.lv_plan_recommend).getAdapter().getCount());
        View row = list(R.id.lv_plan_recommend).getAdapter().getView(0, null, list(R.id.lv_plan_recommend));
        assertEquals("First 5 km", ((TextView) row.findViewById(R.id.plan_title)).getText().toString());
        assertEquals("2083m/20min", ((TextView) row.findViewById(R.id.plan_info)).getText().toString());
        click(R.id.plan_label_them);
        assertEquals(View.VISIBLE, list(R.id.lv_plan_them).getVisibility());
        assertEquals(2, list(R.id.lv_plan_them).getAdapter().getCount());
        click(R.id.plan_label_single);
        assertEquals(2, list(R.id.lv_plan_single).getAdapter().getCount());
        click(R.id.plan_label_owner);
        assertEquals(View.VISIBLE, list(R.id.lv_plan_owner).getVisibility());
        // Before any run is recorded, the owner list is empty.
        assertEquals(0, list(R.id.lv_plan_owner).getAdapter().getCount());
    }

    @Test
    public void aPlanRowOpensItsDetailAndAnOrderedOneCanBeDeleted() {
        click(R.id.rb_plan_run);
        // Row 1 of the recommended list is plan 102 with three steps, opened for viewing rather
        // than deletion.
        tapRow(R.id.lv_plan_recommend, 1);
        Intent detail = next();
        assertEquals(PlanDetailActivity.class.getName(), detail.getComponent().getClassName());
        PlanDetail plan = detail.getParcelableExtra("planDetail");
        assertEquals("102", plan.getId());
        assertEquals(3, plan.getPlanList().size());
        assertFalse(detail.getBooleanExtra("isDelete", false));

        // Recording a run with channelId 102 and resuming puts a row in the owner list, and that
        // row opens with isDelete true.
        RunFixture.call("record", "time", "40", "distance", "5000", "calorie", "300", "channelId", "102");
        go.onResume();
        Wait.idle();
        click(R.id.plan_label_owner);
        tapRow(R.id.lv_plan_owner, 0);
        assertTrue(next().getBooleanExtra("isDelete", false));
    }

    @Test
    public void aSinglePlanRunsOnlyOnAConnectedTreadmill() {
        click(R.id.rb_plan_run);
        click(R.id.plan_label_single);
        tapRow(R.id.lv_plan_single, 0);
        // Without a connected treadmill, a single plan only shows the connect toast.
        assertEquals(activity.getString(R.string.please_connect_the_treadmill), ShadowToast.getTextOfLatestToast());

        GVariable.isConnected = true;
        tapRow(R.id.lv_plan_single, 0);
        Intent run = next();
        assertEquals(RunningActivity.class.getName(), run.getComponent().getClassName());
        // A plan run sets MODE to 5 and carries the plan, here 301.
        assertEquals(5, RefreshDataTask.MODE);
        assertEquals("301", ((PlanDetail) run.getParcelableExtra("planDetail")).getId());
    }

    @Test
    public void theSelfMadeListsFooterOpensThePlanPage() throws Exception {
        ListView self = list(R.id.lv_plan_self);
        // The footer is the adapter's last item.
        View footer = self.getAdapter().getView(self.getAdapter().getCount() - 1, null, self);
        footer.findViewById(R.id.self_foot_item).performClick();
        Intent page = next();
        assertEquals(SelfPlanWebActivity.class.getName(), page.getComponent().getClassName());
        SelfPlanWebActivity web = Robolectric.buildActivity(SelfPlanWebActivity.class, page).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page URL carries the session token as msgToken.
        assertTrue(url.endsWith("selfPlan.jhtml?msgToken=" + UserSession.getSession().getHkToken()));

        // Loads the page and posts a new plan over HTTP with the app's own client, then reads it
        // back through listCustomizedPlan.
        OkHttpClient http = OkHttpUtils.getInstance().getOkHttpClient();
        try (Response loaded = http.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, loaded.code());
        }
        FormBody form = new FormBody.Builder().add("msgToken", UserSession.getSession().getHkToken()).add("name", "Lunch run")
                .add("time1", "5").add("speed1", "6.5").add("slope1", "1").build();
        try (Response saved = http.newCall(new Request.Builder().url(Urls.host + "selfPlan.jhtml").post(form).build()).execute()) {
            assertEquals(200, saved.code());
        }
        SportsPlan made = ApiUtil.analysisPlanList(RunFixture.call("listCustomizedPlan")).get(0);
        assertEquals("Lunch run", made.getName());
        // Speed 6.5 sent in the form comes back as 65, ten times the value.
        assertEquals(65, made.getPlanDetail().getPlanList().get(0).getSpeed());
    }

    @Test
    public void aTapOnTheSelfMadeListsFooterBesideItsImageStartsNothing() {
        GVariable.isConnected = true;
        ListView self = list(R.id.lv_plan_self);
        int footer = self.getAdapter().getCount() - 1;
        // A row click on the footer, rather than a click on its self_foot_item, must start no
        // activity even when connected.
        self.performItemClick(self.getAdapter().getView(footer, null, self), footer, footer);
        assertNull(next());
    }

    @Test
    public void aRecycledRowOfAPlanWithoutAPictureShowsTheBlankPicture() {
        ArrayList<SportsPlan> plans = ApiUtil.analysisPlanList(RunFixture.call("listRecommendedPlan"));
        // Plan 1 has no picture URL.
        plans.get(1).setUrl("");
        GoPlanListAdapter adapter = new GoPlanListAdapter(activity, plans);
        View row = adapter.getView(0, null, null);
        ImageView picture = (ImageView) row.findViewById(R.id.img_item);
        // Waits until row 0's picture has loaded as a bitmap.
        Wait.until(() -> picture.getDrawable() instanceof BitmapDrawable);
        // Reusing that row view for plan 1 must drop plan 0's bitmap rather than keep it.
        adapter.getView(1, row, null);
        assertFalse(picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void freeRunModesHandTheirTargetToTheRun() {
        click(R.id.button_go_start);
        assertEquals(activity.getString(R.string.please_connect_the_treadmill), ShadowToast.getTextOfLatestToast());
        GVariable.isConnected = true;
        // A non-zero code, so the start below can be seen to clear it.
        GVariable.faultCode = 3;

        click(R.id.label_time);
        // The time label sets MODE 2 and shows 10:00.
        assertEquals(2, RefreshDataTask.MODE);
        assertEquals("10:00", ((TextView) activity.findViewById(R.id.run_data)).getText().toString());
        click(R.id.run_set);
        Dialog set = ShadowDialog.getLatestDialog();
        ListView items = (ListView) set.findViewById(R.id.select_listview);
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        set.findViewById(R.id.btn_ok).performClick();
        assertEquals("30", ((TextView) activity.findViewById(R.id.run_data)).getText().toString());
        click(R.id.button_go_start);
        Intent run = next();
        // The 30 picked from row 2 is sent as 1800, which is 30 times 60.
        assertEquals(1800, run.getIntExtra("time", 0));
        assertEquals(0, GVariable.faultCode);

        click(R.id.label_distance);
        click(R.id.button_go_start);
        // With no value set, distance starts with 800 and calories with 300000.
        assertEquals(800, next().getIntExtra("distance", 0));
        click(R.id.label_heat);
        click(R.id.button_go_start);
        assertEquals(300000, next().getIntExtra("heat", 0));
        click(R.id.label_heart);
        // The heart label sets MODE 4, and its run carries no heat extra.
        assertEquals(4, RefreshDataTask.MODE);
        click(R.id.button_go_start);
        assertFalse(next().hasExtra("heat"));
    }

    @Test
    public void theTreadmillsStartKeyStartsAFreeRun() {
        TreadmillStandIn treadmill = RunFixture.connectTreadmill();
        go.setTreadmillState();
        click(R.id.label_distance);
        treadmill.key(1);
        Wait.idle();
        Intent run = next();
        assertEquals(RunningActivity.class.getName(), run.getComponent().getClassName());
        // A start from the treadmill runs in MODE 0 with no distance target, even though the
        // distance label was chosen.
        assertEquals(0, RefreshDataTask.MODE);
        assertFalse(run.hasExtra("distance"));
    }

    @Test
    public void aGoTabWhoseViewIsMadeAgainKeepsTwoPagesAndStartsOneRun() {
        // Detach and attach tear down and rebuild the fragment's view while keeping the same
        // fragment.
        activity.getSupportFragmentManager().beginTransaction().detach(go).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(go).commitNow();
        Wait.idle();
        // The rebuilt pager must still have two pages, and one key press must start one run; the
        // second next() proves no duplicate was started.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.history_viewpage)).getAdapter().getCount());
        RunFixture.connectTreadmill().key(1);
        Wait.idle();
        assertEquals(RunningActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());
    }
}
