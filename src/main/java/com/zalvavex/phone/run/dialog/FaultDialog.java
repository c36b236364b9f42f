/*
 * The constructor stores the code and listener and turns off cancelling. onCreate builds the
 * message from the fault_code format string with the integer code, followed by the fault_tips
 * text. It then wires the OK button to onClick.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

/**
 * Shows the fault code the treadmill reported; it cannot be cancelled, only confirmed with OK,
 * which closes it and calls ok().
 */
public class FaultDialog extends Dialog implements View.OnClickListener {
	private int faultCode;
	private ClickListener listener;

	public FaultDialog(Activity activity, int faultCode, ClickListener listener) {
		super(activity, R.style.uncloseDialog);
		this.faultCode = faultCode;
		this.listener = listener;
		// With cancelling off, the back key does not close the dialog, so only OK does.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.fault_dialog, null));
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(getContext().getString(R.string.fault_code, faultCode) + "\n"
				+ getContext().getString(R.string.fault_tips));
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before ok() is called, so it is already gone when the listener
		// runs; a null listener just closes it.
		dismiss();
		if (listener != null) {
			listener.ok();
		}
	}

	public interface ClickListener {
		void ok();
	}
}
