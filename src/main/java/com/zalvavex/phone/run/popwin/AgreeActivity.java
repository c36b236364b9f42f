/*
 * Shows the user agreement screen. OK stores the consent flag and closes the screen, but only
 * while the checkbox is ticked. Cancel exits the whole app, and the two links open the agreement
 * or privacy policy in WebViewActivity. The back key does nothing, so the screen is left through
 * these buttons.
 */
package com.zalvavex.phone.run.popwin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.WebViewActivity;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.util.HLog;

public class AgreeActivity extends Activity implements View.OnClickListener {

    private RelativeLayout layout_agree;
    private CheckBox cb_agree;
    private TextView btn_ok;
    private TextView btn_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        layout_agree = findViewById(R.id.layout_agree);
        cb_agree = findViewById(R.id.cb_agree);
        initView();
    }

    /**
     * Wires the buttons and links to this activity's click handler. Only one of the two
     * privacy-policy views is made visible and clickable, chosen by the length of
     * privacy_policy_line: fewer than 9 characters picks tv_privacy_policy, otherwise
     * tv_privacy_policy_en.
     */
    private void initView() {

        TextView tv_title = findViewById(R.id.tv_title);
        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        TextView tv_user_agreement = findViewById(R.id.tv_user_agreement);
        tv_user_agreement.setOnClickListener(this);

        // Short line text means the localized (non-English) layout is used
        String privacy_policy_line = getResources().getString(R.string.privacy_policy_line);
        if (privacy_policy_line.length() < 9) {
            TextView tv_privacy_policy = findViewById(R.id.tv_privacy_policy);
            tv_privacy_policy.setOnClickListener(this);
            tv_privacy_policy.setVisibility(View.VISIBLE);
        } else {
            TextView tv_privacy_policy_en = findViewById(R.id.tv_privacy_policy_en);
            tv_privacy_policy_en.setOnClickListener(this);
            tv_privacy_policy_en.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Left empty so the back key cannot close the screen without a choice.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_ok:
                // "key_is_agree" is written only when the box is ticked; otherwise a toast asks
                // the user to read the agreement and the screen stays open.
                if (cb_agree.isChecked()) {
                    PreferenceUtil.setBoolean(this, "key_is_agree", true);
                    finish();
                } else {
                    HLog.toastShort(this, getResources().getString(R.string.please_read_yhxy));
                }
                break;
            case R.id.btn_cancel:
                HkApplication.application.exitApp();
                break;
            case R.id.tv_user_agreement:
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("url", getResources().getString(R.string.instructions_url));
                intent.putExtra("title", getResources().getString(R.string.user_agreement));
                startActivity(intent);
                break;
            // Both privacy-policy views share one case, so whichever one initView showed opens the
            // same page.
            case R.id.tv_privacy_policy:
            case R.id.tv_privacy_policy_en:
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("url", getResources().getString(R.string.privacy_policy_url));
                intent.putExtra("title", getResources().getString(R.string.privacy_policy));
                startActivity(intent);
                break;
        }
    }
}
