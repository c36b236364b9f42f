package com.zalvavex.phone.run.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.BleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTreadmillServiceTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private static UUID uuid(int n) {
        // Puts a 16-bit id into the Bluetooth base UUID; for example, uuid(0xFFF0) gives
        // 0000fff0-0000-1000-8000-00805f9b34fb, and 0x2902 gives the standard Client
        // Characteristic Configuration descriptor.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }

    @Test
    public void notificationsReachCheckCommandAndRepliesGoOut() {
        // as MainActivity does once bound
        BluetoothTreadmillService service = Robolectric.setupService(BluetoothTreadmillService.class);
        GVariable.bluetoothLeService = service;
        // GVariable is static, so a value left over from an earlier test is cleared before the
        // connect.
        GVariable.isConnected = false;
        assertTrue(service.initialize());
        service.connect(ADDRESS);
        assertTrue(GVariable.isConnecting);

        BluetoothGattService treadmill = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(0xFFF1),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        treadmill.addCharacteristic(notify);
        treadmill.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xFFF2),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        // connect() has created a BluetoothGatt on the shadow device; the first one is the
        // service's connection.
        BluetoothGatt gatt = shadowDevice.getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service is made discoverable before the link comes up, so discovery after the
        // connect finds FFF0 with its FFF1 and FFF2 characteristics.
        shadowGatt.addDiscoverableService(treadmill);

        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The simulated change reaches the service's own callback, which sets isConnected and
        // clears isConnecting.
        assertTrue(GVariable.isConnected);
        assertFalse(GVariable.isConnecting);

        // the treadmill's device information (protocol two): min 1.0, max 16.0 km/h, max slope 12
        notify.setValue(new byte[]{(byte) 0xA9, 0x0A, 0x04, 10, (byte) 160, 0, 12, 0x01});
        // the stack hands a notification to the connection's callback
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
        // The speed byte is (byte) 160, which is -96 as a signed byte, so 160 here shows that the
        // service reads it unsigned.
        assertEquals(160, GVariable.MAX_SPEED);
        assertEquals(12, GVariable.MAX_SLOPE);
        // The last byte is the XOR of the four before it: A9^8E=27, 27^01=26, 26^0A=2C. The
        // incoming frame checks the same way, ending in 01.
        assertArrayEquals(new byte[]{(byte) 0xA9, (byte) 0x8E, 0x01, 0x0A, 0x2C}, shadowGatt.getLatestWrittenBytes());

        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(GVariable.isConnected);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The first broadcast sent is the connected action, and the disconnect is the last.
        assertEquals(BleUtil.ACTION_TREADMILL_CONNECTED, sent.get(0).getAction());
        assertEquals("com.zalvavex.bluetooth.run.ACTION_GATT_DISCONNECTED", sent.get(sent.size() - 1).getAction());
    }
}
