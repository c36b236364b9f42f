/*
 * Shows a notice with an OK button that calls onEnd on the OverListener given to the constructor
 * and then dismisses the dialog. initView looks up and binds btn_ok. Key-up events are consumed in
 * dispatchKeyEvent, so the back key does not close the notice.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.util.HLog;

public class SportOverDialog extends Dialog implements View.OnClickListener{
	private final String TAG =  getClass().getSimpleName();
	private TextView btn_ok;
	private OverListener mEndListener;
	public SportOverDialog(Context context,OverListener listener) {
		super(context,R.style.uncloseDialog);
		this.mEndListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = this.getLayoutInflater().inflate(R.layout.dialog_sport_over, null);
		setContentView(view);
		initView();
	}
	
	private void initView(){
		btn_ok= (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
	}


	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
			HLog.e(TAG,"KEYCODE_BACK","isDialogShowing");
        	// Swallowing key-up events stops a back press from dismissing the dialog; key-down and
        	// other events pass to the normal dispatch.
        	if(event.getAction() == KeyEvent.KEYCODE_BACK || event.getAction()==KeyEvent.ACTION_UP){
                    return true;
            }
            return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_cancle:
				if(mEndListener!=null){
					mEndListener.onContinue();
				}
				this.dismiss();
				break;
			case R.id.btn_ok:
				// onEnd is called before dismiss; with a null listener the button only closes the
				// dialog.
				if(mEndListener!=null){
					mEndListener.onEnd();
				}
				this.dismiss(); 
				break;
		}
	}
	 public interface OverListener{
		   void onContinue();
		   void onEnd();
	    }

	
}
