package com.zalvavex.phone.run.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.task.CommandTask;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.task.TaskThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The treadmill over BLE, as MainActivity joins it: BluetoothTreadmillService connected to the
 * stand-in, TaskThread ticking CommandTask and RefreshDataTask.
 */
@RunWith(RobolectricTestRunner.class)
public class TreadmillTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Context app = RuntimeEnvironment.getApplication();
    private TreadmillStandIn treadmill;
    private TaskThread ticks;

    @Before
    public void setUp() throws InterruptedException {
        // ticks is still null here, so this clears state that earlier tests may have left, without
        // joining.
        reset();
        // reset sets this back to 0 afterwards; the plan test sets it to 5 instead.
        RefreshDataTask.MODE = 4;
        treadmill = new TreadmillStandIn(MAC);
    }

    /** Stops the ticks and leaves the shared run state as a fresh process has it. */
    @After
    public void reset() throws InterruptedException {
        GVariable.isExit = true;
        if (ticks != null) {
            // isExit makes the tick thread finish, and join waits for it so that no tick runs
            // while the fields below are cleared.
            ticks.join();
        }
        GVariable.isExit = false;
        GVariable.bluetoothLeService = null;
        GVariable.mCommandTask = null;
        GVariable.mRefreshDataTask = null;
        GVariable.isConnected = GVariable.isConnecting = GVariable.isReceiveSpeed = GVariable.isReceiveSlope = false;
        GVariable.isRunning = GVariable.isRuned = GVariable.isOperationCmd = false;
        GVariable.isXieYiTwo = true;
        GVariable.MIN_SPEED = 8;
        GVariable.MAX_SPEED = 180;
        GVariable.MAX_SLOPE = 15;
        GVariable.faultCode = 0;
        RefreshDataTask.clearData();
        RefreshDataTask.MODE = 0;
    }

    /** Binds and connects the service as MainActivity does, then starts the 500 ms ticks. */
    private void connectAndTick() {
        GVariable.bluetoothLeService = Robolectric.setupService(BluetoothTreadmillService.class);
        GVariable.bluetoothLeService.initialize();
        GVariable.bluetoothLeService.connect(MAC);
        GVariable.mCommandTask = new CommandTask();
        GVariable.mRefreshDataTask = new RefreshDataTask(app);
        ticks = new TaskThread(new Handler(Looper.getMainLooper()));
        ticks.start();
    }

    @Test
    public void connectingSetsTheStateAndStartsTheStatusQueries() {
        connectAndTick();
        Wait.until(() -> GVariable.isConnected);
        Wait.until(() -> GVariable.isReceiveSpeed);
        // Protocol two is in force (isXieYiTwo is true from reset), so the first frame written is
        // the limits query. Its checksum is A9^0A^01^00 = A2.
        assertArrayEquals(new byte[]{(byte) 0xA9, 0x0A, 0x01, 0x00, (byte) 0xA2}, treadmill.frames.get(0));
        assertEquals(TreadmillStandIn.MAX, GVariable.MAX_SPEED);
        assertEquals(TreadmillStandIn.MAX_SLOPE, GVariable.MAX_SLOPE);
        // After the limits arrive, the ticks go on to status queries, command A0.
        Wait.until(() -> treadmill.frames.get(treadmill.frames.size() - 1)[1] == (byte) 0xA0);
    }

    @Test
    public void aStatusFrameReachesGVariableAndTheRunFigures() throws InterruptedException {
        GVariable.isRunning = true;
        GVariable.runState = 64;
        connectAndTick();
        Wait.until(() -> GVariable.isReceiveSpeed);
        treadmill.setBelt(150);
        Wait.until(() -> GVariable.speed == 150);
        // Speed is kept in 0.1 km/h, so 150 is shown as "15.0".
        assertEquals("15.0", GVariable.getSpeed());
        GVariable.isExit = true;
        // With the ticks stopped, the manual run below is the only tick between the two readings.
        ticks.join();
        float distance = GVariable.runDistance;
        int time = GVariable.runTime;
        GVariable.mRefreshDataTask.run();
        assertEquals(time + 1, GVariable.runTime);
        // One tick at 15.0 km/h adds one second and 15000 m / 3600 s = 150/36, about 4.17 m.
        assertEquals(150 / 36f, GVariable.runDistance - distance, 0.01f);
    }

    @Test
    public void aPlanSpeedCommandMovesTheBeltAndComesBackInTheNextStatus() {
        GVariable.isRunning = true;
        GVariable.runState = 64;
        PlanStep step = new PlanStep();
        step.setTime(2);
        step.setSpeed(150);
        ArrayList<PlanStep> plan = new ArrayList<>();
        plan.add(step);
        // A plan of one step, at speed 150 for a time of 2.
        RefreshDataTask.setRunList(plan);
        RefreshDataTask.MODE = 5;
        connectAndTick();
        Wait.until(() -> treadmill.belt() == 150);
        int sent = treadmill.frames.size();
        // Two more frames after the belt reaches 150 mean that a status query has gone out since
        // the command. Wait.idle then delivers the treadmill's posted answer.
        Wait.until(() -> treadmill.frames.size() > sent + 1);
        Wait.idle();
        assertEquals(150, GVariable.speed);
    }

    @Test
    public void protocolOneQueriesLimitsAndFollowsTheBeltBothWays() {
        GVariable.isXieYiTwo = false;
        GVariable.isRunning = true;
        // Speed and slope are set before connecting so that the command task writes them to the
        // belt in protocol one.
        GVariable.speed = 150;
        GVariable.slope = 3;
        connectAndTick();
        // Protocol one has separate queries for speed limits and slope limits, and each sets its
        // own flag.
        Wait.until(() -> GVariable.isReceiveSpeed && GVariable.isReceiveSlope);
        assertEquals(TreadmillStandIn.MAX, GVariable.MAX_SPEED);
        assertEquals(TreadmillStandIn.MAX_SLOPE, GVariable.MAX_SLOPE);
        Wait.until(() -> treadmill.belt() == 150 && treadmill.slope() == 3);
        // In protocol one the console speed is reported at once, with no query needed.
        treadmill.setBelt(160);
        Wait.until(() -> GVariable.speed == 160);
    }
}
