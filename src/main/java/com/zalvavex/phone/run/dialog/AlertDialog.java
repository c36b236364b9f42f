/*
 * Shows a confirm dialog with a message and OK and cancel buttons. It reports the choice through
 * one of three callback interfaces, picked by the constructor used. The constructors that take
 * isNotice also load a notice title, which appears only when isNotice is true; otherwise the
 * layout's own title stays. An empty or null okStr keeps the layout's default OK label.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

/**
 * 提示框
 */
public class AlertDialog extends Dialog implements OnClickListener {
	private AlertListener listener;
	private AlertListener2 listener2;
	private AlertListener3 listener3;
	private TextView btn_ok, btn_cancel;
	private String content;
	private String okStr;
	private String titleStr;
	private int position;
	private boolean isNotice = false;

	public AlertDialog(Context context, AlertListener listener,
					   String content, String okStr, int position) {
		super(context, R.style.closeDialog);
		this.listener = listener;
		this.content = content;
		this.position = position;
		this.okStr = okStr;
	}

	public AlertDialog(Context context, AlertListener2 listener,
					   String content, boolean isNotice) {
		super(context, R.style.closeDialog);
		this.listener2 = listener;
		this.content = content;
		this.isNotice = isNotice;
		titleStr = context.getResources().getString(R.string.notice_title);
	}

	public AlertDialog(Context context, AlertListener2 listener,
					   String content, String okStr) {
		super(context, R.style.closeDialog);
		this.listener2 = listener;
		this.content = content;
		this.okStr = okStr;
	}

	public AlertDialog(Context context, AlertListener3 listener,
					   String content, boolean isNotice) {
		super(context, R.style.closeDialog);
		this.listener3 = listener;
		this.content = content;
		this.isNotice = isNotice;
		titleStr = context.getResources().getString(R.string.notice_title);
	}

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		View view = getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		if(isNotice){
			tv_title.setText(titleStr);
		}
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(content);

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
		switch (v.getId()) {
		case R.id.btn_cancel:
			// Only AlertListener3 is told about cancel. The other two listener kinds get no
			// callback when this button is pressed.
			if (listener3 != null) {
				listener3.cancel();
			}
			dismiss();
			break;
		case R.id.btn_ok:
			// The dialog is dismissed before any callback runs, so a listener that opens another
			// dialog does so after this one is closed.
			dismiss();
			if (listener != null) {
				// position is returned unchanged from the constructor, so the caller gets back the
				// value it supplied.
				listener.alert(position);
			}
			if (listener2 != null) {
				listener2.alert();
			}
			if (listener3 != null) {
				listener3.sure();
			}
			break;

		}
	}

	public interface AlertListener {
		void alert(int position);
	}

	public interface AlertListener2 {
		void alert();
	}
	
	public interface AlertListener3 {
		void sure();
		void cancel();
	}
}
