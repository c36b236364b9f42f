// Test stand-in, not app code: a BLE peripheral played over Robolectric's Bluetooth shadows.
package com.zalvavex.phone.run.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * A device at an address, with a name and one GATT service: a notify characteristic and an
 * optional write characteristic. The phone's Bluetooth (LE) is switched on. When the app connects,
 * the device accepts after the call returns and offers its service; each frame the app writes goes
 * to received(). Everything the device does is posted to the main looper, as a real device answers
 * later: tests run it with Wait.idle()/until().
 */
abstract class BleStandIn {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    final String address;
    final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    BleStandIn(String address, String name, UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (writeUuid != null) {
            service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Whether the app holds an open connection to this device. */
    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The link drops: the app gets STATE_DISCONNECTED. */
    public void drop() {
        final BluetoothGatt g = gatt;
        main.post(() -> shadowOf(g).notifyDisconnection(address));
    }

    /** Whether an app scan (BluetoothAdapter.startLeScan) is running. */
    public boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /** One advertisement, with the given AD structures, to every running app scan. */
    void advertise(byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** A notification on the notify characteristic, if the app is connected. */
    void send(final byte[] frame) {
        main.post(() -> {
            if (connected()) {
                notify.setValue(frame);
                app.onCharacteristicChanged(gatt, notify);
            }
        });
    }

    abstract void received(byte[] frame);

    /** Hands the app's callbacks on and catches its writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            main.post(() -> received(frame));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
