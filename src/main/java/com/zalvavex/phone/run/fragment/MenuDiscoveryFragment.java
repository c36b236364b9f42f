/*
 * Hosts a WebView for the discovery page and gives its scripts a "mobile" object with addDiscover
 * and share. addDiscover posts a message to a main-thread handler, which opens
 * DiscoveryPublishActivity with request code 123; an OK result reloads the page. share hands an
 * image URL and title to the OnekeyShare dialog. updateUI posts the session's credentials as a
 * login form, then loads the feed page after 2 seconds. A broadcast receiver registered in
 * onCreateView and unregistered in onDestroy reloads the page whenever ACTION_UPDATE_DISCOVERY
 * arrives.
 */
package com.zalvavex.phone.run.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.DiscoveryPublishActivity;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.util.HLog;

public class MenuDiscoveryFragment extends BaseFragment {
    private final String TAG = getClass().getSimpleName();
    private WebView wv_discover;
    /**
     * Broadcast action this fragment listens for; sending an intent with it reloads the current
     * page.
     */
    public static final String ACTION_UPDATE_DISCOVERY = "com.hk.phone.update.discovery";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery_main, container, false);
        wv_discover = (WebView) view.findViewById(R.id.wv_discover);
        wv_discover.getSettings().setJavaScriptEnabled(true);
        wv_discover.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_discover.getSettings().setAllowFileAccess(true);
        wv_discover.getSettings().setDomStorageEnabled(true);
        wv_discover.getSettings().setDatabaseEnabled(true);
        wv_discover.setWebChromeClient(new MyWebChromeClient());
        wv_discover.setWebViewClient(new WebViewClientDemo());
        // Page scripts reach JSHook as the global "mobile", e.g. mobile.share(url, title); only
        // methods annotated with @JavascriptInterface are callable.
        wv_discover.addJavascriptInterface(new JSHook(), "mobile");
        // Paired with unregisterReceiver in onDestroy; both calls use the same receiver instance.
        getActivity().registerReceiver(updateReceiver, updateIntentFilter());
        return view;
    }

    private void showShare(String url, String path, String title) {
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        // The title is used for the share title, text and comment; url becomes the shared image,
        // and the site label is the app name.
        oks.setTitle(title);
        oks.setText(title);
        oks.setSite(getString(R.string.app_name));
        oks.setImageUrl(url);
        oks.setComment(title);
        // 启动分享GUI
        oks.show(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HLog.i(TAG, "onActivityResult", "requestCode=" + requestCode + " ,resultCode=" + resultCode);
        // 123 is the request code mHandler uses to start the publish screen, so only its OK result
        // reloads the page.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            //返回值为-1时重新加载页面
            if (wv_discover != null) {
                wv_discover.reload();
            }
        }
    }

    //给JS调用的类
    public class JSHook {
        @JavascriptInterface
        public void addDiscover() {
            // JavaScript interface methods run on a WebView background thread, so the activity
            // start is posted to mHandler instead of being done here.
            mHandler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void share(String url, String title) {
            // An empty url skips sharing, but both values are still logged.
            if (!TextUtils.isEmpty(url)) {
                showShare(url, url, title);
            }
            HLog.e(TAG, "share", "url:" + url);
            HLog.e(TAG, "share", "title:" + title);
        }
    }

    /**
     * Ignores msg.what, so any message opens the publish screen; 1 is the only value sent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(getActivity(), DiscoveryPublishActivity.class);
            startActivityForResult(intent, 123);
        }
    };

    @Override
    public void onDestroy() {
        // Uses the same receiver instance that onCreateView registered.
        getActivity().unregisterReceiver(updateReceiver);
        if (wv_discover != null) {
            wv_discover.setWebChromeClient(null);
            wv_discover.setWebViewClient(null);
            wv_discover.getSettings().setJavaScriptEnabled(false);
            // Dropping the reference makes the delayed load in updateUI and the receiver skip the
            // view.
            wv_discover = null;
        }
        super.onDestroy();
    }

    private class WebViewClientDemo extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Calls the default handling with empty strings in place of the description and
            // failing URL.
            super.onReceivedError(view, errorCode, "", "");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            HLog.e(TAG, "loadUrl", "url=" + url);
            // Logs every navigation and keeps the default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, userGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Built on the host activity; the dialog consumes every key and cannot be cancelled,
            // so only "sure" closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("").setMessage(message).setPositiveButton("sure", null);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            // Confirms at once and returns true, so the script resumes and WebView shows no alert
            // of its own.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Form target and the page to return to after login; add is appended to the body after the
        // password.
        String url = "https://www.sportsite.example/login.jspx";
        String add = "&returnUrl=/pyq/index.jhtml";
        UserSession session = UserSession.getSession();
        if (wv_discover != null && session != null) {
            HLog.e(TAG, "updateUI", "username=" + UserSession.sessionID);
            // Sends a POST whose body is "username=<sessionID>&password=<password>" followed by
            // add; the static sessionID is used as the user name.
            wv_discover.postUrl(url, ("username=" + UserSession.sessionID + "&password=" + session.getPassword() + add).getBytes());
            // Loads the feed page 2000 ms later whatever the login result; the null check covers a
            // fragment destroyed during the delay.
            wv_discover.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 页面可能已在延时期间销毁
                    if (wv_discover != null) {
                        wv_discover.loadUrl("https://www.sportsite.example/pyq/index.jhtml");
                    }
                }
            }, 2000);
        }
    }

    /**
     * 状态广播接收器
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored, and the reload needs both the view and an attached
            // activity.
            if (ACTION_UPDATE_DISCOVERY.equals(action)) {
                if (wv_discover != null && getActivity() != null) {
                    wv_discover.reload();
                }
            }
        }
    };

    /**
     * Builds a filter for the single discovery update action that the receiver handles.
     */
    private static IntentFilter updateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_DISCOVERY);
        return intentFilter;
    }
}
