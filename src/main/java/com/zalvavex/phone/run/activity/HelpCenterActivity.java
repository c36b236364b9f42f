/*
 * Shows the help center page in a WebView and hands off links it should not render itself.
 * initView configures the WebView and installs a WebViewClient that routes navigation and reveals
 * an error panel on load failure. It also attaches the progress-driven loading dialog and loads
 * the help URL. The reload button hides the panel and loads the same URL again. onResume and
 * onPause resume and pause WebView timers, which the platform applies to every WebView in the
 * process.
 */
package com.zalvavex.phone.run.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.dialog.LoadingDialog;
import com.zalvavex.phone.run.dialog.NetworkBrokenAlertDialog;
import com.zalvavex.phone.run.util.AliIconUtil;

/**
 * 帮助中心
 */
@SuppressLint("NewApi") 
public class HelpCenterActivity extends BaseActivity implements View.OnClickListener
{
	private final String TAG = getClass().getSimpleName();

	private WebView webview;
	/**
	 * Set by the chrome client when progress is below 100 and reset to null at 100 if it is
	 * showing, so each later load gets a new dialog.
	 */
	private LoadingDialog loadingDialog;
	private RelativeLayout error_layout;

	private boolean isLoaded = false;
	private boolean isLoaded1 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_helpcenter);
		ImageView button_back=(ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		// A failure inside initView is caught, which leaves the screen open with only the back
		// button wired, since that listener is set before.
		try
		{
			initView();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * 初始化方法
	 */
	private void initView()
	{
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		Button reload_btn = (Button) findViewById(R.id.reload_btn);
		reload_btn.setOnClickListener(this);
		TextView check_tips_btn = (TextView) findViewById(R.id.check_tips_btn);
		check_tips_btn.setOnClickListener(this);
		TextView right_btn = (TextView) findViewById(R.id.right_btn);
		AliIconUtil.initIcon(this, right_btn);
		right_btn.setOnClickListener(this);
		// In English the right button, which opens the suggestions list, is hidden.
		if(HkApplication.isEn()){
			right_btn.setVisibility(View.GONE);
		}
		webview = (WebView) findViewById(R.id.webview);
		WebSettings mSettings = webview.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setDomStorageEnabled(true);
		mSettings.setDefaultTextEncodingName("utf-8");
		mSettings.setAllowFileAccess(true);
		mSettings.setSupportZoom(true);
		mSettings.setBuiltInZoomControls(true);  
		mSettings.setDisplayZoomControls(false);  
		mSettings.setUseWideViewPort(true);  
        mSettings.setLoadWithOverviewMode(true);  
        mSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);  
		webview.setHorizontalScrollBarEnabled(false);// 水平不显示滚动条
		webview.setVerticalScrollBarEnabled(false); // 垂直不显示滚动条

		webview.setWebViewClient(new WebViewClient()
		{
			//apk链接和非http链接交给系统打开，并关闭当前页
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!TextUtils.isEmpty(url)){
					// Checked before the scheme test, so even an http link containing .apk
					// anywhere in its text is handed to the system and this page closes.
					if(url.contains(".apk")){
						Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
						finish();
						return true;
					}else{
						// The https test is already covered by the http prefix. Any other scheme,
						// such as tel: or mailto:, goes to the system viewer and the activity
						// finishes.
						if(url.startsWith("http")||url.startsWith("https")){
							return super.shouldOverrideUrlLoading(view, url);
						}else{
							Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
							finish();
							return true;
						}
					}
				}
				// An empty URL reaches this return, so that navigation is cancelled.
				return true;
			}
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,String url) {
				// Resource requests (images, frames, scripts) stay with the WebView; only a link the
				// user follows, in shouldOverrideUrlLoading, goes to the system viewer.
				return super.shouldInterceptRequest(view, url);
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				try
				{
					// The panel stays visible until reload_btn hides it.
					error_layout.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		// webChromeClient is a field initializer, so it already exists when initView runs from
		// onCreate.
		webview.setWebChromeClient(webChromeClient);
		webview.loadUrl(getResources().getString(R.string.help_center_url));
	}

	/**
	 * WebView加载状态监听器
	 */
	private WebChromeClient webChromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// If the dialog exists but is not showing at 100, it stays non-null and no new dialog
			// is created for later loads.
			if (newProgress == 100)
			{
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
			else
			{
				// The null check keeps repeated progress updates during one load from stacking
				// dialogs.
				if (loadingDialog == null)
				{
					loadingDialog = new LoadingDialog(HelpCenterActivity.this,getResources().getString(R.string.loading));
					loadingDialog.show();
				}
				
			}
			super.onProgressChanged(view, newProgress);
		}
	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_back:
				finish();
			break;
			case R.id.check_tips_btn:
				NetworkBrokenAlertDialog mNetworkBrokenAlertDialog = new NetworkBrokenAlertDialog(HelpCenterActivity.this);
				mNetworkBrokenAlertDialog.show();
			break;
			case R.id.reload_btn:
				error_layout.setVisibility(View.GONE);
				webview.loadUrl(getResources().getString(R.string.help_center_url));
			break;
			// This screen closes after the suggestions list opens.
			case R.id.right_btn:
				Intent intent=new Intent(this,SuggestionsListNewActivity.class);
				startActivity(intent);
				finish();
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// resumeTimers and pauseTimers act on all WebViews in the process, so they are paired with
		// this activity's resume and pause.
		webview.resumeTimers();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		webview.pauseTimers();
	}

}
