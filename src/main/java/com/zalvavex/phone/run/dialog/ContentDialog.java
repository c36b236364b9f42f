/*
 * Shows a message in a dialog with a close icon. The icon calls dismiss, and any other view routed
 * to onClick is ignored.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

/**
 * 信息弹出框
 */
public class ContentDialog extends Dialog implements OnClickListener {
	private String contentStr;
	
	public ContentDialog(Activity context, String contentStr) {
        super(context, R.style.closeDialog);
        this.contentStr = contentStr;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        View view = getLayoutInflater().inflate(R.layout.content_dialog_layout, null);
        this.setContentView(view);
        initView();
    }

	private void initView() {
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		// A null or empty message keeps the text set in the layout.
		if(!TextUtils.isEmpty(contentStr)){
			content_lab.setText(contentStr);
		}
		ImageView close_btn = (ImageView) findViewById(R.id.close_btn);
		close_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
			dismiss();
			break;

		default:
			break;
		}
		
	}
}
