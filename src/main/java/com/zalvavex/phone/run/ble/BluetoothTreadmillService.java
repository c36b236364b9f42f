/*
 * connect() validates the address, closes any old client, sets GVariable.isConnecting and opens a
 * new GATT client. The callback then discovers services. Once both treadmill characteristics
 * exist, it enables notifications, keeps the write characteristic and announces readiness with
 * BleUtil.ACTION_TREADMILL_CONNECTED. Other code reads the GVariable connection flags, which this
 * service sets on ready and on disconnect. mWriteCharacteristic also gates WriteValue: it is set
 * only on a successful discovery and cleared by every close.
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

import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.BleUtil;
import com.zalvavex.phone.run.util.HLog;

import java.util.UUID;

/**
 * Bound service holding the GATT connection to the treadmill (GVariable.bluetoothLeService). Every
 * notification goes to BleUtil.checkCommand; writes come from CommandTask, RefreshDataTask, BleUtil
 * and RunningActivity through WriteValue.
 *
 * The treadmill is a common BLE serial module: service 0xFFF0, notify characteristic 0xFFF1, write
 * characteristic 0xFFF2, notifications enabled through the 0x2902 descriptor.
 */
public class BluetoothTreadmillService extends Service {
    private static final String TAG = BluetoothTreadmillService.class.getSimpleName();
    public static final UUID UUID_TREADMILL_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_ISSC_CHAR_NX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_ISSC_CHAR_TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Only the disconnect action lives here; the connected broadcast uses BleUtil's action.
     */
    public final static String ACTION_GATT_DISCONNECTED = "com.zalvavex.bluetooth.run.ACTION_GATT_DISCONNECTED";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            HLog.i(TAG, "mGattCallback", "status=" + status + "//newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Nothing is broadcast yet, because the treadmill counts as connected only after
                // discovery succeeds.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // close() drops the client and the write characteristic, so WriteValue calls after
                // this log and return.
                close();
                // All four flags drop to false together before the broadcast, so receivers already
                // see the cleared state.
                GVariable.isConnected = false;
                GVariable.isConnecting = false;
                GVariable.isReceiveSpeed = false;
                GVariable.isReceiveSlope = false;
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_TREADMILL_SERVICE);
            // On failure no broadcast goes out, the link stays open and isConnected stays false.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(UUID_ISSC_CHAR_NX) == null || service.getCharacteristic(UUID_ISSC_CHAR_TX) == null) {
                HLog.w(TAG, "onServicesDiscovered", "no treadmill service, status=" + status);
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(UUID_ISSC_CHAR_NX);
            // This enables delivery to onCharacteristicChanged on the phone; the 0x2902 descriptor
            // write below enables sending on the treadmill.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // The write characteristic is saved last, after the notify setup has been issued; from
            // here on WriteValue sends.
            mWriteCharacteristic = service.getCharacteristic(UUID_ISSC_CHAR_TX);
            // CommandTask sends the device query only while isConnected; the reply sets the limits.
            GVariable.isConnected = true;
            GVariable.isConnecting = false;
            // The flags are set before this broadcast so receivers read isConnected as true.
            sendBroadcast(new Intent(BleUtil.ACTION_TREADMILL_CONNECTED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This runs on the GATT callback thread, not the main thread, and passes the raw
            // notification bytes.
            BleUtil.checkCommand(BluetoothTreadmillService.this, characteristic.getValue());
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothTreadmillService getService() {
            return BluetoothTreadmillService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // close() here leaves the GVariable flags as they are and sends no disconnect broadcast.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter; connect then keeps returning false.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts a direct connection attempt; isConnecting stays true until the treadmill is ready or
     * the link drops.
     */
    public boolean connect(final String address) {
        HLog.w(TAG, "connect", "address=" + address);
        // checkBluetoothAddress rejects null and any address not in upper-case colon form:
        // "00:11:22:AA:BB:CC" passes, while "00:11:22:aa:bb:cc" fails.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        close();
        // The flag is set before connectGatt, so it is already true if the callback runs at once.
        GVariable.isConnecting = true;
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mWriteCharacteristic = null;
    }

    /**
     * Does nothing until the write characteristic has been found.
     */
    public void WriteValue(byte[] buffer) {
        // The local copies keep a close() on another thread from nulling the fields between the
        // check and the write.
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        BluetoothGatt gatt = mBluetoothGatt;
        if (characteristic == null || gatt == null) {
            HLog.w(TAG, "WriteValue", "not connected");
            return;
        }
        // A write without response is used when the characteristic allows one, otherwise an
        // acknowledged write. For example, properties 0x0C include PROPERTY_WRITE_NO_RESPONSE
        // (0x04), so WRITE_TYPE_NO_RESPONSE is chosen.
        characteristic.setWriteType((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(buffer);
        gatt.writeCharacteristic(characteristic);
    }
}
