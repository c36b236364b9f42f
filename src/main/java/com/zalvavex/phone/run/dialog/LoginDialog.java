/*
 * Shows a login progress layout whose label can be set at construction or later through
 * setNoticeText. It keeps its own shown flag, so repeated show calls open it only once.
 */
package com.zalvavex.phone.run.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

@SuppressLint("InflateParams")
public class LoginDialog extends Dialog{
	private boolean isShowing = false;
	private String labelStr;
	private TextView notice_lab;
	public LoginDialog(Context context) {
		super(context, R.style.closeDialog);
	}
	
	public LoginDialog(Context context,String labelStr) {
		super(context, R.style.closeDialog);
		this.labelStr = labelStr;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.login_dialog, null);
		setContentView(view);
		notice_lab = (TextView) findViewById(R.id.notice_lab);
		// An empty or missing labelStr keeps the label text from the layout.
		if(!TextUtils.isEmpty(labelStr)){
			notice_lab.setText(labelStr);
		}
	}
	
	public void setNoticeText(String noticetext){
		try {
			// notice_lab exists only after onCreate, so text set before the first show is dropped.
			if(notice_lab!=null){
				notice_lab.setText(noticetext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isShowing(){
		return isShowing;
	}
	
	public void cancel(){
		super.cancel();
		isShowing = false;
	}
	
	public void show(){
		// A second show while the flag is set does nothing; cancel clears the flag.
		if(!isShowing){
			super.show();
			isShowing = true;
		}
	}
	
}
