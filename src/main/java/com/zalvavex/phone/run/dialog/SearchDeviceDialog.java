/*
 * Shows a full-screen dialog that runs a Bluetooth LE scan for a treadmill through
 * ScanTreadmillDevice and hands the found address to the caller. onCreate builds the views and the
 * scanner, then starts the scan after a delay. The scanner reports back through searchListener,
 * which either passes the address on and closes the dialog, or swaps the scanning panel for the
 * not-found panel. The scan-again button swaps the panels back and restarts the scan, and onStop
 * stops scanning whenever the dialog goes away.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.ble.ScanTreadmillDevice;
import com.zalvavex.phone.run.util.HLog;

public class SearchDeviceDialog extends Dialog implements View.OnClickListener{
	private final String TAG =  getClass().getSimpleName();
	private Activity activity;
	private LinearLayout layout_scanning;
	private RelativeLayout layout_not_found;
	private TextView button_scan_again;
	/**
	 * Caller's callback; when it is null a found address is dropped, but the dialog still closes.
	 */
	private ScanTreadmillListener scanTreadmillListener;
	private ScanTreadmillDevice scanTreadmillDevice;
	public SearchDeviceDialog(Activity activity,ScanTreadmillListener scanTreadmillListener) {
		super(activity,R.style.activityDialog);
		this.activity = activity;
		this.scanTreadmillListener = scanTreadmillListener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_search_device);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		 ImageView button_back = (ImageView) findViewById(R.id.button_back);
		 button_back.setOnClickListener(this);
		 layout_scanning = (LinearLayout) findViewById(R.id.layout_scanning);
		 layout_not_found = (RelativeLayout) findViewById(R.id.layout_not_found);
		 button_scan_again = (TextView) findViewById(R.id.button_scan_again);
		 button_scan_again.setOnClickListener(this);
		 // Built after the views because its callbacks in searchListener change layout_scanning
		 // and layout_not_found.
		 scanTreadmillDevice = new ScanTreadmillDevice(activity, searchListener);
		 
		 // The first scan is posted to start 500 ms after the views are set up, not run directly
		 // inside onCreate, and only if the dialog is still open by then.
		 button_back.postDelayed(new Runnable(){
			 @Override
			public void run() {
				 if(isShowing()){
					 scanTreadmillDevice.scanLeDevice(true);
				 }
			}
		 }, 500);
		
	}

	@Override
	protected void onStop() {
		// Closing the dialog, by back or after a find, ends the scan.
		scanTreadmillDevice.scanLeDevice(false);
		super.onStop();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				this.cancel();
				break;
			case R.id.button_scan_again:
				// Reverse of scanFaild: hide the not-found panel and show the scanning one before
				// scanning again.
				layout_not_found.setVisibility(View.GONE);
				layout_scanning.setVisibility(View.VISIBLE);
				scanTreadmillDevice.scanLeDevice(true);

		   break;
           default:
			  break;
		}
		
	}
	
	 private ScanTreadmillDevice.SearchListener searchListener = new ScanTreadmillDevice.SearchListener() {
		
		@Override
		public void setAddress(String address) {
			HLog.e(TAG,"setAddress","address："+address);
			// A null address is not passed on, but the dialog closes either way; a found address
			// is upper-cased first, so "ab12" arrives as "AB12".
			if(scanTreadmillListener!=null&&address!=null){
				scanTreadmillListener.complete(address.toUpperCase());
			}
			SearchDeviceDialog.this.cancel();
		}
		
		@Override
		public void scanFaild() {
			HLog.e(TAG,"scanFaild","scanFaild");
			layout_not_found.setVisibility(View.VISIBLE);
			layout_scanning.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Receives the upper-cased address of the device that was found.
	 */
	public interface ScanTreadmillListener{
		  void  complete(String address);
	}
}
