/*
 * Shows a one-button message dialog. The title, body and button label given to the constructor are
 * only stored there; initView writes them into the views once onCreate has set the content view.
 * The button dismisses the dialog and reports nothing back to the caller.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

public class SimpleAlertDialog extends Dialog implements View.OnClickListener{
	/*一个按钮的弹窗*/
	private String title;
	private String content;
	private String okStr;
	public SimpleAlertDialog(Context context,String title, 
			String content,String okStr) {
		super(context,R.style.closeDialog);
		this.content = content;
		this.okStr = okStr;
		this.title = title;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = this.getLayoutInflater().inflate(R.layout.simple_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}
	
	private void initView(){
		TextView title_lab =(TextView) findViewById(R.id.title_lab);
		TextView content_lab  = (TextView) findViewById(R.id.content_lab);
		TextView btn_ok =(TextView) findViewById(R.id.btn_ok);
		title_lab.setText(title);
		content_lab.setText(content);
		btn_ok.setText(okStr);
		btn_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_ok:
				this.dismiss();
				break;
		}
	
	}
}
