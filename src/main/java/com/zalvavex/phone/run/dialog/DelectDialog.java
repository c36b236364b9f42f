/*
 * Asks the user to confirm a deletion. Confirm calls the listener's delete and then dismisses the
 * dialog. Cancel only dismisses it.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

/**
 * 删除界面
 */
public class DelectDialog extends Dialog implements OnClickListener {
	private TextView btn_ok,btn_cancle;
	private OperateListener mEndListener;
	
	/**
	 * A null listener is allowed; confirm then just closes the dialog.
	 */
	public DelectDialog(Context context,OperateListener mEndListener) {
        super(context, R.style.closeDialog);
        this.mEndListener = mEndListener;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        View view = getLayoutInflater().inflate(R.layout.dialog_delect, null);
        this.setContentView(view);
        initView();
    }

	private void initView() {
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			dismiss();
			break;
		case R.id.btn_ok:
			// Unlike AlertDialog, the callback runs before dismiss, so the dialog is still showing
			// while delete runs.
			if(mEndListener != null){
				mEndListener.delete();
			}
			dismiss();
			break;

		}
	}

	public interface OperateListener {
		void delete();
	}
}
