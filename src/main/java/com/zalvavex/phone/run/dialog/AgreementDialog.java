/*
 * Shows a bottom-anchored dialog asking the user to accept the user agreement and privacy policy.
 * Accepting stores a preference flag and closes the dialog. Refusing calls the application's
 * exitApp. Each of the two links opens WebViewActivity, passing the matching url and title strings
 * from resources as extras.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.WebViewActivity;
import com.zalvavex.phone.run.db.PreferenceUtil;

public class AgreementDialog extends Dialog implements OnClickListener {
	private TextView btn_ok, btn_cancel;
    private Activity context;

    public AgreementDialog(Activity context) {
        super(context, R.style.uncloseDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Window dialogWindow= this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Gravity is set on the window and on its layout params, and the params are then written
        // back, which anchors the dialog to the bottom of the screen.
        dialogWindow.setGravity(Gravity.BOTTOM);
		lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        View view  = getLayoutInflater().inflate(R.layout.agreement_dialog, null);
        this.setContentView(view);
        initView();
    }
    private void initView() {
    	TextView tv_title = (TextView) findViewById(R.id.tv_title);
        btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        TextView tv_user_agreement = (TextView) findViewById(R.id.tv_user_agreement);
        tv_user_agreement.setOnClickListener(this);
        TextView tv_privacy_policy = (TextView) findViewById(R.id.tv_privacy_policy);
        tv_privacy_policy.setOnClickListener(this);
    }

    /**
     * Not calling super stops the back key from dismissing the dialog, so the user must choose
     * accept or refuse.
     */
    @Override
    public void onBackPressed() {
        //什么都不做
    }

    @Override
    public void onClick(View v) {
    	// One intent is built on every click, but only the two link cases use it.
    	Intent intent = new Intent();
    	switch (v.getId()) {
		case R.id.btn_ok://同意
			// Acceptance is stored under "key_is_agree". Refusing writes nothing, so the flag
			// stays unset.
			PreferenceUtil.setBoolean(context, "key_is_agree", true);
			dismiss();
			break;
		case R.id.btn_cancel://拒绝
			HkApplication.application.exitApp();
			break;
		case R.id.tv_user_agreement://用户协议
			// The two document links open WebViewActivity on top, and this dialog stays showing
			// underneath.
			intent.setClass(context, WebViewActivity.class);
			intent.putExtra("url", context.getResources().getString(R.string.instructions_url));
			intent.putExtra("title", context.getResources().getString(R.string.user_agreement));
			context.startActivity(intent);
			break;
		case R.id.tv_privacy_policy://隐私政策
			intent.setClass(context, WebViewActivity.class);
			intent.putExtra("url", context.getResources().getString(R.string.privacy_policy_url));
			intent.putExtra("title", context.getResources().getString(R.string.privacy_policy));
			context.startActivity(intent);
			break;

		default:
			break;
		}
    }
}
