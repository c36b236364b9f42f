/*
 * Shows a two-button dialog: btn_cancle calls onContinue and btn_ok calls onEnd on the EndListener
 * given to the constructor, and each then dismisses. dispatchKeyEvent swallows key-up events, so
 * the back key does not close it.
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

public class SportEndDialog  extends Dialog implements View.OnClickListener{
	private final String TAG =  getClass().getSimpleName();
	private TextView btn_ok,btn_cancle;
	private EndListener mEndListener;
	public SportEndDialog(Context context,EndListener listener) {
		super(context,R.style.uncloseDialog);
		this.mEndListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = this.getLayoutInflater().inflate(R.layout.dialog_sport_end, null);
		setContentView(view);
		initView();
	}
	
	private void initView(){
		btn_ok= (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}


	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
			HLog.e(TAG,"KEYCODE_BACK","isDialogShowing");
        	// Key-up events are consumed here, so releasing back never reaches the dialog's
        	// default back handling; key-down and other events go through the normal dispatch.
        	if(event.getAction() == KeyEvent.KEYCODE_BACK || event.getAction()==KeyEvent.ACTION_UP){
                    return true;
            }
            return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_cancle:
				// The listener runs before dismiss, and a null listener is skipped.
				if(mEndListener!=null){
					mEndListener.onContinue();
				}
				this.dismiss();
				break;
			case R.id.btn_ok:
				if(mEndListener!=null){
					mEndListener.onEnd();
				}
				this.dismiss(); 
				break;
		}
	}
	 public interface EndListener{
		   void onContinue();
		   void onEnd();
	    }

	
}
