/*
 * Shows a loading layout with an optional notice text and keeps its own shown flag, set by show
 * and cleared by cancel.
 */
package com.zalvavex.phone.run.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

@SuppressLint("InflateParams")
public class LoadingDialog extends Dialog{
	/**
	 * Answers isShowing; only the show and cancel overrides here change it.
	 */
	private boolean isShowing = false;
	private String notice_text;
	
	public LoadingDialog(Context context) {
		super(context, R.style.closeDialog);
	}
	
	public LoadingDialog(Context context,String notice_text) {
		super(context, R.style.closeDialog);
		this.notice_text = notice_text;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.loading_dialog, null);
		setContentView(view);
		
		TextView notice_lab = (TextView) view.findViewById(R.id.notice_lab);
		// With the one-argument constructor notice_text is null, and that null is passed to
		// setText.
		notice_lab.setText(notice_text);
	}
	
	public boolean isShowing(){
		return isShowing;
	}
	
	public void cancel(){
		super.cancel();
		isShowing = false;
	}
	
	public void show(){
		super.show();
		isShowing = true;
	}
	
}
