/*
 * Hosts a JsBridge WebView that loads an HTML page bundled in the app's assets and registers six
 * named bridge handlers that the page can call. Each handler logs the data it receives and replies
 * with the same fixed string. The back button does not leave the screen; it calls four handlers on
 * the page side and logs their replies. Web alerts are shown as native dialogs that the back key
 * cannot dismiss. onDestroy clears the WebView cookie store and cache, detaches both clients and
 * disables JavaScript before dropping its reference to the view.
 */
package com.zalvavex.phone.run.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.util.HLog;

/**
 * 约跑
 *
 */
public class MenuDateRunFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * The bridge view; onDestroy sets it to null, and the click handler uses it without a null
     * check.
     */
    private BridgeWebView wv_discover;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_run, container, false);

        ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
        button_back.setOnClickListener(this);


        wv_discover = (BridgeWebView) view.findViewById(R.id.wv_date_run);
        // 支持javascript
        wv_discover.getSettings().setJavaScriptEnabled(true);
        // Allows script-opened windows, file access for the asset page, and DOM storage and
        // database APIs for the page's scripts.
        wv_discover.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_discover.getSettings().setAllowFileAccess(true);
        wv_discover.getSettings().setDomStorageEnabled(true);
        wv_discover.getSettings().setDatabaseEnabled(true);

        // Both clients are set before loadUrl so the first page load already goes through them.
        wv_discover.setWebChromeClient(new MyWebChromeClient());
        wv_discover.setWebViewClient(new WebViewClientDemo());
        // LOAD_NO_CACHE makes every load ignore cached copies and fetch fresh content.
        wv_discover.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The page comes from the yuepao folder under assets; its scripts call the handlers
        // registered below.
        wv_discover.loadUrl("file:///android_asset/yuepao/hook_mainPage.html");

        // Handler names must match exactly the names the page's script passes to the bridge; data
        // is the page's string payload, and function sends the reply to the page's callback.
        wv_discover.registerHandler("HK_runSport_detailRunning_addRunnInfo", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                HLog.e(TAG, "DateRun/registerHandler", "data=" + data);
                function.onCallBack("submitFromWeb exe, response data 中文 from Java");
            }

        });

        wv_discover.registerHandler("HK_runSport_detailRunning_userId", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                HLog.e(TAG, "DateRun/registerHandler", "data=" + data);
                function.onCallBack("submitFromWeb exe, response data 中文 from Java");
            }

        });

        wv_discover.registerHandler("HK_runSport_addRunning_User_SetSuccess", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                HLog.e(TAG, "DateRun/registerHandler", "data=" + data);
                function.onCallBack("submitFromWeb exe, response data 中文 from Java");
            }

        });

        wv_discover.registerHandler("HK_runSport_addRunning_addRunnInfo", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                HLog.e(TAG, "DateRun/registerHandler", "data=" + data);
                function.onCallBack("submitFromWeb exe, response data 中文 from Java");
            }

        });

        wv_discover.registerHandler("HK_runSport_listRunning_User_magToken", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                HLog.e(TAG, "DateRun/registerHandler", "data=" + data);
                function.onCallBack("submitFromWeb exe, response data 中文 from Java");
            }

        });

        // The name "DiviceHeight" is matched literally, and the page is also called under the same
        // name when the back button is pressed.
        wv_discover.registerHandler("DiviceHeight", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                HLog.e(TAG, "DateRun/registerHandler", "data=" + data);
                function.onCallBack("submitFromWeb exe, response data 中文 from Java");
            }

        });

        return view;
    }

    //左上角返回键监听事件
    @Override
    public void onClick(View v) {
        // Pressing back sends "300" to four page-side handlers in this order, logs each
        // asynchronous reply, and leaves the screen open.
        switch (v.getId()) {
            case R.id.button_back:
                HLog.e(TAG, "DateRun/onClick", "button_back");
				//个人信息发
                wv_discover.callHandler("HK_runSport_detailRunning_User_magToken", "300", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        HLog.e(TAG, "DateRun/callHandler", "data=" + data );
                    }

                });
                wv_discover.callHandler("DiviceHeight", "300", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        HLog.e(TAG, "DateRun/callHandler", "data=" + data );
                    }

                });
                wv_discover.callHandler("HK_runSport_listRunning_User_magToken", "300", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        HLog.e(TAG, "DateRun/callHandler", "data=" + data );
                    }

                });
                wv_discover.callHandler("HK_runSport_addRunning_User_SetSuccess", "300", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        HLog.e(TAG, "DateRun/callHandler", "data=" + data );
                    }

                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (wv_discover!=null) {
            // getInstance() on CookieSyncManager needs an instance to exist, so createInstance
            // runs first; removeAllCookie clears the process-wide WebView cookie store, which is
            // shared with every other WebView in the app.
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
            // Detaches the clients so no page callbacks reach this fragment after it is destroyed.
            wv_discover.setWebChromeClient(null);
            wv_discover.setWebViewClient(null);
            wv_discover.getSettings().setJavaScriptEnabled(false);
            // Passing true deletes the disk cache files as well, and the WebView cache is shared
            // across the app.
            wv_discover.clearCache(true);
            // Later code sees null here and skips the view.
            wv_discover= null;
        }
        super.onDestroy();
    }

    @Override
    public void updateUI() {
        // Keeps the base no-op; nothing on this screen is refreshed from outside.
        super.updateUI();
    }

    /**
     * Logs each navigation and lets the WebView load it itself.
     */
    private class WebViewClientDemo extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, "", "");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            HLog.e(TAG, "loadUrl", "url=" + url);
            // Re-enables JavaScript and script-opened windows before every navigation.
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            if (!TextUtils.isEmpty(url) && url.contains("http://203.0.113.34:83/login.jspx")) {
            }

            // Returning false keeps the load inside this WebView instead of handing it to another
            // app.
            return false;
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
            // Re-enables scripts before the default handling; the base WebChromeClient returns
            // false, so no new window is created.
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            return super.onCreateWindow(view, isDialog, userGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // The dialog uses the view's own context; the key listener consumes every key and
            // setCancelable(false) is set, so only the "sure" button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            builder.setTitle("").setMessage(message)
                    .setPositiveButton("sure", null);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return true;
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            // Confirming right away lets the page's script continue without waiting for the user
            // to dismiss the dialog.
            result.confirm();
            return false;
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
}
