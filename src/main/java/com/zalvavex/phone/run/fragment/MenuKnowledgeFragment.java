/*
 * Shows two web pages in a pager that cannot be swiped, switched by two radio buttons. A click
 * only sets the pager's current item; the page change listener then checks the matching button and
 * slides a green line half the screen width. Both WebViews get the same settings, start loading
 * while the view is built, show JavaScript alerts as native dialogs and log each URL they navigate
 * to.
 */
package com.zalvavex.phone.run.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.adapter.ModePagerAdapter;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.TouchViewPager;
import com.zalvavex.phone.run.util.OtherUtils;

import java.util.ArrayList;

public class MenuKnowledgeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Resolved at runtime to the simple class name and used as the log tag.
     */
    private final String TAG = getClass().getSimpleName();

    private RadioButton rb_mode_scene, rb_mode_damping;
    private ImageView green_line;
    private int screenWidth;
    private TranslateAnimation pageLineTransAnim;
    private TouchViewPager mode_viewpage;
    /**
     * Belongs to the fragment and outlives any one view, which is why onCreateView clears it
     * before adding pages.
     */
    private ArrayList<View> mListViews = new ArrayList<View>();

    private WebView wv_kecheng;
    private WebView wv_baike;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_knowledge, container, false);

        // Must be set before any page is selected, because the line's animation offsets are
        // derived from it.
        screenWidth = OtherUtils.getWidthInPx(getActivity());// 屏幕宽度

        green_line = (ImageView) mView.findViewById(R.id.green_line);
        rb_mode_scene = (RadioButton) mView.findViewById(R.id.rb_mode_scene);
        rb_mode_damping = (RadioButton) mView.findViewById(R.id.rb_mode_damping);
        rb_mode_scene.setOnClickListener(this);
        rb_mode_damping.setOnClickListener(this);

        mode_viewpage = (TouchViewPager) mView.findViewById(R.id.mode_viewpage);
        // With swiping off, the page changes only through onClick, so the listener below is the
        // single place that updates the buttons and the line.
        mode_viewpage.setCanScroll(false);
        // Attached before the adapter is set, so page changes made from here on reach the
        // listener.
        mode_viewpage.addOnPageChangeListener(new MyOnPageChangeListener());

        View mode_page_scene = LayoutInflater.from(getActivity()).inflate(R.layout.page_kecheng, null);
        View mode_page_damping = LayoutInflater.from(getActivity()).inflate(R.layout.page_baike, null);

        // Each init call assigns its WebView field and starts loading at once, so both pages begin
        // loading before either is shown.
        initKeCheng(mode_page_scene);
        initBaiKe(mode_page_damping);

        mListViews.clear(); // a view made again holds only its own two pages
        mListViews.add(mode_page_scene);
        mListViews.add(mode_page_damping);

        mode_viewpage.setAdapter(new ModePagerAdapter(mListViews));
        // Starts on the first page, matching the first radio button and the line's starting
        // position.
        mode_viewpage.setCurrentItem(0);

        return mView;
    }

    private void initKeCheng(View mode_page_scene) {
        wv_kecheng = (WebView) mode_page_scene.findViewById(R.id.wv_kecheng);

        // Scripts may open windows on their own, and file access is turned off; the baike page
        // uses the same settings.
        wv_kecheng.getSettings().setJavaScriptEnabled(true); // 设置javascript
        wv_kecheng.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_kecheng.getSettings().setAllowFileAccess(false);
        wv_kecheng.getSettings().setDomStorageEnabled(true);
        wv_kecheng.getSettings().setDatabaseEnabled(true);
        // The chrome client handles JavaScript alerts and the view client logs navigations.
        wv_kecheng.setWebChromeClient(new MyWebChromeClient());// 设置Js弹窗类
        wv_kecheng.setWebViewClient(new WebViewClientDemo());// 设置WebViewClient类
        wv_kecheng.loadUrl("http://www.fitness-vendor.example/jxsp/index.jhtml");
    }

    private void initBaiKe(View mode_page_damping) {
        wv_baike = (WebView) mode_page_damping.findViewById(R.id.wv_baike);

        wv_baike.getSettings().setJavaScriptEnabled(true);
        wv_baike.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_baike.getSettings().setAllowFileAccess(false);
        wv_baike.getSettings().setDomStorageEnabled(true);
        wv_baike.getSettings().setDatabaseEnabled(true);
        wv_baike.setWebChromeClient(new MyWebChromeClient());// 设置Js弹窗类
        wv_baike.setWebViewClient(new WebViewClientDemo());// 设置WebViewClient类
        wv_baike.loadUrl("http://www.fitness-vendor.example/bk/index.jhtml");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_mode_scene:
                // Only the pager is moved here; checking the button and animating are done in
                // onPageSelected.
                mode_viewpage.setCurrentItem(0);
                break;
            case R.id.rb_mode_damping:
                mode_viewpage.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            HLog.e(TAG, "onPageSelected", "position=" + position);
            // Page 0 slides the line from screenWidth/2 to 0, and any other page slides it from 0
            // to screenWidth/2, e.g. 0 to 360 px on a 720 px screen; fillAfter keeps it at the end
            // point.
            if (position == 0) {
                rb_mode_scene.setChecked(true);
                pageLineTransAnim = new TranslateAnimation(screenWidth / 2, 0, 0, 0);
            } else {
                rb_mode_damping.setChecked(true);
                pageLineTransAnim = new TranslateAnimation(0, screenWidth / 2, 0, 0);
            }
            pageLineTransAnim.setDuration(300);
            pageLineTransAnim.setFillAfter(true);
            green_line.startAnimation(pageLineTransAnim);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updateUI() {
        super.updateUI();
    }

    /**
     * Every override except onJsAlert just calls the base class.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // The dialog has an empty title and one "sure" button with no listener, so pressing it
            // only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("")
                    .setMessage(message)
                    .setPositiveButton("sure", null);
            // 屏蔽keycode等于84之类的按键
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Consumes every key, so no key press closes the dialog; setCancelable(false) also
                // blocks back and taps outside.
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            // 禁止响应按back键的事件
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            // The alert is confirmed right after the dialog is shown, so the page's script resumes
            // without waiting for the user. Returning true tells the WebView the alert was
            // handled, so it shows no dialog of its own.
            result.confirm();// 按钮未绑定事件，直接confirm
            return true;
        }


        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
        }
    }

    private class WebViewClientDemo extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Passes the error code on, but hands the base class an empty description and URL.
            super.onReceivedError(view, errorCode, "", "");
        }

        /**
         * 强制在当前的webView中响应跳转新的页面
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Logs every URL, then returns the base result, which by default is false, so the
            // WebView loads the URL itself.
            HLog.e(TAG, "loadUrl", "url=" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
