/*
 * Registers a new account from either a phone number or, when HkApplication.isEn() is true, an
 * email address, plus a password typed twice. onCreate uses that flag to choose which identity
 * field is visible, and onClick checks the same flag to call register() or registerEmail(). Each
 * path validates the fields locally and posts a "register" request, showing a LoadingDialog until
 * a callback cancels it. A parsed JSON reply saves the account in preferences and passes to
 * parserRegister, which stores the session, returns RESULT_OK and closes the screen. Touches
 * outside the focused EditText hide the soft keyboard, and two flags track whether each password
 * field shows plain text.
 */
package com.zalvavex.phone.run.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.db.PreferenceUtil;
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
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";

    private ImageView button_back;
    private EditText register_phone;
    private EditText register_email;
    private EditText register_pwd;
    private EditText register_again_pwd;
    private Button register_btn;

    private Boolean mIsShow = false;
    private ImageView button_pwd1_visible;
    private ImageView button_pwd2_visible;
    /**
     * isHidden1 and isHidden2 are true while their field masks its text. Each tap on an eye icon
     * changes the field's input type and then flips the flag, so the flag always describes what
     * the field currently shows.
     */
    private boolean isHidden1 = true;
    private boolean isHidden2 = true;
    private ImageView img_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        register_phone = (EditText) findViewById(R.id.register_phone);
        register_email = (EditText) findViewById(R.id.register_email);
        register_pwd = (EditText) findViewById(R.id.register_pwd);
        // The typeface is set explicitly and masking is applied as a transformation method, so
        // both password fields start hidden, which matches the initial true value of isHidden1 and
        // isHidden2.
        register_pwd.setTypeface(Typeface.DEFAULT);
        register_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        register_again_pwd = (EditText) findViewById(R.id.register_again_pwd);
        register_again_pwd.setTypeface(Typeface.DEFAULT);
        register_again_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        register_btn = (Button) findViewById(R.id.register_btn);
        register_btn.setOnClickListener(this);
        button_pwd1_visible = (ImageView) findViewById(R.id.button_pwd1_visible);
        button_pwd1_visible.setOnClickListener(this);
        button_pwd2_visible = (ImageView) findViewById(R.id.button_pwd2_visible);
        button_pwd2_visible.setOnClickListener(this);

        img_name = (ImageView) findViewById(R.id.name);
        // English mode swaps the identity icon and shows the email field instead of the phone
        // field. The hidden field is not read by the register path that onClick picks for the same
        // mode.
        if (HkApplication.isEn()) {
            img_name.setImageResource(R.mipmap.login_email);
            register_email.setVisibility(View.VISIBLE);
            register_phone.setVisibility(View.GONE);
        } else {
            register_email.setVisibility(View.GONE);
            register_phone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_pwd1_visible:
                setPassword1CanSee();
                break;
            case R.id.button_pwd2_visible:
                setPassword2CanSee();
                break;
            case R.id.register_btn:
                // This repeats the check from onCreate so the chosen path reads the field that is
                // on screen.
                if (HkApplication.isEn()) {
                    registerEmail();
                } else {
                    register();
                }
                break;
        }
    }

    /**
     * 设置密码可见与不可见相互切换
     */
    private void setPassword1CanSee() {
        // Tapping while hidden switches to the visible-password variation and the open-eye icon;
        // tapping again restores the password variation and the closed-eye icon. Changing the
        // input type can move the cursor, so setSelection puts it after the last character, for
        // example at 6 for "abc123", and typing continues at the end.
        if (isHidden1) {
            //设置EditText文本为可见的
            register_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button_pwd1_visible.setImageResource(R.mipmap.login_open);
        } else {
            //设置EditText文本为隐藏的
            register_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button_pwd1_visible.setImageResource(R.mipmap.close_eye);
        }
        try {
            register_pwd.setSelection(register_pwd.getText().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is flipped after the UI change, so the next tap takes the other branch.
        isHidden1 = !isHidden1;
    }

    /**
     * 设置密码可见与不可见相互切换
     */
    private void setPassword2CanSee() {
        // Same toggle as setPassword1CanSee, applied to the confirmation field with its own flag
        // and icon.
        if (isHidden2) {
            //设置EditText文本为可见的
            register_again_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button_pwd2_visible.setImageResource(R.mipmap.login_open);
        } else {
            //设置EditText文本为隐藏的
            register_again_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button_pwd2_visible.setImageResource(R.mipmap.close_eye);
        }
        try {
            register_again_pwd.setSelection(register_again_pwd.getText().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        isHidden2 = !isHidden2;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, so the keyboard is hidden at most once per gesture. The
        // event is still passed to super, so the touched view receives it as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Compares the touch point with the focused EditText's rectangle taken from
     * getLocationInWindow. Example: a field at (40, 300) that is 600×120 covers x 40–640 and y
     * 300–420. A touch at (100, 350) returns false and keeps the keyboard; a touch at (100, 500)
     * returns true. The comparisons are strict, so a touch exactly on an edge such as x = 40
     * counts as outside.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            int[] leftTop = {0, 0};
            // 判断焦点位置坐标是否在空间内，如果位置发生变化，溢出EditText焦点
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击位置如果是EditText的区域，忽略它，不收起键盘。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     */
    private void hideKeyboard(IBinder token) {
        // A null token means there is no window to hide the keyboard from, so nothing is done.
        // HIDE_NOT_ALWAYS is the flag passed to the input method manager.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 注册
     */

    private void register() {
        // The checks run in a fixed order: phone, password rule, then confirmation. The first
        // failure shows one toast and returns before any dialog or request is created. An empty
        // phone and a malformed phone show the same message.
        final String phone = register_phone.getText().toString();
        final String password = register_pwd.getText().toString();
        String passwordAgain = register_again_pwd.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }

        if (!CheckString.isMobileNO(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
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

        // The confirmation must be non-empty and match exactly; "abc123" and "abc123 " are
        // different.
        if (TextUtils.isEmpty(passwordAgain) || !password.equals(passwordAgain)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_different));
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.registering));
        // The dialog is not shown if the activity is already finishing. Both callbacks check
        // isShowing before cancelling, so they work either way.
        if (!isFinishing()) {
            loadingDialog.show();
        }

        PostBuilder builder = OkHttpUtils.post().url(Urls.address);
        Urls.setBaseParams(builder);
        // The request is tagged with this activity. Common parameters come from
        // Urls.setBaseParams, and "method" selects the server operation.
        builder.tag(this);
        builder.addParams("method", "register");
        builder.addParams("mobile", phone);
        builder.addParams("password", password);
        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "register/onResponse", "response=" + response);
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                // When ApiUtil.getJSON returns null, nothing is saved and the screen stays open so
                // the user can try again.
                JSONObject result = ApiUtil.getJSON(RegisterActivity.this, response);
                if (result == null) {
                    return;
                }

                // The phone exactly as typed is stored as "user_account" before parserRegister
                // runs.
                PreferenceUtil.setString(RegisterActivity.this, "user_account", phone);
                parserRegister(result, phone);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(RegisterActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "register/onError", "e=" + e.toString());
                }
            }
        });


    }

    /**
     * Mirrors register() but validates an email and sends it under the "email" key. It also adds
     * an onBefore log step.
     */
    private void registerEmail() {
        final String email = register_email.getText().toString();
        final String password = register_pwd.getText().toString();
        String passwordAgain = register_again_pwd.getText().toString();

        if (TextUtils.isEmpty(email)) {
            HLog.toastShort(this, getResources().getString(R.string.input_email_error));
            return;
        }

        if (!CheckString.isEmail(email)) {
            HLog.toastShort(this, getResources().getString(R.string.input_email_error));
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

        if (TextUtils.isEmpty(passwordAgain) || !password.equals(passwordAgain)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_different));
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.registering));
        if (!isFinishing()) {
            loadingDialog.show();
        }

        PostBuilder builder = OkHttpUtils.post().url(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "register");
        builder.addParams("email", email);
        builder.addParams("password", password);
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // 日志中不输出密码
                HLog.e(TAG, "register/onBefore", "request="
                        + request.url().newBuilder().removeAllQueryParameters("password").build());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "register/onResponse", "response=" + response);
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                JSONObject result = ApiUtil.getJSON(RegisterActivity.this, response);
                if (result == null) {
                    return;
                }

                PreferenceUtil.setString(RegisterActivity.this, "user_account", email);
                parserRegister(result, email);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(RegisterActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "register/onError", "e=" + e.toString());
                }
            }
        });
    }

    /**
     * Called only with a non-null reply. It passes the reply and username to
     * ApiUtil.parserUserInfo, saves the username as "sessionID" and the whole JSON text as
     * "user_info", then sets RESULT_OK for the caller and finishes.
     */
    private void parserRegister(JSONObject result, String username) {
        ApiUtil.parserUserInfo(result, username);
        PreferenceUtil.setString(RegisterActivity.this, "sessionID", username);
        PreferenceUtil.setString(RegisterActivity.this, "user_info", result.toString());
        setResult(Activity.RESULT_OK);
        finish();
    }

}
