/*
 * Runs RunningActivity and ScenePlayActivity against TreadmillStandIn, a treadmill the test
 * drives, while RunFixture advances simulated seconds. The screens and the treadmill share state
 * through statics such as GVariable's running flag, speed, slope and fault code, and
 * RefreshDataTask.MODE, so setUp and tearDown reset and release the fixture around each test. A
 * test picks the protocol and connects, then start sets the mode and opens the screen. The first
 * three simulated seconds are the countdown, which is why many waits add 3. Finished runs are
 * checked through the latest broadcast with the RECORD action.
 */
package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.RunFixture;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.ble.TreadmillStandIn;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.tts.Speach;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** A run on the treadmill stand-in, started as the Go tab and the plan screens start it. */
@RunWith(RobolectricTestRunner.class)
public class RunningActivityTest {
    /**
     * Action of the broadcast that carries a finished run's record; plan runs put the plan id in
     * its channelId extra, and the free runs here have none.
     */
    private static final String RECORD = "com.zalvavex.phone.run.upload.run.data";
    private TreadmillStandIn treadmill;
    private ActivityController<RunningActivity> screen;
    private RunningActivity run;

    @After
    public void tearDown() {
        RunFixture.release();
    }

    @Before
    public void setUp() {
        RunFixture.reset();
    }

    private void connect(boolean protocolTwo) {
        GVariable.isXieYiTwo = protocolTwo;
        treadmill = RunFixture.connectTreadmill();
    }

    /**
     * Builds plan 301 from pairs of minutes and speed, with the step's number as its slope. For
     * example, plan(1, 60, 2, 90) gives a one-minute step at 60 with slope 1 and a two-minute step
     * at 90 with slope 2. Arguments must come in pairs.
     */
    private static PlanDetail plan(int... minutesAndSpeeds) {
        PlanDetail plan = new PlanDetail();
        plan.setId("301");
        for (int i = 0; i < minutesAndSpeeds.length; i += 2) {
            PlanStep step = new PlanStep();
            step.setTime(minutesAndSpeeds[i]);
            step.setSpeed(minutesAndSpeeds[i + 1]);
            step.setSlope(i / 2 + 1);
            plan.getPlanList().add(step);
        }
        return plan;
    }

    /**
     * The mode is a static on RefreshDataTask and is set before the screen is built; a null plan
     * adds no planDetail extra, which is how the free runs start.
     */
    private void start(int mode, PlanDetail plan) {
        RefreshDataTask.MODE = mode;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunningActivity.class);
        if (plan != null) {
            intent.putExtra("planDetail", plan);
        }
        screen = Robolectric.buildActivity(RunningActivity.class, intent).setup();
        run = screen.get();
        Wait.idle();
    }

    private String text(int id) {
        return ((TextView) run.findViewById(id)).getText().toString();
    }

    /**
     * Scans the app's broadcasts from newest to oldest and returns the most recent record, or null
     * if none was sent.
     */
    private Intent lastRecord() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (RECORD.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The voice of the run screens (the device's engine: ready when the test says so). */
    private static TextToSpeech speech() throws Exception {
        // Speach keeps its engine in a private static field, which is read here by reflection so
        // the test can fire onInit and read what was spoken.
        Field tts = Speach.class.getDeclaredField("tts");
        tts.setAccessible(true);
        return (TextToSpeech) tts.get(null);
    }

    @Test
    public void aFreeRunCountsDownStartsTheBeltAndShowsWhatTheTreadmillReports() throws Exception {
        connect(true);
        start(0, null);
        // The engine only becomes ready when the test calls onInit with SUCCESS.
        shadowOf(speech()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(View.VISIBLE, run.findViewById(R.id.tv_count_down).getVisibility());
        assertEquals("3", text(R.id.tv_count_down));
        // During the countdown the belt sits at TreadmillStandIn.MIN.
        assertEquals(TreadmillStandIn.MIN, treadmill.belt());
        RunFixture.seconds(3);
        assertEquals(View.GONE, run.findViewById(R.id.tv_count_down).getVisibility());
        assertTrue(GVariable.isRunning);
        assertEquals(run.getString(R.string.safe_voice_notify), shadowOf(speech()).getLastSpokenText());

        // With the belt reporting 120, the screen shows 12.0. One minute at 12.0 km/h is 12.0 / 60
        // = 0.2 km, the distance expected below.
        treadmill.setBelt(120);
        RunFixture.seconds(60);
        assertEquals("12.0", text(R.id.run_speed));
        assertEquals("00:01:00", text(R.id.run_time));
        assertEquals("0.2", text(R.id.run_distance));
        assertEquals(GVariable.getHeat(), text(R.id.run_heat));
    }

    @Test
    public void aPlansStepChangesTheBeltAtItsMinute() {
        connect(true);
        start(5, plan(1, 60, 2, 90));
        // Four seconds are the countdown plus one second of the first step, which sets belt 60 and
        // slope 1.
        RunFixture.seconds(4);
        assertEquals(60, treadmill.belt());
        assertEquals(1, GVariable.slope);
        // At 63 s the belt is still 60; one second later, at 64 s, the second step has set 90,
        // shown as 9.0, with slope 2.
        RunFixture.seconds(59);
        assertEquals(60, treadmill.belt());
        RunFixture.seconds(1);
        assertEquals(90, treadmill.belt());
        assertEquals(2, GVariable.slope);
        assertEquals("9.0", text(R.id.run_speed));
    }

    @Test
    public void reachingTheGoalShowsTheEndDialog() {
        connect(true);
        // A run with a "time" extra of 10 in mode 2 stops itself at ten seconds. The 3 + 11 s wait
        // goes one second past the goal, yet run_time stays at 00:00:10.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunningActivity.class).putExtra("time", 10);
        RefreshDataTask.MODE = 2;
        run = Robolectric.buildActivity(RunningActivity.class, intent).setup().get();
        RunFixture.seconds(3 + 11);
        assertFalse(GVariable.isRunning);
        assertEquals("00:00:10", text(R.id.run_time));
        Dialog over = ShadowDialog.getLatestDialog();
        assertTrue(over.isShowing());
        over.findViewById(R.id.btn_ok).performClick();
        assertTrue(run.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(run).getResultCode());
        // This run has no plan, so its record carries no channelId.
        assertFalse(lastRecord().hasExtra("channelId"));
    }

    @Test
    public void aPlanResumesAfterItsStopTime() {
        connect(true);
        PlanDetail plan = plan(1, 60, 2, 90);
        // A stopTime of "1" resumes the plan at its second step, so the belt goes straight to 90
        // and chartIndex is 1.
        plan.setStopTime("1");
        start(5, plan);
        RunFixture.seconds(4);
        assertEquals(90, treadmill.belt());
        assertEquals(1, GVariable.chartIndex);
    }

    @Test
    public void aPlansNextDayStartsFromItsFirstStep() {
        RunFixture.logIn();
        // After a record for channel 101, the first booked plan listed is at day 2.
        RunFixture.call("record", "channelId", "101", "time", "20", "distance", "2500", "calorie", "150");
        PlanDetail day2 = ApiUtil.analysisPlanList(RunFixture.call("listOrderPlan")).get(0).getPlanDetail();
        assertEquals(2, day2.getDay());
        connect(true);
        start(5, day2);
        RunFixture.seconds(4);
        // The new day starts at chartIndex 0, its first step.
        assertEquals(50, treadmill.belt());
        assertEquals(0, GVariable.chartIndex);
    }

    /** Protocol two's end button: held for 1.9 s. */
    private void holdEnd() {
        // Only the down event is sent; two seconds of looper time outlast the hold.
        long now = SystemClock.uptimeMillis();
        run.findViewById(R.id.run_end).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Wait.idle();
    }

    @Test
    public void holdingEndStopsTheBeltAndSendsTheRecordOfWhatTheTreadmillReported() {
        connect(true);
        start(5, plan(30, 100));
        RunFixture.seconds(3 + 90);
        // Under protocol two, a plain tap on the end button does not finish the run; only the hold
        // does.
        run.findViewById(R.id.run_end).performClick();
        assertFalse(run.isFinishing());
        holdEnd();
        assertTrue(run.isFinishing());
        // The last frame written to the treadmill must match this fixed sequence, and the belt
        // then reads 0.
        assertArrayEquals(new byte[]{(byte) 0xA9, (byte) 0xA3, 1, 0, 11}, treadmill.frames.get(treadmill.frames.size() - 1));
        assertEquals(0, treadmill.belt());
        assertEquals("301", lastRecord().getStringExtra("channelId"));
        assertEquals(90, GVariable.runTime);
        // 90 s at 10.0 km/h (belt 100) is 10000 m × 90 / 3600 = 250 m, checked to within half a
        // metre.
        assertEquals(250, GVariable.runDistance, 0.5f);
    }

    @Test
    public void mainActivityUploadsThePlanRunsRecord() {
        RunFixture.logIn();
        connect(true);
        // MainActivity is set up first so that it is present when the record broadcast is sent,
        // and the plan's progress reaches the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.idle();
        RunFixture.stopTicks(); // the test ticks the tasks itself
        PlanDetail single = ApiUtil.analysisPlanList(RunFixture.call("listSinglePlan")).get(0).getPlanDetail();
        start(5, single);
        RunFixture.seconds(3 + 120);
        // runHeat is read before holdEnd because ending the run resets the globals, as the runTime
        // of 0 afterwards shows; dividing by 1000 in integers gives the calorie figure the server
        // should hold.
        int calorie = (int) GVariable.runHeat / 1000;
        holdEnd();
        assertEquals(0, GVariable.runTime);
        // The first booked plan is now the single plan that was run, with stopTime 2 after two
        // minutes of running.
        JSONObject booked = RunFixture.call("listOrderPlan").optJSONArray("listPlan").optJSONObject(0);
        assertEquals(single.getId(), booked.optString("id"));
        JSONObject progress = booked.optJSONObject("playTreadmill");
        assertEquals(2, progress.optInt("stopTime"));
        assertEquals(183, progress.optInt("stopDistance"));
        assertEquals(calorie, progress.optInt("stopCalorie"));
    }

    @Test
    public void protocolOneEndTapAndTreadmillKeysPauseAndResume() {
        connect(false);
        start(0, null);
        RunFixture.seconds(3);
        // Under protocol one, the wanted speed is written straight into GVariable.speed and
        // reaches the belt within two seconds.
        GVariable.speed = 100;
        RunFixture.seconds(2);
        assertEquals(100, treadmill.belt());

        // Here the end tap pauses the run: the belt drops to 0 and run_time stays at 00:00:02
        // while the dialog is open, and cancel restarts the belt at 100.
        run.findViewById(R.id.run_end).performClick();
        Dialog end = ShadowDialog.getLatestDialog();
        RunFixture.seconds(2);
        assertEquals(0, treadmill.belt());
        assertEquals("00:00:02", text(R.id.run_time));
        end.findViewById(R.id.btn_cancle).performClick();
        RunFixture.seconds(1);
        assertEquals(100, treadmill.belt());

        // Treadmill keys change GVariable.runState: key 1 leads to 160 and shows the dialog, and
        // key 2 leads to 64 and dismisses it.
        treadmill.key(1);
        Wait.idle();
        assertEquals(160, GVariable.runState);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        treadmill.key(2);
        Wait.idle();
        assertEquals(64, GVariable.runState);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Confirming the end dialog finishes the free run, and its record has no channelId.
        run.findViewById(R.id.run_end).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(run.isFinishing());
        assertFalse(lastRecord().hasExtra("channelId"));
    }

    @Test
    public void aTreadmillFaultStopsTheRunAndShowsItsCode() {
        connect(true);
        start(0, null);
        RunFixture.seconds(3);
        treadmill.setBelt(100);
        RunFixture.seconds(2);
        // A fault from the treadmill stops the run and the belt, and its code 7 appears in the
        // dialog text; OK resets faultCode to 0 and closes the screen.
        treadmill.fault(7);
        Wait.idle();
        assertFalse(GVariable.isRunning);
        assertEquals(0, treadmill.belt());
        Dialog fault = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) fault.findViewById(R.id.content_lab)).getText().toString().contains("7"));
        fault.findViewById(R.id.btn_ok).performClick();
        assertEquals(0, GVariable.faultCode);
        assertTrue(run.isFinishing());
    }

    @Test
    public void aLostTreadmillEndsTheRunWithItsRecord() {
        connect(true);
        start(5, plan(10, 80));
        RunFixture.seconds(1);
        // A long click on slope_add is under way when the treadmill drops.
        run.findViewById(R.id.slope_add).performLongClick();
        treadmill.drop();
        Wait.idle();
        assertTrue(run.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(run).getResultCode());
        assertEquals("301", lastRecord().getStringExtra("channelId"));
        // After the screen is destroyed, three more seconds must leave the slope where it was and
        // the run stopped, so nothing started by the long click or the run keeps going.
        screen.pause().stop().destroy();
        int slope = GVariable.slope;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(GVariable.isRunning);
        assertEquals(slope, GVariable.slope);
    }

    @Test
    public void theScenesEndDialogClosesWhenTheTreadmillRunsOn() {
        connect(false);
        start(0, null);
        RunFixture.seconds(3);
        // The scene screen is opened over a free run that is already running under protocol one.
        ScenePlayActivity scene = Robolectric.buildActivity(ScenePlayActivity.class,
                new Intent(run, ScenePlayActivity.class)).setup().get();
        scene.findViewById(R.id.run_end).performClick();
        Dialog end = ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        // Key 2 from the treadmill closes the scene's end dialog without any tap on it.
        treadmill.key(2);
        Wait.idle();
        assertFalse(end.isShowing());
    }

    @Test
    public void theSceneRunPlaysItsVideoAndEndsTheRunWithItsPlan() {
        connect(true);
        start(5, plan(10, 80));
        RunFixture.seconds(5);
        run.findViewById(R.id.button_scene).performClick();
        Wait.idle();
        Dialog modes = ShadowDialog.getLatestDialog();
        // The damping mode with the grass option sets GVariable.damping to 3.
        modes.findViewById(R.id.rb_mode_damping).performClick();
        modes.findViewById(R.id.layout_grass).performClick();
        assertEquals(3, GVariable.damping);
        run.findViewById(R.id.button_scene).performClick();
        Wait.idle();
        ListView scenes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.scene_listview);
        // Scene row 1 starts ScenePlayActivity for a result with R.raw.sence_xiashan as its resId,
        // and the scene's video view plays that resource.
        scenes.performItemClick(scenes.getAdapter().getView(1, null, scenes), 1, 1);
        Intent sceneIntent = shadowOf(run).getNextStartedActivityForResult().intent;
        assertEquals(R.raw.sence_xiashan, sceneIntent.getIntExtra("resId", 0));

        ScenePlayActivity scene = Robolectric.buildActivity(ScenePlayActivity.class, sceneIntent).setup().get();
        assertTrue(shadowOf((VideoView) scene.findViewById(R.id.videoview_content)).getVideoURIString()
                .endsWith("/" + R.raw.sence_xiashan));
        RunFixture.seconds(5);
        // Five seconds before the scene opened and five after, less the 3 s countdown, give
        // 00:00:07.
        assertEquals("00:00:07", ((TextView) scene.findViewById(R.id.run_time)).getText().toString());
        scene.findViewById(R.id.run_end).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(scene.isFinishing());
        assertEquals("301", lastRecord().getStringExtra("channelId"));
        // The scene's result is handed back with receiveResult, and a RESULT_OK from the scene
        // finishes the run screen too.
        shadowOf(run).receiveResult(new Intent(run, ScenePlayActivity.class), Activity.RESULT_OK, null);
        assertTrue(run.isFinishing());
    }

    @Test
    public void aFaultInTheSceneLeavesTheNextRunFreeToStart() {
        connect(true);
        start(5, plan(10, 80));
        RunFixture.seconds(4);
        ScenePlayActivity scene = Robolectric.buildActivity(ScenePlayActivity.class,
                new Intent(run, ScenePlayActivity.class)).setup().get();
        // The fault closes the run screen at once, while the scene closes only when its dialog is
        // confirmed.
        treadmill.fault(7);
        Wait.idle();
        assertTrue(run.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(scene.isFinishing());
        // A second run started afterwards gets through its countdown and runs, so the fault left
        // nothing set that blocks it.
        start(5, plan(10, 80));
        RunFixture.seconds(3);
        assertTrue(GVariable.isRunning);
    }
}
