package com.zalvavex.phone.run.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvavex.phone.run.util.HLog;

import java.util.UUID;

/**
 * BLE scan for a treadmill, i.e. a device that advertises the treadmill service. The first hit
 * stops the scan and goes to SearchListener.setAddress; when SCAN_PERIOD passes without one, the
 * scan stops and scanFaild is called. Both calls come on the main thread.
 */
public class ScanTreadmillDevice {
	private static final String TAG = ScanTreadmillDevice.class.getSimpleName();
	private static final long SCAN_PERIOD = 10000;
	private final BluetoothAdapter mBluetoothAdapter;
	private final SearchListener mSearchListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mScanning = false;

	public ScanTreadmillDevice(Activity activity, SearchListener searchListener) {
		mBluetoothAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mSearchListener = searchListener;
	}

	public void scanLeDevice(boolean enable) {
		mHandler.removeCallbacks(mTimeout);
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mScanning = enable;
		if (enable) {
			mHandler.postDelayed(mTimeout, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(new UUID[]{BluetoothTreadmillService.UUID_TREADMILL_SERVICE}, mLeScanCallback);
		}
	}

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
			mSearchListener.scanFaild();
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mScanning) {
						return;
					}
					HLog.i(TAG, "onLeScan", "address=" + device.getAddress());
					scanLeDevice(false);
					mSearchListener.setAddress(device.getAddress());
				}
			});
		}
	};

	public interface SearchListener {
		void setAddress(String address);

		void scanFaild();
	}
}
