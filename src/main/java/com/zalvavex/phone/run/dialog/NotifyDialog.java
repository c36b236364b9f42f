/*
 * Shows a message with OK and cancel buttons and reports the choice to one of two listener kinds
 * from AlertDialog: AlertListener2 hears only OK, and AlertListener3 hears both. The constructors
 * set the content, an optional OK label and whether the notice title is shown. initView applies
 * these once onCreate has inflated the layout.
 */
package com.zalvavex.phone.run.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

@SuppressLint("InflateParams")
public class NotifyDialog extends Dialog implements OnClickListener{
	private TextView btn_cancel;
	private AlertDialog.AlertListener listener;
	private AlertDialog.AlertListener2 listener2;
	private AlertDialog.AlertListener3 listener3;
	/**
	 * When true, initView puts the notice_title string in the title view; otherwise the layout's
	 * title stays.
	 */
	private boolean isNotice = false;
	
	private String titleStr;
	private String content;
	private int position;
	private TextView btn_ok;
	/**
	 * Only the second constructor sets this. When it is empty, the OK button keeps the layout's
	 * label.
	 */
	private String okStr;
	private Context context;
	
	/**
	 * No listener and no content, so the label shows the illegal_device string and both buttons
	 * only dismiss.
	 */
	public NotifyDialog(Context context) {
		super(context, R.style.closeDialog);
		this.context = context;
	}
	
	public NotifyDialog(Context context,AlertDialog.AlertListener2 listener2,String content,String okStr) {
		super(context, R.style.closeDialog);
		this.listener2 = listener2;
		this.content = content;
		this.okStr = okStr;
		this.context = context;
	}
	
	public NotifyDialog(Context context,AlertDialog.AlertListener2 listener2,String content,boolean isNotice) {
		super(context, R.style.closeDialog);
		this.listener2 = listener2;
		this.content = content;
		this.isNotice = isNotice;
		this.titleStr = context.getResources().getString(R.string.notice_title);
		this.context = context;
	}
	
	/**
	 * Same as the AlertListener2 variant, except that the cancel button also reports back.
	 */
	public NotifyDialog(Context context,AlertDialog.AlertListener3 listener3,String content,boolean isNotice) {
		super(context, R.style.closeDialog);
		this.listener3 = listener3;
		this.content = content;
		this.isNotice = isNotice;
		this.titleStr = context.getResources().getString(R.string.notice_title);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.notufy_dialog_layout, null);
		setContentView(view);
		initView();
	}

	
	
	private void initView(){
		
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		if(isNotice){
			tv_title.setText(titleStr);
		}
		
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		// The content passed in, or the illegal_device string when none was.
		content_lab.setText(content != null ? content : context.getResources().getString(R.string.illegal_device));
		
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		if(!TextUtils.isEmpty(okStr)){
			btn_ok.setText(okStr);
		}
		btn_ok.setOnClickListener(this);
		
		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Only AlertListener3 hears cancel, before dismiss; OK dismisses, then tells the listener.
		switch(v.getId()){
		case R.id.btn_cancel:
			if(listener3 != null){
				listener3.cancel();
			}
			dismiss();
			break;
		case R.id.btn_ok:
			// The dialog is dismissed before the callbacks run, so a listener that opens another
			// dialog does so after this one has begun closing.
			dismiss();
			if(listener2 != null){
				listener2.alert();
			}
			if(listener3 != null){
				listener3.sure();
			}
			break;
		}
	}
	
	
	public interface AlertListener{
		public abstract void alert(int position);
	}
	
	public interface AlertListener2{
		public abstract void alert();
	}
	
	public interface AlertListener3{
		public abstract void sure();
		public abstract void cancel();
	}
	
}
