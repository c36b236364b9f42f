/*
 * Shows an error text passed in the launching intent under an apology message, and lets the user
 * either dismiss it or send it to the server. Submitting builds a recordError GET request with the
 * app's version code, the device model, the error text and a language marker. The screen closes
 * once the server reports no error; otherwise the server's message is shown and the screen stays
 * open so the user can try again.
 */
package com.zalvavex.phone.run.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class BugReportActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "BugReportActivity";
	private String errorInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bug_report);
		// When the intent has no "error" extra this is null, and the concatenation below then
		// shows the text "null".
		errorInfo = getIntent().getStringExtra("error");
		TextView btn_submit = (TextView) findViewById(R.id.btn_submit);
		TextView btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		TextView text_bug = (TextView) findViewById(R.id.text_bug);
		String sorry = getResources().getString(R.string.bug_explain);
		text_bug.setText(sorry + "\n" + errorInfo);
		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_submit:
			submitBug();
			break;
		}
	}

	/**
	 * Returns this package's version code, or 0 if the package lookup fails.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void submitBug() {
		// Without a session nothing is sent and no message is shown.
		if (UserSession.getSession() == null) {
			return;
		}
		GetBuilder builder = OkHttpUtils.get(Urls.address);
		Urls.setBaseParams(builder);
		builder.tag(this);
		builder.addParams("method", "recordError");
		builder.addParams("appVersion", getVersion() + "");
		builder.addParams("deviceModel", Build.MODEL);
		builder.addParams("error", errorInfo);
		// platType is "en" when HkApplication.isEn is true, else "ja" when isJa is true, and is
		// left out otherwise.
		if (HkApplication.isEn()) {
			builder.addParams("platType", "en");
		} else if (HkApplication.isJa(this)) {
			builder.addParams("platType", "ja");
		}
		builder.build().execute(new StringCallback() {

			@Override
			public void onResponse(String response, int id) {
				HLog.e(TAG, "getUserInfo/", "response=" + response);
				JSONObject result = ApiUtil.getJSON(BugReportActivity.this, response);
				if (result != null) {
					// optString gives "" for a missing key, so success means the server sent no
					// error text; the screen then closes after the success toast.
					String error = result.optString("error");
					if (TextUtils.isEmpty(error)) {
						Toast.makeText(BugReportActivity.this, getResources().getString(R.string.upload_success), Toast.LENGTH_LONG).show();
						BugReportActivity.this.finish();
					} else {
						Toast.makeText(BugReportActivity.this, error, Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				// On a network failure the screen stays open so the user can submit again.
				HLog.toastShort(BugReportActivity.this, getString(R.string.network_failed));
				if (e != null) {
					HLog.e(TAG, "getUserInfo/", "onError=" + e.toString());
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
