/*
 * A client binds, takes the service from LocalBinder, calls initialize() and then
 * connect(address); connect returns false at once while the adapter is missing. The GATT callback
 * drives the rest: a connection triggers service discovery, and discovery turns on notifications
 * for the scale characteristic. Each non-empty notification is then rebroadcast as it came.
 * mBluetoothGatt is the only connection state: connect and close replace or release it. A
 * disconnect closes the reporting client and clears the field only when that client is still the
 * current one.
 */
package com.zalvavex.phone.run.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalvavex.phone.run.util.HLog;

import java.util.UUID;

/**
 * Bound service holding the GATT connection to a body scale that does not send its weight in its
 * advertisement. Each notification goes out raw as ACTION_DATA_AVAILABLE with EXTRA_DATA;
 * WeightDriverFragment receives the four actions below.
 */
public class BluetoothScaleService extends Service {
    private static final String TAG = BluetoothScaleService.class.getSimpleName();
    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * This is the current client, or null before the first connect, after close, or after its own
     * disconnect.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * The scale's data service and its notify characteristic (FFE0 / FFE1, apart from the treadmill's FFF0).
     */
    public static final UUID UUID_SCALE_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SCALE_CHAR_NX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the scale itself to start sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final static String ACTION_GATT_CONNECTED = "com.zalvavex.bluetooth.scale.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.zalvavex.bluetooth.scale.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zalvavex.bluetooth.scale.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.zalvavex.bluetooth.scale.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.zalvavex.bluetooth.scale.EXTRA_DATA";

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            HLog.i(TAG, "mGattCallback", "status=" + status + "//newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // The connected broadcast goes out before discovery, so whether the scale
                // characteristic exists is known only in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                // The identity check keeps a late disconnect from an older client from clearing a
                // newer connection made by connect.
                if (mBluetoothGatt == gatt) {
                    mBluetoothGatt = null;
                }
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SCALE_SERVICE);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID_SCALE_CHAR_NX);
            // On failure nothing is broadcast, so receivers see ACTION_GATT_CONNECTED without a
            // following ACTION_GATT_SERVICES_DISCOVERED.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                HLog.w(TAG, "onServicesDiscovered", "status=" + status + ", no scale characteristic");
                return;
            }
            // This call only routes notifications to this callback on the phone; the descriptor
            // write below enables them on the scale. Without the descriptor only the local part
            // happens, and the broadcast still goes out.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // A null or zero-length value sends nothing.
            if (data != null && data.length > 0) {
                sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, data));
            }
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothScaleService getService() {
            return BluetoothScaleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The manager is looked up once and kept, while the adapter is read again on every call.
     * Returns false when the device has no Bluetooth adapter, and connect then keeps returning
     * false.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts a direct connection attempt; the outcome arrives as ACTION_GATT_CONNECTED or
     * ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        HLog.w(TAG, "connect", "address=" + address);
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // A malformed address makes getRemoteDevice throw IllegalArgumentException to the caller.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // The old client is closed before the field is overwritten, so only one connection is
        // held.
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * Closing unregisters the client, so no ACTION_GATT_DISCONNECTED broadcast follows a close
     * made here.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
}
