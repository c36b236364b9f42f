/*
 * Shows the treadmill device screen for the address passed in the launching intent's "address"
 * extra. A missing or empty address shows the no-bound-treadmill label; otherwise the MAC text and
 * detail block are shown. The back button closes the screen, and the detail button makes the
 * detail block visible.
 */
package com.zalvavex.phone.run.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;

public class MyDeviceActivity extends BaseActivity implements View.OnClickListener{
	private final String TAG = getClass().getSimpleName();

	private RelativeLayout layout_device;
	private TextView last_time;//最后一次同步时间
	private TextView btn_detail;
	private TextView unbind_treadmill;//无绑定跑步机
	private LinearLayout layout_detail;

	private TextView tv_mac;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_device);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);

		layout_device = (RelativeLayout) findViewById(R.id.layout_device);
		last_time = (TextView) findViewById(R.id.last_time);
		btn_detail = (TextView) findViewById(R.id.btn_detail);
		btn_detail.setOnClickListener(this);
		unbind_treadmill = (TextView) findViewById(R.id.unbind_treadmill);
		layout_detail = (LinearLayout) findViewById(R.id.layout_detail);
		tv_mac = (TextView) findViewById(R.id.tv_mac);

		String device = getIntent().getStringExtra("address");
		// getSession() is dereferenced directly here, so a session must exist before this screen
		// opens.
		String bindDate = PreferenceUtil.getString(this, "bindDate" + UserSession.getSession().getUserId(), "");

		// TextUtils.isEmpty covers both a missing extra (null) and an empty string.
		if(TextUtils.isEmpty(device)){
			layout_detail.setVisibility(View.GONE);
			unbind_treadmill.setVisibility(View.VISIBLE);
		}else{
			tv_mac.setText("MAC\uff1a"+device);
			layout_detail.setVisibility(View.VISIBLE);
			unbind_treadmill.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Any exception thrown while handling a click is caught and printed, so the screen stays
		// open.
		try {
			switch (v.getId()) {
				case R.id.button_back:
					finish();
					break;
				case R.id.btn_detail:
					layout_detail.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
