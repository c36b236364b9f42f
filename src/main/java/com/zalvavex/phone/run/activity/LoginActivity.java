/*
 * Shows a login screen that signs the user in two ways: with an account and password posted to
 * Urls.address, or with a WeChat authorization through ShareSDK. onCreate picks between an email
 * field and a phone field based on HkApplication.isEn(), and onClick checks that same flag to
 * choose emailLogin or phoneLogin. Both password paths validate the input, show a LoadingDialog
 * and send method=login, then pass any parsed JSON reply to parserLogin. The authorization path
 * feeds the platform's user data into thirdLogin, which sends method=register and also ends in
 * parserLogin. parserLogin saves the reply, sets RESULT_OK and finishes, so a caller that started
 * this screen for a result learns that a login happened.
 */
package com.zalvavex.phone.run.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.LoadingDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.popwin.AgreeActivity;
import com.zalvavex.phone.run.util.CheckString;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;
import com.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
		View.OnClickListener {

	protected static final String TAG = "LoginActivity";
	private Resources res;
	private Context mContext;
	private TextView forgetpass_text;
	private TextView register_text;
	private Button login_btn;
	private ImageView button_pwd_visible,img_name;
	/**
	 * isHidden starts true to match the password transformation applied in onCreate, and only
	 * setPasswordCanSee flips it.
	 */
	private boolean isHidden = true;
	/**
	 * Only one of the two account fields is visible. The login method later reads the field chosen
	 * by the same HkApplication.isEn() check, so the visibility choice and the login choice must
	 * stay in step.
	 */
	private EditText login_telephone, login_email,login_password;
	private LinearLayout layout_login_weixin,layout_login_qq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		res = getResources();
		mContext = this.getApplicationContext();
		login_telephone = (EditText) findViewById(R.id.login_telephone);
		login_email = (EditText) findViewById(R.id.login_email);
		login_password = (EditText) findViewById(R.id.login_password);
		login_password.setTypeface(Typeface.DEFAULT);
		login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		login_btn = (Button) findViewById(R.id.login_btn);
		forgetpass_text = (TextView) findViewById(R.id.forgetpass_text);
		register_text = (TextView) findViewById(R.id.register_text);
		layout_login_weixin = (LinearLayout) findViewById(R.id.layout_login_weixin);
		layout_login_qq = (LinearLayout) findViewById(R.id.layout_login_qq);
		button_pwd_visible = (ImageView) findViewById(R.id.button_pwd_visible);
		img_name = (ImageView) findViewById(R.id.name);
		login_btn.setOnClickListener(this);
		forgetpass_text.setOnClickListener(this);
		register_text.setOnClickListener(this);
		layout_login_weixin.setOnClickListener(this);
		layout_login_qq.setOnClickListener(this);
		button_pwd_visible.setOnClickListener(this);
		// With the flag set, the WeChat row is hidden and the account icon switches to the email
		// image, leaving only email-and-password login.
		if(HkApplication.isEn()==true){
			layout_login_weixin.setVisibility(View.GONE);
			img_name.setImageResource(R.mipmap.login_email);
			login_email.setVisibility(View.VISIBLE);
			login_telephone.setVisibility(View.GONE);
		}else{
			login_telephone.setVisibility(View.VISIBLE);
			login_email.setVisibility(View.GONE);	
		}
		// initView must run after the visibility choice above, because it fills whichever account
		// field that choice made visible.
		initView();
		// When "key_is_agree" is missing or false, AgreeActivity opens on top of this screen on
		// every creation, and the login screen stays beneath it.
		boolean is_agree = PreferenceUtil.getBoolean(this, "key_is_agree",false);
		if(!is_agree){
			 Intent intent = new Intent(this, AgreeActivity.class);
		     startActivity(intent);
		}
		
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	HLog.e(TAG, "onDestroy","onDestroy");
    }

	/**
	 * Prefills the visible account field with the account that a successful password login saved,
	 * then puts the cursor at the end. An empty saved value leaves the field blank.
	 */
	private void initView() {
		String _user_account = PreferenceUtil.getString(this,
				"user_account", "");
		String _user_pass = PreferenceUtil.getString(this,
				"user_password", "");
		if(!TextUtils.isEmpty(_user_account)){
			if(HkApplication.isEn()==true){
				login_email.setText(_user_account);
				login_email.setSelection(login_email.getText().length());
			}else{
				login_telephone.setText(_user_account);
				login_telephone.setSelection(login_telephone.getText().length());
			}
		}
	    PreferenceUtil.getBoolean(this, "is_remember_pwd", true);
	}
	/**
	 * Back exits the app through HkApplication before the normal back handling finishes this
	 * activity. RESULT_OK is set here too, so a caller sees the same result code as after a login.
	 */
	@Override
    public void onBackPressed() {
		HkApplication.getInstance().exitApp();
		setResult(Activity.RESULT_OK); 
		super.onBackPressed();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			HLog.e(TAG, "onClick","button_back");
			finish();
			HkApplication.getInstance().exitApp();
			break;
		case R.id.login_btn:
			 // The same isEn() flag that chose the visible field picks the matching login path, so
			 // the value that gets validated is the one the user could type into.
			 if (HkApplication.isEn()==true) {
				 emailLogin();
			 }else{
				 phoneLogin();
			 }
			break;
		case R.id.forgetpass_text:
			Intent retrieveIntent = new Intent(LoginActivity.this,
					RetrievePasswordActivity.class);
			startActivity(retrieveIntent);
			break;
		case R.id.register_text:
			Intent registerIntent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			// Request code 111 is matched in onActivityResult, so a successful registration also
			// closes this screen.
			startActivityForResult(registerIntent,111);
			break;
		case R.id.layout_login_weixin:
			Platform plat = ShareSDK.getPlatform(Wechat.NAME);
			authorize(plat);
			break;
		case R.id.button_pwd_visible:
			setPasswordCanSee();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the register screen is passed on to this screen's caller. Any
		// other result leaves the login screen open.
		if(requestCode==111 && resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK); 
			finish();
		}
	}
	/**
	 * Toggles masking. Starting from isHidden=true, the first tap switches to a visible-password
	 * input type with the open-eye icon and sets isHidden to false, so the next tap restores the
	 * masked type and the closed-eye icon.
	 */
	private void setPasswordCanSee() {

		if (isHidden) {
			// 设置EditText文本为可见的
			login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			button_pwd_visible.setImageResource(R.mipmap.login_open);
		} else {
			// 设置EditText文本为不可见的
			login_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			button_pwd_visible.setImageResource(R.mipmap.close_eye);
		}

		// Puts the cursor back at the end of the text after the input type has changed.
		try {
			login_password.setSelection(login_password.getText()
					.length());
		} catch (Exception e) {
			e.printStackTrace();
		}

		isHidden = !isHidden;
	}
	/**
	 * Receives the outcome of the showUser request made in authorize. Every UI action here is
	 * posted through runOnUiThread, so it runs on the main thread whichever thread delivers the
	 * callback.
	 */
	private PlatformActionListener platformListener = new PlatformActionListener(){

		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HLog.toastShort(LoginActivity.this, getResources().getString(R.string.threaderror));
				}
			});
		}
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
			HLog.i(TAG, "PlatformActionListener", "onComplete");
			String username;
			String nickName;
			String userImg;
			String gender = "男";
			String platForm = null;
			//获取当前的授权平台，根据平台名称来区分具体的平台
			if(platform.getName().contains("Wechat")){
				platForm = "WEIXIN";
                // For example, a gender of "m" gives the male literal, while an empty gender or
                // any value without "m" gives the female literal.
                if(!TextUtils.isEmpty(platform.getDb().getUserGender()) && platform.getDb().getUserGender().contains("m")){
                	gender = "男";
                }else{
                	gender = "女";
                }
            }
			if(platform.getName().contains("QQ")){
				platForm = "QQ";
				if(platform.getDb().getUserGender().contains("m")){
                	gender = res.getString(R.string.man);
                }else{
                	gender = res.getString(R.string.female);
                }
            }
			if(TextUtils.isEmpty(platForm)){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					 HLog.toastShort(LoginActivity.this,getResources().getString(R.string.threaderror));
					}
			    });
			}else{
				 // The platform user id becomes the username passed to thirdLogin, and parserLogin
				 // later stores it as the session value.
				 username = platform.getDb().getUserId();
				 nickName = platform.getDb().getUserName();
				 userImg = platform.getDb().getUserIcon();
				 final String loginGender= gender;
				 final String loginPlatForm= platForm;
				 runOnUiThread(new Runnable() {
					@Override
					public void run() {
						thirdLogin(username,nickName,loginGender,userImg,loginPlatForm);
					}
			     });
		    }
		}
		// Cancelling does nothing; no loading dialog exists yet because thirdLogin has not
		// started.
		@Override
		public void onCancel(Platform platform, int action) {
		}
	};
	/**
	 * 执行授权,获取用户信息
	 * @param plat 平台对象
	 */
	private void authorize(Platform plat) {
		// If the platform already holds a valid authorization with a non-null user id, the stored
		// profile is used directly and the method returns. Otherwise it falls through and requests
		// authorization, and the result arrives in platformListener.
		if(plat.isAuthValid()){
			String userId = plat.getDb().getUserId();
			if (userId != null) {
				String username;
				String nickName;
				String userImg;
				// Unlike onComplete, gender starts as the platform's raw value. Only the Wechat
				// and QQ branches replace it, so for a name matching neither, the raw gender and a
				// null platForm are passed on.
				String gender = plat.getDb().getUserGender();
				String platForm = null;
				//获取当前的授权平台，根据平台名称来区分具体的平台
				if(plat.getName().contains("Wechat")){
					platForm = "WEIXIN";
					if(!TextUtils.isEmpty(gender) && gender.contains("m")){
	                	gender = "男";
	                }else{
	                	gender = "女";
	                }
	             }
				if(plat.getName().contains("QQ")){
	            	platForm = "QQ";
	            	if(plat.getDb().getUserGender().contains("m")){
	            		gender = res.getString(R.string.man);
	                }else{
	                	gender = res.getString(R.string.female);
	                }
	            }
				username = userId;
				nickName = plat.getDb().getUserName();
				userImg = plat.getDb().getUserIcon();
				final String loginGender= gender;
				final String loginPlatForm= platForm;
				HLog.e(TAG, "authorize/", "username=" + username);
				HLog.e(TAG, "authorize/", "nickName=" + nickName);
				HLog.e(TAG, "authorize/", "userImg=" + userImg);
				HLog.e(TAG, "authorize/", "gender=" + gender);
				HLog.e(TAG, "authorize/", "platForm=" + platForm);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						thirdLogin(username,nickName, loginGender,userImg,loginPlatForm);
					}
				});
				return;
			}
		}
		HLog.e(TAG, "authorize/", "platform=" + platformListener);
		// The listener must be set before showUser, because that call reports its result only
		// through the listener.
		plat.setPlatformActionListener(platformListener);
		// true本地Sso授权，false网页Sso授权
		plat.SSOSetting(false);
		// Passing null asks for the authorized user's own profile, which then reaches onComplete.
		plat.showUser(null);
		
	}

	/**
	 * The checks run in this order: empty phone, CheckString.isMobileNO, empty password,
	 * CheckString.password. The first check that fails shows its toast, and no request is sent.
	 */
	private void phoneLogin() {
		final String phone = login_telephone.getText().toString();
		final String password = login_password.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			HLog.toastShort(LoginActivity.this, getResources().getString(R.string.input_phone_error));
		}else if (!CheckString.isMobileNO(phone)) {
			HLog.toastShort(LoginActivity.this, getResources().getString(R.string.input_phone_error));
		} else if (TextUtils.isEmpty(password)) {
			HLog.toastShort(LoginActivity.this,getResources().getString(R.string.input_pwd_error));
		} else if (!CheckString.password(password)) {
			HLog.toastShort(LoginActivity.this,getResources().getString(R.string.input_pwd_hint));
		} else {
			final LoadingDialog loadingDialog = new LoadingDialog(LoginActivity.this, getString(R.string.loagining));
			// The dialog is not shown on a finishing activity. The isShowing checks in the
			// callbacks cover the case where it never appeared.
			if (!this.isFinishing()) {
				loadingDialog.show();
			}
			PostBuilder builder = OkHttpUtils.post().url(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "login");
			builder.addParams("username", phone);
			builder.addParams("password", password);
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					// 日志中不输出密码
					HLog.e(TAG, "phoneLogin/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("password").build());
				}
				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "phoneLogin/onResponse", "response=" + response);
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					// Only a non-null result from ApiUtil.getJSON saves the account and completes
					// the login. With a null result the screen stays open with the dialog already
					// closed.
					JSONObject result = ApiUtil.getJSON(LoginActivity.this, response);
					if (null != result) {
						PreferenceUtil.setString(LoginActivity.this,"user_account", phone);
						parserLogin(result, phone);
					}
				}
				@Override
				public void onError(Call call, Exception e, int id) {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					HLog.toastShort(LoginActivity.this,getString(R.string.network_failed));
					if (null != e) {
						HLog.e(TAG, "phoneLogin/", "onError=" + e.toString());
					}
				}
				
			});
		}
	}
	
	/**
	 * Follows the same flow as phoneLogin but reads the email field, checks it with
	 * CheckString.isEmail and shows the email error text. Its log tags still read phoneLogin.
	 */
	private void emailLogin() {
		final String email = login_email.getText().toString();
		final String password = login_password.getText().toString();
		if (TextUtils.isEmpty(email)) {
			HLog.toastShort(LoginActivity.this, getResources().getString(R.string.input_email_error));
		}else if (!CheckString.isEmail(email)) {
			HLog.toastShort(LoginActivity.this, getResources().getString(R.string.input_email_error));
		} else if (TextUtils.isEmpty(password)) {
			HLog.toastShort(LoginActivity.this,getResources().getString(R.string.input_pwd_error));
		} else if (!CheckString.password(password)) {
			HLog.toastShort(LoginActivity.this,getResources().getString(R.string.input_pwd_hint));
		} else {
			final LoadingDialog loadingDialog = new LoadingDialog(LoginActivity.this, getString(R.string.loagining));
			if (!this.isFinishing()) {
				loadingDialog.show();
			}
			PostBuilder builder = OkHttpUtils.post().url(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "login");
			builder.addParams("username", email);
			builder.addParams("password", password);
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					// 日志中不输出密码
					HLog.e(TAG, "phoneLogin/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("password").build());
				}
				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "phoneLogin/onResponse", "response=" + response);
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					JSONObject result = ApiUtil.getJSON(LoginActivity.this, response);
					if (null != result) {
						PreferenceUtil.setString(LoginActivity.this,"user_account", email);
						parserLogin(result, email);
					}
				}
				@Override
				public void onError(Call call, Exception e, int id) {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					HLog.toastShort(LoginActivity.this,getString(R.string.network_failed));
					if (null != e) {
						HLog.e(TAG, "phoneLogin/", "onError=" + e.toString());
					}
				}
				
			});
		}
	}
	
	 /**
	  * The second argument is the account string (phone, email or platform user id). It is passed
	  * to ApiUtil.parserUserInfo and stored under "sessionID", the whole reply is kept under
	  * "user_info", and then RESULT_OK and finish close the screen.
	  */
	 private void parserLogin(JSONObject result, String strJsonSessionID) {
		 ApiUtil.parserUserInfo(result, strJsonSessionID);
		 PreferenceUtil.setString(this, "sessionID", strJsonSessionID);
		 PreferenceUtil.setString(this, "user_info", result.toString());
		 setResult(Activity.RESULT_OK); 
		 finish();
	}
     /**
      * Sends a GET with method=register and adds only the non-empty fields. On a parsed reply the
      * platform user id becomes the stored session value through parserLogin. Unlike the password
      * paths, it does not write "user_account".
      */
     private void thirdLogin(final String username, final String nickName, final String gender, final String userImg, final String platForm) {
		 final LoadingDialog loadingDialog = new LoadingDialog(LoginActivity.this, getString(R.string.loagining));
		 if (!this.isFinishing()) {
			loadingDialog.show();
		 }
		 GetBuilder builder = OkHttpUtils.get(Urls.address);
		 Urls.setBaseParams(builder);
		 builder.tag(this);
		 builder.addParams("method", "register");
		 if (!TextUtils.isEmpty(username)) {
			builder.addParams("username", username);
		 }
		 if (!TextUtils.isEmpty(nickName)) {
			builder.addParams("nickName", nickName);
		 }
		 if (!TextUtils.isEmpty(gender)) {
			builder.addParams("gender", gender);
		 }
		 // userImg needs more than five characters: "abc" is dropped, while a full icon address of
		 // any usual length is sent.
		 if (null != userImg && userImg.length() > 5) {
			builder.addParams("userImg", userImg);
		 }
		 if (!TextUtils.isEmpty(platForm)) {
			builder.addParams("platForm", platForm);
		 }
		 builder.build().execute(new StringCallback() {
			@Override
			public void onBefore(Request request, int id) {
				super.onBefore(request, id);
				// The whole URL is logged, including every query parameter, because this request
				// carries no password.
				HLog.e(TAG, "thirdLogin/", "request=" + request.url());
			}
	
			@Override
			public void onResponse(String response, int id) {
				// The raw reply is logged before parsing, so failed registrations can be inspected
				// even when ApiUtil.getJSON yields null.
				HLog.e(TAG, "thirdLogin/", "response=" + response);
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
				JSONObject result = ApiUtil.getJSON(LoginActivity.this, response);
				if (null != result) {
					parserLogin(result, username);
				}
			}
			@Override
			public void onError(Call call, Exception e, int id) {
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
				HLog.toastShort(LoginActivity.this,getString(R.string.network_failed));
				if (null != e) {
					HLog.e(TAG, "thirdLogin/", "e=" + e.toString());
				}
			}
		});
	}

}
