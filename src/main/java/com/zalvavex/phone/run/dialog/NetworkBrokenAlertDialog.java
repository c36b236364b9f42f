/*
 * Shows a fixed network-broken layout in the closeDialog style. onCreate inflates and sets the
 * layout, and initView adds no listeners or text, so all content comes from the layout.
 */
package com.zalvavex.phone.run.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalvavex.phone.run.R;

@SuppressLint("InflateParams")
public class NetworkBrokenAlertDialog extends Dialog{
	private boolean isNotice = false;
	
	public NetworkBrokenAlertDialog(Context context) {
		super(context, R.style.closeDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.network_broken_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	
	
	private void initView(){
	}
	
}
