/*
 * Shows the signed-in user's profile page and lets the user bind or unbind a treadmill over
 * Bluetooth. The page has a header with the avatar, a blurred background, the name, a gender icon,
 * age, city and level, plus totals for time, distance and calories. A "my" server request fills
 * the page: the request is sent by my(), and analysisData reads the response, picks the admin
 * entry and writes it into the views, into ApiUtil.parserUserInfo and into a GET_USER_INFO
 * broadcast. my() runs on the UPDATE_ACTION broadcast, on pull-to-refresh and from updateUI, which
 * also shows the cached UserSession values at once. Binding state is shared through
 * GVariable.treadmillAddress and a preference keyed "treadmill"+userId. The text of tv_dev_address
 * decides whether the bind row adds or deletes a device.
 */
package com.zalvavex.phone.run.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.CalendarActivity;
import com.zalvavex.phone.run.activity.DiscoveryConcernActivity;
import com.zalvavex.phone.run.activity.DiscoveryFansListActivity;
import com.zalvavex.phone.run.activity.EditPersonalInfoActivity;
import com.zalvavex.phone.run.activity.HealthyReportActivity;
import com.zalvavex.phone.run.activity.MainActivity;
import com.zalvavex.phone.run.activity.MotionStatisticsActivity;
import com.zalvavex.phone.run.activity.MyDeviceActivity;
import com.zalvavex.phone.run.activity.MyDiscoveryActivity;
import com.zalvavex.phone.run.activity.MyLevelActivity;
import com.zalvavex.phone.run.activity.MyMessageNotificationActivity;
import com.zalvavex.phone.run.activity.RankActivity;
import com.zalvavex.phone.run.activity.SettingActivityNew;
import com.zalvavex.phone.run.activity.WebViewActivity;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.ble.BluetoothTreadmillService;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.NotifyDialog;
import com.zalvavex.phone.run.dialog.SearchDeviceDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.AliIconUtil;
import com.zalvavex.phone.run.util.BitmapUtil;
import com.zalvavex.phone.run.util.FastBlurUtil;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.HeadZoomScrollView;
import com.zalvavex.phone.run.view.RoundImageView;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页 我
 */
@SuppressLint("NewApi") 
public class MenuMineFragment extends BaseFragment implements View.OnClickListener, HeadZoomScrollView.RefreshListener{
   
	/**
	 * Log tag taken from the runtime class name and passed to every HLog call here.
	 */
	private final String TAG = getClass().getSimpleName();
	
	private ImageView gender_icon;
	private TextView age_lab;
    private TextView city_lab;
    private TextView nickname;
    private TextView runner_level_lab;
    
    private TextView total_time_lab;
    private TextView total_distance_lab;
    private TextView total_calorie_lab;
    
    /**
     * Shows either the to_add_device or the delete_device string. boundDevice compares this text
     * with to_add_device to choose between adding and deleting, so the label acts as the binding
     * state.
     */
    private TextView tv_dev_address;
    
    private ImageView message_icon_image;
	private TextView msg_num;
	
	/**
	 * Its pull gesture calls OnRefresh, which re-sends the "my" request.
	 */
	private HeadZoomScrollView headzoomscrollview;
	private RoundImageView head_icon;
	private ImageView head_bg;
	
	private TextView sign_in_btn;//签到
	
	private LinearLayout my_discovery_layout;
	
	/**
	 * Divider that update_my_discovery_layout shows and hides together with my_discovery_layout.
	 */
	private View middle_line_view;
	
	/**
	 * Glide manager bound to the host activity in onCreateView. updateUI and analysisData load the
	 * avatar and the background through it.
	 */
	private RequestManager glideRequest;
	
	/**
	 * Cached in onCreateView so that network callbacks and onClick read strings through this
	 * reference instead of asking the fragment again.
	 */
	private Resources res;
    /**
     * 记录用户ID
     */
    private String selectedUserId = null;
    
    /**
     * Any component that broadcasts this action makes the fragment fetch the "my" data again
     * through updateReceiver.
     */
    public static final String UPDATE_ACTION = "com.zalvavex.phone.run.MenuMineFragment.UPDATE_ACTION";
	/**
	 * Registers the receiver before inflating; onDestroyView unregisters it. res is set before
	 * initView, and later text formatting depends on it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(getActivity()!=null){
			glideRequest = Glide.with( getActivity() );
			IntentFilter filter = new IntentFilter( UPDATE_ACTION );
			getActivity().registerReceiver(updateReceiver, filter);
		}
		
		View view = inflater.inflate(R.layout.fragment_menu_mine, container, false);
		res = getResources();
		initView(view);
		return view;
	}
	
	/**
	 * Re-runs the "my" request. Any exception thrown while building the request is caught here, so
	 * the broadcast dispatch is not interrupted.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				my();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Adds nothing to the base class; data is refreshed by updateUI, the receiver and
	 * pull-to-refresh.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Pairs with the registerReceiver call in onCreateView, so the receiver does not outlive the
	 * view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(getActivity()!=null){
			getActivity().unregisterReceiver( updateReceiver );
		}
	}
	
	/**
	 * Binds every view, routes all row clicks to this fragment's onClick and styles each
	 * right-arrow TextView through AliIconUtil. It ends by setting the device label from the
	 * stored binding.
	 */
	private void initView(View view) {
		if(getActivity()!=null){
			head_bg = (ImageView) view.findViewById(R.id.head_bg);
			headzoomscrollview = (HeadZoomScrollView) view.findViewById(R.id.headzoomscrollview);
			headzoomscrollview.setRefreshListener(this);
			
			sign_in_btn = (TextView) view.findViewById(R.id.sign_in_btn);
			sign_in_btn.setOnClickListener(this);
			
			RelativeLayout setting_btn = (RelativeLayout) view.findViewById(R.id.setting_btn);
			setting_btn.setOnClickListener(this);
			RelativeLayout message_btn = (RelativeLayout) view.findViewById(R.id.message_btn);
			message_btn.setOnClickListener(this);
			
			nickname = (TextView) view.findViewById(R.id.nickname);
			head_icon = (RoundImageView) view.findViewById(R.id.head_icon);
			gender_icon = (ImageView) view.findViewById(R.id.gender_icon);
			age_lab = (TextView) view.findViewById(R.id.age_lab);
			city_lab = (TextView) view.findViewById(R.id.city_lab);
			
			LinearLayout edit_btn = (LinearLayout) view.findViewById(R.id.edit_btn);
			edit_btn.setOnClickListener(this);
			
			runner_level_lab=(TextView) view.findViewById(R.id.runner_level_lab);
			runner_level_lab.setOnClickListener(this);
			
			// The English build hides the city label (INVISIBLE still keeps its space) and removes
			// the level label (GONE). onClick checks isEn again for the level label.
			if(HkApplication.isEn()){//是否是英文版
				city_lab.setVisibility(View.INVISIBLE);
				runner_level_lab.setVisibility(View.GONE);
			}
			
			total_time_lab = (TextView) view.findViewById(R.id.total_time_lab);
			total_distance_lab = (TextView) view.findViewById(R.id.total_distance_lab);
			total_calorie_lab = (TextView) view.findViewById(R.id.total_calorie_lab);
			tv_dev_address=(TextView) view.findViewById(R.id.tv_dev_address);
			
			RelativeLayout power_value_layout = (RelativeLayout) view.findViewById(R.id.power_value_layout);
			power_value_layout.setOnClickListener(this);
			TextView power_value_right_arrow = (TextView)view.findViewById(R.id.power_value_right_arrow);
			AliIconUtil.initIcon(getActivity(), power_value_right_arrow);

			RelativeLayout history_data_layout = (RelativeLayout) view.findViewById(R.id.history_data_layout);
			history_data_layout.setOnClickListener(this);
			TextView history_data_right_arrow = (TextView)view.findViewById(R.id.history_data_right_arrow);
			AliIconUtil.initIcon(getActivity(), history_data_right_arrow);
			
			RelativeLayout friends_rank_layout = (RelativeLayout) view.findViewById(R.id.friends_rank_layout);
			friends_rank_layout.setOnClickListener(this);
			TextView friends_rank_right_arrow = (TextView)view.findViewById(R.id.friends_rank_right_arrow);
			AliIconUtil.initIcon(getActivity(), friends_rank_right_arrow);
			
			RelativeLayout health_report_layout = (RelativeLayout) view.findViewById(R.id.health_report_layout);
			health_report_layout.setOnClickListener(this);
			TextView health_report_right_arrow = (TextView)view.findViewById(R.id.health_report_right_arrow);
			AliIconUtil.initIcon(getActivity(), health_report_right_arrow);

			RelativeLayout my_device_layout = (RelativeLayout) view.findViewById(R.id.my_device_layout);
			my_device_layout.setOnClickListener(this);
			TextView my_device_right_arrow = (TextView)view.findViewById(R.id.my_device_right_arrow);
			AliIconUtil.initIcon(getActivity(), my_device_right_arrow);
			
			TextView my_discovery_right_arrow = (TextView)view.findViewById(R.id.my_discovery_right_arrow);
			AliIconUtil.initIcon(getActivity(), my_discovery_right_arrow);
			my_discovery_layout = (LinearLayout) view.findViewById(R.id.my_discovery_layout);
			my_discovery_layout.setOnClickListener(this);
			middle_line_view = view.findViewById(R.id.middle_line_view);

			RelativeLayout my_concern_layout = (RelativeLayout) view.findViewById(R.id.my_concern_layout);
			my_concern_layout.setOnClickListener(this);
			TextView my_concern_right_arrow = (TextView)view.findViewById(R.id.my_concern_right_arrow);
			AliIconUtil.initIcon(getActivity(), my_concern_right_arrow);

			RelativeLayout my_fans_layout = (RelativeLayout) view.findViewById(R.id.my_fans_layout);
			my_fans_layout.setOnClickListener(this);
			TextView my_fans_right_arrow = (TextView)view.findViewById(R.id.my_fans_right_arrow);
			AliIconUtil.initIcon(getActivity(), my_fans_right_arrow);

			RelativeLayout hk_market_layout = (RelativeLayout) view.findViewById(R.id.hk_market_layout);
			hk_market_layout.setOnClickListener(this);
			TextView hk_market_right_arrow = (TextView)view.findViewById(R.id.hk_market_right_arrow);
			AliIconUtil.initIcon(getActivity(), hk_market_right_arrow);
			
			RelativeLayout bound_device = (RelativeLayout) view.findViewById(R.id.bound_device);
			bound_device.setOnClickListener(this);
			TextView bound_device_right_arrow = (TextView)view.findViewById(R.id.bound_device_right_arrow);
			AliIconUtil.initIcon(getActivity(), bound_device_right_arrow);

			// Lazily restores the bound address from preferences when the shared variable is
			// empty. For user id 42 the key is "treadmill42". An empty result shows to_add_device;
			// any other value shows delete_device.
			if(UserSession.getSession() != null){
				if(TextUtils.isEmpty(GVariable.treadmillAddress)) {
					GVariable.treadmillAddress = PreferenceUtil.getString(getContext(), "treadmill" + UserSession.getSession().getUserId(), "");
				}
				if(TextUtils.isEmpty(GVariable.treadmillAddress)) {
					tv_dev_address.setText(getActivity().getResources().getString(R.string.to_add_device));
				} else {
					tv_dev_address.setText(getActivity().getResources().getString(R.string.delete_device));
				}
			}
		}
	}
	
	/**
	 * Repeats the label logic from initView for callers outside this class. tv_dev_address must
	 * already be bound, which means initView has run.
	 */
	public void updateBleBound() {
		if(UserSession.getSession() != null){
			if(TextUtils.isEmpty(GVariable.treadmillAddress)) {
				GVariable.treadmillAddress = PreferenceUtil.getString(getContext(), "treadmill" + UserSession.getSession().getUserId(), "");
			}
			if(TextUtils.isEmpty(GVariable.treadmillAddress)) {
				if(getActivity() != null){
					tv_dev_address.setText(getActivity().getResources().getString(R.string.to_add_device));
				}
			} else {
				if(getActivity() != null){
					tv_dev_address.setText(getActivity().getResources().getString(R.string.delete_device));
				}
			}
		}
	}
	
	/**
	 * A non-null tv_dev_address serves as the sign that the view exists. The method sends the
	 * async my() request, then fills the header at once from the cached UserSession, so stored
	 * values show until the response arrives and overwrites them.
	 */
	@Override
	public void updateUI() {
		if(getActivity() != null){
			if(tv_dev_address != null){
				HLog.v(TAG, "updateUI", "updateUI");
				if(UserSession.getSession() != null){
					if(TextUtils.isEmpty(GVariable.treadmillAddress)) {
						GVariable.treadmillAddress = PreferenceUtil.getString(getContext(), "treadmill" + UserSession.getSession().getUserId(), "");
					}
					if(TextUtils.isEmpty(GVariable.treadmillAddress)) {
						if(getActivity() != null){
							tv_dev_address.setText(getActivity().getResources().getString(R.string.to_add_device));
						}
					} else {
						if(getActivity() != null){
							tv_dev_address.setText(getActivity().getResources().getString(R.string.delete_device));
						}
					}
				}

				// Asynchronous: the response later reaches analysisData, which rewrites the same
				// labels and images set below.
				my();
				
				updateBleBound();
				
				UserSession session = UserSession.getSession();
				if(session != null){
					HLog.v(TAG, "updateUI", "session.getTime=" + session.getTime());
					HLog.v(TAG, "updateUI", "session.getDistance=" + session.getDistance());
					HLog.v(TAG, "updateUI", "session.getCalorie=" + session.getCalorie());
					//更新各项
					if(session.getLevelNickName() != null){
						runner_level_lab.setText(session.getLevelNickName());
					}

					if(session.getNickName() != null && nickname != null && session.getNickName() != null){
						nickname.setText(session.getNickName());
					}
					
					if(session.getGender() != null){
						HLog.v(TAG, "updateUI", "getGender=" + session.getGender());
						// Only "男", "Male" and "male" select the man icon. Any other non-null
						// value, including an empty string, selects the female icon.
						if(session.getGender().equals("男") || session.getGender().equals("Male") || session.getGender().equals("male")){
							try{
								gender_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(),R.mipmap.man_icon));
								HLog.v(TAG, "updateUI", "man_icon");
							}catch(Exception e){
								e.printStackTrace();
							}
						}else{
							try{
								gender_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(),R.mipmap.female_icon));
								HLog.v(TAG, "updateUI", "female_icon");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
					
					// The literal strings "null" and "未知" count as no city and blank the label, as
					// a null city does.
					if(session.getCity() != null && !session.getCity().equals("null") && !session.getCity().equals("未知")){
						city_lab.setText(session.getCity());
					}else{
						city_lab.setText("");
					}

					if(session.getAge() != null){
						// The age is joined with the age_year resource suffix, so an age of 25
						// becomes "25" followed by that suffix.
						age_lab.setText(session.getAge() + res.getString(R.string.age_year));
					}
					
					// DiskCacheStrategy.ALL keeps the image on disk, so the later load of the same
					// URL in analysisData can reuse it. user_default is shown when loading fails.
					if (!TextUtils.isEmpty(session.getUserImg())) {
						String userImg = session.getUserImg();
						try{
							//普通的
							glideRequest.load(userImg).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
							.error(R.mipmap.user_default).into(head_icon);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * One Intent is created up front. Each case sets its target class and extras and starts it.
	 * Several screens receive the "fromMine" flag so they know they were opened from this page.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.setting_btn://设置
				if(getActivity() != null){
					intent.setClass(getActivity(), SettingActivityNew.class);
					startActivity(intent);
				}
				break;
			case R.id.sign_in_btn://签到
				// Replaces the shared Intent with an explicit one for the calendar screen.
				intent = new Intent(getActivity(), CalendarActivity.class);
				startActivity(intent);
				break;
				
			// Both ids open the same message screen.
			case R.id.message_btn:
			case R.id.my_msg_left_arrow_layout:
				if(getActivity() != null){
					intent.setClass(getActivity(), MyMessageNotificationActivity.class);
					startActivity(intent);
				}
				break;
				
			case R.id.my_discovery_layout://我的发现
				if(getActivity() != null){
					intent.setClass(getActivity(), MyDiscoveryActivity.class);
					intent.putExtra("fromMine", true);
					startActivity(intent);	
				}
				break;
				
			case R.id.power_value_layout://能量值
				if(getActivity() != null){
					intent.setClass(getActivity(), WebViewActivity.class);
					intent.putExtra("title", "能量值");
					// The user's token goes into the page address as the msgToken query value.
					// This needs a non-null session.
					intent.putExtra("url", "http://www.company.example/pbjv3ym/379303.jhtml?&msgToken="+UserSession.getSession().getHkToken());
					startActivity(intent);
				}
				break;
				
			case R.id.friends_rank_layout://健康排行榜
				if(getActivity() != null){
					intent.setClass(getActivity(), RankActivity.class);
					startActivity(intent);
				}
				break;
					
			case R.id.history_data_layout://历史数据
				if(getActivity() != null){
					intent.setClass(getActivity(), MotionStatisticsActivity.class);
					startActivity(intent);
				}
				break;
				
			case R.id.health_report_layout:{//健康报告
				if(getActivity() != null){
					intent.setClass(getActivity(), HealthyReportActivity.class);
					intent.putExtra("fromMine", true);
					startActivity(intent);
				}
				break;
			}
				
			case R.id.my_device_layout://我的设备
				if(getActivity() != null && UserSession.getSession() != null){
					intent.setClass(getActivity(), MyDeviceActivity.class);
					// Passes the current bound address, which is an empty string when nothing is
					// bound.
					intent.putExtra("address", GVariable.treadmillAddress);
					startActivity(intent);
				}
				break;
				
			case R.id.runner_level_lab:
				if(!HkApplication.isEn()){
					intent.setClass(getActivity(), MyLevelActivity.class);
					startActivity(intent);
				}
				break;
				
			case R.id.my_concern_layout:
				if(getActivity() != null){
					intent.setClass(getActivity(), DiscoveryConcernActivity.class);
					intent.putExtra("fromMine", true);
					intent.putExtra("title", res.getString(R.string.my_concern));
					startActivity(intent);
				}
				break;
				
			case R.id.my_fans_layout:
				if(getActivity() != null){
					intent.setClass(getActivity(), DiscoveryFansListActivity.class);
					intent.putExtra("fromMine", true);
					intent.putExtra("title", res.getString(R.string.my_fans));
					startActivity(intent);
				}
				break;
				
			case R.id.hk_market_layout:
				if(getActivity() != null){
					// The address is built by appending, in order, username (the session id),
					// &password and &userImg to a base that already ends in '?'.
					String url = "https://www.company.example:9090/loginMobile.jspx?";
					String userImg = "http://images.example/avatar/0";
					String userImg2 = "&userImg=" + userImg;
					String username = "username=" + UserSession.sessionID;
					String password = "&password=" + UserSession.getSession().getPassword();
					String url2 = url + username + password + userImg2;
					intent.setClass(getActivity(), WebViewActivity.class);
					intent.putExtra("title", "示例商城");
					intent.putExtra("url", url2);
					startActivity(intent);
				}
				break;
				
			case R.id.edit_btn://编辑
				if(getActivity() != null){
					// The editor opens only when a session with a token exists.
					if(UserSession.getSession()!=null && UserSession.getSession().getHkToken() != null){
						try{
							intent.setClass(getActivity(), EditPersonalInfoActivity.class);
							startActivity(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				break;
				
			// Bluetooth must be on before anything else. The return skips the permission check
			// entirely. When permissions are missing, a request is sent and a toast shown, and the
			// user has to tap again after granting before boundDevice runs.
			case R.id.bound_device: {  // 绑跑步机
                if (!GVariable.bluetooth_status) {
                    HLog.toastShort(getContext(), getActivity().getResources().getString(R.string.check_ble));
                    return;
                }

                if(needRequestPermissions()) {
                    HLog.toastShort(getContext(), getActivity().getResources().getString(R.string.please_open_permission));
                } else {
                    boundDevice();
                }
                break;
            }
		}
	}
	
	/**
	 * Collects every needed permission that is not yet granted. Storage is skipped from API 33 on;
	 * the others are phone state, Bluetooth admin, coarse location and Bluetooth. If the list is
	 * not empty, the method requests them all in one call with code 222 and returns true. For
	 * example, when only location is denied, the request holds one entry and the method returns
	 * true.
	 */
	private boolean needRequestPermissions() {
		boolean is_request = false;
		List<String> pers = new ArrayList<String>();
		int sdcard = ActivityCompat.checkSelfPermission(
				getActivity().getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int phoneState = ActivityCompat.checkSelfPermission(
				getActivity().getApplicationContext(),
				Manifest.permission.READ_PHONE_STATE);
		// from Android 13 on the system answers this one "denied" without asking
		if (sdcard != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < 33) pers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (phoneState != PackageManager.PERMISSION_GRANTED) pers.add(Manifest.permission.READ_PHONE_STATE);

		int bluetoothAdmin = ActivityCompat.checkSelfPermission(
				getActivity().getApplicationContext(),
				Manifest.permission.BLUETOOTH_ADMIN);
		int coarseLocation = ActivityCompat.checkSelfPermission(
				getActivity().getApplicationContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION);
		int bluetooth = ActivityCompat.checkSelfPermission(
				getActivity().getApplicationContext(),
				Manifest.permission.BLUETOOTH);
		if (bluetoothAdmin != PackageManager.PERMISSION_GRANTED) pers.add(Manifest.permission.BLUETOOTH_ADMIN);
		if (coarseLocation != PackageManager.PERMISSION_GRANTED) pers.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (bluetooth != PackageManager.PERMISSION_GRANTED) pers.add(Manifest.permission.BLUETOOTH);

		HLog.e(TAG, "needRequestPermissions", "pers.size()=" + pers.size());
		// The grant result is delivered to the host activity's permission callback, not to this
		// fragment.
		if (pers.size() > 0) {
			String[] strs = new String[pers.size()];
			for (int i = 0; i < pers.size(); i++) {
				strs[i] = pers.get(i);
			}
			ActivityCompat.requestPermissions(getActivity(), strs, 222);
			is_request = true;
		}

		return is_request;
	}
    
	/**
	 * Needs a session with a token and otherwise does nothing. It sends GET Urls.address with the
	 * base parameters, method=my and msgToken. The request is tagged with this fragment. Responses
	 * go through analysisData; a network error only shows a toast.
	 */
	private void my(){
		
		if(UserSession.getSession() != null){
			if(UserSession.getSession().getHkToken() != null){
				GetBuilder builder = OkHttpUtils.get(Urls.address);
				Urls.setBaseParams(builder);
				builder.tag(this);
				builder.addParams("method", "my");
				builder.addParams("msgToken", UserSession.getSession().getHkToken());
				
				builder.build().execute(new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						// the query carries the token, so only the path is logged
						HLog.e(TAG, "my/onBefore", "request=" + request.url().encodedPath());
					}
					@Override
					public void onAfter(int id) {
						super.onAfter(id);
					}
					@Override
					public void onResponse(String response, int id) {
						HLog.e(TAG, "my/onResponse", "response=" + response);
						// getJSON returns null when the body is not usable, and then the views
						// keep their current values.
						JSONObject jsonObject = ApiUtil.getJSON(getActivity(), response);
						if (jsonObject != null) {
							analysisData(jsonObject);
						}
					}
					@Override
					public void onError(Call call, Exception e, int id) {
						HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
						if(e != null){
							HLog.e(TAG, "my/", "onError=" + e.toString());
						}
					}
				});
			}
		}
	}
	
	/**
	 * Takes the first entry in appUserInfoResults whose isAdmin text parses as true.
	 * Boolean.parseBoolean accepts only "true", ignoring case. If no entry matches, nothing is
	 * updated and nothing is broadcast.
	 */
	private void analysisData(JSONObject jsonObject) {
	    if(jsonObject != null) {
	    	JSONArray appUserInfoResults = jsonObject.optJSONArray("appUserInfoResults");
	    	
	    	JSONObject currentUserObj = null;
	    	
	    	int appUserInfoResultsLen = appUserInfoResults.length();
	    	for(int i = 0; i < appUserInfoResultsLen; i++){
				try {
					JSONObject jsonObj = (JSONObject) appUserInfoResults.opt(i);
					boolean isAdmin = Boolean.parseBoolean( jsonObj.optString("isAdmin") );
					//找到是主用户
					if(isAdmin){
						currentUserObj = jsonObj;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	if(currentUserObj != null){
	    		JSONObject sumRecord = currentUserObj.optJSONObject("sumRecord");
	    		try{
	    			// The total time is split into hours and minutes, each padded to two digits:
	    			// 135 gives "02:15", 605 gives "10:05". Hours have no upper limit, so 6000
	    			// gives "100:00". A missing or non-numeric value throws, the exception is
	    			// caught, and the label stays as it was.
	    			int time =  Integer.parseInt(sumRecord.optString("time"));
	    			int hour = time / 60;
	    			int min = time % 60;
	    			String hourStr = String.valueOf(hour);
	    			String minStr = String.valueOf(min);
	    			if(hour < 10){
	    				hourStr = "0" + hour;
	    			}
	    			if(min < 10){
	    				minStr = "0" + min;
	    			}
	    			total_time_lab.setText( hourStr + ":" + minStr );
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    		
	    		try{
	    			// The calorie text is shown exactly as received.
	    			total_calorie_lab.setText( sumRecord.optString("calorie") );
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    		
	    		try {
	    			// The distance is divided by 1000 and formatted with two decimals: 12500 gives
	    			// "12.50" and 500 gives "0.50". A missing key yields "", which throws
	    			// NumberFormatException, is caught, and leaves the label unchanged.
	    			float distance =  Float.parseFloat(sumRecord.optString("distance")) / 1000F;
	    			DecimalFormat df = new DecimalFormat("#0.00");
	    			total_distance_lab.setText( df.format(distance) );
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				// org.json's optString returns "" for a missing key, so this branch runs anyway
				// and can set the label to empty text.
				if(currentUserObj.optString("levelNickName") != null){
					runner_level_lab.setText( currentUserObj.optString("levelNickName") );
				}
				
				if(currentUserObj.optString("nickName") != null){
					String nickName = currentUserObj.optString("nickName");
					nickname.setText(nickName);
				}
				if(currentUserObj.optString("userImg") != null){
					String userImg = currentUserObj.optString("userImg");
					
					// The custom target replaces the normal display step. It takes the loaded
					// bitmap, blurs it with FastBlurUtil at radius 2 and shows the result as the
					// background. A drawable that is not a GlideBitmapDrawable makes the cast
					// throw; the exception is caught and the background stays unchanged.
					try{
						//高斯模糊
						glideRequest.load(userImg).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
						.error(R.mipmap.site).into(new GlideDrawableImageViewTarget(head_bg) {
						    @Override 
						    protected void setResource(GlideDrawable resource) { 
						        try {
									head_bg.setImageBitmap(FastBlurUtil.toBlur(((GlideBitmapDrawable) resource.getCurrent()).getBitmap(), 2));
								} catch (Exception e) {
									e.printStackTrace();
								}	
						    }
						});	
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// The same URL loads unblurred into the round avatar, with user_default on
					// failure.
					try{
						//普通的
						glideRequest.load(userImg).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
						.error(R.mipmap.user_default).into(head_icon);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				if(currentUserObj.optString("gender") != null){
					String genderStr = currentUserObj.optString("gender");
					// Uses the same gender rule as updateUI: only "男", "Male" or "male" select the
					// man icon.
					if(genderStr.equals("男") || genderStr.equals("Male") || genderStr.equals("male")){
						try{
							gender_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(),R.mipmap.man_icon));
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						try{
							gender_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(),R.mipmap.female_icon));
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				
				if(currentUserObj.optString("height") != null){
					
				}
				
				if(currentUserObj.optString("weight") != null){

				}
				
				if(currentUserObj.optString("waistline") != null){
					
				}
				
				if(currentUserObj.optString("hipline") != null){
					
				}
				
				if(currentUserObj.optString("birthday") != null){
					
				}
				
				// comeFrom is treated like the session city: "null" and "未知" blank the label.
				if(currentUserObj.optString("comeFrom") != null && !currentUserObj.optString("comeFrom").equals("null") && !currentUserObj.optString("comeFrom").equals("未知")){
					city_lab.setText( currentUserObj.optString("comeFrom") );
				}else{
					city_lab.setText("");
				}
				
				if(currentUserObj.optString("age") != null){
					age_lab.setText(currentUserObj.optString("age") + res.getString(R.string.age_year));
				}
	    		
	    		//更新用户信息
	    		ApiUtil.parserUserInfo(currentUserObj, null);
				
				// After the admin entry has gone to ApiUtil.parserUserInfo, this broadcast lets
				// MainActivity receivers react to the new user info. It is sent only while the
				// fragment is attached.
				Intent intent = new Intent(MainActivity.GET_USER_INFO);
				if(getActivity() != null){
					getActivity().sendBroadcast(intent);	
				}
	    	}
	    }
	}
	
	/**
	 * The discovery row and its divider are shown only when GVariable.currentFBPosition is 0; any
	 * other value hides both.
	 */
	public void update_my_discovery_layout(){
		if(GVariable.currentFBPosition != 0){
			my_discovery_layout.setVisibility(View.GONE);
			middle_line_view.setVisibility(View.GONE);

		}else{
			my_discovery_layout.setVisibility(View.VISIBLE);
			middle_line_view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pull-to-refresh callback; it re-sends the "my" request and catches any exception thrown
	 * while building it.
	 */
	@Override
	public void OnRefresh() {
		try{
			my();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 校验绑定设备是否有效
	 * @param mac 蓝牙设备的MAC地址
	 */
	private void getDeviceRight(final String mac) {
		// A null MAC only shows the invalid_device toast and sends no request.
		if (mac == null) {
			HLog.toastShort(getContext(), getActivity().getResources().getString(R.string.invalid_device));
		} else {
			// Asks the server with method=validMac whether the MAC is known. When the response has
			// isExist true, the flow continues to bindDevice; when it is false or missing, a
			// NotifyDialog is shown, but only while a context exists.
			GetBuilder builder = OkHttpUtils.get(Urls.check_device);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "validMac");
			builder.addParams("mac", toUTF8(mac));
			HLog.e(TAG, "getDeviceRight/", "builder=" + builder.toString());

			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getDeviceRight/", "request=" + request.url());
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getDeviceRight/", "response=" + response);
					JSONObject jsonObject = ApiUtil.getJSON(getContext(), response);
					if (jsonObject != null) {
						boolean isExist = jsonObject.optBoolean("isExist", false);
						if (isExist) {
							bindDevice(mac);
						} else if (getContext() != null) {
                            NotifyDialog notifyDialog = new NotifyDialog(getContext());
                            notifyDialog.show();
						}
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(getContext(), res.getString(R.string.network_failed));
					if (e != null) {
						HLog.e(TAG, "getDeviceRight/", "onError=" + e.toString());
					}
				}
			});
		}
	}

	/**
	 * The label text decides the action. When it equals to_add_device, a scan dialog opens and the
	 * chosen address is saved. Any other text removes the binding locally: no server call is made
	 * on this path.
	 */
	private void boundDevice() {
		String state = tv_dev_address.getText().toString();
		if(state.equals(getActivity().getResources().getString(R.string.to_add_device))) {  // 目前为添加
			SearchDeviceDialog searchDeviceDialog = new SearchDeviceDialog(getActivity(), new SearchDeviceDialog.ScanTreadmillListener() {
				@Override
				public void complete(String address) {

					// An empty scan result is ignored, so the label and the saved state stay
					// unchanged.
					if (!TextUtils.isEmpty(address)) {
						// The English build saves the address right away without asking the
						// server. Other builds validate it first, and getDeviceRight then binds
						// it.
						if(HkApplication.isEn()){
							tv_dev_address.setText(getActivity().getResources().getString(R.string.delete_device));
							//保存设备MAC地址
							if(UserSession.getSession() != null) {
								// The bind time is stored under "bindDate"+userId in the format
								// yyyy-MM-dd HH:mm:ss, using the device's default locale and time
								// zone.
								SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String bindDate = formatter.format(new Date());
								GVariable.treadmillAddress = address;
								PreferenceUtil.setString(getContext(), "bindDate" + UserSession.getSession().getUserId(), bindDate);
								PreferenceUtil.setString(getContext(), "treadmill" + UserSession.getSession().getUserId(), address);
							}

							Intent intent = new Intent(MainActivity.SCAN_TREADMILL_END);
							getActivity().sendBroadcast(intent);

							HLog.toastShort(getContext(), getActivity().getResources().getString(R.string.add_complete));
						}else{
							// The address is trimmed and upper-cased before validation, so " ab:cd
							// " is sent as "AB:CD".
							getDeviceRight(address.trim().toUpperCase());
						}
					}
				}
			});
			searchDeviceDialog.show();
		} else {  // 目前为删除
			// Clears the label, the shared address and the preference, then the connection and run
			// flags. It closes the BLE service if one exists and broadcasts
			// ACTION_GATT_DISCONNECTED so listeners treat the treadmill as disconnected.
			tv_dev_address.setText(getActivity().getResources().getString(R.string.to_add_device));
			//已保存设备MAC地址
			if (UserSession.getSession() != null) {
				GVariable.treadmillAddress = "";
				PreferenceUtil.setString(getContext(), "treadmill" + UserSession.getSession().getUserId(), "");
			}
			GVariable.isConnected = false;
			GVariable.isRunning = false;
			GVariable.runState = 0;
			if (GVariable.bluetoothLeService != null) {
				GVariable.bluetoothLeService.close();
			}
			Intent intent = new Intent(BluetoothTreadmillService.ACTION_GATT_DISCONNECTED);
			getActivity().sendBroadcast(intent);

			HLog.toastShort(getActivity(), getActivity().getResources().getString(R.string.device_deletion));
		}
	}

	/**
	 * 绑定蓝牙设备
	 * @param mac 蓝牙设备的MAC地址
	 */
	private void bindDevice(final String mac) {
		// Needs a non-null MAC and a session with a token. Any response that getJSON parses counts
		// as success: the label switches to delete_device, the address and bind time are stored,
		// and SCAN_TREADMILL_END is broadcast.
		if (mac == null) {
			HLog.toastShort(getContext(), getActivity().getResources().getString(R.string.invalid_device));
		} else {
			if(UserSession.getSession()!=null && UserSession.getSession().getHkToken() != null){				
				GetBuilder builder = OkHttpUtils.get(Urls.check_device);
				Urls.setBaseParams(builder);
				builder.tag(this);
				// The device descriptor fields are constants sent the same way with every bind
				// request.
				builder.addParams("id", "377359");
				builder.addParams("manufacturer", "acme");
				builder.addParams("modelNumber", "123");
				builder.addParams("firmwareRevision", "123");
				builder.addParams("hardwareRevision", "123");
				builder.addParams("softwareRevision", "3.0.6");
				builder.addParams("msgToken", toUTF8(UserSession.getSession().getHkToken()));
				builder.addParams("method", "bindDevice");
				builder.addParams("deviceMac", toUTF8(mac));
				HLog.e(TAG, "bindDevice/", "builder=" + builder.toString());

				builder.build().execute(new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						// the query carries the token, so only the path is logged
						HLog.e(TAG, "bindDevice/", "request=" + request.url().encodedPath());
					}

					@Override
					public void onResponse(String response, int id) {
						HLog.e(TAG, "bindDevice/", "response=" + response);
						JSONObject jsonObject = ApiUtil.getJSON(getContext(), response);
						if (jsonObject != null) {
							// Writes the same stored state as the English-build path in
							// boundDevice, so both routes leave identical preferences.
							tv_dev_address.setText(res.getString(R.string.delete_device));
							//保存设备MAC地址
							if(UserSession.getSession() != null) {
								SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String bindDate = formatter.format(new Date());
								GVariable.treadmillAddress = mac;
								PreferenceUtil.setString(getContext(), "bindDate" + UserSession.getSession().getUserId(), bindDate);
								PreferenceUtil.setString(getContext(), "treadmill" + UserSession.getSession().getUserId(), mac);
							}

							Intent intent = new Intent(MainActivity.SCAN_TREADMILL_END);
							if(getActivity() != null){
								getActivity().sendBroadcast(intent);
							}

							HLog.toastShort(getContext(), res.getString(R.string.add_complete));
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						HLog.toastShort(getContext(), res.getString(R.string.network_failed));
						if (e != null) {
							HLog.e(TAG, "bindDevice/", "onError=" + e.toString());
						}
					}
				});
			}
		}
	}

	/**
	 * 移除蓝牙设备
	 * @param mac 蓝牙设备的MAC地址
	 */
	private void removeDevice(String mac) {
		// Server-side removal: it uses the same endpoint as binding with method=removeDevice. When
		// the response parses, it clears the same local state as the delete branch of boundDevice.
		if (mac == null) {
			HLog.toastShort(getContext(), getActivity().getResources().getString(R.string.invalid_device));
		} else {
			if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
				GetBuilder builder = OkHttpUtils.get(Urls.check_device);
				Urls.setBaseParams(builder);
				builder.tag(this);
				builder.addParams("msgToken", toUTF8(UserSession.getSession().getHkToken()));
				builder.addParams("method", "removeDevice");
				builder.addParams("deviceMac", toUTF8(mac));
				HLog.e(TAG, "removeDevice/", "builder=" + builder.toString());

				builder.build().execute(new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						// the query carries the token, so only the path is logged
						HLog.e(TAG, "removeDevice/", "request=" + request.url().encodedPath());
					}

					@Override
					public void onResponse(String response, int id) {
						HLog.e(TAG, "removeDevice/", "response=" + response);
						JSONObject jsonObject = ApiUtil.getJSON(getContext(), response);
						if (jsonObject != null) {
							tv_dev_address.setText(res.getString(R.string.to_add_device));
							//已保存设备MAC地址
							if (UserSession.getSession() != null) {
								GVariable.treadmillAddress = "";
								PreferenceUtil.setString(getContext(), "treadmill" + UserSession.getSession().getUserId(), "");
							}
							GVariable.isConnected = false;
							GVariable.isRunning = false;
							GVariable.runState = 0;
							if (GVariable.bluetoothLeService != null) {
								GVariable.bluetoothLeService.close();
							}
							Intent intent = new Intent(BluetoothTreadmillService.ACTION_GATT_DISCONNECTED);
							if(getActivity() != null){
								getActivity().sendBroadcast(intent);
							}

							HLog.toastShort(getActivity(), res.getString(R.string.device_deletion));
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						HLog.toastShort(getContext(), res.getString(R.string.network_failed));
						if (e != null) {
							HLog.e(TAG, "removeDevice/", "onError=" + e.toString());
						}
					}
				});
			}
		}
	}

    /**
     * Null or empty input gives "". Otherwise the charsets GB2312, ISO-8859-1 and GBK are tried in
     * that order. The first charset that encodes and decodes the string without change supplies
     * the bytes, which are then read as UTF-8. ASCII text such as "AB:CD" round-trips in GB2312
     * and has identical UTF-8 bytes, so it comes back unchanged.
     */
    public static String toUTF8(String str) {
		String result = str;

		if (TextUtils.isEmpty(result)) {
			result = "";
		} else {
			try {
				// An exception from one charset is caught and the next charset is tried.
				if (result.equals(new String(result.getBytes("GB2312"), "GB2312"))) {
					return new String(result.getBytes("GB2312"), "utf-8");
				}
			} catch (Exception e) {
			}

			try {
				if (result.equals(new String(result.getBytes("ISO-8859-1"), "ISO-8859-1"))) {
					return new String(result.getBytes("ISO-8859-1"), "utf-8");
				}
			} catch (Exception e) {
			}

			try {
				if (result.equals(new String(result.getBytes("GBK"), "GBK"))) {
					return new String(result.getBytes("GBK"), "utf-8");
				}
			} catch (Exception e) {
			}
		}

		// Reached when the input was empty or no charset round-tripped it; in the second case the
		// original string is returned.
		return result;
	}
}
