/*
 * Loads the server page selfPlan.jhtml in a WebView with the session's msgToken in the query, and
 * lets the back key step back through the page history before it leaves the screen.
 */
package com.zalvavex.phone.run.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.Urls;

/**
 * 自定义计划: the server's web page where the user makes his own plans. Opened from the footer of
 * the self-made plan list; the page knows the user by msgToken.
 */
public class SelfPlanWebActivity extends BaseActivity implements View.OnClickListener {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_plan_web);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // a browser.
        webview.setWebViewClient(new WebViewClient());
        // Without a session the token is empty, so the page is opened with an empty msgToken.
        String token = UserSession.getSession() == null ? "" : UserSession.getSession().getHkToken();
        webview.loadUrl(Urls.host + "selfPlan.jhtml?msgToken=" + token);
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The top back button leaves at once, unlike the back key, which first goes back through
        // the page history.
        if (v.getId() == R.id.button_back) {
            finish();
        }
    }
}
