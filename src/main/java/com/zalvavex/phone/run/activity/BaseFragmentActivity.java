package com.zalvavex.phone.run.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalvavex.phone.run.config.GVariable;

/**
 * FragmentActivity counterpart of BaseActivity: keeps every live activity in GVariable.activities
 * from onCreate until onDestroy.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GVariable.activities.add(this);
	}

	@Override
	protected void onDestroy() {
		GVariable.activities.remove(this);
		super.onDestroy();
	}

}
