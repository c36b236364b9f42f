package com.zalvavex.phone.run.activity;

import android.os.Bundle;
import android.os.Handler;

import com.zalvavex.phone.run.R;

/**
 * 欢迎页：MainActivity 冷启动且没有登录信息时打开（requestCode 1000），显示片刻后关闭；
 * MainActivity 随后恢复已保存的登录或打开登录页。
 */
public class WelcomeActivity extends BaseActivity {

	/**
	 * Delay in milliseconds before finish(), which hands control back to MainActivity.
	 */
	private static final int SHOW_TIME = 2000;

	private Handler mHandler = new Handler();

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mHandler.postDelayed(finishRunnable, SHOW_TIME);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops it from calling finish on a destroyed activity, for
		// example when the user leaves within the 2000 ms.
		mHandler.removeCallbacks(finishRunnable);
		super.onDestroy();
	}
}
