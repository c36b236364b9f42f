package com.zalvavex.phone.run;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalvavex.phone.run.activity.BugReportActivity;
import com.zalvavex.phone.run.config.GVariable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's Application: a process-wide instance, the device identifiers sent to the server, the
 * UI language and leaving the app. An uncaught exception opens BugReportActivity with its stack trace.
 */
public class HkApplication extends Application implements Thread.UncaughtExceptionHandler {

	public static HkApplication application;
	/** The handler that was there before this app's; it gets every uncaught exception after us. */
	private Thread.UncaughtExceptionHandler before;
	/** The location client MainActivity asks for the city (a stand-in, see the README). */
	public LocationClient locationService;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		locationService = new LocationClient(getApplicationContext());
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		GVariable.mkdirFile();
		before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		startActivity(new Intent(this, BugReportActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("error", trace.toString()));
		if (before != null) {
			before.uncaughtException(thread, e);
		}
	}

	public static HkApplication getInstance() {
		return application;
	}

	/** The id this app sends as requestId: its package name. */
	public String getAppId() {
		return getPackageName();
	}

	/** The phone's IMEI; where the system withholds it from apps, the Android id. */
	public static String getIMEI(Context context) {
		try {
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (imei != null) {
				return imei;
			}
		} catch (SecurityException e) {
			// from Android 10 on only system apps may read it
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The Wi-Fi MAC address "AA:BB:…", or "" when the system does not tell it. */
	public static String getMAC() {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; mac != null && i < mac.length; i++) {
				sb.append(String.format(i == 0 ? "%02X" : ":%02X", mac[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** True when the UI language is English. */
	public static boolean isEn() {
		return "en".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isJa(Context context) {
		return "ja".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	public boolean isNetworkConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Finishes every open activity and ends the process. */
	public void exitApp() {
		for (Activity activity : new ArrayList<Activity>(GVariable.activities)) {
			activity.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
