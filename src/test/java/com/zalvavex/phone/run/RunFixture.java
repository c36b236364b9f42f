package com.zalvavex.phone.run;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;
import com.zalvavex.phone.run.ble.BluetoothTreadmillService;
import com.zalvavex.phone.run.ble.TreadmillStandIn;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.task.CommandTask;
import com.zalvavex.phone.run.task.RefreshDataTask;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import okhttp3.Call;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the run screens: a fresh user on the stub server, and MainActivity's part in a
 * run (the treadmill service bound to the stand-in, CommandTask and RefreshDataTask ticked as
 * TaskThread ticks them, their results broadcast as RUN_BASE_DATA / RUN_END).
 */
public class RunFixture {
    public static final String MAC = "00:11:22:33:44:66";

    /**
     * The process-wide run state back to a launch's, protocol two; no TaskThread runs (isExit): the
     * test ticks the tasks itself.
     */
    public static void reset() {
        stopTicks();
        GVariable.isConnected = GVariable.isConnecting = GVariable.isReceiveSpeed = GVariable.isReceiveSlope = false;
        GVariable.isRunning = GVariable.isRuned = GVariable.isCounting = GVariable.isOperationCmd = false;
        GVariable.isInPlay = GVariable.isInScene = GVariable.cmdStartStop = false;
        GVariable.isXieYiTwo = true;
        GVariable.MIN_SPEED = 8;
        GVariable.MAX_SPEED = 180;
        GVariable.MAX_SLOPE = 15;
        GVariable.faultCode = GVariable.heartRate = 0;
        GVariable.treadmillAddress = "";
        GVariable.bluetoothLeService = null;
        GVariable.mCommandTask = null;
        GVariable.mRefreshDataTask = null;
        RefreshDataTask.MODE = 0;
        RefreshDataTask.clearData();
    }

    /** After a test: the launch's state again, TaskThread free to run, for the tests that follow. */
    public static void release() {
        reset();
        GVariable.isExit = false;
    }

    /** Ends MainActivity's TaskThread (an earlier test's too) and keeps it from running again. */
    public static void stopTicks() {
        GVariable.isExit = true;
        try {
            if (GVariable.mTaskThread != null) {
                GVariable.mTaskThread.join();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a new phone account and keeps its session, as RegisterActivity does. */
    public static JSONObject logIn() {
        String mobile = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
        JSONObject me = call("register", "mobile", mobile, "password", "Run12345");
        ApiUtil.parserUserInfo(me, mobile);
        return me;
    }

    /** One request of the app's kind (base params, the session's token) and its result. */
    public static JSONObject call(String method, String... params) {
        final Context app = RuntimeEnvironment.getApplication();
        final JSONObject[] result = new JSONObject[1];
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.addParams("method", method);
        if (com.zalvavex.phone.run.bean.UserSession.getSession() != null) {
            builder.addParams("msgToken", com.zalvavex.phone.run.bean.UserSession.getSession().getHkToken());
        }
        for (int i = 0; i < params.length; i += 2) {
            builder.addParams(params[i], params[i + 1]);
        }
        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                result[0] = ApiUtil.getJSON(app, response);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                throw new AssertionError(e);
            }
        });
        Wait.idle();
        return result[0];
    }

    /** A treadmill at MAC, the service connected to it and the limits read, as MainActivity does. */
    public static TreadmillStandIn connectTreadmill() {
        final Context app = RuntimeEnvironment.getApplication();
        TreadmillStandIn treadmill = new TreadmillStandIn(MAC);
        GVariable.bluetoothLeService = Robolectric.setupService(BluetoothTreadmillService.class);
        GVariable.bluetoothLeService.initialize();
        GVariable.bluetoothLeService.connect(MAC);
        GVariable.mCommandTask = new CommandTask();
        GVariable.mRefreshDataTask = new RefreshDataTask(app);
        GVariable.mRefreshDataTask.setUpdateData(new RefreshDataTask.UpdateData() {
            public void baseData() {
                app.sendBroadcast(new Intent("com.zalvavex.phone.run.run.base.data"));
            }

            public void runEnd() {
                app.sendBroadcast(new Intent("com.zalvavex.phone.run.run.end"));
            }

            public void taskPeriod() {
            }

            public void addOil() {
            }
        });
        Wait.until(() -> GVariable.isConnected);
        while (!GVariable.isReceiveSpeed) {
            seconds(1);
        }
        return treadmill;
    }

    /** n seconds of TaskThread's ticks (speed(), then run() and slope(), each answered) and of the screens' clock. */
    public static void seconds(int n) {
        for (int i = 0; i < n; i++) {
            GVariable.mCommandTask.speed();
            Wait.idle();
            GVariable.mRefreshDataTask.run();
            GVariable.mCommandTask.slope();
            Wait.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
