/*
 * Shows notification settings: a checkbox stored under IS_MSG_NOTIFI_OPEN, plus five rows that
 * open related screens, four of which carry badge counters. onCreate wires the back button and
 * calls initView, which binds the checkbox, the rows and the badge labels. Each onResume calls
 * my(), whose parsed response goes to analysisData. analysisData picks the first admin entry and
 * updates the badges from it. onResume also registers a receiver that closes the screen on a
 * FINISH broadcast, and onDestroy unregisters it.
 */
package com.zalvavex.phone.run.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.AliIconUtil;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessageNotificationActivity extends BaseActivity implements View.OnClickListener {
	/** log tag */
	private final String TAG = getClass().getSimpleName();
	private Resources res;

	/**
	 * Broadcast action that makes this screen call finish(). Any sender using this action string
	 * closes it.
	 */
	public static final String FINISH = "com.zalvavex.phone.run.activity.MyMessageNotificationActivity.FINISH";

	/**
	 * Badge labels filled by analysisData. The system row has no badge.
	 */
	private TextView praise_new_lab, comment_new_lab, fans_new_lab, daterun_new_lab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_message_notification);
		res = getResources();

		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);

		initView();
	}

	private void initView() {
		CheckBox open_new_msg_noti_checkbox = (CheckBox) findViewById(R.id.open_new_msg_noti_checkbox);
		// The listener is attached before setChecked below. Restoring the stored state can
		// therefore fire it and write the same value back. When nothing is stored, the default is
		// true.
		open_new_msg_noti_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtil.setBoolean(MyMessageNotificationActivity.this, "IS_MSG_NOTIFI_OPEN", isChecked);
			}
		});
		boolean isOpen = PreferenceUtil.getBoolean(this, "IS_MSG_NOTIFI_OPEN", true);
		open_new_msg_noti_checkbox.setChecked(isOpen);

		RelativeLayout system_msg_noti_left_arrow_layout = (RelativeLayout) findViewById(R.id.system_msg_noti_left_arrow_layout);
		system_msg_noti_left_arrow_layout.setOnClickListener(this);
		TextView system_msg_noti_left_arrow = (TextView) findViewById(R.id.system_msg_noti_left_arrow);
		AliIconUtil.initIcon(this, system_msg_noti_left_arrow);

		RelativeLayout praise_left_arrow_layout = (RelativeLayout) findViewById(R.id.praise_left_arrow_layout);
		praise_left_arrow_layout.setOnClickListener(this);
		TextView praise_left_arrow = (TextView) findViewById(R.id.praise_left_arrow);
		AliIconUtil.initIcon(this, praise_left_arrow);
		praise_new_lab = (TextView) findViewById(R.id.praise_new_lab);

		RelativeLayout comment_left_arrow_layout = (RelativeLayout) findViewById(R.id.comment_left_arrow_layout);
		comment_left_arrow_layout.setOnClickListener(this);
		TextView comment_left_arrow = (TextView) findViewById(R.id.comment_left_arrow);
		AliIconUtil.initIcon(this, comment_left_arrow);
		comment_new_lab = (TextView) findViewById(R.id.comment_new_lab);

		RelativeLayout fans_left_arrow_layout = (RelativeLayout) findViewById(R.id.fans_left_arrow_layout);
		fans_left_arrow_layout.setOnClickListener(this);
		TextView fans_left_arrow = (TextView) findViewById(R.id.fans_left_arrow);
		AliIconUtil.initIcon(this, fans_left_arrow);
		fans_new_lab = (TextView) findViewById(R.id.fans_new_lab);

		RelativeLayout daterun_left_arrow_layout = (RelativeLayout) findViewById(R.id.daterun_left_arrow_layout);
		daterun_left_arrow_layout.setOnClickListener(this);
		TextView daterun_left_arrow = (TextView) findViewById(R.id.daterun_left_arrow);
		AliIconUtil.initIcon(this, daterun_left_arrow);
		daterun_new_lab = (TextView) findViewById(R.id.daterun_new_lab);
	}

	private void my() {
		// Without a session or a token no request is sent, and the badges keep their layout state.
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "my");
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
					// A null result from ApiUtil.getJSON leaves the badges unchanged.
					JSONObject result = ApiUtil.getJSON(MyMessageNotificationActivity.this, response);
					if (result != null) {
						analysisData(result);
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(MyMessageNotificationActivity.this,
							MyMessageNotificationActivity.this.getString(R.string.network_failed));
					if (e != null) {
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
					}
				}
			});
		}
	}

	private void analysisData(JSONObject jsonObject) {
		if (jsonObject != null) {
			JSONArray appUserInfoResults = jsonObject.optJSONArray("appUserInfoResults");
			if (appUserInfoResults == null) {
				return;
			}
			JSONObject mainUserObj = null;
			int appUserInfoResultsLen = appUserInfoResults.length();
			// Takes the first entry whose isAdmin string parses as true. Boolean.parseBoolean
			// accepts only "true" in any case, so a value such as "1" does not count. Entries that
			// are null or not JSON objects throw, are caught, and are skipped.
			for (int i = 0; i < appUserInfoResultsLen; i++) {
				try {
					JSONObject jsonObj = (JSONObject) appUserInfoResults.opt(i);
					boolean isAdmin = Boolean.parseBoolean(jsonObj.optString("isAdmin"));
					if (isAdmin) {
						mainUserObj = jsonObj;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// With no admin entry, all four badges keep their current visibility and text.
			if (mainUserObj == null) {
				return;
			}

			// Each count is parsed as an int. A positive value shows the label with the raw
			// string, and zero or a negative value hides it. Example: newCommentCount "3" shows
			// "3", and "0" hides the label. A missing key gives "" from optString, which throws
			// NumberFormatException and leaves that badge unchanged.
			try {
				if (Integer.parseInt(mainUserObj.optString("newCommentCount")) > 0) {
					comment_new_lab.setVisibility(View.VISIBLE);
					comment_new_lab.setText(mainUserObj.optString("newCommentCount"));
				} else {
					comment_new_lab.setVisibility(View.INVISIBLE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
				if (Integer.parseInt(mainUserObj.optString("newFollowerCount")) > 0) {
					fans_new_lab.setVisibility(View.VISIBLE);
					fans_new_lab.setText(mainUserObj.optString("newFollowerCount"));
				} else {
					fans_new_lab.setVisibility(View.INVISIBLE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
				if (Integer.parseInt(mainUserObj.optString("newPraiseCount")) > 0) {
					praise_new_lab.setVisibility(View.VISIBLE);
					praise_new_lab.setText(mainUserObj.optString("newPraiseCount"));
				} else {
					praise_new_lab.setVisibility(View.INVISIBLE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
				if (Integer.parseInt(mainUserObj.optString("runningCount")) > 0) {
					daterun_new_lab.setVisibility(View.VISIBLE);
					daterun_new_lab.setText(mainUserObj.optString("runningCount"));
				} else {
					daterun_new_lab.setVisibility(View.INVISIBLE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.button_back:
					finish();
					break;
				case R.id.system_msg_noti_left_arrow_layout: { // 系统推送&通知
					Intent intent = new Intent(this, SystemActivity.class);
					startActivity(intent);
					break;
				}
				case R.id.praise_left_arrow_layout: { // 最近赞
					Intent intent = new Intent(this, DiscoveryNotiLikesListActivity.class);
					startActivity(intent);
					break;
				}
				case R.id.comment_left_arrow_layout: { // 最近评论
					Intent intent = new Intent(this, DiscoveryNotiCommentListActivity.class);
					startActivity(intent);
					break;
				}
				// The fans screen gets a flag and a title marking that it was opened from the
				// user's own page.
				case R.id.fans_left_arrow_layout: { // 关注我的人
					Intent intent = new Intent(this, DiscoveryFansListActivity.class);
					intent.putExtra("fromMine", true);
					intent.putExtra("title", res.getString(R.string.my_fans));
					startActivity(intent);
					break;
				}
				case R.id.daterun_left_arrow_layout: { // 未来约跑
					Intent intent = new Intent(this, MyChallengeNotifiActivity.class);
					startActivity(intent);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Runs on every resume, so the badge counts are fetched again after returning from any
			// of the detail screens.
			my();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Registered in onResume and removed only in onDestroy, so the receiver stays active
			// while the activity is paused or stopped.
			IntentFilter intentFilter = new IntentFilter(FINISH);
			registerReceiver(receiver, intentFilter);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A broadcast with no action throws a NullPointerException here, which is caught
				// and ignored.
				if (intent.getAction().equals(FINISH)) {
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver was never
			// registered, for example if onResume never ran. That case is caught and printed.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}
}
