/*
 * Shows a single text: first the title passed in, then any value given to setCount. It consumes
 * every key event.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

public class CountDownDialog extends Dialog {
	private TextView count_down_num;
	private String mTitle;

	public CountDownDialog(Activity activity, String title) {
		super(activity, R.style.CountDownDialog);
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.count_down_dialog, null);
		this.setContentView(view);
		initView();
	}

	private void initView() {
		count_down_num = (TextView) findViewById(R.id.count_down_num);
		count_down_num.setText(mTitle);
	}

	/**
	 * count_down_num is assigned in onCreate, so call this only after the dialog has been shown.
	 */
	public void setCount(String count) {
		count_down_num.setText(count);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
