/*
 * Shows the user's weight on a rotating dial, along with BMI, target weight, avatar and a
 * server-backed weight history, and feeds it live readings from a Bluetooth LE scale. Readings
 * come either from the scale's advertisement packets, which onLeScan parses, or from a GATT
 * connection made through the bound BluetoothScaleService and reported back as broadcasts. Every
 * reading goes through updateWeight, which redraws the UI and uploads the weight once ten readings
 * in a row agree. The fields bleConnected, isConnecting, mScanning, isScanScle and isExit are
 * shared by the scan thread, the scan callback and the receivers, and together decide whether
 * scanning or connecting happens. Both receivers are registered in onCreateView and removed in
 * onDestroy.
 */
package com.zalvavex.phone.run.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.CalendarActivity;
import com.zalvavex.phone.run.activity.HealthyReportActivity;
import com.zalvavex.phone.run.activity.MenuWeightHistoryActivity;
import com.zalvavex.phone.run.activity.PlanDetailActivity;
import com.zalvavex.phone.run.activity.WebViewActivity;
import com.zalvavex.phone.run.adapter.WeightListAdapter;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.bean.WeightInfo;
import com.zalvavex.phone.run.ble.BluetoothScaleService;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.popwin.PopHeightHelper;
import com.zalvavex.phone.run.util.BleUtil;
import com.zalvavex.phone.run.util.DataUtil;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.ParseLeAdvData;
import com.zalvavex.phone.run.view.RoundImageView;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;
import com.zalvavex.phone.run.util.OtherUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

public class WeightDriverFragment extends BaseFragment implements View.OnClickListener{


	private final String TAG = getClass().getSimpleName();

	private RelativeLayout weight_dial_layout;
	private ImageView weight_dial_img;
	private ImageView weight_front_img;

	private TextView go_cur_weight;//体重
	private TextView target_weight_set;//目标

	/**
	 * Pixel sizes computed once in onCreateView; screenWidth is the one that sizes the dial in
	 * initWeightDriven.
	 */
	private int screenWidth,margin,height,width;

	private int lineWidth = 0;
	private TextView go_cur_bmi;//bmi
	private TextView go_target_weight;//目标体重
	private ListView weight_listview;
	private RoundImageView user_photo;

	private PopHeightHelper popHeightHelper;
	private Typeface condBold,regular;
	private WeightListAdapter weightListAdapter;
	private RequestManager glideRequest;

	/**
	 * The same list instance is handed to WeightListAdapter, so listRecordWeight refills it in
	 * place and notifies the adapter; the item click listener also indexes into it by position.
	 */
	private ArrayList<WeightInfo> weightList = new ArrayList<WeightInfo>();
	/**
	 * Angle in degrees of the dial's current position, which the next rotation starts from.
	 */
	private float lastDegree = 0;
	private LinearLayout layout_mbtz;//目标体重
	private ImageView img_battery;//电量
	private ImageView weight_lab_question;//问号

	/**
	 * Views, adapter and picker are built before the receivers are registered, so a broadcast
	 * never finds them missing; each registerReceiver here has its unregister in onDestroy.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//参数
		screenWidth = OtherUtils.getWidthInPx(getActivity());
		margin = OtherUtils.dip2px(getActivity(), 20);

		height = OtherUtils.dip2px(getActivity(), 60);
		width = screenWidth - margin;
		lineWidth = OtherUtils.dip2px(getActivity(), 90);
		condBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CondBold.otf");//bdcn
		regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Regular.otf");//aljun
		View view = inflater.inflate(R.layout.go_page_weight_driven, container, false);
		layout_mbtz = (LinearLayout) view.findViewById(R.id.layout_mbtz);
		layout_mbtz.setOnClickListener(this);
		weight_lab_question = (ImageView) view.findViewById(R.id.weight_lab_question);//问号
		weight_lab_question.setOnClickListener(this);

		img_battery = (ImageView) view.findViewById(R.id.battery);
		// Glide request bound to the activity, reused by refreshHeadIcon for the avatar.
		glideRequest = Glide.with(getActivity());
		initWeightDriven(view);
		//蓝牙--广播
		getActivity().registerReceiver(mGattUpdateReceiver, gattUpdateIntentFilter());
		registerBTReceiver();
		// Must be reset before clearText starts, because its loop runs only while isExit is false;
		// onLeScan also drops results while it is true.
		isExit = false;
		clearText();
		return view;
	}

	/**
	 * Both the target text and its layout open the picker in type 1 (target weight), the edit
	 * button in type 2 (current weight); the type is read back by the OnHeightListener set in
	 * initPopHeightHelper. The background is dimmed to 0.5 here and restored to 1 by the picker's
	 * dismiss listener.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
			case R.id.target_weight_set://设定目标
			case R.id.layout_mbtz:
				popHeightHelper.backgroundAlpha(getActivity(), 0.5f);
				popHeightHelper.show(target_weight_set);
				popHeightHelper.setType(1);
				break;
			case R.id.btn_weight_edit:
				popHeightHelper.backgroundAlpha(getActivity(), 0.5f);
				popHeightHelper.show(target_weight_set);
				popHeightHelper.setType(2);
				break;
			case R.id.create_plan_btn:
				intent = new Intent(getActivity(), PlanDetailActivity.class);
				intent.putExtra("isIntelligent", true);
				startActivity(intent);
				break;
			case R.id.button_sign://签到
				intent = new Intent(getActivity(), CalendarActivity.class);
				startActivity(intent);
				break;
			case R.id.weight_analyze://趋势分析图
				intent = new Intent(getActivity(), MenuWeightHistoryActivity.class);
				startActivity(intent);
				break;
			case R.id.weight_lab_question:
				intent = new Intent(getContext(), WebViewActivity.class);
				intent.putExtra("title", getActivity().getResources().getString(R.string.health_instructions));//健康指导
				intent.putExtra("url", getActivity().getResources().getString(R.string.explain_standar_url));
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/**
	 * Re-enables the scan thread's work; history is reloaded here only when some is already shown,
	 * while updateUI covers the empty case.
	 */
	@Override
	public void onResume() {
		HLog.e(TAG, "onResume", "onResume");
		super.onResume();
		isScanScle = true;
		if (weightList.size() > 0){
			listRecordWeight();
		}
		refreshHeadIcon();
	}

	@Override
	public void onPause() {
		HLog.e(TAG, "onPause", "onPause");
		// The scan thread keeps looping every 500 ms but starts no scans while this is false.
		isScanScle = false;
		super.onPause();
	}

	/**
	 * Unbinding is attempted only when onServiceConnected has stored a service; setting isExit
	 * ends the clearText loop and makes onLeScan ignore further results.
	 */
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mGattUpdateReceiver);
		unregisterBTReceiver();
		if (mBluetoothLeService != null) {
			getActivity().unbindService(mServiceConnection);
		}
		isExit = true;
		super.onDestroy();
	}

	/**
	 * Starting requires GVariable.isInDriver and is only logged otherwise; stopping closes the
	 * link and clears mScanning so the scan thread's loop ends.
	 */
	public void scanBLE(boolean isScan) {
		HLog.e(TAG, "scanBLE", "isScan=" + isScan);
		if (isScan) {
			if (!GVariable.isInDriver) {
				HLog.e(TAG, "scanBLE", "isInDriver=" + GVariable.isInDriver);
			} else {
				isScanScle = true;
				initBlueTooth();
			}
		} else {
			isScanScle = false;
			disConnect();
			scanBleDevice(false);
		}
	}

	public void setTreadmillState(){

	}

	/**
	 * Must run before refreshHeadIcon can do anything, since that method checks go_cur_weight for
	 * null; it also creates the picker that onClick relies on.
	 */
	private void initWeightDriven(View weight_driven) {
		//圆盘的 RelativeLayout
		weight_dial_layout = (RelativeLayout) weight_driven.findViewById(R.id.weight_dial_layout);
		ViewGroup.LayoutParams lp = weight_dial_layout.getLayoutParams();
		// The dial is a square 80% of the screen width, e.g. 1080 px wide gives 864 x 864 px.
		lp.height = screenWidth*8/10;
		lp.width = screenWidth*8/10;
		weight_dial_layout.setLayoutParams(lp);
		//体重圆盘的图片
		weight_dial_img = (ImageView) weight_driven.findViewById(R.id.weight_dial_img);
		weight_front_img = (ImageView) weight_driven.findViewById(R.id.weight_front_img);
		//我的体重
		go_cur_weight = (TextView) weight_driven.findViewById(R.id.go_cur_weight);
		//目标体重设置
		target_weight_set = (TextView) weight_driven.findViewById(R.id.target_weight_set);
		ImageView weight_analyze = (ImageView) weight_driven.findViewById(R.id.weight_analyze);//趋势分析图
		ImageView btn_weight_edit = (ImageView) weight_driven.findViewById(R.id.btn_weight_edit);
		//点击目标体重设置
		target_weight_set.setOnClickListener(this);
		//点击趋势分析图
		weight_analyze.setOnClickListener(this);
		btn_weight_edit.setOnClickListener(this);
		//BMI
		go_cur_bmi = (TextView) weight_driven.findViewById(R.id.go_cur_bmi);
		//目标体重
		go_target_weight = (TextView) weight_driven.findViewById(R.id.go_target_weight);
		//头像
		user_photo = (RoundImageView) weight_driven.findViewById(R.id.user_photo);
		user_photo.setImageResource(R.mipmap.user_default);
		//体重记录ListView
		weight_listview = (ListView) weight_driven.findViewById(R.id.weight_listview);
		Button create_plan_btn = (Button) weight_driven.findViewById(R.id.create_plan_btn);
		create_plan_btn.setOnClickListener(this);

		weightListAdapter = new WeightListAdapter(getActivity(), weightList);
		weight_listview.setAdapter(weightListAdapter);

		// Opens the report for the record at that row, passing its id.
		weight_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), HealthyReportActivity.class);
				intent.putExtra("id", weightList.get(position).getId());
				startActivity(intent);
			}
		});
		initPopHeightHelper();
		// First history load; onResume and updateUI reload it later.
		listRecordWeight();
	}

	@Override
	public void updateUI(){
		refreshHeadIcon();//刷新头像
		if (weightList.size() == 0){
			listRecordWeight();
		}
	}


	/**
	 * Does nothing until the views exist or while there is no session. BMI comes from
	 * DataUtil.getHealth using the session's height and weight; the avatar is loaded only for a
	 * non-empty URL, a failed load shows the default image, and an exception while starting the
	 * load is printed.
	 */
	private void refreshHeadIcon(){
		if (go_cur_weight != null){
			UserSession session = UserSession.getSession();
			if (session != null){
				go_cur_weight.setText(UserSession.getSession().getWeight());//界面--目前体重
				go_target_weight.setText(session.getTargetWeight() + "kg");//目标体重
				float bmi = DataUtil.getHealth(session.getHeight(), session.getWeight());
				go_cur_bmi.setText("BMI:" + bmi);
				if (!TextUtils.isEmpty(session.getUserImg())){
					String url = session.getUserImg();
					try {
						glideRequest.load(url).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
								.error(R.mipmap.user_default).into(user_photo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 初始化PopHeightHelper
	 */
	private void initPopHeightHelper() {
		// The listener gets the whole part as height and the tenths digit as position, so the
		// picked value is height + position / 10f.
		popHeightHelper = new PopHeightHelper(getActivity());
		popHeightHelper.setOnHeightListener(new PopHeightHelper.OnHeightListener() {
			@Override
			public void onHeight(int height, int position, int type) {
				if (type == 1) {
					// E.g. height 72 and position 3 give 72.3, which is formatted by
					// GVariable.decimalFormat both for display and for the upload.
					go_target_weight.setText(GVariable.decimalFormat.format(height + position / 10f) + "kg");
					submitTargetWeight(GVariable.decimalFormat.format(height + position / 10f));

				} else {
					// For type 2 the BMI is recomputed from the picked weight rather than the
					// stored one, and the value then passes through submitWeight's duplicate
					// check.
					UserSession session = UserSession.getSession();
					if (session != null){
						float health = DataUtil.getHealth(session.getHeight(),
								String.valueOf(height + position / 10f));
						go_cur_bmi.setText("BMI:" + health);
					} else {
						go_cur_bmi.setText("BMI:" + 0);
					}
					go_cur_weight.setText(GVariable.decimalFormat.format(height + position / 10f));
					submitWeight(GVariable.decimalFormat.format(height + position / 10f));
				}
			}
		});
		popHeightHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popHeightHelper.backgroundAlpha(getActivity(), 1f);
			}
		});
		// Starting position of the picker.
		popHeightHelper.setCurrentPos(60);
	}

	/**
	 * Angles are negated so the dial turns counter-clockwise as weight rises, and each animation
	 * starts from -lastDegree so it continues from where the last one stopped, e.g. going from 60
	 * kg to 62 kg animates -120 to -124 degrees around the view's centre.
	 */
	private void rotateAnim(float degree)
	{
		HLog.e(TAG, "rotateAnim", "degree="+degree+" ,lastDegree="+lastDegree);
		RotateAnimation rotate = new RotateAnimation(-lastDegree, -degree,// 起始角度(图标当前的角度)
				Animation.RELATIVE_TO_SELF, 0.5f,// 相对自己宽度的百分比
				Animation.RELATIVE_TO_SELF, 0.5f);// 相对自己高度的百分比
		rotate.setDuration(500);
		// Keeps the final angle after the animation; without it the dial would snap back to its
		// layout position.
		rotate.setFillAfter(true);
		weight_dial_img.startAnimation(rotate);
		lastDegree = degree;// 记录新的角度，用于下次旋转
	}
	/**
	 * Length in milliseconds of each scan window in the scan thread.
	 */
	private static final long SCAN_PERIOD = 15000;// 15秒后停止查找搜索.;
	/*蓝牙体重操作-----------------------------------------------------  */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until onServiceConnected; a non-null value means the service is bound and can connect
	 * directly.
	 */
	private BluetoothScaleService mBluetoothLeService;
	/**
	 * Set true only when GATT data arrives, and false on the connected and disconnected
	 * broadcasts; while true the scan thread starts no scans and onLeScan attempts no connection.
	 */
	private boolean bleConnected = false;
	/**
	 * Guards against overlapping connect or bind attempts; cleared by both service connection
	 * callbacks and by a GATT disconnect.
	 */
	private boolean isConnecting = false;
	/**
	 * Last weight drawn, so updateWeight redraws only on a change.
	 */
	private float mWeightValue = 0;
	/**
	 * mScanning 是否正在搜索;
	 * isExit 是否退出当前页面;
	 * 上次搜索到的设备地址mDeviceAddress
	 **/
	//是否正在搜索
	private boolean mScanning = false;
	private boolean isExit = false;
	/**
	 * Empty until the first named scale is seen; once set and with the service bound,
	 * initBlueTooth reconnects directly instead of scanning.
	 */
	private String mDeviceAddress = "";


	// Notes：检查蓝牙4.0功能是否开启
	// Must--用户打开蓝牙
	private void initBlueTooth() {
		if (!TextUtils.isEmpty(mDeviceAddress) && mBluetoothLeService != null) {
			HLog.e(TAG, "initBlueTooth", "connect(mDeviceAddress)");
			mBluetoothLeService.connect(mDeviceAddress);
			return;
		}
		if (mBluetoothAdapter == null) {// 首相初始化 mBluetoothAdapter
			HLog.e(TAG, "initBlueTooth", "mBluetoothAdapter==null");
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device.
			if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(getActivity(), R.string.supportble, Toast.LENGTH_SHORT).show();
			} else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				scanBleDevice(true);
			} else {
				// Bluetooth supported but disabled.
				Handler mHandler = new Handler();
				Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						mBluetoothAdapter.enable();
					}
				};
				mHandler.post(mRunnable);
			}
		} else {
			HLog.e(TAG, "initBlueTooth", "scanBleDevice(true)");
			scanBleDevice(true);
		}
	}

	/**
	 * Gate read by the scan thread each round; cleared by onPause and scanBLE(false), set by
	 * onResume and scanBLE(true).
	 */
	private boolean isScanScle = true;
	// 断开连接
	private void disConnect() {
		if (!GVariable.bluetooth_status) {
			Log.w(TAG, "bluetooth_status=" + GVariable.bluetooth_status);
			return;
		}
		if (bleConnected && mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}
	}

	// start--->scan;;off.
	private void scanBleDevice(final boolean enable) {
		HLog.v(TAG, "scanBleDevice", "enable=" + enable + "  ,mScanning=" + mScanning);
		if (enable && !mScanning) {
			mScanning = true;
			// Each round waits 500 ms and then, if allowed and not connected, scans for 15 s and
			// stops, so an idle round takes about 15.5 s.
			Thread mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends only once mScanning is false; a 15 s wait already under way
					// runs to its end first.
					while (mScanning) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						HLog.i(TAG, "scanBleDevice", "mScanning=" + mScanning);
						if (isScanScle) {
							try {
								if (!bleConnected) {
									if (GVariable.bluetooth_status) {
										HLog.i(TAG, "scanBleDevice", "startLeScan");
										mBluetoothAdapter.startLeScan(mLeScanCallback);
									} else {
										HLog.i(TAG, "scanBleDevice", "bluetooth_status=false");
									}
								}
								try {
									if (!bleConnected) {
										HLog.e(TAG, "scanBleDevice", "SCAN_PERIOD");
										Thread.sleep(SCAN_PERIOD);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (!bleConnected) {
									HLog.i(TAG, "scanBleDevice", "stopLeScan");
									mBluetoothAdapter.stopLeScan(mLeScanCallback);
								}
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			});
			mThread.setPriority(Thread.MAX_PRIORITY);
			mThread.start();
		} else if (!enable && mScanning) {
			// The current scan is stopped at once here instead of waiting for the worker's 15 s
			// window to end.
			mScanning = false;
			HLog.e(TAG, "scanBleDevice", "stopLeScan...");
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}
	// 搜索到设备回调;
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {// 设备搜索回调
		// 获取到对应的name = Body-Scale;--解析广播数据，否则连接；
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Results arriving after onDestroy are dropped before any UI work is posted.
			if (isExit) {
				return;
			}
			// Posted to the UI thread because updateWeight touches views and the connect path
			// binds the service.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (device != null) {
						String name = device.getName();
						String address = device.getAddress();
						// Only devices with a name are considered, and only one exact name is
						// handled further.
						if (!TextUtils.isEmpty(name)) {// 搜索到一台不为空地设备--name
							HLog.i(TAG, "onLeScan", "name=" + name + ",address=" + address + ",rssi=" + rssi);
							if ("Body-Scale".equals(name)) {
								try {
									// Extracts the advertisement field of type 0xFF; anything not
									// matching the checks below falls through to the connect
									// logic.
									byte[] parse = ParseLeAdvData.adv_report_parse((short) 0xFF, scanRecord);
									HLog.e(TAG, "mLeScanCallback", "parse=" + Arrays.toString(parse));
									if (parse != null && parse.length >= 7
											&& (parse[0] == (byte) (0x4B) || parse[0] == (byte)(0x5A)) && parse[1] == (byte)(0x48)) {
										if (parse.length == 7) {
											// Checksum is the sum of bytes 2 to 5 truncated to a
											// byte, e.g. 2 + 0 + 0x17 + 0x70 = 0x89, which must
											// equal byte 6.
											byte checksum = (byte) (parse[2] + parse[3] + parse[4] + parse[5]);
											if (checksum == parse[6]) {
												// Weight is decoded from bytes 4 and 5; battery is
												// passed as 0, which hides the battery icon.
												if (parse[2] == 2) {// 称重
													float weight = BleUtil.getWeight(parse[4], parse[5]);//对数据进行截取--得出体重
													updateWeight(weight, 0);//更新体重；
												}
												if (parse[2] == 3) {
													byte data2 = parse[4];
													if (parse[3] == (byte) 0x51) {
														byte data1 = parse[5];
													}
												}
												// A 7-byte packet with a good checksum ends
												// handling, so no connection is tried; a bad
												// checksum falls through to connecting.
												return;
											}
										}
										if (parse.length == 18) {
											// Bytes 2 to 10 are summed, truncated to a byte and
											// widened back to int, e.g. a sum of 300 becomes 44;
											// byte 11 is promoted too, so both lie in -128..127.
											int check = (byte) (parse[2] + parse[3] + parse[4] + parse[5]
													+ parse[6] + parse[7] + parse[8] + parse[9] + parse[10]);
											HLog.e(TAG, "scanRecord/18", "check=" + check + "  parse[11]=" + parse[11]);
											if (check == parse[11]) {
												// The two variants, labelled in the logs as body fat
												// scale and weight scale, differ only in byte 4;
												// both read weight from bytes 7 and 8 and battery
												// from the signed byte 9, so a value above 127 turns
												// negative and hides the icon.
												if (parse[2] == (byte) 0x01 && parse[3] == (byte) 0x5A && parse[4] == (byte)0x51) {
													HLog.e(TAG, "scanRecord/18", "体脂秤");
													float weight = BleUtil.getWeight(parse[7], parse[8]);
													if ((parse[6] & 0x04) == 0x04) {

													}

													int battery = parse[9];
													int muscle_rate = parse[10];

													updateWeight(weight, battery);
												}
												if (parse[2] == (byte) 0x01 && parse[3] == (byte) 0x5A &&  parse[4] == (byte)0x50) {
													HLog.e(TAG, "scanRecord/18", "体重秤");
													float weight = BleUtil.getWeight(parse[7], parse[8]);
													if ((parse[6] & 0x04) == 0x04) {

													}

													int battery = parse[9];

													updateWeight(weight, battery);
												}
												// Any 18-byte packet with a good checksum returns
												// here, even if neither variant matched.
												return;
											}
										}
									}
									// 广播数据无效时连接设备
									if (!bleConnected) {
										// Same scale as before: connect only if no attempt is
										// already under way.
										if (mDeviceAddress != null && !TextUtils.isEmpty(address)
												&& mDeviceAddress.equals(address)) {
											HLog.e(TAG, "isConnecting", "1/isConnecting=" + isConnecting);
											// isConnecting stops repeated scan results from
											// starting parallel connects; the service
											// connection callbacks and a GATT disconnect clear it.
											if (!isConnecting) {
												isConnecting = true;
												if (mBluetoothLeService != null) {
													mBluetoothLeService.connect(mDeviceAddress);
												} else {
													// When bound for the first time, the connect itself
													// happens in onServiceConnected using
													// mDeviceAddress.
													Intent gattServiceIntent = new Intent(getActivity(), BluetoothScaleService.class);
													getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
												}
											}
										} else {
											// A first or different address replaces the stored one
											// even while an attempt is under way, so a pending
											// onServiceConnected connects to the newest scale.
											mDeviceAddress = address;
											if (!isConnecting && !TextUtils.isEmpty(mDeviceAddress)) {
												HLog.e(TAG, "isConnecting", "2/isConnecting=" + isConnecting);
												isConnecting = true;
												if (mBluetoothLeService != null) {
													mBluetoothLeService.connect(mDeviceAddress);
												} else {
													Intent gattServiceIntent = new Intent(getActivity(), BluetoothScaleService.class);
													getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
												}
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
		}
	};


	// 连接服务
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Clears the in-flight flag before anything else, so a failed initialize still lets
			// later scan results retry.
			isConnecting = false;// 连接成功，连接中的状态为false;
			mBluetoothLeService = ((BluetoothScaleService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				HLog.e(TAG, "onServiceConnected", "蓝牙初始化失败");
			} else {
				HLog.i(TAG, "onServiceConnected", "蓝牙初始化成功");
				// Connects only when a scale address was recorded by onLeScan.
				if (!TextUtils.isEmpty(mDeviceAddress)){
					mBluetoothLeService.connect(mDeviceAddress);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Lets the next scan result start a fresh connect or bind.
			isConnecting = false;// 没有连接服务，服务连接状态为false;
		}
	};

	/*
	 * BroadcastReceiver handling GATT connecting, disconnecting,
	 * services discovered and data transmission events.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Registered in onCreateView with gattUpdateIntentFilter; bleConnected becomes true only
		// with the first data, not on connection.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothScaleService.ACTION_GATT_CONNECTED.equals(action)) {
				bleConnected = false;
				HLog.d(TAG, "onReceive", "ACTION_GATT_CONNECTED");
			} else if (BluetoothScaleService.ACTION_GATT_DISCONNECTED.equals(action)) {
				bleConnected = false;
				isConnecting = false;
				HLog.d(TAG, "onReceive", "ACTION_GATT_DISCONNECTED");
				HLog.e(TAG, "onReceive", "断开连接");
				// A zero reading also resets the upload marker through updateWeight, so the next
				// steady weight is sent even if it equals the last one.
				updateWeight(0, 0);// 没有连接--显示的体重为0
			} else if (BluetoothScaleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				HLog.i(TAG, "onReceive", "ACTION_GATT_SERVICES_DISCOVERED");
			} else if (BluetoothScaleService.ACTION_DATA_AVAILABLE.equals(action)) {
				bleConnected = true;
				// Once data flows the scan loop is told to end, since the link now supplies the
				// readings.
				scanBleDevice(false);//保持连接--不扫描
				byte[] data = intent.getByteArrayExtra(BluetoothScaleService.EXTRA_DATA);
				HLog.v(TAG, "onReceive", "data="+ Arrays.toString(data));
				// Weight and battery are decoded by DataUtil from the raw characteristic value.
				float weight = DataUtil.getWeight(data);

				int battery = DataUtil.getBattery(data);

				DataUtil.getBodyFat(data); // 体脂肪率

				updateWeight(weight, battery);
			}
		}

	};

	/**
	 * Actions the GATT receiver is registered for.
	 */
	private static IntentFilter gattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothScaleService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothScaleService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothScaleService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothScaleService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}

	/** 蓝牙辅助方法 */
	public static String byte2hex(byte[] b) // byte to String
	{

		String tmp;
		String hs = "";
		for (int n = 0; n < b.length; n++) {
			// 整数转成十六进制表示
			tmp = (Integer.toHexString(b[n] & 0XFF));
			if (tmp.length() == 1) {
				if (n > 0) {
					hs = hs + ":";
				}
				hs = hs + "0" + tmp;
			} else {
				if (n > 0) {
					hs = hs + ":";
				}
				hs = hs + tmp;
			}
			if (n < (b.length - 1)) {
				hs = new StringBuffer(hs).toString();
			}
		}
		return hs.toUpperCase();
	}

	/**
	 * Background loop that wakes every 4 s while isExit is false and, when attached to an
	 * activity, posts a task to the UI thread; onDestroy ends it.
	 */
	private void clearText() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isExit) {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Sliding window of the last ten readings as strings, used by isWeightSure.
	 */
	private LinkedList<String> weightChecks = new LinkedList<String>();
	/* 更新体重 */
	private void updateWeight(final float weight, int battery) {
		HLog.v(TAG, "updateWeight", "weight="+weight);
		if (isWeightSure(weight)) {//如果体重确认
			submitWeight("" + weight);//提交到网络
		} else if (weight <= 0) {
			submitWeight = "1";// off the scale: the next steady weight is a new weigh-in
		}
		if (mWeightValue != weight) {//更新界面
			// The dial turns two degrees per kilogram, e.g. 55.5 kg gives 111 degrees.
			rotateAnim(weight * 2);
			go_cur_weight.setText(GVariable.getWeight(weight));
			// Battery is scaled to tenths, e.g. 73 gives level 7 and image jy7, and anything under
			// 10 (or negative) hides the icon; levels above 10 leave the image as it was.
			int batteryLevel = battery / 10;
			if (batteryLevel <= 0) {
				img_battery.setVisibility(View.GONE);
			} else {
				img_battery.setVisibility(View.VISIBLE);
				if (batteryLevel == 1) {
					img_battery.setImageResource(R.mipmap.jy1);
				} else if (batteryLevel == 2) {
					img_battery.setImageResource(R.mipmap.jy2);
				} else if (batteryLevel == 3) {
					img_battery.setImageResource(R.mipmap.jy3);
				} else if (batteryLevel == 4) {
					img_battery.setImageResource(R.mipmap.jy4);
				} else if (batteryLevel == 5) {
					img_battery.setImageResource(R.mipmap.jy5);
				} else if (batteryLevel == 6) {
					img_battery.setImageResource(R.mipmap.jy6);
				} else if (batteryLevel == 7) {
					img_battery.setImageResource(R.mipmap.jy7);
				} else if (batteryLevel == 8) {
					img_battery.setImageResource(R.mipmap.jy8);
				} else if (batteryLevel == 9) {
					img_battery.setImageResource(R.mipmap.jy9);
				} else if (batteryLevel == 10) {
					img_battery.setImageResource(R.mipmap.jy10);
				}
			}
			UserSession session = UserSession.getSession();
			if (session != null){
				float bmi = DataUtil.getHealth(session.getHeight(), String.valueOf(weight));
				go_cur_bmi.setText("BMI:"+ bmi);
			}else {
				go_cur_bmi.setText("BMI:"+ 0);
			}
			mWeightValue = weight;
		}
	}

	/**
	 * Last weight string sent to the server; "1" means nothing has been sent since the scale last
	 * read no weight.
	 */
	private String submitWeight = "1";
	/**
	 * The first ten calls only fill the window and return false; from the eleventh on, the oldest
	 * entry is dropped and true comes only when all ten match and are positive. E.g. twelve
	 * readings of 70.1 from a fresh start give true on call 11 and an upload, then true on call
	 * 12, which submitWeight skips as a repeat.
	 */
	private boolean isWeightSure(float weight){
		if (weightChecks.size()>=10){
			weightChecks.removeFirst();
			weightChecks.add(String.valueOf(weight));
			for (int i=0;i<weightChecks.size()-1;i++){
				if (!weightChecks.get(i).equals(weightChecks.get(i + 1))){
					HLog.e(TAG, "isWeightSure", "weightChecks.get(i)="+weightChecks.get(i));
					HLog.e(TAG, "isWeightSure", "weightChecks.get(i)="+weightChecks.get(i+1));
					return false;
				}
			}
			return weight > 0;
		}else {
			weightChecks.add(String.valueOf(weight));
			return false;
		}
	}

	private BTBroadcastReceiver mBTReceiver;

	/**
	 * Listens for adapter state changes and one app action; the receiver acts only on the state
	 * changes.
	 */
	private void registerBTReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mIntentFilter.addAction("com.zalvavex.run.start.switch");
		mBTReceiver = new BTBroadcastReceiver();
		getActivity().registerReceiver(mBTReceiver, mIntentFilter);
	}

	/**
	 * STATE_ON restarts scanning only while GVariable.isInDriver is set; STATE_OFF clears the
	 * global GVariable connection flags, not this fragment's own fields.
	 */
	public class BTBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					//打开蓝牙并且在体重页面才能被搜索
					if (GVariable.isInDriver) {
						HLog.e(TAG, "onReceive", "isInDriver=" + GVariable.isInDriver);
						scanBleDevice(true);
					}
				} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					GVariable.isConnected = false;
					GVariable.isConnecting = false;
				}
			}
		}
	}

	private void unregisterBTReceiver() {
		getActivity().unregisterReceiver(mBTReceiver);
	}

	/**
	 * 上传数据
	 * @param weight
	 */
	private void submitWeight(final String weight){
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null){
			// The same weight string is not sent twice in a row; a reading of 0 resets the
			// marker.
			if (!submitWeight.equals(weight)){
				submitWeight = weight;
				GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
				Urls.setBaseParams(getBuilder);
				getBuilder.tag(this);
				getBuilder.addParams("method", "recordWeight");
				getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
				getBuilder.addParams("weight", weight);
				getBuilder.build().execute(new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						HLog.e(TAG, "submitWeight/onBefore", "request=" + request.url().encodedPath());
					}

					@Override
					public void onResponse(String response, int id) {
						HLog.e(TAG, "submitWeight/onResponse", "response=" + response);
						JSONObject jsonObject = ApiUtil.getJSON(getActivity(), response);
						if (jsonObject != null){
							listRecordWeight();
							getUserInfo();
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						HLog.showToast(getActivity(), R.string.network_failed, Toast.LENGTH_SHORT);
						if (e != null) {
							HLog.e(TAG, "submitWeight/", "onError=" + e.toString());
						}
					}
				});
			}

		}
	}

	/**
	 * 上传目标体重
	 * @param weight
	 */
	private void submitTargetWeight(String weight) {
		// There is no duplicate check here; a successful reply refreshes the user info only.
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(getBuilder);
			getBuilder.tag(this);
			getBuilder.addParams("method", "editUserInfo");
			getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
			getBuilder.addParams("targetWeight", weight);
			getBuilder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
				}

				@Override
				public void onResponse(String response, int id) {
					if (ApiUtil.getJSON(getActivity(), response) != null) {
						getUserInfo();
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.showToast(getActivity(), R.string.network_failed, Toast.LENGTH_SHORT);
					if (e != null) {
						HLog.e(TAG, "submitTargetWeight/", "onError=" + e.toString());
					}
				}
			});
		}
	}

	/**
	 * 找回体重记录
	 */
	private void listRecordWeight() {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(getBuilder);
			getBuilder.tag(this);
			getBuilder.addParams("method", "listRecordWeight");
			getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
			getBuilder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "listRecordWeight/onBefore", "request=" + request.url().encodedPath());
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "listRecordWeight/onResponse", "response=" + response);
					JSONObject jsonObject = ApiUtil.getJSON(getActivity(), response);
					if (jsonObject != null) {
						weightList.clear();
						weightList.addAll(ApiUtil.analysisListRecordWeight(jsonObject));

                        if (weightListAdapter != null){
                            weightListAdapter.notifyDataSetChanged();
                        }

						HLog.e(TAG, "listRecordWeight/onResponse", "weightList="+weightList.size());
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.showToast(getActivity(), R.string.network_failed, Toast.LENGTH_SHORT);
					if (e != null) {
						HLog.e(TAG, "weightIndex/", "onError=" + e.toString());
					}
				}
			});
		}
	}

	/**
	 * 绑定设备
	 */
	private void bindDevice(String dev) {
		// Sends the given MAC together with fixed device descriptor fields and the session token;
		// the reply is only passed to ApiUtil.getJSON.
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(getBuilder);
			getBuilder.tag(this);
			getBuilder.addParams("method", "bindDevice");
			getBuilder.addParams("deviceMac", dev);//设备Mac地址
			getBuilder.addParams("manufacturer", "zalvavex");//	厂商--zalvavex
			getBuilder.addParams("modelNumber", "4.0");//	型号
			getBuilder.addParams("firmwareRevision", "1.0");//   固件号
			getBuilder.addParams("hardwareRevision", "1.0");//	硬件版本号
			getBuilder.addParams("softwareRevision", "1.3");//	软件版本号
			getBuilder.addParams("id", "377359");
			getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
			getBuilder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "bindDevice/onBefore", "request=" + request.url().encodedPath());
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "bindDevice/onResponse", "response=" + response);
					ApiUtil.getJSON(getActivity(), response);
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.showToast(getActivity(), R.string.network_failed, Toast.LENGTH_SHORT);
					if (e != null) {
						HLog.e(TAG, "bindDevice/", "onError=" + e.toString());
					}
				}
			});
		}
	}


	/**
	 * Checks only for a session, not for a token; a valid reply is passed to
	 * ApiUtil.parserUserInfo and its JSON is stored under "user_info" in preferences.
	 */
	private void getUserInfo() {
		if (UserSession.getSession() != null) {
			GetBuilder request = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(request);
			request.tag(this);
			request.addParams("method", "listUserInfo");
			request.addParams("msgToken", UserSession.getSession().getHkToken());
			request.build().execute(new StringCallback() {
				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getUserInfo/", "response=" + response);
					JSONObject jsonObject = ApiUtil.getJSON(getContext(), response);
					if (jsonObject != null) {
						ApiUtil.parserUserInfo(jsonObject, null);
						PreferenceUtil.setString(HkApplication.getInstance(), "user_info", jsonObject.toString());
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.showToast(getContext(), R.string.network_failed, Toast.LENGTH_SHORT);
					if (e != null) {
						HLog.e(TAG, "getUserInfo/", "onError=" + e.toString());
					}
				}
			});
		}
	}

}
