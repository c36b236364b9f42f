/*
 * Runs BluetoothScaleService against a ScaleStandIn and records every broadcast it sends through a
 * receiver that has the weight fragment's four actions. A connect yields the connected and
 * services-discovered broadcasts. A notification from the scale yields a data broadcast that
 * DataUtil decodes, and a dropped link yields a disconnect broadcast. The device answers on the
 * main looper, so each step waits with Wait.until for the next broadcast.
 */
package com.zalvavex.phone.run.ble;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.util.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The scale over GATT: BluetoothScaleService bound and connected as WeightDriverFragment does it,
 * its broadcasts caught by a receiver with the fragment's filter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {

    @Test
    public void aScaleFrameGivesTheWeightTheWeightScreenGetsAndADisconnectIsBroadcast() {
        ScaleStandIn scale = new ScaleStandIn("0C:AE:7D:10:20:30");
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BluetoothScaleService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothScaleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothScaleService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothScaleService.ACTION_DATA_AVAILABLE);
        // The receiver is registered before the service starts so that the first broadcast is not
        // missed.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        BluetoothScaleService service = Robolectric.setupService(BluetoothScaleService.class);
        service.initialize();
        service.connect(scale.address);
        // Two broadcasts are expected: the connection and then, at index 1, the service discovery.
        Wait.until(() -> got.size() == 2);
        assertEquals(BluetoothScaleService.ACTION_GATT_SERVICES_DISCOVERED, got.get(1).getAction());

        // 70.5 kg is sent as raw round(70.5*20) = 1410 (0x05 0x82), with 80 as the battery byte.
        scale.send(70.5f, 80);
        Wait.until(() -> got.size() == 3);
        byte[] data = got.get(2).getByteArrayExtra(BluetoothScaleService.EXTRA_DATA);
        // 1410 / 20 = 70.5, read back from the broadcast's EXTRA_DATA bytes.
        assertEquals(70.5f, DataUtil.getWeight(data), 0.001f);
        assertEquals(80, DataUtil.getBattery(data));

        scale.drop();
        Wait.until(() -> got.size() == 4);
        assertEquals(BluetoothScaleService.ACTION_GATT_DISCONNECTED, got.get(3).getAction());
    }
}
