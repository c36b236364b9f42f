/*
 * Changes the phone number bound to the signed-in account. The user types a number and taps the
 * label, and getAuthCode requests an SMS code while handler counts down 60 seconds on that label.
 * The request's reply fills authCode, which login requires before it calls accountBinding. That
 * step sends the number, user id, typed code and session token, and on a valid reply stores the
 * number in UserSession and closes. Touches outside the focused EditText hide the soft keyboard.
 */
package com.zalvavex.phone.run.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.CheckString;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改绑定手机号界面
 */
public class ModifyTelActivity extends BaseActivity implements View.OnClickListener {
	private String TAG = this.getClass().getName();
	private EditText phone_editview, captcha_edittext;
	private String phoneTel, authCode; // authCode: set once the server has sent a code; the server checks the code typed
	private TextView notice_captcha_lab;
	/**
	 * Seconds left on the code countdown, where 0 means idle. The response handlers set it to 0 so
	 * the next tick ends the countdown early.
	 */
	private int timeSpan;
	private Button login_btn;
	private LinearLayout captcha_layout;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_tel);
		res = getResources();
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		initView();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		phone_editview = (EditText) findViewById(R.id.phone_editview);
		captcha_edittext = (EditText) findViewById(R.id.captcha_edittext);
		notice_captcha_lab = (TextView) findViewById(R.id.notice_captcha_lab);
		login_btn = (Button) findViewById(R.id.login_btn);
		notice_captcha_lab.setOnClickListener(this);
		login_btn.setOnClickListener(this);

	}

	/**
	 * An exception from any branch is printed instead of propagating out of the click.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.login_btn:
				login();
				break;
			case R.id.notice_captcha_lab:
				getAuthCode();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * An empty number and a malformed one get the same toast, and no request is sent. The
	 * countdown starts before the request, so the label is disabled at once.
	 */
	private void getAuthCode() {
		String phone = phone_editview.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
			return;
		}
		if (!CheckString.isMobileNO(phone)){
			HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
			return;
		}
        timeSpan = 60;
        notice_captcha_lab.setEnabled(false);
        // The first tick runs at once and turns 60 into 59, shown as "59s". Each tick then
        // re-posts itself 1000 ms later until the count reaches 0.
        handler.sendEmptyMessage(1);
		GetBuilder builder = OkHttpUtils.get(Urls.address);
		Urls.setBaseParams(builder);
		builder.tag(this);
		builder.addParams("method", "sendSmsForgotPassword");
		builder.addParams("mobile", phone);
		builder.build().execute(new com.okhttp.callback.StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				JSONObject result = ApiUtil.getJSON(ModifyTelActivity.this, response);
				// ApiUtil.getJSON gives null for an unusable reply. Zeroing timeSpan makes the
				// next tick go to -1, clamp to 0 and re-enable the label.
				if (result == null) {
					timeSpan=0;
				} else {
					HLog.e(TAG, "getAuthCode/onResponse", "result received");
					// optString yields "" when "info" is absent, and login treats "" the same as
					// no code.
					authCode = result.optString("info");
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				timeSpan=0;
				HLog.toastShort(ModifyTelActivity.this, getString(R.string.network_failed));
				if (e != null) {
					HLog.e(TAG, "getAuthCode/onError", "e=" + e.toString());
				}
			}
		});

	}
	// 倒计时
		private Handler handler = new Handler() {
			// Every message uses what=1 and consumes one second. At or below zero the label gets
			// back its text, blue colour and tappability; above zero it shows the seconds left in
			// gray and schedules the next tick.
			@Override
			public void handleMessage(Message msg) {
				timeSpan--;
				if (timeSpan <= 0) {
					timeSpan = 0;
					notice_captcha_lab.setEnabled(true);
					notice_captcha_lab.setText(getString(R.string.sendvir));
					notice_captcha_lab.setTextColor(getResources().getColor(R.color.blue_text));
				} else {
					handler.sendEmptyMessageDelayed(1, 1000);
					notice_captcha_lab.setText(timeSpan + "s");
					notice_captcha_lab.setTextColor(getResources().getColor(R.color.gray_9));
				}
			}
		};
	/**
	 * The checks run in order: phone, typed code, then authCode, and the first one that fails
	 * shows its toast. Only an empty phone moves focus back to the phone field. If getSession()
	 * returns null, the call throws and the catch below prints it.
	 */
	private void login() {  
		if(phone_editview.getText()!=null&&!"".equals(phone_editview.getText().toString())){
			if (captcha_edittext.getText() != null && !"".equals(captcha_edittext.getText().toString())) {
				if (authCode != null && !"".equals(authCode)) {
					try {
						accountBinding(UserSession.getSession().getUserId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					HLog.showToast(this,R.string.captcha_invalid , Toast.LENGTH_SHORT);
				}
			} else {
				HLog.showToast(this,R.string.captcha_not_null , Toast.LENGTH_SHORT);
			}

		}else{
			HLog.showToast(this,R.string.tel_not_null, Toast.LENGTH_SHORT);
			phone_editview.setFocusable(true);
			phone_editview.setFocusableInTouchMode(true);
			phone_editview.requestFocus();
			phone_editview.requestFocusFromTouch();
		}
	}

	/**
	 * Returns silently on an empty id, a missing session or a missing token. The number's format
	 * is checked again here, and the format toast appears only when it fails.
	 */
	private void accountBinding(String id){
		if(TextUtils.isEmpty(id)) return;
		if(UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) return;
		// Final so the callback stores the number that was sent, not whatever the field holds when
		// the reply arrives.
		final String phone = phone_editview.getText().toString();
		if(!TextUtils.isEmpty(phone) && CheckString.isMobileNO(phone)){
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "accountBinding");
			builder.addParams("mobile", phone);
			builder.addParams("username",id);
			builder.addParams("code", captcha_edittext.getText().toString());
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore", "request="+request.url().encodedPath());
				};
				@Override
				public void onAfter(int id) {
					super.onAfter(id);
				};
				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
					// Only a reply that ApiUtil accepts updates the stored phone and closes the
					// screen; otherwise the screen stays open for another try.
					if (ApiUtil.getJSON(ModifyTelActivity.this, response) != null && UserSession.getSession() != null) {
						UserSession.getSession().setPhone(phone);
						finish();
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(ModifyTelActivity.this, getString(R.string.network_failed));
					if (e != null) {
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
					}
				}
			});
		}else{
			HLog.showToast(this,R.string.not_bind_tel_please_set_frist, Toast.LENGTH_LONG);
		}
		
	}
	/**
	 * Reads nine string fields from each array element into a fresh map. optString gives "" for
	 * any field that is missing.
	 */
	private void analysisData(JSONArray jsonArr) {
		int jsonArrLength = jsonArr.length();
		JSONObject jsonObject ;
		HashMap<String, Object> map;
		for (int i = 0; i < jsonArrLength; i++) {
			jsonObject = (JSONObject) jsonArr.opt(i);
			map = new HashMap<String, Object>();
			try {
				map.put("id", jsonObject.optString("id"));
				map.put("height", jsonObject.optString("height"));
				map.put("hipline", jsonObject.optString("hipline"));
				map.put("nickName", jsonObject.optString("nickName"));
				map.put("msgToken", jsonObject.optString("msgToken"));
				map.put("weight", jsonObject.optString("weight"));
				map.put("waistline", jsonObject.optString("waistline"));
				map.put("age", jsonObject.optString("age"));
				map.put("gender", jsonObject.optString("gender"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	private TextView.OnEditorActionListener oneditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Starts login on the IME Go action or an Enter key event. Returning true consumes
			// every editor action, including ones that start nothing.
			if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				login();
			}
			return true;
		}
	};

	private boolean sendCaptcha = false; // 防止onFocusChange方法被执行两次

	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Acts on the first focus gain that finds a valid number. An empty or malformed number
			// shows a toast and pulls focus back to the phone field. A valid one requests a code,
			// clears the hint, starts vcHandler and sets sendCaptcha so later focus gains do
			// nothing.
			if (hasFocus && !sendCaptcha) {
				if (!(phone_editview.getText() != null && !"".equals(phone_editview.getText().toString()))) {
					HLog.showToast(ModifyTelActivity.this,R.string.tel_not_null, Toast.LENGTH_SHORT);
					phone_editview.setFocusable(true);
					phone_editview.setFocusableInTouchMode(true);
					phone_editview.requestFocus();
					phone_editview.requestFocusFromTouch();
				} else if (!CheckString.isMobileNO(phone_editview.getText().toString())) {
					HLog.showToast(ModifyTelActivity.this,R.string.please_enter_right_phone_number, Toast.LENGTH_SHORT);
					phone_editview.setFocusable(true);
					phone_editview.setFocusableInTouchMode(true);
					phone_editview.requestFocus();
					phone_editview.requestFocusFromTouch();
				} else {
					getAuthCode();
					captcha_edittext.setHint("");
					vcHandler.sendEmptyMessage(0);
					sendCaptcha = true;
				}
			}
		}
	};

	private int vc_time = 60;

	private Handler vcHandler = new Handler() {
		// Each message uses what=0 and takes one from vc_time; the first message turns 60 into 59.
		// Reaching exactly 0 clears authCode, so login rejects the code, and it re-enables the
		// label and disables the login button. Above zero it keeps login enabled, keeps the label
		// disabled and schedules the next tick.
		public void handleMessage(Message msg) {
			vc_time--;
			if (vc_time == 0) {
				authCode = null;
				notice_captcha_lab.setEnabled(true);

				notice_captcha_lab.setText(res.getString(R.string.re_acquisition_captcha));
				login_btn.setEnabled(false);

			} else {
				notice_captcha_lab.setText(vc_time + "s");
				vcHandler.sendEmptyMessageDelayed(0, 1000);
				login_btn.setEnabled(true);
				notice_captcha_lab.setEnabled(false);
			}
		}
	};
	// 触碰键盘中除EDI以为的区域时，键盘失去焦点
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Only ACTION_DOWN is inspected, and every event still goes to super, so views receive
			// the touch normally.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
		        View v = getCurrentFocus();
		        if (isShouldHideKeyboard(v, ev)) {
		            hideKeyboard(v.getWindowToken());
		        }
		    }
		    return super.dispatchTouchEvent(ev);
		}

		// 判断触摸点是否在当前输入框之外，是则需要隐藏键盘
		private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		    // Only a focused EditText can return true. The bounds test is strict: with the field's
		    // left edge at 20 and width 300, x=20 counts as outside and x=150 as inside.
		    if (v != null && (v instanceof EditText)) {
		        int[] l = {0, 0};
		        v.getLocationInWindow(l);
		        int left = l[0],
		                top = l[1],
		                bottom = top + v.getHeight(),
		                right = left + v.getWidth();
		        int[] location = {0,0};
		        if (event.getX() > left && event.getX() < right
		                && event.getY() > top && event.getY() < bottom) {
		            return false;
		        } else {
		            return true;
		        }
		    }
		    return false;
		}

		private void hideKeyboard(IBinder token) {
		    // A view without a window token has no window to hide input from, so nothing is done.
		    if (token != null) {
		        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}

		@Override
		protected void onResume() {
			super.onResume();
		}

}
