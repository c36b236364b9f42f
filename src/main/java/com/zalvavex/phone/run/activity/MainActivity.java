/*
 * Runs the app's main screen: a pager of five tab fragments that cannot be swiped and is driven by
 * a radio-button bar, plus the background work around it. On create it sends users without a
 * session through a welcome or login screen (request codes 1000 and 2000); otherwise it loads
 * profile data from the server. It then starts the periodic task thread, registers broadcast
 * receivers, checks for an app update, starts city lookup and prepares the treadmill BLE link.
 * Connection state is shared through static GVariable fields that the receivers, the bound-service
 * callback and the update handler all read and write. Periodic ticks from RefreshDataTask reach
 * UpdateDataHandler, which rebroadcasts run data and retries the treadmill connection.
 */
package com.zalvavex.phone.run.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.ble.BluetoothTreadmillService;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.UpdateDialog;
import com.zalvavex.phone.run.fragment.BaseFragment;
import com.zalvavex.phone.run.fragment.MenuDongTaiFragment;
import com.zalvavex.phone.run.fragment.MenuGoFragment;
import com.zalvavex.phone.run.fragment.MenuKnowledgeFragment;
import com.zalvavex.phone.run.fragment.MenuMineFragment;
import com.zalvavex.phone.run.fragment.WeightDriverFragment;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.service.DownloadService;
import com.zalvavex.phone.run.task.CommandTask;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.task.TaskThread;
import com.zalvavex.phone.run.util.BleUtil;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.TouchViewPager;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Receivers have two lifetimes here: the network receiver is registered in onResume and removed in
 * onPause, while the Bluetooth receiver lasts from onCreate to onDestroy.
 */
public class MainActivity extends BaseFragmentActivity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Intent action strings shared with other components. Of these, only SCAN_TREADMILL_END,
	 * UPLOAD_RUN_DATA and GET_USER_INFO are registered by this activity's receiver, and this
	 * activity sends RUN_BASE_DATA and RUN_END.
	 */
	public static final String UPDATE_RUNPLAN = "com.zalvavex.phone.run.activity.MainActivity.UPDATE_RUNPLAN";
	public static final String RESET_BLE_CONNECT = "com.zalvavex.phone.run.activity.MainActivity.RESET_BLE_CONNECT";
	public static final String SET_RUN_TARGET = "com.zalvavex.phone.run.activity.MainActivity.SET_RUN_TARGET";
	public static final String FINISH = "com.zalvavex.phone.run.activity.MainActivity.FINISH";
	public static final String UPDATE_CLEAR_SPEED = "com.zalvavex.phone.run.activity.MainActivity.UPDATE_CLEAR_SPEED";
	public static final String TO_DATERUN_REFRESH = "com.zalvavex.phone.run.activity.MainActivity.TO_DATERUN_REFRESH";
	public static final String SCAN_TREADMILL_END = "com.zalvavex.phone.run.scan.run.end";
	// 跑完步更新数据
	public static final String UPLOAD_RUN_DATA = "com.zalvavex.phone.run.upload.run.data";
	// 跑步结束
	public static final String RUN_END = "com.zalvavex.phone.run.run.end";
	// 运动数据
	public static final String RUN_BASE_DATA = "com.zalvavex.phone.run.run.base.data";
	/**
	 * When received, this action only makes the activity bind the treadmill service if no service
	 * instance is held yet; it does not refetch profile data.
	 */
	public static final String GET_USER_INFO = "com.zalvavex.phone.run.get.user.info";
	/**
	 * Tab buttons; MainTabOnChangListener maps them to pager pages 0 to 4.
	 */
	private RadioButton discovery_menu_btn;
	private RadioButton knowledge_menu_btn;
	private RadioButton go_menu_btn;
	private RadioButton message_menu_btn;
	private RadioButton mine_menu_btn;
	private RadioGroup menu_radiogroup;
	/**
	 * Pager holding the five fragments; initView turns touch scrolling off, so only the tab bar
	 * changes pages.
	 */
	private TouchViewPager main_container;

	/**
	 * Filled once by initFragment in a fixed order: WeightDriverFragment at 0, knowledge 1, go 2,
	 * MenuDongTaiFragment 3, mine 4. Several places cast by index, so the order must not change.
	 * The list stays empty until initView runs, which can be 500 ms after onCreate.
	 */
	private ArrayList<BaseFragment> fragmentList = new ArrayList<BaseFragment>();

	/**
	 * Created in onCreate before setUpdateData, because the mUpdateData callbacks post to it.
	 */
	private UpdateDataHandler mUpdateDataHandler;

	/**
	 * Offline banner; it is null until initView runs, which is why the network receiver checks it
	 * before use.
	 */
	private TextView network_notice_lab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		HLog.e(TAG, "onCreate/", "userInfo=" + UserSession.getSession());
		// The stored flag defaults to true when nothing has been saved.
		GVariable.isXieYiTwo = PreferenceUtil.getBoolean(this, "isXieYiTwo", true);
		// An isLogin extra goes straight to login, and a missing session shows the welcome screen
		// first. Both results come back through onActivityResult, which then fetches profile data.
		if (getIntent().getBooleanExtra("isLogin", false)) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 2000);
			// initView is deferred by 500 ms. Until it runs, fragmentList is empty and the view
			// fields are null, which the size and null checks elsewhere allow for.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					initView();
				}
			}, 500);
		} else if (UserSession.getSession() == null) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivityForResult(intent, 1000);

			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					initView();
				}
			}, 500);
		} else {
			HLog.e(TAG, "onCreate/", "userInfo=33");
			// A session already exists, so the pager is built at once and the profile is
			// refreshed.
			initView();
			getUserInfo();
		}
		// Both handlers must exist before setUpdateData: taskHandler is given to the TaskThread,
		// and mUpdateData posts to mUpdateDataHandler.
		mUpdateDataHandler = new UpdateDataHandler(this);
		taskHandler = new TaskHandler(this);
		setUpdateData();
		registerBTReceiver();
		checkUpdate();
		initBDLocation();
		// Runs last because it can finish the activity on a device without BLE.
		initTreadmillBLE();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HLog.v(TAG, "onActivityResult", "requestCode=" + requestCode
				+ " ,resultCode=" + resultCode);
		// Welcome result: if a profile saved earlier parses, the session is rebuilt from it and
		// refreshed; otherwise login opens. resultCode is not checked, so leaving either screen
		// takes the same path.
		if (requestCode == 1000) {
			if (!parserUserInfo()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 2000);
			}else{
				getUserInfo();
			}
		} else if (requestCode == 2000) {
			// Login result: fetch the profile for whatever session login produced; getUserInfo
			// does nothing when there is none.
			getUserInfo();
		}
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails; checkUpdate sends it as
	 * appVersion.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void initView() {
		network_notice_lab = (TextView) findViewById(R.id.network_notice_lab);
		try {
			// Sets the starting banner state; later changes come from mNetworkStateReceiver while
			// the activity is resumed.
			if (!HkApplication.application.isNetworkConnected()) {
				network_notice_lab.setVisibility(View.VISIBLE);
			} else {
				network_notice_lab.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Resources res = getResources();
		main_container = (TouchViewPager) findViewById(R.id.main_container);
		main_container.setCanScroll(false);
		menu_radiogroup = (RadioGroup) findViewById(R.id.menu_radiogroup);
		discovery_menu_btn = (RadioButton) findViewById(R.id.discovery_menu_btn);
		knowledge_menu_btn = (RadioButton) findViewById(R.id.knowledge_menu_btn);
		go_menu_btn = (RadioButton) findViewById(R.id.go_menu_btn);
		message_menu_btn = (RadioButton) findViewById(R.id.message_menu_btn);
		mine_menu_btn = (RadioButton) findViewById(R.id.mine_menu_btn);

		// Each tab icon is bounded to a 20 dp square, for example 60 px at density 3.0.
		// setCompoundDrawables draws with the bounds already on the drawable, so they are set
		// first.
		float density = res.getDisplayMetrics().density;
		int drawWidth = (int) (20 * density);
		Drawable dis = res.getDrawable(R.drawable.main_discovery_icon);
		dis.setBounds(0, 0, drawWidth, drawWidth);
		discovery_menu_btn.setCompoundDrawables(null, dis, null, null);
		Drawable know = res.getDrawable(R.drawable.main_knowledge_icon);
		know.setBounds(0, 0, drawWidth, drawWidth);
		knowledge_menu_btn.setCompoundDrawables(null, know, null, null);
		Drawable go = res.getDrawable(R.drawable.main_go_icon);
		go.setBounds(0, 0, drawWidth, drawWidth);
		go_menu_btn.setCompoundDrawables(null, go, null, null);
		Drawable message = res.getDrawable(R.drawable.main_discover_icon);
		message.setBounds(0, 0, drawWidth, drawWidth);
		message_menu_btn.setCompoundDrawables(null, message, null, null);
		Drawable mine = res.getDrawable(R.drawable.main_mine_icon);
		mine.setBounds(0, 0, drawWidth, drawWidth);
		mine_menu_btn.setCompoundDrawables(null, mine, null, null);
		// For English the knowledge tab is hidden, but its page keeps index 1 in the pager.
		if (HkApplication.isEn()) {
			knowledge_menu_btn.setVisibility(View.GONE);
		}
		initFragment();
	}

	private void initFragment() {
		WeightDriverFragment weightFragment = new WeightDriverFragment();
		MenuKnowledgeFragment knowledgeFragment = new MenuKnowledgeFragment();
		MenuGoFragment goFragment = new MenuGoFragment();
		MenuDongTaiFragment menuDongTaiFragment = new MenuDongTaiFragment();
		MenuMineFragment mineFragment = new MenuMineFragment();
		// This order defines the page indexes used by onPageSelected, the tab listener, onResume,
		// onPause and both handlers.
		fragmentList.add(weightFragment);
		fragmentList.add(knowledgeFragment);
		fragmentList.add(goFragment);
		fragmentList.add(menuDongTaiFragment);
		fragmentList.add(mineFragment);
		MainTabOnChangListener mMainTabOnChangListener = new MainTabOnChangListener();
		menu_radiogroup.setOnCheckedChangeListener(mMainTabOnChangListener);
		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList);
		// With five pages, a limit of 5 keeps every page instantiated whichever one is current.
		main_container.setOffscreenPageLimit(5);
		main_container.setAdapter(fragmentPagerAdapter);
		main_container.setOnPageChangeListener(new MyOnPageChangeListener());
		// Opens on the go page, index 2, without animation.
		main_container.setCurrentItem(2, false);
	}

	/**
	 * Asks every fragment to refresh; called after fresh profile data has been parsed.
	 */
	private void updeView() {
		for (int i = 0; i < fragmentList.size(); i++) {
			fragmentList.get(i).updateUI();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		HLog.e(TAG, "onResume", "onResume");
		try {
			// The size check skips this until initView has filled the list. After that, index 0 is
			// cast to WeightDriverFragment, and scanning is on only while that page is current.
			if (fragmentList.size() > 1) {
				WeightDriverFragment wf = (WeightDriverFragment) fragmentList.get(0);
				wf.scanBLE(main_container.getCurrentItem() == 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Registered on each resume and removed in onPause, so the banner follows connectivity
			// only while the activity is visible.
			final IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(mNetworkStateReceiver, iFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		// Flags the app as exiting and drops the shared service reference before unbinding.
		GVariable.isExit = true;
		GVariable.bluetoothLeService = null;
		unregisterBTReceiver();
		try {
			// Unbinds only when onServiceConnected has run and no disconnect has been reported
			// since.
			if (isConnectedService) {
				unbindService(mTreadmillConnection);
			}
			HkApplication.getInstance().locationService.unregisterListener(mBDLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		
	}

	@Override
	public void onPause() {
		// Stops first-page scanning and removes the network receiver. Removing a receiver that was
		// never registered throws, and the catch absorbs that.
		super.onPause();
		HLog.e(TAG, "onPause", "onPause");
		try {
			if (fragmentList.size() > 1) {
				WeightDriverFragment wf = (WeightDriverFragment) fragmentList.get(0);
				wf.scanBLE(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(mNetworkStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 判断网络是否连接
	public BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netWorkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileNetworkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netWorkInfo.isConnected() || mobileNetworkInfo.isConnected()) {
					if (network_notice_lab != null) {
						network_notice_lab.setVisibility(View.GONE);
					}
				} else if (!netWorkInfo.isConnected() && !mobileNetworkInfo.isConnected()) {
					if (network_notice_lab != null) {
						network_notice_lab.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 获取用户信息
	private void getUserInfo() {
		// The permission request runs on every profile fetch, before the session check; its
		// boolean result is ignored here.
		needRequestPermissions();
		if (UserSession.getSession() != null) {
			// Tagged with this activity; besides the base parameters it sends method listUserInfo
			// and the session token.
			GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(getBuilder);
			getBuilder.tag(this);
			getBuilder.addParams("method", "listUserInfo");
			getBuilder.addParams("msgToken", UserSession.getSession()
					.getHkToken());
			getBuilder.build().execute(new StringCallback() {
				@Override
				public void onResponse(final String response, final int id) {
					HLog.e(TAG, "getUserInfo/", "response=" + response);
					JSONObject jsonObject = ApiUtil.getJSON(MainActivity.this,
							response);
					// When getJSON yields null, nothing further happens.
					if (jsonObject != null) {
						// Parses with a null session id, then saves the raw JSON as user_info,
						// which parserUserInfo reloads on a later start.
						ApiUtil.parserUserInfo(jsonObject, null);
						PreferenceUtil.setString(MainActivity.this, "user_info",
								jsonObject.toString());
						updeView();
						if (UserSession.getSession() != null) {
							// 用户登录没有扫描过
							if (TextUtils.isEmpty(GVariable.treadmillAddress)) {
								GVariable.treadmillAddress = PreferenceUtil.getString(
										getBaseContext(),
										"treadmill"
												+ UserSession.getSession().getUserId(),
										"");
							}
							HLog.e(TAG, "initTreadmillBlueTooth", "device="
									+ GVariable.treadmillAddress);
							if (!TextUtils.isEmpty(GVariable.treadmillAddress)) {
								// With a bound service, connect only when not already connecting
								// or connected and Bluetooth is on. Without one, bind it, and
								// onServiceConnected connects.
								if (GVariable.bluetoothLeService != null) {
									if (!GVariable.isConnecting
											&& !GVariable.isConnected
											&& GVariable.bluetooth_status) {
										// 蓝牙开启了去连接
										GVariable.bluetoothLeService
												.connect(GVariable.treadmillAddress);
									}
								} else {
									initTreadmillService();
								}
							}
						}
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					// 网络错误
					HLog.toastShort(MainActivity.this, getString(R.string.network_failed));
					// A failure shows a short toast and logs the exception when one is given.
					if (e != null) {
						HLog.e(TAG, "getUserInfo/", "onError=" + e.toString());
					}
				}
			});
		}
	}

	// 解析用户信息
	private boolean parserUserInfo() {
		// Returns false when nothing is stored under user_info. Otherwise it gives the stored JSON
		// and stored sessionID to ApiUtil.parserUserInfo and returns true.
		String userInfoStr = PreferenceUtil.getString(this, "user_info", "");
		if (!TextUtils.isEmpty(userInfoStr)) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(userInfoStr);
				if (jsonObject == null)
					return false;

			} catch (Exception e) {
				e.printStackTrace();
			}
			String sessionID = PreferenceUtil.getString(this, "sessionID", "");
			ApiUtil.parserUserInfo(jsonObject, sessionID);
			return true;
		} else {
			return false;
		}
	}

	private void uploadData(String channelId) {
		// Sends one run record: minutes from runTime, distance truncated to int, and calories from
		// runHeat. runHeat is cast to int before the integer division by 1000, so 45600.9 becomes
		// 45600 and then 45.
		if (UserSession.getSession() != null) {
			GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(getBuilder);
			getBuilder.tag(this);
			getBuilder.addParams("method", "record");
			getBuilder.addParams("msgToken", UserSession.getSession()
					.getHkToken());
			// language=en is added only for English, and channelId only when it is non-empty.
			if (HkApplication.isEn())
				getBuilder.addParams("language", "en");
			if (!TextUtils.isEmpty(channelId))
				getBuilder.addParams("channelId", channelId);
			getBuilder.addParams("time", String.valueOf(GVariable.runTime / 60));
			getBuilder.addParams("distance",
					String.valueOf((int) GVariable.runDistance));
			getBuilder.addParams("calorie",
					String.valueOf((int) GVariable.runHeat / 1000));
			getBuilder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
				}

				@Override
				public void onResponse(final String response, final int id) {
					// The response goes through getJSON and the result is discarded.
					ApiUtil.getJSON(MainActivity.this, response);
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					// 网络错误
					HLog.toastShort(MainActivity.this, getString(R.string.network_failed));
					if (e != null) {
						HLog.e(TAG, "uploadData/", "onError=" + e.toString());
					}
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
					// Run data is cleared through RefreshDataTask in the callback's end hook, not
					// in onResponse.
					RefreshDataTask.clearData();
				}
			});
		}
	}

	/**
	 * Collects each listed permission not yet granted: storage (below API 33), phone state,
	 * Bluetooth admin, coarse location, Bluetooth and camera. They are requested together with
	 * code 200. Returns true when a request was made and false when all were granted.
	 */
	private boolean needRequestPermissions() {
		ArrayList<String> pers = new ArrayList<String>();
		int sdcard = ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int phone_state = ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
		// from Android 13 on the system answers this one "denied" without asking
		if (sdcard != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < 33) {
			pers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (phone_state != PackageManager.PERMISSION_GRANTED) {
			pers.add(Manifest.permission.READ_PHONE_STATE);
		}
		int bluetoothAdmin = ActivityCompat.checkSelfPermission(this.getApplicationContext(),
				Manifest.permission.BLUETOOTH_ADMIN);
		int coarseLocation = ActivityCompat.checkSelfPermission(this.getApplicationContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION);
		int bluetooth = ActivityCompat.checkSelfPermission(this.getApplicationContext(),
				Manifest.permission.BLUETOOTH);
		if (bluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
			pers.add(Manifest.permission.BLUETOOTH_ADMIN);
		}
		if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
			pers.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (bluetooth != PackageManager.PERMISSION_GRANTED) {
			pers.add(Manifest.permission.BLUETOOTH);
		}
		// 相机权限
		int camera = ActivityCompat.checkSelfPermission(this.getApplicationContext(),
				Manifest.permission.CAMERA);
		if (camera != PackageManager.PERMISSION_GRANTED) {
			pers.add(Manifest.permission.CAMERA);
		}
		HLog.e(TAG, "needRequestPermissions", "pers.size()=" + pers.size());
		if (pers.size() > 0) {
			String[] permissions = new String[pers.size()];
			for (int i = 0; i < pers.size(); i++) {
				permissions[i] = pers.get(i);
			}
			ActivityCompat.requestPermissions(this, permissions, 200);
			return true;
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
							int[] grantResults) {
		HLog.d(TAG, "PermissionsResult", "requestCode=" + requestCode + "; --->"
				+ permissions.toString() + "; grantResult="
				+ grantResults.toString());
		switch (requestCode) {
			case 200:
				// For code 200 only the first entry is checked. An empty result array or a denied
				// first permission shows a toast and closes the activity.
				if (grantResults.length <= 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						HLog.toastShort(this, getResources().getString(R.string.open_permission));
						finish();
				}
				break;
			default:
				break;
		}
	}

	private void checkUpdate() {
		// Asks the server (method start) whether this versionCode needs an update; no session
		// token is sent.
		GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
		Urls.setBaseParams(getBuilder);
		getBuilder.tag(this);
		getBuilder.addParams("appVersion", "" + getVersion());
		getBuilder.addParams("method", "start");
		getBuilder.build().execute(new StringCallback() {
			@Override
			public void onBefore(Request request, int id) {
				super.onBefore(request, id);
			}

			@Override
			public void onAfter(int id) {
				super.onAfter(id);
			}

			@Override
			public void onResponse(final String response, final int id) {
				HLog.e(TAG, "checkUpdate/onResponse", "response=" + response);
				JSONObject jsonObject = ApiUtil.getJSON(MainActivity.this, response);
				if (jsonObject != null) {
					JSONObject typeObject = jsonObject
							.optJSONObject("versionCheck");
					if (typeObject != null) {
						String needUpdate = typeObject.optString("needUpdate");
						String allowSkip = typeObject.optString("allowSkip");
						String verDesc = typeObject.optString("verDesc");
						final String httpurl = typeObject.optString("downloadUrl");
						// optString returns an empty string for a missing key, so a missing
						// needUpdate means no update. allowSkip N downloads at once without a
						// dialog; any other value shows UpdateDialog, whose confirm starts the
						// download.
						if (needUpdate != null && needUpdate.equals("Y")) {
							final UpdateDialog alerDialog = new UpdateDialog(
									MainActivity.this,
									new UpdateDialog.AlertListener() {
										@Override
										public void alert() {
											try {
												download(httpurl);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, getResources().getString(R.string.app_name),
									verDesc);
							Map<String, String> updateInfo = new HashMap<String, String>();
							updateInfo.put("url", httpurl);
							updateInfo.put("info", verDesc); // 更新说明
							if (allowSkip != null && allowSkip.equals("N")) {
								updateInfo.put("status", "force"); // 强制更新
								try {
									download(httpurl);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								updateInfo.put("status", "recommend"); // 建议更新
								alerDialog.show();
							}
						}
					}
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				// 网络错误
				HLog.toastShort(MainActivity.this, getString(R.string.network_failed));
				if (e != null) {
					HLog.e(TAG, "checkUpdate/", "onError=" + e.toString());
				}
			}
		});
	}

	private void download(String dl) throws Exception {
		HLog.e(TAG, "download", dl + ", DownloadService="
				+ DownloadService.isRunning);
		// On Gingerbread and later the URL goes to DownloadService, which is started only while
		// its isRunning flag is false, so a second call during a download does nothing. Older
		// versions open the URL in a viewer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("url", dl);
			if (!DownloadService.isRunning)
				startService(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));
			startActivity(intent);
		}
	}

	/**
	 * True for 2 s after the first back press; mHandler resets it when the delayed message
	 * arrives.
	 */
	private boolean isExit = false;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so the default back handling never finishes this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void confirmExit() {
		// The first press shows a toast and schedules a reset after 2000 ms; a second press before
		// then exits through HkApplication.exitApp.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, R.string.closeapp, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			HkApplication.application.exitApp();
		}
	}

	private BluetoothAdapter mBluetoothAdapter;

	private void initTreadmillBLE() {
		HLog.e(TAG, "initTreadmillBlueTooth", "initTreadmillBlueTooth");
		// Without BLE hardware the activity shows a toast and finishes.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.supportble, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		int state = mBluetoothAdapter.getState();
		HLog.e(TAG, "initTreadmillBlueTooth", "state=" + state);
		// If Bluetooth is on, the status is recorded and the service is bound when a treadmill
		// address is saved. In any other state, including turning on, the status is set to off and
		// the adapter is asked to enable. Once it turns on, BTBroadcastReceiver handles the
		// connection.
		if (state == BluetoothAdapter.STATE_ON) {
			GVariable.bluetooth_status = true;
			if (UserSession.getSession() != null) {
				if (TextUtils.isEmpty(GVariable.treadmillAddress)) {
					GVariable.treadmillAddress = PreferenceUtil.getString(
							this.getBaseContext(),
							"treadmill" + UserSession.getSession().getUserId(),
							"");
				}
				HLog.e(TAG, "initTreadmillBlueTooth", "device="
						+ GVariable.treadmillAddress);
				if (!TextUtils.isEmpty(GVariable.treadmillAddress)) {
					initTreadmillService();
				}
			}

		} else {
			GVariable.bluetooth_status = false;
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mBluetoothAdapter.enable();

				}
			});
		}
	}

	/**
	 * True between onServiceConnected and onServiceDisconnected; it guards against repeated
	 * binding and decides whether onDestroy unbinds.
	 */
	private boolean isConnectedService = false;

	private void initTreadmillService() {
		// Binds BluetoothTreadmillService with BIND_AUTO_CREATE unless a binding is live or
		// GVariable already holds a service instance; the connection callback then initializes and
		// connects.
		if (isConnectedService == false) {
			if (GVariable.bluetoothLeService != null) {
				HLog.e(TAG, "initTreadmillService",
						"GVariable.bluetoothLeService!=null");
			} else {
				Intent gattServiceIntent = new Intent(this,
						BluetoothTreadmillService.class);
				boolean isBind = bindService(gattServiceIntent,
						mTreadmillConnection, BIND_AUTO_CREATE);
				HLog.e(TAG, "initTreadmillService",
						"Try to bindTreadmillService=" + isBind);
			}
		} else {
			HLog.e(TAG, "initTreadmillService", "isConnectedService=" + isConnectedService);
		}

	}
	/**
	 * Stores the bound service in GVariable.bluetoothLeService for all other code. If initialize
	 * fails, a long toast appears and nothing connects. Otherwise it connects to the saved
	 * treadmill address and refreshes the fragment at index 4.
	 */
	private final ServiceConnection mTreadmillConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			isConnectedService = true;
			HLog.v(TAG, "initTreadmillService", "onServiceConnected");
			GVariable.bluetoothLeService = ((BluetoothTreadmillService.LocalBinder) service)
					.getService();
			if (!GVariable.bluetoothLeService.initialize()) {
				HLog.e(TAG, "onServiceConnected", "蓝牙初始化失败");
				Toast.makeText(getApplicationContext(), R.string.failinitble, Toast.LENGTH_LONG).show();
			} else {
				if (UserSession.getSession() != null) {
					if (TextUtils.isEmpty(GVariable.treadmillAddress)) {
						GVariable.treadmillAddress = PreferenceUtil.getString(
								getBaseContext(),
								"treadmill"
										+ UserSession.getSession().getUserId(),
								"");
					}
					if (!TextUtils.isEmpty(GVariable.treadmillAddress)) {
						HLog.e(TAG, "onServiceConnected", "蓝牙初始化成功");
						GVariable.bluetoothLeService
								.connect(GVariable.treadmillAddress);
						if (fragmentList != null && fragmentList.size() > 2) {
							BaseFragment base = fragmentList.get(4);
							base.updateUI();
						}
					}

				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			isConnectedService = false;
		}
	};

	private void registerBTReceiver() {

		// One receiver handles adapter state changes, scan end, run upload, treadmill connected
		// and GET_USER_INFO.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(SCAN_TREADMILL_END);
		filter.addAction(UPLOAD_RUN_DATA);
		filter.addAction(BleUtil.ACTION_TREADMILL_CONNECTED);
		filter.addAction(GET_USER_INFO);
		mBTReceiver = new BTBroadcastReceiver();
		this.registerReceiver(mBTReceiver, filter);
	}

	private void unregisterBTReceiver() {
		// mBTReceiver is null only if registerBTReceiver never ran.
		if (mBTReceiver != null) {
			this.unregisterReceiver(mBTReceiver);
		}
	}

	private BTBroadcastReceiver mBTReceiver;

	private class BTBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On turning on, it reconnects using the saved address and either the bound service or
			// a new binding. On turning off, it clears the connection, running and hand states and
			// closes the service. Any other state, such as turning on or off, clears the same
			// flags without closing.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					GVariable.bluetooth_status = true;
					// 蓝牙开启
					HLog.e(TAG, "onReceive", "蓝牙打开");
					// onPageSelected sets isInDriver on page 0 and clears it on pages 2 and 4;
					// pages 1 and 3 leave it unchanged, so no reconnect happens here while the
					// flag is set.
					if (GVariable.isInDriver == false) {
						// 用户登录没有扫描过
						if (UserSession.getSession() != null) {
							if (TextUtils.isEmpty(GVariable.treadmillAddress)) {
								GVariable.treadmillAddress = PreferenceUtil.getString(
												getBaseContext(),
												"treadmill"
														+ UserSession.getSession()
																.getUserId(), "");
							}
							if (!TextUtils
									.isEmpty(GVariable.treadmillAddress)) {
								if (GVariable.bluetoothLeService != null) {
									// 蓝牙开启了去连接
									GVariable.bluetoothLeService
											.connect(GVariable.treadmillAddress);
									if (fragmentList != null && fragmentList.size() > 2) {
										BaseFragment base = fragmentList.get(4);
										base.updateUI();
									}
								} else {
									initTreadmillService();
								}

							}
						}

					}

				} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					// bluetooth is turned OFF
					// 蓝牙关闭
					HLog.e(TAG, "BTBroadcastReceiver",  "蓝牙关闭");
					GVariable.isConnected = false;
					GVariable.isRunning = false;
					GVariable.isConnecting = false;
					GVariable.bluetooth_status=false;
					GVariable.runState = 0;
					// Hand states return to -1, the value UpdateDataHandler requires before it
					// closes an idle link.
					GVariable.handState = -1;
					GVariable.hand2State = -1;
					if (GVariable.bluetoothLeService != null) {
						GVariable.bluetoothLeService.close();
					}
				}else {
					GVariable.isConnected = false;
					GVariable.isRunning = false;
					GVariable.runState = 0;
					GVariable.isConnecting = false;
					GVariable.bluetooth_status = false;
					GVariable.handState = -1;
					GVariable.hand2State = -1;
				}

			} else if (action.equals(SCAN_TREADMILL_END)) {
				// 扫描到设备去连接
				if (UserSession.getSession() != null) {
					HLog.v(TAG, "BTBroadcastReceiver", "SCAN_TREADMILL_END");
					if (TextUtils.isEmpty(GVariable.treadmillAddress)) {
						GVariable.treadmillAddress = PreferenceUtil.getString(
								getBaseContext(),
								"treadmill"
										+ UserSession.getSession().getUserId(),
								"");
					}
					if (!TextUtils.isEmpty(GVariable.treadmillAddress)) {
						if (GVariable.bluetoothLeService != null) {
							GVariable.bluetoothLeService
									.connect(GVariable.treadmillAddress);
							if (fragmentList != null
									&& fragmentList.size() > 4) {
								BaseFragment base = fragmentList.get(4);
								base.updateUI();
							}
						} else {
							initTreadmillService();
						}
					}
				}

			} else if (action.equals(UPLOAD_RUN_DATA)) {
				HLog.v(TAG, "BTBroadcastReceiver", "UPLOAD_RUN_DATA");
				// The channelId extra may be absent; uploadData then leaves that parameter out.
				String cid = intent.getStringExtra("channelId");
				uploadData(cid);
			} else if (action.equals(BleUtil.ACTION_TREADMILL_CONNECTED)) {
				//开始运动
				if (GVariable.isInPlay == true) {
					GVariable.isRunning = true;
					GVariable.runState = 64;
				}
			} else if (action.equals(MainActivity.GET_USER_INFO)) {
				if (GVariable.bluetoothLeService == null) {
					initTreadmillService();
				}
			}
		}
	}

	/**
	 * Serves fragments from the shared list by index. Because destroyItem is empty, the pager
	 * never removes or detaches a page.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<BaseFragment> list;
		private FragmentManager fm;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<BaseFragment> list) {
			super(fm);
			this.fm = fm;
			this.list = list;
		}

		@Override
		public Fragment getItem(int index) {
			return list.get(index);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			// this looks up the existing fragment based on the containerId and
			// position
			String fragmentTag = fragment.getTag();
			// When a position's flag is set, the fragment the manager found for it is removed, and
			// the list's instance is added under the same tag in one transaction. The flag is then
			// cleared, so the swap happens once.
			if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
				// replace the existing fragment with the one from the list
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);

				fragment = list.get(position % list.size());
				ft.add(container.getId(), fragment, fragmentTag);
				ft.attach(fragment);
				ft.commit();

				fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
			}
			return fragment;
		}

	}

	/**
	 * One flag per page, matching the five entries in fragmentList.
	 */
	boolean[] fragmentsUpdateFlag = { false, false, false, false, false };

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int postion) {
			switch (postion) {
			case 0:
				GVariable.isInDriver = true;
				discovery_menu_btn.setChecked(true);
				try {
					// 进入首页扫描
					WeightDriverFragment wf = (WeightDriverFragment) fragmentList
							.get(0);
					wf.scanBLE(true);
					wf.updateUI();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 1:
				knowledge_menu_btn.setChecked(true);
				try {
					WeightDriverFragment wf = (WeightDriverFragment) fragmentList.get(0);
					wf.scanBLE(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				GVariable.isInDriver = false;
				go_menu_btn.setChecked(true);
				try {
					WeightDriverFragment wf = (WeightDriverFragment) fragmentList.get(0);
					wf.scanBLE(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				message_menu_btn.setChecked(true);
				try {
					WeightDriverFragment wf = (WeightDriverFragment) fragmentList.get(0);
					wf.scanBLE(false);
					MenuDongTaiFragment f = (MenuDongTaiFragment) fragmentList.get(3);
					f.initData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4:
				GVariable.isInDriver = false;
				mine_menu_btn.setChecked(true);
				try {
					WeightDriverFragment wf = (WeightDriverFragment) fragmentList.get(0);
					wf.scanBLE(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		}

	}

	private class MainTabOnChangListener implements
			RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {
			// Maps each tab id to its fixed page index and jumps without animation; knowledge is 1
			// and go is 2, whatever order the cases appear in.
			switch (checkId) {
			case R.id.discovery_menu_btn:
				main_container.setCurrentItem(0, false);
				break;
			case R.id.go_menu_btn:
				main_container.setCurrentItem(2, false);
				break;
			case R.id.knowledge_menu_btn:
				main_container.setCurrentItem(1, false);
				break;
			case R.id.message_menu_btn:
				main_container.setCurrentItem(3, false);
				break;
			case R.id.mine_menu_btn:
				main_container.setCurrentItem(4, false);
				break;
			}

		}
	}

	/**
	 * Starts the shared TaskThread with this activity's taskHandler when none exists or the stored
	 * one is NEW or TERMINATED. RefreshDataTask and CommandTask are created only when null, and
	 * RefreshDataTask's callbacks are pointed at this instance's mUpdateData.
	 */
	public void setUpdateData() {
		// a new MainActivity in a process whose last one was destroyed (logout) ticks again
		GVariable.isExit = false;

		if (GVariable.mTaskThread == null) {
			GVariable.mTaskThread = new TaskThread(taskHandler);
			GVariable.mTaskThread.start();
		} else {
			if (GVariable.mTaskThread.getState() == Thread.State.NEW
					|| GVariable.mTaskThread.getState() == Thread.State.TERMINATED) {
				GVariable.mTaskThread = new TaskThread(taskHandler);
				GVariable.mTaskThread.start();
			}
		}

		if (GVariable.mRefreshDataTask == null) {
			GVariable.mRefreshDataTask = new RefreshDataTask(this);
		}
		if (GVariable.mRefreshDataTask != null) {
			GVariable.mRefreshDataTask.setUpdateData(mUpdateData);
		}
		if (GVariable.mCommandTask == null) {
			GVariable.mCommandTask = new CommandTask();
		}
	}

	/**
	 * RefreshDataTask callbacks become message codes: 1 for base data, 2 for run end, 3 for a task
	 * period. UpdateDataHandler handles them on the main thread, and addOil does nothing.
	 */
	private RefreshDataTask.UpdateData mUpdateData = new RefreshDataTask.UpdateData() {

		@Override
		public void baseData() {
			mUpdateDataHandler.sendEmptyMessage(1);
		}

		@Override
		public void runEnd() {
			mUpdateDataHandler.sendEmptyMessage(2);
		}

		@Override
		public void taskPeriod() {
			mUpdateDataHandler.sendEmptyMessage(3);
		}

		@Override
		public void addOil() {

		}

	};

	/**
	 * Handles messages from TaskThread. Any message restarts the thread when it is missing, not
	 * started or finished, using the activity's current taskHandler. The activity is held weakly
	 * so pending messages do not keep it alive.
	 */
	private static class TaskHandler extends Handler {
		WeakReference<MainActivity> mWeakReference;

		public TaskHandler(MainActivity activity) {
			mWeakReference = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mWeakReference.get();
			HLog.e(activity.TAG, "TaskThread", "handleMessage()");
			if (GVariable.mTaskThread == null) {
				GVariable.mTaskThread = new TaskThread(activity.taskHandler);
				GVariable.mTaskThread.start();
			} else {
				if (GVariable.mTaskThread.getState() == Thread.State.NEW
						|| GVariable.mTaskThread.getState() == Thread.State.TERMINATED) {
					GVariable.mTaskThread = new TaskThread(activity.taskHandler);
					GVariable.mTaskThread.start();
				}
			}

		}
	}

	private TaskHandler taskHandler;

	private static class UpdateDataHandler extends Handler {

		WeakReference<MainActivity> mWeakReference;

		public UpdateDataHandler(MainActivity mainActivity) {
			mWeakReference = new WeakReference<MainActivity>(mainActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity mainActivity = mWeakReference.get();
			switch (msg.what) {
			// Codes 1 and 2 are relayed as RUN_BASE_DATA and RUN_END broadcasts with no extras.
			case 1:
				Intent baseIntent = new Intent(RUN_BASE_DATA);
				mainActivity.sendBroadcast(baseIntent);
				break;
			case 2:
				Intent endIntent = new Intent(RUN_END);
				mainActivity.sendBroadcast(endIntent);
				break;
			case 3:
				// Each period updates the go fragment's treadmill state and moves checkConnect
				// through a 10-tick cycle.
				if (mainActivity.fragmentList.size() > 3) {
					MenuGoFragment f = (MenuGoFragment) mainActivity.fragmentList.get(2);
					f.setTreadmillState();
				}
				// 不停的去连接
				mainActivity.checkConnect++;
				// On tick 10 the counter resets to 0. If a service exists but nothing is connected
				// and both hand states are -1, connecting is cleared and the link closed when
				// Bluetooth is on; the early return skips a connect attempt on this tick.
				if (mainActivity.checkConnect > 9) {
					mainActivity.checkConnect = 0;
					if (GVariable.bluetoothLeService != null
							&& !GVariable.isConnected
							&& GVariable.hand2State == -1
							&& GVariable.handState == -1) {
						HLog.e(mainActivity.TAG, "checkConnect", "close");
						GVariable.isConnecting = false;
						if(GVariable.bluetooth_status)
							GVariable.bluetoothLeService.close();
					}
					return;
				}
				// Connect attempts fall on ticks 1, 4 and 7 of each cycle, and are skipped while
				// connecting, connected or with Bluetooth off. Example: the counter goes from 3 to
				// 4, and 4 % 3 == 1, so an attempt runs; from 9 it goes to 10 and the close check
				// runs instead.
				if (mainActivity.checkConnect % 3 == 1) {
					if (GVariable.isConnecting || GVariable.isConnected
							|| !GVariable.bluetooth_status) {
						break;
					}
					if (UserSession.getSession() != null) {
						if (TextUtils.isEmpty(GVariable.treadmillAddress)) {
							GVariable.treadmillAddress = PreferenceUtil
									.getString(
											mainActivity.getBaseContext(),
											"treadmill"
													+ UserSession.getSession()
															.getUserId(), "");
						}
						if (!TextUtils.isEmpty(GVariable.treadmillAddress)) {
							if (GVariable.bluetoothLeService != null) {
								GVariable.bluetoothLeService
										.connect(GVariable.treadmillAddress);
							} else {
								mainActivity.initTreadmillService();
							}
						}
					}
				}
				break;
			}
		}

	}

	/**
	 * Tick counter for UpdateDataHandler, cycling from 1 to 10; each activity instance starts at
	 * 0.
	 */
	private int checkConnect = 0;

	// 定位信息
	private BDLocationListener mBDLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if (bdLocation != null && (bdLocation.getCity() != null)) {
				GVariable.curCity = bdLocation.getCity().replace("市", "");
				HkApplication.getInstance().locationService.stop();
			}
		}
	};

	private void initBDLocation() {
		// The listener is registered before start so the first fix is delivered; onDestroy
		// unregisters it.
		HkApplication.getInstance().locationService
				.registerListener(mBDLocationListener); // 注册监听函数
		HkApplication.getInstance().locationService.start();
	}
}
