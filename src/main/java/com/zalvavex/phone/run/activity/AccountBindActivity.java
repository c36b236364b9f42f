/*
 * Shows the user's masked phone number and whether WeChat and QQ accounts are bound, and binds or
 * unbinds a WeChat account through ShareSDK and the server. On creation the views are wired and
 * listBindingAccount asks the server for the current bindings, which analysisData turns into the
 * wechatCheck and qqCheck flags and the checkbox images. Tapping the WeChat row either unbinds
 * through accountUnbinding or authorizes through ShareSDK, after which authorize or
 * platformListener passes the platform user id to accountBinding. The isClicking flag blocks a
 * second authorization while one is pending, and clickType tells accountBinding's response which
 * checkbox to mark.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.AliIconUtil;
import com.zalvavex.phone.run.util.BitmapUtil;
import com.zalvavex.phone.run.util.CheckString;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

public class AccountBindActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Set when a WeChat authorization starts and cleared by the listener's onError and onCancel or
	 * by accountBinding, so repeated taps do not start a second authorization.
	 */
	private boolean isClicking = false;
	private TextView telephone_label;
	private ImageView wechat_checkbox;
	private ImageView qq_checkbox;
	/**
	 * Mirror the server's binding state and decide whether a tap binds or unbinds; analysisData
	 * and the bind and unbind responses set them.
	 */
	private boolean wechatCheck = false;
	private boolean qqCheck = false;
	/**
	 * Read by accountBinding's response: 1 marks the WeChat checkbox, 3 the QQ checkbox, and any
	 * other value marks nothing.
	 */
	private int clickType = 0;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		res = this.getResources();
		setContentView(R.layout.activity_account_bind);
		ImageView button_back = (ImageView) this.findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		// initView looks up views, so the layout must already be set.
		initView();
	}

	private void initView() {
		RelativeLayout telephone_left_arrow_layout = (RelativeLayout) this.findViewById(R.id.telephone_left_arrow_layout);
		telephone_left_arrow_layout.setOnClickListener(this);
		telephone_label = (TextView) this.findViewById(R.id.telephone_label);

		TextView telephone_left_arrow = (TextView) this.findViewById(R.id.telephone_left_arrow);
		AliIconUtil.initIcon(this, telephone_left_arrow);

		RelativeLayout wechat_arrow_layout = (RelativeLayout) this.findViewById(R.id.wechat_arrow_layout);
		wechat_arrow_layout.setOnClickListener(this);
		wechat_checkbox = (ImageView) this.findViewById(R.id.wechat_checkbox);

		RelativeLayout qq_arrow_layout = (RelativeLayout) this.findViewById(R.id.qq_arrow_layout);
		qq_arrow_layout.setOnClickListener(this);
		qq_checkbox = (ImageView) this.findViewById(R.id.qq_checkbox);
		// The label is filled only for a non-empty phone that passes CheckString.isMobileNO;
		// otherwise it keeps the layout's text.
		String phone = UserSession.getSession().getPhone();
		if (!TextUtils.isEmpty(phone) && CheckString.isMobileNO(phone)) {
			try {
				int len = phone.length();
				String newPhone = "";
				// Keeps the first three characters and the last one and replaces the rest with
				// asterisks, so 12345678901 becomes 123*******1.
				for (int i = 0; i < len; i++) {
					if (i >= 3 && i != len - 1) {
						newPhone += "*";
					} else {
						newPhone += phone.charAt(i);
					}
				}
				telephone_label.setText(res.getString(R.string.telephone_) + newPhone);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Loads the current bindings from the server so the checkboxes reflect them.
		listBindingAccount();
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// 微信
			case R.id.wechat_arrow_layout:
				checkWeChat();
				break;
			// 电话
			case R.id.telephone_left_arrow_layout:
				// onResume refreshes the masked number when the user comes back from this screen.
				Intent intent = new Intent(this, ModifyTelActivity.class);
				this.startActivity(intent);
				break;
			// QQ
			case R.id.qq_arrow_layout:
				checkQQ();
				break;
			case R.id.button_back:
				this.finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 选择或取消微信
	 */
	private void checkWeChat() {
		// A valid bound phone is required before any WeChat bind or unbind; without one only a
		// toast is shown.
		String phone = UserSession.getSession().getPhone();
		if (TextUtils.isEmpty(phone) || !CheckString.isMobileNO(phone)) {
			HLog.showToast(this, R.string.not_bind_tel_please_set_frist, Toast.LENGTH_LONG);
			return;
		}
		// An already bound account is unbound; otherwise a new authorization starts unless one is
		// already pending.
		if (wechatCheck) {
			accountUnbinding("WEIXIN");
		} else {
			if (!isClicking) {
				isClicking = true;
				clickType = 1;
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				// Clears any stored WeChat authorization first, so the user id comes from a new
				// authorization instead of a saved one.
				wechat.removeAccount(true);
				authorize(wechat);
			}
		}
	}

	private void checkQQ() {
	}

	/**
	 * 授权
	 * 
	 * @param plat
	 *            平台
	 */
	private void authorize(final Platform plat) {
		// A still-valid stored authorization with a user id binds directly, without the platform's
		// login; otherwise the listener route below is used.
		if (plat.isAuthValid()) {
			String userId = plat.getDb().getUserId();
			if (userId != null) {
				final String username = userId;
				// platForm and gender come from the platform name and are only logged here; just
				// the user id is passed to accountBinding.
				String platForm = null;
				String gender = plat.getDb().getUserGender();
				if (plat.getName().contains("Wechat")) {
					platForm = "WEIXIN";
					// A gender containing "m" maps to one fixed string, and anything else,
					// including an empty value, maps to the other.
					if (!TextUtils.isEmpty(gender) && gender.contains("m")) {
						gender = "\u7537";
					} else {
						gender = "\u5973";
					}
				}
				if (plat.getName().contains("QQ")) {
					platForm = "QQ";
					if (plat.getDb().getUserGender().contains("m")) {
						gender = res.getString(R.string.man);
					} else {
						gender = res.getString(R.string.female);
					}
				}
				final String nickName = plat.getDb().getUserName();
				String userImg = plat.getDb().getUserIcon();
				HLog.e(TAG, "authorize/", "username=" + username);
				HLog.e(TAG, "authorize/", "nickName=" + nickName);
				HLog.e(TAG, "authorize/", "userImg=" + userImg);
				HLog.e(TAG, "authorize/", "gender=" + gender);
				HLog.e(TAG, "authorize/", "platForm=" + platForm);
				// accountBinding touches views and shows toasts, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						accountBinding(username);
					}
				});
				return;
			}
		}
		// The listener receives the result of showUser and continues to accountBinding on success.
		plat.setPlatformActionListener(platformListener);
		// true不使用SSO授权，false使用SSO授权
		plat.SSOSetting(false);
		// 获取用户资料
		plat.showUser(null);
	}

	/**
	 * An error or a cancellation ends the authorization without binding; an error is also shown.
	 */
	private PlatformActionListener platformListener = new PlatformActionListener() {

		// Clearing isClicking lets the user try again; the toast is posted because the callback
		// may arrive off the UI thread.
		public void onError(Platform plat, int action, Throwable throwable) {
			isClicking = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HLog.toastShort(AccountBindActivity.this, getResources().getString(R.string.threaderror));
				}
			});
		}

		public void onComplete(final Platform plat, int action, HashMap<String, Object> hashMap) {
			// 成功的回调
			HLog.i(TAG, "PlatformActionListener", "onComplete");
			final String username;
			String platForm = null;
			String gender;
			// A platform name containing neither "Wechat" nor "QQ" leaves platForm null, which
			// shows the error toast below instead of binding.
			if (plat.getName().contains("Wechat")) {
				platForm = "WEIXIN";
				if (!TextUtils.isEmpty(plat.getDb().getUserGender()) && plat.getDb().getUserGender().contains("m")) {
					gender = "\u7537";
				} else {
					gender = "\u5973";
				}
			}
			if (plat.getName().contains("QQ")) {
				platForm = "QQ";
				if (plat.getDb().getUserGender().contains("m")) {
					gender = res.getString(R.string.man);
				} else {
					gender = res.getString(R.string.female);
				}
			}
			if (TextUtils.isEmpty(platForm)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HLog.toastShort(AccountBindActivity.this, getResources().getString(R.string.threaderror));
					}
				});
			} else {
				// The user id is read from the platform's stored data once authorization has
				// completed.
				username = plat.getDb().getUserId();
				final String nickName = plat.getDb().getUserName();
				final String userImg = plat.getDb().getUserIcon();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						accountBinding(username);
					}
				});
			}
		}

		// A cancellation only re-enables tapping, with no message.
		public void onCancel(Platform plat, int action) {
			isClicking = false;
		}
	};

	/**
	 * 绑定第三方账号
	 * 
	 * @param username
	 */
	private void accountBinding(final String username) {
		// Cleared first so every early return below still allows a new tap.
		isClicking = false;
		// Without a session token nothing is sent, and no message is shown.
		if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
			return;
		}
		String phone = UserSession.getSession().getPhone();
		if (TextUtils.isEmpty(phone) || !CheckString.isMobileNO(phone)) {
			HLog.showToast(this, R.string.not_bind_tel_please_set_frist, Toast.LENGTH_LONG);
			return;
		}
		// Sends a GET to the shared API address with the base parameters, the method name, the
		// phone, the platform user id and the session token, tagged with this activity.
		GetBuilder builder = OkHttpUtils.get(Urls.address);
		Urls.setBaseParams(builder);
		builder.tag(this);
		builder.addParams("method", "accountBinding");
		builder.addParams("mobile", phone);
		builder.addParams("username", username);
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
				// Only a non-null result from ApiUtil.getJSON updates the state; otherwise the
				// checkboxes stay as they were.
				JSONObject result = ApiUtil.getJSON(AccountBindActivity.this, response);
				if (result != null) {
					switch (clickType) {
					case 1:
						// 微信
						wechatCheck = true;
						wechat_checkbox.setImageBitmap(BitmapUtil.readBitMap(AccountBindActivity.this, R.drawable.checkbox_checked_icon));
						break;
					case 3:
						// QQ
						qqCheck = true;
						qq_checkbox.setImageBitmap(BitmapUtil.readBitMap(AccountBindActivity.this, R.drawable.checkbox_checked_icon));
						break;
					}

				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				// A network failure only shows a toast and logs the exception; the binding flags
				// are unchanged.
				HLog.toastShort(AccountBindActivity.this, getString(R.string.network_failed));
				if (e != null) {
					HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			}
		});
	}

	/**
	 * 解除绑定
	 * 
	 * @param platForm
	 *            平台
	 */
	private void accountUnbinding(final String platForm) {
		// Unlike accountBinding, a missing session token here shows the login-invalid toast.
		if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
			return;
		}
		String phone = UserSession.getSession().getPhone();
		if (TextUtils.isEmpty(phone) || !CheckString.isMobileNO(phone)) {
			HLog.showToast(this, R.string.not_bind_tel_please_set_frist, Toast.LENGTH_LONG);
			return;
		}
		GetBuilder builder = OkHttpUtils.get(Urls.address);
		Urls.setBaseParams(builder);
		builder.tag(this);
		builder.addParams("method", "accountUnbinding");
		builder.addParams("mobile", phone);
		// The server is told which platform to unbind, and the same value picks the checkbox to
		// clear in the response.
		builder.addParams("platForm", platForm);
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
			public void onResponse(String response, int responseid) {
				HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
				JSONObject result = ApiUtil.getJSON(AccountBindActivity.this, response);
				if (result != null) {
					// Only "QQ" or "WEIXIN" clear a flag and show the unchecked image; any other
					// value changes nothing.
					if (platForm.equals("QQ")) {
						qqCheck = false;
						qq_checkbox.setImageBitmap(BitmapUtil.readBitMap(AccountBindActivity.this, R.drawable.checkbox_uncheck_icon));
					} else if (platForm.equals("WEIXIN")) {
						wechatCheck = false;
						wechat_checkbox.setImageBitmap(BitmapUtil.readBitMap(AccountBindActivity.this, R.drawable.checkbox_uncheck_icon));
					}
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				HLog.toastShort(AccountBindActivity.this, getString(R.string.network_failed));
				if (e != null) {
					HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			}
		});
	}

	/**
	 * 查询已经绑定的第三方
	 */
	private void listBindingAccount() {
		// With no session token the user is told the login is invalid and the checkboxes keep
		// their layout state.
		if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
			return;
		}
		GetBuilder builder = OkHttpUtils.get(Urls.address);
		Urls.setBaseParams(builder);
		builder.tag(this);
		builder.addParams("method", "listBindingAccount");
		// Listing needs only the session token, not the phone.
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
			public void onResponse(String response, int responseid) {
				HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
				JSONObject result = ApiUtil.getJSON(AccountBindActivity.this, response);
				if (result != null) {
					analysisData(result);
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				HLog.toastShort(AccountBindActivity.this, getString(R.string.network_failed));
				if (e != null) {
					HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			}
		});
	}

	/**
	 * 解析数据
	 * 
	 * @param result
	 */
	private void analysisData(JSONObject result) {
		try {
			// optString gives "" for a missing key, and Boolean.parseBoolean is true only for
			// "true" in any case, so a missing or other value means not bound. A false value only
			// resets the flag and leaves the checkbox image as it was.
			wechatCheck = Boolean.parseBoolean(result.optString("isBindWeixin"));
			if (wechatCheck) {
				wechat_checkbox.setImageBitmap(BitmapUtil.readBitMap(AccountBindActivity.this, R.drawable.checkbox_checked_icon));
				wechatCheck = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A separate try block, so a failure on the WeChat part does not skip the QQ part.
		try {
			qqCheck = Boolean.parseBoolean(result.optString("isBindQQ"));
			if (qqCheck) {
				qq_checkbox.setImageBitmap(BitmapUtil.readBitMap(AccountBindActivity.this, R.drawable.checkbox_checked_icon));
				qqCheck = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats the masking from initView so the label shows a number changed in
		// ModifyTelActivity.
		String phone = UserSession.getSession().getPhone();
		if (!TextUtils.isEmpty(phone) && CheckString.isMobileNO(phone)) {
			try {
				int len = phone.length();
				String newPhone = "";
				for (int i = 0; i < len; i++) {
					if (i >= 3 && i != len - 1) {
						newPhone += "*";
					} else {
						newPhone += phone.charAt(i);
					}
				}
				telephone_label.setText(res.getString(R.string.telephone_) + newPhone);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
