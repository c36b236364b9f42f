/*
 * Bound Android service that keeps one GATT connection to a Bluetooth LE heart-rate device and
 * relays its events to the rest of the app as broadcasts. Clients bind through LocalBinder, call
 * initialize() to get the adapter, then connect(address). Once the link is up, the GATT callback
 * starts service discovery, and findService() picks the measurement characteristic (turning on its
 * notifications) and a write characteristic inside the heart-rate service. Incoming values are
 * rebroadcast as ACTION_DATA_AVAILABLE with the raw bytes in EXTRA_DATA. mBluetoothGatt is the
 * shared connection state: connect() replaces it, the disconnect callback, close() and unbind set
 * it to null, and most operations return quietly while it is null.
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

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleHeartRateService extends Service {
    private static final String TAG = BleHeartRateService.class.getSimpleName();
    /**
     * The same binder is returned to every client, and getService() hands back this instance
     * directly, so clients call its public methods in-process.
     */
    private final IBinder       mBinder = new LocalBinder();
    private BluetoothManager    mBluetoothManager;
    private BluetoothAdapter    mBluetoothAdapter;
    private BluetoothGatt       mBluetoothGatt;
    /**
     * Set by findService; while still null, WriteValue only logs and returns. Neither field is
     * cleared when the connection closes.
     */
    public BluetoothGattCharacteristic mWriteCharacteristic;
    public BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Standard 16-bit Bluetooth ids expanded on the Bluetooth base UUID: the Heart Rate service,
     * the Heart Rate Measurement characteristic and the Client Characteristic Configuration
     * descriptor. The TX id is only looked for inside the heart-rate service.
     */
    private static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_ISSC_CHAR_TX       = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"); //mWriteCharacteristic
    private static final UUID UUID_ISSC_CHAR_NX       = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"); //mNotifyCharacteristic
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Last value reported by onReadRemoteRssi; it stays 0 until the first RSSI read completes.
     */
    private int      ble_rssi = 0;
    /**
     * Receivers must register for these exact action strings; data broadcasts carry their bytes
     * under EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED           = "com.zalvavex.bluetooth.heartrate.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.zalvavex.bluetooth.heartrate.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zalvavex.bluetooth.heartrate.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE           = "com.zalvavex.bluetooth.heartrate.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA                      = "com.zalvavex.bluetooth.heartrate.EXTRA_DATA";

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
          HLog.i(TAG,"mGattCallback","status="+status+"//newState="+newState);
          String intentAction;
          // Discovery is started before the connected broadcast; its result arrives later in
          // onServicesDiscovered. States other than connected and disconnected are ignored.
          if (newState == BluetoothProfile.STATE_CONNECTED) {
              intentAction = ACTION_GATT_CONNECTED;
              HLog.i(TAG,"mGattCallback", "discoverServices="+gatt.discoverServices());
              broadcastUpdate(intentAction);
          } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
              // The GATT handle is closed and dropped on disconnect, so later calls are ignored
              // until connect() opens a new one.
              intentAction = ACTION_GATT_DISCONNECTED;
              gatt.close();
              mBluetoothGatt = null;
              HLog.i(TAG,"mGattCallback", "Disconnected from GATT server.");
              broadcastUpdate(intentAction);
          }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
          HLog.w(TAG, "onServicesDiscovered", "status=" + status);
          // Only a successful discovery leads to findService; on failure the callback just logs,
          // and only when the device reports no cached UUIDs.
          if(status == BluetoothGatt.GATT_SUCCESS){
              findService();
          }else if (gatt.getDevice().getUuids()==null){
              HLog.w(TAG,"onServicesDiscovered","mBluetoothGatt.getDevice().getUuids() == null");
          }
      }
      @Override
      public void onCharacteristicRead(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic, int status) {
          HLog.w(TAG, "onCharacteristicRead", "characteristic=" + Arrays.toString(characteristic.getValue()));
          // Broadcasts whatever value the characteristic holds, whatever the status.
          broadcastData(ACTION_DATA_AVAILABLE, characteristic);
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic) {
          // Heart-rate notifications enabled in findService arrive here, so each new measurement
          // becomes one ACTION_DATA_AVAILABLE broadcast.
          broadcastData(ACTION_DATA_AVAILABLE, characteristic);
      }
      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic, int status) {
          HLog.i(TAG,"onCharacteristicWrite", "characteristic= " + Arrays.toString(characteristic.getValue()));

      }
      @Override
      public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status){
          HLog.e(TAG, "onDescriptorRead", "onDescriptorRead");
      }
      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status){
          HLog.e(TAG,"onDescriptorWrite","onDescriptorWrite");
      }
      @Override
      public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
          //Update Signal Strength Indicator
          ble_rssi = rssi;
          HLog.i(TAG,"onReadRemoteRssi", "ble_rssi=" + ble_rssi);
      }
      @Override
      public void onReliableWriteCompleted(BluetoothGatt gatt, int status){
          HLog.e(TAG,"onReliableWriteCompleted", "status="+status);
      }
    };
    /**
     * Chooses write-without-response when the characteristic supports it and falls back to an
     * acknowledged write. For example, properties that include PROPERTY_WRITE_NO_RESPONSE get
     * WRITE_TYPE_NO_RESPONSE, while write-only properties get WRITE_TYPE_DEFAULT. The write itself
     * completes asynchronously in onCharacteristicWrite.
     */
    public void WriteValue( byte[] buffer) {
        BluetoothGattCharacteristic mCharacteristic = mWriteCharacteristic;
        if(mCharacteristic==null){
            HLog.w(TAG,"WriteValue", "mWriteCharacteristic == null");
            return;
        }

        if (mBluetoothGatt == null) {
            HLog.w(TAG,"WriteValue","mBluetoothGatt == null");
            return;
        }
        int charaProp = mCharacteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        mCharacteristic.setValue(buffer);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Reads the services cached by the last discovery, so it only finds something after
     * onServicesDiscovered succeeded. Only the heart-rate service's characteristics are examined.
     */
    public void findService(){
        if (mBluetoothGatt == null) { HLog.d(TAG,"findService","mBluetoothGatt==null");return;}
        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
        for (int i = 0; i < gattServices.size(); i++) {
            BluetoothGattService gattService = gattServices.get(i);
            HLog.d(TAG, "findService", "gattService.getUuid()=" + gattService.getUuid());

            if (UUID_HEART_RATE_SERVICE.equals(gattService.getUuid())) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (int j = 0; j <  gattCharacteristics.size(); j++) {
                    BluetoothGattCharacteristic gattCharacteristic =  gattCharacteristics.get(j);
                    final int charaProp = gattCharacteristic.getProperties();
                    // Two steps are needed: setCharacteristicNotification only enables local
                    // delivery, and writing ENABLE_NOTIFICATION_VALUE to the configuration
                    // descriptor asks the device to start sending.
                    if (UUID_ISSC_CHAR_NX.equals(gattCharacteristic.getUuid())){
                        HLog.i(TAG, "findService", "UUID_ISSC_CHAR_NX=" + gattCharacteristic.getUuid().toString());
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            // Enable heart rate notifications on the device
                            mNotifyCharacteristic = gattCharacteristic;
                            mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(descriptor);
                        }
                    } else if( UUID_ISSC_CHAR_TX.equals(gattCharacteristic.getUuid())) {
                        // A characteristic with either write property is accepted.
                        // ACTION_GATT_SERVICES_DISCOVERED is broadcast only here, so a device
                        // without this characteristic never sends that broadcast, even if
                        // notifications were set up.
                        if(((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) ||
                                ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)){
                            HLog.i(TAG, "findService", " UUID_ISSC_CHAR_TX=" + gattCharacteristic.getUuid().toString());
                            mWriteCharacteristic = gattCharacteristic;
                            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                        }
                    }
                }
            }
        }
    }
    /**
     * Sends an Intent with no extras; only the action tells receivers what happened.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    public int getRSSI()
    {
        return ble_rssi;
    }
    /**
     * Asynchronous: getRSSI() only reflects the new reading after onReadRemoteRssi fires.
     */
    public void update_rssi()
    {
        if (mBluetoothGatt!=null)
        {
            mBluetoothGatt.readRemoteRssi();
        }

    }
    /**
     * Null or empty values are dropped without a broadcast, so receivers always get at least one
     * byte in EXTRA_DATA.
     */
    private void broadcastData(final String action,
                               final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, data);
            sendBroadcast(intent);
        }
    }

    public class LocalBinder extends Binder {
        public BleHeartRateService getService() {
            return BleHeartRateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Release the GATT connection when the client unbinds from the service.
        close();
        // The superclass returns false, so onRebind is not requested when a client binds again.
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect(), which returns false while the adapter is null. The manager is
     * cached across calls, while the adapter is fetched again each time.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                HLog.e(TAG," initialize()", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            HLog.e(TAG," initialize()", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }
    /**
     * Closes any existing connection first, so the service holds at most one GATT handle. With
     * autoConnect false it makes a direct attempt. A true result only means the attempt was
     * issued; the outcome arrives as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public boolean connect(final String address) {
        HLog.w(TAG,"connect","address=" + address);
        if (mBluetoothAdapter == null || address == null) {
            HLog.w(TAG,"connect", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            HLog.w(TAG,"connect", "Device not found.  Unable to connect.");
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        HLog.w(TAG,"connect"," device.getBondState()="+device.getBondState());
        return true;
    }
    /**
     * Only requests the disconnect; the handle is closed and dropped later, in the
     * STATE_DISCONNECTED callback.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            HLog.w(TAG, "disconnect()", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }
    /**
     * Releases the handle at once; after close the callback stops firing, so no disconnected
     * broadcast follows.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
    /**
     * The value comes back through onCharacteristicRead as an ACTION_DATA_AVAILABLE broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            HLog.w(TAG,"readCharacteristic", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }
    /**
     * Only toggles local delivery; unlike findService, it does not write the configuration
     * descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            HLog.w(TAG,"setCharacteristicNotification", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
    /**
     * Returns null while no connection handle exists; the list is only filled after service
     * discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }
}
