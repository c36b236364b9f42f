/*
 * Shows a two-button prompt whose title and body come from the constructor. OK calls the
 * AlertListener's alert and then dismisses, while cancel only dismisses. Touches outside the
 * dialog do not close it.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

public class UpdateDialog extends Dialog implements View.OnClickListener{
	private AlertListener listener;
	private String content;
	private TextView btn_ok,tv_title;
	private TextView btn_cancel;
	private String title;
	public UpdateDialog(Activity activity ,AlertListener listener,String title,String content) {
		super(activity,R.style.closeDialog);
		this.listener = listener;
		this.content = content;
		this.title = title;
		// Set in the constructor, so it holds from the first show; the back key is not blocked
		// here.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = this.getLayoutInflater().inflate(R.layout.update_dialog, null);
		setContentView(view);
		initView();
	}
	
	private void initView(){
		TextView content_lab  = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(content);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancel=(TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		tv_title.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_ok:
				// alert runs before dismiss; with a null listener OK only closes the dialog.
				if(listener!=null){
					listener.alert();
				}
				this.dismiss(); 
				break;
				
			case R.id.btn_cancel :
				this.dismiss();
				break;
		}
	
	}
	public interface AlertListener{
		   void alert();
	    }
}
