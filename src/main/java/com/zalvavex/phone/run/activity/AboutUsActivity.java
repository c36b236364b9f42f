/*
 * Shows the about page with a back button and fills the version label from the installed package's
 * versionName, formatted through the account_version string.
 */
package com.zalvavex.phone.run.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

/**
 * 关于我们: the app's name, its installed version and a short description.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_us);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		TextView version_lab = (TextView) findViewById(R.id.version_lab);
		try {
			// If this lookup throws, the label keeps whatever text the layout gives it.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version_lab.setText(getString(R.string.account_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_back) {
			finish();
		}
	}
}
