/*
 * Adds every activity built on it to the shared GVariable.activities collection in onCreate and
 * removes it again in onDestroy.
 */
package com.zalvavex.phone.run.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zalvavex.phone.run.config.GVariable;

public class BaseActivity extends Activity {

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
