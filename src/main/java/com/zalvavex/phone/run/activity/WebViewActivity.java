/*
 * Shows a web page whose url and title come from intent extras, with JavaScript and DOM storage on
 * and file access off. A WebViewClient keeps http and https links in the view and hands .apk links
 * and other schemes to outside apps. Load errors reveal an error layout whose reload button loads
 * the url again. A WebChromeClient shows a loading dialog while progress is under 100. For one
 * fixed title the page loads only if a device address is stored for the current user. WebView
 * timers are paused and resumed with the activity.
 */
package com.zalvavex.phone.run.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.LoadingDialog;
import com.zalvavex.phone.run.dialog.NetworkBrokenAlertDialog;

@SuppressLint("NewApi")
public class WebViewActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout error_layout;
	private WebView webview;
	private String to_url;
	private final String TAG = getClass().getSimpleName();
	private String title;
	private TextView unbind_treadmill ;
	private LoadingDialog loadingDialog;
	private boolean isLoaded = false;
	private boolean isLoaded1 = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the keyboard hidden on entry and lets the window resize when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_webview);
		initView();
	}

	private void initView() {
		unbind_treadmill = (TextView) findViewById(R.id.unbind_treadmill);
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		Button reload_btn = (Button) findViewById(R.id.reload_btn);
		reload_btn.setOnClickListener(this);
		TextView check_tips_btn = (TextView) findViewById(R.id.check_tips_btn);
		check_tips_btn.setOnClickListener(this);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		TextView title_label = (TextView) findViewById(R.id.title);
		webview = (WebView) findViewById(R.id.webview);
		Intent intent = getIntent();
		to_url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		intent.getBooleanExtra("share", false);
		title_label.setText(title);
		WebSettings mSettings = webview.getSettings();
		try {
			// setMediaPlaybackRequiresUserGesture exists from API 17 on, hence the version check;
			// false lets page media start without a tap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mSettings.setMediaPlaybackRequiresUserGesture(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mSettings.setJavaScriptEnabled(true);
		mSettings.setDomStorageEnabled(true);
		mSettings.setDefaultTextEncodingName("utf-8");
		mSettings.setAllowFileAccess(false);
		mSettings.setAllowFileAccessFromFileURLs(false);
		mSettings.setAllowUniversalAccessFromFileURLs(false);
		// Pinch zoom works, but no on-screen zoom buttons are drawn.
		mSettings.setSupportZoom(true);
		mSettings.setBuiltInZoomControls(true);
		mSettings.setDisplayZoomControls(false);
		mSettings.setUseWideViewPort(true);
		mSettings.setLoadWithOverviewMode(true);
		mSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		mSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mSettings.setRenderPriority(RenderPriority.HIGH);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		// .apk links and non-http schemes are handed to an external app and this screen closes
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Starts true, so an empty url is swallowed and nothing is loaded.
				boolean override = true;
				if(!TextUtils.isEmpty(url)) {
					 // Checked before the scheme, so an http link containing .apk also leaves the
					 // app; other schemes such as tel: likewise go to an ACTION_VIEW intent.
					 if (url.contains(".apk")) {
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
						finish();
					} else if (url.startsWith("http")|| url.startsWith("https")) {
						// http and https links take the base class's answer and stay in this
						// WebView.
						override = super.shouldOverrideUrlLoading(view, url);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
						finish();
					}
				}
				return override ;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// resource requests stay with the WebView; only a link the user follows leaves it
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				try {
					// The error layout stays visible until the reload button hides it.
					error_layout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// webChromeClient is a field initializer, so it already exists when onCreate runs
		// initView.
		webview.setWebChromeClient(webChromeClient);
		// For a title containing this fixed text, the page loads only when a value is stored under
		// "treadmill" plus the current user id. An empty value hides the WebView and shows
		// unbind_treadmill instead.
		if(title.contains("我的设备")){
			String mac = PreferenceUtil.getString(WebViewActivity.this, "treadmill" + UserSession.getSession().getUserId(), "");
			if(TextUtils.isEmpty(mac)){
				webview.setVisibility(View.GONE);
				unbind_treadmill.setVisibility(View.VISIBLE);
			}else{
				webview.loadUrl(to_url);
			}
			
		}else{
			webview.loadUrl(to_url);
		}
	}
	
	/**
	 * One loading dialog per load: it is created at the first progress below 100 and dropped at
	 * 100, so the next load builds a fresh one.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient(){
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			} else {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(WebViewActivity.this, getResources().getString(R.string.loading));
					loadingDialog.show();
				}
			}
			super.onProgressChanged(view, newProgress);
		}
	};
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.reload_btn:
					// Hides the error layout before reloading; a new failure shows it again
					// through onReceivedError.
					error_layout.setVisibility(View.GONE);
					webview.loadUrl(to_url);
					break;
				case R.id.check_tips_btn:
					NetworkBrokenAlertDialog mNetworkBrokenAlertDialog = new NetworkBrokenAlertDialog(
							WebViewActivity.this);
					mNetworkBrokenAlertDialog.show();
					break;
				case R.id.button_back:
					finish();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// pauseTimers and resumeTimers act on every WebView in the process, not only this one, so
		// the two calls must stay paired across pause and resume.
		webview.resumeTimers();
	}

	@Override
	public void onPause() {
		super.onPause();
		webview.pauseTimers();
	}
}
