/*
 * Shows the user agreement as a bottom popup rather than a separate screen. OK stores the consent
 * flag and closes the popup, Cancel exits the whole app, and the two links open the agreement or
 * privacy policy in WebViewActivity. Unlike AgreeActivity there is no checkbox, so pressing OK
 * alone records agreement.
 */
package com.zalvavex.phone.run.popwin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.WebViewActivity;
import com.zalvavex.phone.run.db.PreferenceUtil;

public class PopAgreement implements View.OnClickListener {

    private View view;
    private PopupWindow pop;
    private Context context;
    private TextView btn_ok;
    private TextView btn_cancel;

    /**
     * Inflates the dialog layout and creates a focusable, full-width popup. initView must follow
     * inflation because it looks up the buttons in view.
     */
    public PopAgreement(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.agreement_dialog, null);
        pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        initPop();
        initView(view);
    }

    private void initView(View view) {

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        TextView tv_user_agreement = (TextView) view.findViewById(R.id.tv_user_agreement);
        tv_user_agreement.setOnClickListener(this);
        TextView tv_privacy_policy = (TextView) view.findViewById(R.id.tv_privacy_policy);
        tv_privacy_policy.setOnClickListener(this);
    }

    /**
     * Outside touching is turned off here, unlike in PopAgeHelper. Focus was already granted by
     * the constructor, so it is not set again.
     */
    private void initPop() {
        pop.setAnimationStyle(android.R.style.Animation_InputMethod);
        pop.setOutsideTouchable(false);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Same effect as show below: both place the popup at the bottom of the anchor view's window.
     */
    public void showAtLocation(View view) {
        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Changes the alpha of the whole window. Nothing here restores it, so a caller that dims the
     * window must reset it, for instance in a dismiss listener.
     */
    public void backgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        activity.getWindow().setAttributes(lp);
    }

    public void show(View view) {
        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        pop.setOnDismissListener(onDismissListener);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            // Writes the same "key_is_agree" flag as AgreeActivity, then closes the popup. Cancel
            // below exits the app without dismissing the popup.
            case R.id.btn_ok:
                PreferenceUtil.setBoolean(context, "key_is_agree", true);
                pop.dismiss();
                break;
            case R.id.btn_cancel:
                HkApplication.application.exitApp();
                break;
            // Both links start WebViewActivity from the stored context, with the page URL and
            // title taken from string resources. The popup is not dismissed, so it stays open
            // behind the new screen.
            case R.id.tv_user_agreement:
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("url", context.getResources().getString(R.string.instructions_url));
                intent.putExtra("title", context.getResources().getString(R.string.user_agreement));
                context.startActivity(intent);
                break;
            case R.id.tv_privacy_policy:
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("url", context.getResources().getString(R.string.privacy_policy_url));
                intent.putExtra("title", context.getResources().getString(R.string.privacy_policy));
                context.startActivity(intent);
                break;
        }
    }
}
