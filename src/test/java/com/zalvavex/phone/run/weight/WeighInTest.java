/*
 * Runs the weigh-in tab against a ScaleStandIn and Backend. open() logs in a user 170 cm tall,
 * hosts the tab and waits for the scan, and close() stops the scan and destroys the host. The
 * tests feed readings by advertisement or over a connection and check the shown weight and BMI,
 * how many weigh-ins are stored and which screens the tab opens. They also cover reconnecting
 * after drops, a failed request after leaving and a kept target weight.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.HealthyReportActivity;
import com.zalvavex.phone.run.activity.MenuWeightHistoryActivity;
import com.zalvavex.phone.run.ble.BluetoothScaleService;
import com.zalvavex.phone.run.ble.ScaleStandIn;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.fragment.WeightDriverFragment;
import com.zalvavex.phone.run.net.Urls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WeighInTest {

    private ScaleStandIn scale;
    private ActivityController<FragmentActivity> host;
    private WeightDriverFragment tab;

    /** The weigh-in tab as MainActivity shows it: Bluetooth on, page 0 selected. */
    @Before
    public void open() {
        Backend.login("height", "170");
        scale = new ScaleStandIn("0C:AE:7D:10:20:30");
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        tab = new WeightDriverFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // Static flags shared by every test in the process; close puts isInDriver back.
        GVariable.bluetooth_status = true;
        GVariable.isInDriver = true;
        tab.scanBLE(true);
        tab.updateUI();
        Wait.idle();
        // Readings are fed only after the scale reports a scan running.
        Wait.until(scale::scanning);
    }

    @After
    public void close() {
        tab.scanBLE(false);
        GVariable.isInDriver = false;
        host.pause().stop().destroy(); // ends the tab's threads
    }

    private String text(int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    private void weigh(float kg, int readings) {
        for (int i = 0; i < readings; i++) {
            scale.advertise(kg, 80);
            // Idling after each reading lets the tab handle it before the next one arrives.
            Wait.idle();
        }
    }

    private static int stored() {
        // Counts the user's stored weigh-ins as the length of the listRecordWeight array.
        return Backend.call("listRecordWeight").optJSONArray("listRecordWeight").length();
    }

    @Test
    public void aSteadyWeightIsShownWithItsBmiAndStoredOncePerWeighIn() {
        weigh(70.5f, 30);
        assertEquals("70.5", text(R.id.go_cur_weight));
        // 70.5 kg at 1.70 m: 70.5 / 2.89 = 24.39, shown as 24.4.
        assertEquals("BMI:24.4", text(R.id.go_cur_bmi));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.battery).getVisibility());
        // Thirty equal readings still store a single weigh-in.
        assertEquals(1, stored());
        ListView history = (ListView) tab.getView().findViewById(R.id.weight_listview);
        assertEquals(1, history.getAdapter().getCount());
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("70.5kg", ((TextView) row.findViewById(R.id.weight)).getText().toString());
        // a row opens its report, the trend button the history
        history.performItemClick(row, 0, 0);
        Intent report = Shadows.shadowOf(host.get()).getNextStartedActivity();
        assertEquals(HealthyReportActivity.class.getName(), report.getComponent().getClassName());
        // The row's "id" extra is the id of the first stored weight record.
        assertEquals(Backend.call("listRecordWeight").optJSONArray("listRecordWeight").optJSONObject(0).optString("id"),
                report.getStringExtra("id"));
        tab.getView().findViewById(R.id.weight_analyze).performClick();
        assertEquals(MenuWeightHistoryActivity.class.getName(),
                Shadows.shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());

        // off the scale and on again: a second weigh-in
        weigh(0, 12);
        // Zero readings show as 0.0 and end the weigh-in, so the next run of 70.5 readings stores
        // a second record.
        assertEquals("0.0", text(R.id.go_cur_weight));
        weigh(70.5f, 12);
        assertEquals(2, stored());
    }

    @Test
    public void onlyTheLastTenReadingsEqualAndAboveZeroMakeAStableWeight() {
        // Twelve readings alternating 70.0 and 70.5, so no ten in a row are equal.
        for (int i = 0; i < 12; i++) {
            weigh(i % 2 == 0 ? 70.0f : 70.5f, 1);
        }
        // Twelve zeros are equal but not above zero, so nothing is stored yet.
        weigh(0, 12);
        weigh(68.0f, 9);
        // Nine readings of 68.0 are one short of ten; the tenth stores the weigh-in.
        assertEquals(0, stored());
        weigh(68.0f, 1);
        assertEquals(1, stored());
    }

    @Test
    public void aScaleThatAdvertisesNoWeightIsReadOverItsConnection() {
        BluetoothScaleService service = Robolectric.setupService(BluetoothScaleService.class);
        // Makes bindService to the scale service hand the app this service's binder.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothScaleService.class), service.onBind(null));
        // An advertisement without a weight makes the tab connect.
        scale.advertise();
        Wait.until(scale::connected);
        scale.send(82.4f, 55);
        Wait.idle();
        assertEquals("82.4", text(R.id.go_cur_weight));
        assertFalse(scale.scanning());
        // leaving the tab lets the service go
        leave();
        assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aScaleThatDropsBeforeSendingIsConnectedAgainEachTimeItIsFound() {
        BluetoothScaleService service = Robolectric.setupService(BluetoothScaleService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothScaleService.class), service.onBind(null));
        // Three rounds: after each drop a new advertisement must lead to a new connection.
        for (int i = 0; i < 3; i++) {
            scale.advertise();
            Wait.until(scale::connected);
            scale.drop();
            Wait.until(() -> !scale.connected());
        }
    }

    @Test
    public void aWeighInWhoseRequestFailsAfterTheTabIsLeftIsDropped() throws IOException {
        String address = Urls.address;
        try {
            try (ServerSocket silent = new ServerSocket(0)) { // takes the request and answers none
                Urls.address = "http://127.0.0.1:" + silent.getLocalPort() + "/app.do?";
                for (int i = 0; i < 11; i++) { // a steady weight: one weigh-in sent
                    scale.advertise(70.5f, 80);
                }
                // The tab is removed while the request hangs, so its failure arrives after the tab
                // is gone.
                leave();
            } // closing it fails the request
            // Runs the failure; the test passes if handling it without the tab throws nothing.
            Wait.idle();
        } finally {
            // Urls.address is static, so it is restored for the tests that follow.
            Urls.address = address;
        }
    }

    private void leave() {
        // commitNow removes the tab at once rather than on a later pass of the main thread.
        host.get().getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
    }

    @Test
    public void aTargetWeightIsSetAndKeptAfterLeavingTheTab() {
        tab.getView().findViewById(R.id.layout_mbtz).performClick();
        View picker = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // OK keeps the picker's preset value, which the test expects as 60.0kg.
        picker.findViewById(R.id.btnOK).performClick();
        Wait.idle();
        assertEquals("60.0kg", text(R.id.go_target_weight));
        // Pausing and resuming the host must not reset the target.
        host.pause().resume();
        assertEquals("60.0kg", text(R.id.go_target_weight));
    }
}
