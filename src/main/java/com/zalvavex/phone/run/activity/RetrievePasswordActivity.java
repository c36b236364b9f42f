/*
 * Resets a forgotten password in two steps: ask the server to send a verification code to a phone
 * number or, in English mode, an email address, then submit the typed code with a new password.
 * Tapping send_v calls getAuthCode or getAuthCodeEmail, which disable the button, start a
 * countdown driven by the Handler, and store the reply's "info" value in authCode. Tapping btn_ok
 * calls retrievePassword or retrievePasswordEmail, which refuse to submit until authCode is
 * non-empty. timeSpan is shared by the Handler and the request callbacks; failures set it to 0 so
 * the next tick re-enables send_v. onDestroy removes pending ticks, and a successful submit shows
 * the server's message and finishes.
 */
package com.zalvavex.phone.run.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.dialog.LoadingDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.CheckString;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * 找回密码
 */
public class RetrievePasswordActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "RetrievePasswordActivity";
    private EditText et_phone;
    private EditText et_email;
    private EditText et_auth_code;
    private EditText et_pwd;
    private Button btn_ok;
    private TextView send_v;
    private String authCode; // set once the server has sent a code; the server checks the code typed
    /**
     * Seconds left before send_v can be tapped again. It is set to 60 when a code is requested,
     * decreased once per Handler tick, and 0 means no countdown is running.
     */
    private int timeSpan;
    private ImageView button_pwd_visible;
    /**
     * True while et_pwd masks its text; setPasswordCanSee flips it after each change.
     */
    private boolean isHidden = true;
    private ImageView img_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        send_v = (TextView) findViewById(R.id.send_v);
        send_v.setOnClickListener(this);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_email = (EditText) findViewById(R.id.et_email);
        et_auth_code = (EditText) findViewById(R.id.et_auth_code);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd.setTypeface(Typeface.DEFAULT);
        et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        button_pwd_visible = (ImageView) findViewById(R.id.button_pwd_visible);
        button_pwd_visible.setOnClickListener(this);

        img_name = (ImageView) findViewById(R.id.name);
        // English mode shows the email field and icon; otherwise the phone field. onClick uses the
        // same flag to pick the matching request methods.
        if (HkApplication.isEn()) {
            img_name.setImageResource(R.mipmap.login_email);
            et_email.setVisibility(View.VISIBLE);
            et_phone.setVisibility(View.GONE);
        } else {
            et_email.setVisibility(View.GONE);
            et_phone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_pwd_visible:
                setPasswordCanSee();
                break;
            case R.id.send_v:
                if (HkApplication.isEn()) {
                    getAuthCodeEmail();
                } else {
                    getAuthCode();
                }
                break;
            case R.id.btn_ok:
                if (HkApplication.isEn()) {
                    retrievePasswordEmail();
                } else {
                    retrievePassword();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so the Handler does not update send_v after the activity is
        // destroyed.
        handler.removeMessages(1);
        super.onDestroy();
    }

    /**
     * 设置密码可见与不可见相互切换
     */
    private void setPasswordCanSee() {
        // Switches et_pwd between the visible-password and password variations and swaps the eye
        // icon. The cursor is then moved to the end, for example position 8 for an 8-character
        // entry, because the input type change can move it.
        if (isHidden) {
            //设置EditText文本为可见的
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button_pwd_visible.setImageResource(R.mipmap.login_open);
        } else {
            //设置EditText文本为隐藏的
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button_pwd_visible.setImageResource(R.mipmap.close_eye);
        }
        try {
            et_pwd.setSelection(et_pwd.getText().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        isHidden = !isHidden;
    }

    /**
     * 获取验证码
     */
    private void getAuthCode() {
        // The countdown starts before the request is sent, so send_v is disabled while the request
        // is in flight and cannot start a second request.
        final String phone = et_phone.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }

        if (!CheckString.isMobileNO(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }
        timeSpan = 60;
        send_v.setEnabled(false);
        // The first tick runs at once: timeSpan goes from 60 to 59, the label shows "59s", and the
        // next tick is scheduled one second later. The label counts down to "1s", and then the
        // tick that reaches 0 restores the send text.
        handler.sendEmptyMessage(1);
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "sendSms");
        builder.addParams("mobile", phone);
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getAuthCode/onBefore", "request=" + request.url());
            }
            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getAuthCode/onResponse", "response=" + response);
                JSONObject result = ApiUtil.getJSON(RetrievePasswordActivity.this, response);
                if (result == null) {
                    // Setting 0 cuts the countdown short. The next pending tick drops it to -1,
                    // clamps it to 0 and re-enables send_v, so a rejected request frees the button
                    // within about a second.
                    timeSpan = 0;
                    return;
                }
                // optString returns an empty string when "info" is missing, which leaves authCode
                // empty, and the submit methods then reject the form.
                authCode = result.optString("info");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                timeSpan = 0;
                HLog.toastShort(RetrievePasswordActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getAuthCode/onError", "e=" + e.toString());
                }
            }
        });
    }

    /**
     * Same flow as getAuthCode, but it validates an email and calls "sendEmail" with the address
     * under "username".
     */
    private void getAuthCodeEmail() {
        final String email = et_email.getText().toString();

        if (TextUtils.isEmpty(email)) {
            HLog.toastShort(this, getResources().getString(R.string.input_email_error));
            return;
        }

        if (!CheckString.isEmail(email)) {
            HLog.toastShort(this, getResources().getString(R.string.input_email_error));
            return;
        }
        timeSpan = 60;
        send_v.setEnabled(false);
        handler.sendEmptyMessage(1);
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "sendEmail");
        builder.addParams("username", email);
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getAuthCode/onBefore", "request=" + request.url());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getAuthCode/onResponse", "response=" + response);
                JSONObject result = ApiUtil.getJSON(RetrievePasswordActivity.this, response);
                if (result == null) {
                    timeSpan = 0;
                    return;
                }
                authCode = result.optString("info");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                timeSpan = 0;
                HLog.toastShort(RetrievePasswordActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getAuthCode/onError", "e=" + e.toString());
                }
            }
        });
    }

    // 验证码重发倒计时，每秒刷新一次
    private Handler handler = new Handler() {
        // Each message is one tick. send_v stays disabled while ticks are pending, and a new chain
        // starts only from a click after the previous chain has stopped, so only one chain runs at
        // a time.
        @Override
        public void handleMessage(Message msg) {
            timeSpan--;
            if (timeSpan <= 0) {
                timeSpan = 0;
                send_v.setEnabled(true);
                send_v.setText(getString(R.string.sendvir));
                send_v.setTextColor(getResources().getColor(R.color.blue_text));
            } else {
                // The delay is 1 × 1000 milliseconds, which is one second.
                handler.sendEmptyMessageDelayed(1, 1 * 1000l);
                send_v.setText(timeSpan + "s");
                send_v.setTextColor(getResources().getColor(R.color.gray_9));
            }
        }
    };

    /**
     * The checks run in order: phone format, a non-empty typed code, a code already received in
     * authCode, then the password rule. The code the user typed is what gets sent; it is not
     * compared with authCode here.
     */
    private void retrievePassword() {
        final String phone = et_phone.getText().toString();
        String auth_code = et_auth_code.getText().toString();
        final String password = et_pwd.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }

        if (!CheckString.isMobileNO(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }

        if (TextUtils.isEmpty(auth_code)) {
            HLog.toastShort(this, getResources().getString(R.string.captcha_not_null));
            return;
        }

        // An empty authCode means no send request has succeeded yet, so submitting is refused.
        if (TextUtils.isEmpty(authCode)) {
            HLog.toastShort(this, getResources().getString(R.string.input_authcode_error));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_error));
            return;
        }

        if (!CheckString.password(password)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_hint));
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loading));
        if (!isFinishing()) {
            loadingDialog.show();
        }

        PostBuilder builder = OkHttpUtils.post().url(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "passwordSubmit");
        // The phone is sent under "username", the same key the email path uses, along with the new
        // password and the typed code.
        builder.addParams("username", phone);
        builder.addParams("newPwd", password);
        builder.addParams("code", auth_code);
        builder.build().execute(new StringCallback() {

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "retrievePassword/onResponse", "response=" + response);
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                JSONObject result = ApiUtil.getJSON(RetrievePasswordActivity.this, response);
                if (result == null) {
                    return;
                }
                // The server's "info" text is shown as a toast and the screen closes. A null
                // result leaves the screen open so the user can retry.
                String info = result.optString("info");
                HLog.toastShort(RetrievePasswordActivity.this, info);
                finish();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(RetrievePasswordActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "retrievePassword/onError", "e=" + e.toString());
                }
            }
        });
    }

    /**
     * Mirrors retrievePassword with email validation, and adds an onBefore step that logs the
     * request.
     */
    private void retrievePasswordEmail() {
        final String email = et_email.getText().toString();
        String auth_code = et_auth_code.getText().toString();
        final String password = et_pwd.getText().toString();

        if (TextUtils.isEmpty(email)) {
            HLog.toastShort(this, getResources().getString(R.string.input_email_error));
            return;
        }

        if (!CheckString.isEmail(email)) {
            HLog.toastShort(this, getResources().getString(R.string.input_email_error));
            return;
        }

        if (TextUtils.isEmpty(auth_code)) {
            HLog.toastShort(this, getResources().getString(R.string.captcha_not_null));
            return;
        }

        if (TextUtils.isEmpty(authCode)) {
            HLog.toastShort(this, getResources().getString(R.string.input_authcode_error));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_error));
            return;
        }

        if (!CheckString.password(password)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_hint));
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loading));
        if (!isFinishing()) {
            loadingDialog.show();
        }

        PostBuilder builder = OkHttpUtils.post().url(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "passwordSubmit");
        builder.addParams("username", email);
        builder.addParams("newPwd", password);
        builder.addParams("code", auth_code);
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // 日志中不输出新密码
                HLog.e(TAG, "retrievePasswordEmail/onBefore", "request="
                        + request.url().newBuilder().removeAllQueryParameters("newPwd").build());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "retrievePassword/onResponse", "response=" + response);
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                JSONObject result = ApiUtil.getJSON(RetrievePasswordActivity.this, response);
                if (result == null) {
                    return;
                }
                String info = result.optString("info");
                HLog.toastShort(RetrievePasswordActivity.this, info);
                finish();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(RetrievePasswordActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "retrievePassword/onError", "e=" + e.toString());
                }
            }
        });
    }

}
