/*
 * Tests BoundDeviceDialog's first treadmill slot and SearchDeviceDialog's scan against a
 * TreadmillStandIn, using the main looper to time the scan. An empty GVariable.treadmillAddress
 * makes the slot open the search. A found device closes both dialogs and reports its address to
 * the listener, while a timeout shows the not-found layout. With a bound and connected treadmill,
 * the slot disconnects it instead. The session, address and service are static and are reset
 * around each test.
 */
package com.zalvavex.phone.run.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.ble.BluetoothTreadmillService;
import com.zalvavex.phone.run.ble.TreadmillStandIn;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.config.GVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Adding and removing the treadmill: BoundDeviceDialog's first slot and SearchDeviceDialog's scan. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {
    private static final String MAC = "00:11:22:33:44:66";
    private TreadmillStandIn treadmill;
    private Activity activity;

    @Before
    public void setUp() {
        treadmill = new TreadmillStandIn(MAC);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSession session = new UserSession();
        session.setUserId("ble1");
        UserSession.setSession(session);
        // An empty address means no treadmill is bound, so a tap on slot one searches.
        GVariable.treadmillAddress = "";
    }

    @After
    public void tearDown() {
        GVariable.bluetoothLeService = null;
        GVariable.treadmillAddress = "";
        UserSession.setSession(null);
    }

    @Test
    public void slotOneScansFindsTheTreadmillAndClosesBothDialogs() {
        final String[] found = {null};
        BoundDeviceDialog bound = new BoundDeviceDialog(activity, address -> found[0] = address);
        bound.show();
        bound.findViewById(R.id.treadmill_1_state).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search instanceof SearchDeviceDialog);

        // The scan is not running straight after show(); one second of main-looper time starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(treadmill.scanning());
        treadmill.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // The advertised FFF0 service is matched during the scan, and the device's address goes to
        // the bound dialog's listener.
        assertEquals(MAC, found[0]);
        assertFalse(treadmill.scanning());
        assertFalse(search.isShowing());
        assertFalse(bound.isShowing());
    }

    @Test
    public void noTreadmillShowsNotFoundAndScanAgainSearchesAgain() {
        SearchDeviceDialog search = new SearchDeviceDialog(activity, address -> fail());
        search.show();
        // With no advertisement, eleven seconds end the scan and switch to the not-found layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(treadmill.scanning());
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_not_found).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.layout_scanning).getVisibility());

        search.findViewById(R.id.button_scan_again).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_scanning).getVisibility());
        // Scan again starts at once, with no delay as on first show.
        assertTrue(treadmill.scanning());
    }

    @Test
    public void backEndsTheScanWhetherItHasStartedOrNot() {
        SearchDeviceDialog search = new SearchDeviceDialog(activity, address -> fail());
        search.show();
        search.findViewById(R.id.button_back).performClick();
        // Back pressed before the delayed start: a second later the scan has still not begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(treadmill.scanning());

        search = new SearchDeviceDialog(activity, address -> fail());
        search.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(treadmill.scanning());
        // Once the scan is running, onBackPressed stops it at once.
        search.onBackPressed();
        assertFalse(treadmill.scanning());
        // A late advertisement after back must not reach the listener, which would fail().
        treadmill.advertise();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slotOneUnbindsTheTreadmillAndTheNextTapSearches() {
        GVariable.bluetoothLeService = Robolectric.setupService(BluetoothTreadmillService.class);
        GVariable.bluetoothLeService.initialize();
        GVariable.bluetoothLeService.connect(MAC);
        GVariable.treadmillAddress = MAC;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(treadmill.connected());
        BoundDeviceDialog bound = new BoundDeviceDialog(activity, address -> fail());
        bound.show();
        TextView slot = (TextView) bound.findViewById(R.id.treadmill_1_state);
        // With this address bound, the tap disconnects the treadmill rather than searching.
        slot.performClick();
        assertFalse(treadmill.connected());
        assertEquals(activity.getString(R.string.bound), slot.getText().toString());
        // After the unbind, the same slot opens the search dialog.
        slot.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SearchDeviceDialog);
    }
}
