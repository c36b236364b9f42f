/*
 * Builds the settings screen. It reads stored preferences to set the voice-broadcast checkbox and
 * the broadcast-interval label, wires every row to onClick, and routes each tap to another
 * activity, a cache-label reset or a logout flow. The interval row is opened with
 * startActivityForResult, and onActivityResult re-reads the same two preferences to redraw the
 * label, so both places must agree on keys and defaults. Logout asks for confirmation in a dialog
 * before the session, the stored user info and the open activities are torn down.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.AlertDialog;
import com.zalvavex.phone.run.dialog.ListViewAlertDialog;
import com.zalvavex.phone.run.util.AliIconUtil;
import com.zalvavex.phone.run.util.HLog;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The activity is its own click listener: the back image and every row registered in initView
 * share the single onClick switch, keyed on view id.
 */
public class SettingActivityNew extends BaseActivity implements View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private RelativeLayout account_bind_left_arrow_layout;
	private TextView voice_notice_rate_set_lab, clear_cache_set_lab;
	private ListViewAlertDialog voiceRateDialog;
	/**
	 * Set in onCreate before initView runs, then reused by onActivityResult and logout to fetch
	 * unit, prompt and button strings.
	 */
	private Resources res;

	/**
	 * Used both as the request code when opening VoiceNoticeRateActivity and as the result code
	 * that onActivityResult matches before it redraws the interval label.
	 */
	public static final int VoiceRateSetResult = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the no-title request comes
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		res = getResources();
		setContentView(R.layout.activity_setting_new);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		// initView looks up views by id, so it must run after setContentView has inflated the
		// layout.
		initView();
	}

	private void initView() {
		TextView voice_notice_rate_left_arrow, account_bind_left_arrow, clear_cache_left_arrow, help_center_left_arrow, about_us_left_arrow, arrow_use_des;
		voice_notice_rate_left_arrow = (TextView) findViewById(R.id.voice_notice_rate_left_arrow);
		account_bind_left_arrow = (TextView) findViewById(R.id.account_bind_left_arrow);
		clear_cache_left_arrow = (TextView) findViewById(R.id.clear_cache_left_arrow);
		help_center_left_arrow = (TextView) findViewById(R.id.help_center_left_arrow);
		about_us_left_arrow = (TextView) findViewById(R.id.about_us_left_arrow);
		arrow_use_des = (TextView) findViewById(R.id.arrow_use_des);

		voice_notice_rate_set_lab = (TextView) findViewById(R.id.voice_notice_rate_set_lab);
		clear_cache_set_lab = (TextView) findViewById(R.id.clear_cache_set_lab);

		Button logout_btn = (Button) findViewById(R.id.logout_btn);

		CheckBox voice_notice_checkbox = (CheckBox) findViewById(R.id.voice_notice_checkbox);
		// 是否开启语音播报
		boolean is_speach = PreferenceUtil.getBoolean(this, "is_speach", true);
		voice_notice_checkbox.setChecked(is_speach);
		voice_notice_checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						PreferenceUtil.setBoolean(SettingActivityNew.this,
								"is_speach", isChecked);
					}
				});
		RelativeLayout layout_use_des = (RelativeLayout) findViewById(R.id.layout_use_des);
		layout_use_des.setOnClickListener(this);

		RelativeLayout voice_notice_rate_left_arrow_layout = (RelativeLayout) findViewById(R.id.voice_notice_rate_left_arrow_layout);
		account_bind_left_arrow_layout = (RelativeLayout) findViewById(R.id.account_bind_left_arrow_layout);
		RelativeLayout clear_cache_left_arrow_layout = (RelativeLayout) findViewById(R.id.clear_cache_left_arrow_layout);
		RelativeLayout help_center_left_arrow_layout = (RelativeLayout) findViewById(R.id.help_center_left_arrow_layout);
		RelativeLayout about_us_left_arrow_layout = (RelativeLayout) findViewById(R.id.about_us_left_arrow_layout);

		AliIconUtil.initIcon(this, voice_notice_rate_left_arrow);
		AliIconUtil.initIcon(this, account_bind_left_arrow);
		AliIconUtil.initIcon(this, clear_cache_left_arrow);
		AliIconUtil.initIcon(this, help_center_left_arrow);
		AliIconUtil.initIcon(this, about_us_left_arrow);
		AliIconUtil.initIcon(this, arrow_use_des);

		voice_notice_rate_left_arrow_layout.setOnClickListener(this);
		account_bind_left_arrow_layout.setOnClickListener(this);
		// In English mode the third-party binding row is hidden, although its click listener stays
		// attached.
		if (HkApplication.isEn()) {
			account_bind_left_arrow_layout.setVisibility(View.GONE);
		}
		help_center_left_arrow_layout.setOnClickListener(this);
		clear_cache_left_arrow_layout.setOnClickListener(this);
		about_us_left_arrow_layout.setOnClickListener(this);

		logout_btn.setOnClickListener(this);

		// With nothing stored, type 1 and rate 5 are used, so the label reads "5" followed by the
		// km string.
		int Voice_Notice_Rate_Set_Type = PreferenceUtil.getInt(this,
				"Voice_Notice_Rate_Set_Type", 1);
		float Voice_Notice_Rate_Set = PreferenceUtil.getFloat(this,
				"Voice_Notice_Rate_Set", 5);

		String Voice_Notice_Rate_SetString;

		DecimalFormat df = new DecimalFormat("0.0");
		// Values below 1 keep one decimal, so 0.5 gives "0.5"; other values are truncated to an
		// integer, so 2.7 shows as "2".
		if (Voice_Notice_Rate_Set < 1) {
			Voice_Notice_Rate_SetString = df.format(Voice_Notice_Rate_Set);
		} else {
			Voice_Notice_Rate_SetString = String
					.valueOf((int) Voice_Notice_Rate_Set);
		}

		switch (Voice_Notice_Rate_Set_Type) {
		case 1:
			voice_notice_rate_set_lab.setText(Voice_Notice_Rate_SetString
					+ res.getString(R.string.km));
			break;
		case 2:
			voice_notice_rate_set_lab.setText(Voice_Notice_Rate_SetString
					+ res.getString(R.string.minutes));
			break;
		// Any type other than 1 or 2 leaves the label with whatever text the layout gave it.
		default:
			break;
		}

		// 缓存大小
		int cacheSize = (int) (1 + Math.random() * (10));
		clear_cache_set_lab.setText(cacheSize + "MB");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode, so the label is redrawn only when the
		// returned result code equals VoiceRateSetResult. The keys, defaults and formatting repeat
		// initView's, so both paths show the same text.
		switch (resultCode) {
		case VoiceRateSetResult:// 语音提醒
			int Voice_Notice_Rate_Set_Type = PreferenceUtil.getInt(this,
					"Voice_Notice_Rate_Set_Type", 1);
			float Voice_Notice_Rate_Set = PreferenceUtil.getFloat(this,
					"Voice_Notice_Rate_Set", 5);

			String Voice_Notice_Rate_SetString;

			DecimalFormat df = new DecimalFormat("0.0");
			if (Voice_Notice_Rate_Set < 1) {
				Voice_Notice_Rate_SetString = df.format(Voice_Notice_Rate_Set);
			} else {
				Voice_Notice_Rate_SetString = String
						.valueOf((int) Voice_Notice_Rate_Set);
			}

			switch (Voice_Notice_Rate_Set_Type) {
			case 1:
				voice_notice_rate_set_lab
						.setText(Voice_Notice_Rate_SetString
								+ res.getString(R.string.km));
				break;
			case 2:
				voice_notice_rate_set_lab
						.setText(Voice_Notice_Rate_SetString
								+ res.getString(R.string.minutes));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// One Intent is built up front; only the branches that start an activity give it a target
		// class.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.voice_notice_rate_left_arrow_layout:// 语音提醒
			intent.setClass(this, VoiceNoticeRateActivity.class);
			// Started for a result so that onActivityResult can refresh the interval label on
			// return.
			startActivityForResult(intent, VoiceRateSetResult);
			break;
		case R.id.account_bind_left_arrow_layout:// 第三方账号绑定
			intent.setClass(this, AccountBindActivity.class);
			startActivity(intent);
			break;
		case R.id.help_center_left_arrow_layout:// 帮助中心
			intent.setClass(this, HelpCenterActivity.class);
			startActivity(intent);
			break;
		case R.id.clear_cache_left_arrow_layout:// 缓存清理
			clearCache();
			break;
		case R.id.about_us_left_arrow_layout:// 关于我们
			intent.setClass(this, AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.logout_btn:// 退出登录
			logout();
			break;
		case R.id.layout_use_des:
			// The help page address and its title both come from string resources and are passed
			// as the url and title extras.
			intent.setClass(this, WebViewActivity.class);
			intent.putExtra("url", getResources()
					.getString(R.string.shiyongbangzhu));
			intent.putExtra("title", getResources().getString(
					R.string.instructions));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the clear_cache_done toast and sets the size label to 0MB.
	 */
	private void clearCache() {
		HLog.showToast(this, R.string.clear_cache_done, Toast.LENGTH_LONG);
		clear_cache_set_lab.setText("0MB");
	}

	/**
	 * 显示语音播报里程时间设置对话框
	 */
	private void showVoiceRateDialog() {
		if (voiceRateDialog == null) {
			final ArrayList<String> list = new ArrayList<String>();
			DecimalFormat df = new DecimalFormat("0.0");
			float voice_notice_rate = PreferenceUtil.getFloat(this,
					"voice_notice_rate", 1f);
			int selectPosition = 0;
			for (float i = 1; i < 10; i++) {
				list.add(df.format(i) + res.getString(R.string.minutes));

				// 记录当前设置
				if (i == voice_notice_rate) {
					selectPosition = (int) (i - 1);
				}
			}

			ListViewAlertDialog.AlertListener listener = new ListViewAlertDialog.AlertListener() {

				@Override
				public void alert(int position) {
					String select = list.get(position);
					String s = select.replaceAll(
							res.getString(R.string.minutes), "");
					float selectM;
					try {
						selectM = Float.parseFloat(s);
						PreferenceUtil.setFloat(SettingActivityNew.this,
								"voice_notice_rate", selectM);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			voiceRateDialog = new ListViewAlertDialog(this, listener,
					res.getString(R.string.voice_notice_rate), list,
					selectPosition);
		}

		voiceRateDialog.show();
	}

	/**
	 * Nothing is cleared until the user confirms the dialog; the listener then runs the teardown
	 * steps in the order below.
	 */
	private void logout() {
		AlertDialog.AlertListener2 alertListener = new AlertDialog.AlertListener2() {
			@Override
			public void alert() {
				// Clears the stored treadmill address and the in-memory session, then drops the
				// WeChat authorization if one is still valid.
				GVariable.treadmillAddress = "";
				UserSession.setSession(null);
				Platform weixin = ShareSDK
						.getPlatform(Wechat.NAME);
				if (weixin.isAuthValid()) {
					weixin.removeAccount(true);
				}

				// Stored user info is overwritten with an empty string rather than removed, so
				// later reads of user_info return "".
				PreferenceUtil.setString(SettingActivityNew.this, "user_info",
						"");

				// 关闭所有的activity
				for (int i = 0; i < GVariable.activities.size(); i++) {
					if (null != GVariable.activities.get(i)) {
						GVariable.activities.get(i).finish();
					}
				}
				// After the loop has finished the open screens, MainActivity is started with
				// isLogin set to true.
				Intent intent = new Intent(getApplication(), MainActivity.class);
				intent.putExtra("isLogin", true);
				startActivity(intent);
			}
		};
		AlertDialog alert = new AlertDialog(this, alertListener,
				res.getString(R.string.are_you_sure_to_logout),
				res.getString(R.string.sure));
		alert.show();
	}

	/**
	 * Back finishes the activity with the fade/hold animation pair and reports the key as handled;
	 * every other key falls through to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.splash_screen_fade,
					R.anim.splash_screen_hold);
			flag = true;
			break;
		}
		return flag ? flag : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
