/*
 * Shows one weight-measurement health report fetched from the server and lets the user delete it.
 * onCreate caches resources and calls initView, which binds the labels and then requests the
 * record through detailWeight. The response goes through analysisData, which fills the text labels
 * and places a BMI marker with setCurrentBMIPoint. Deleting runs through a confirmation dialog,
 * then deleteWeight, then getUserInfo, which refreshes the stored user info and closes the screen.
 * The intent extra fromMine decides whether a record id is sent and whether deletion is offered.
 * detailWeight and deleteWeight need a session with a token, and without one they send nothing.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.DelectDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.AliIconUtil;
import com.zalvavex.phone.run.util.BitmapUtil;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

public class HealthyReportActivity extends BaseActivity implements View.OnClickListener{
	private final String TAG = getClass().getSimpleName();
	private TextView healthy_condition;//健康状况
	private TextView whr_lab;//腰臀比
	private TextView standard_weight_lab;//标准体重范围
	private TextView lower_weight_lab;//低于标准体重
	private TextView current_bmi_lab;//当前bmi
	//体重
	private TextView current_weight_lab;
	//bmi
	private RelativeLayout bmi_progress_layout;//bmi进度条布局
	/**
	 * Cached in onCreate before initView runs, because analysisData and setCurrentBMIPoint read
	 * strings and display metrics from it.
	 */
	private Resources res;
	private String planName;
	private String planId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_healthy_report);
		res=getResources();
		initView();
	}
	private Button btn_tzqx;
	private RelativeLayout main_layout;
	private void initView() {
		btn_tzqx=(Button) findViewById(R.id.btn_tzqx);
		btn_tzqx.setVisibility(View.GONE);
		ImageView button_back=(ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		Button button_delect=(Button) findViewById(R.id.button_delect);
		button_delect.setOnClickListener(this);
		// When fromMine is true, the delete button is hidden and detailWeight adds no id parameter
		// to its request.
		boolean fromMine=getIntent().getBooleanExtra("fromMine", false);
		if(fromMine){
			button_delect.setVisibility(View.GONE);
		}
		ImageView button_history=(ImageView) findViewById(R.id.button_history);
		button_history.setOnClickListener(this);
		main_layout=(RelativeLayout) findViewById(R.id.main_layout);
		current_weight_lab=(TextView) findViewById(R.id.current_weight_lab);
		healthy_condition=(TextView) findViewById(R.id.healthy_condition);
		whr_lab=(TextView) findViewById(R.id.whr_lab);
		standard_weight_lab=(TextView) findViewById(R.id.standard_weight_lab);
		lower_weight_lab=(TextView) findViewById(R.id.lower_weight_lab);
		current_bmi_lab=(TextView) findViewById(R.id.current_bmi_lab);
		TextView standard_weight_lab_question=(TextView)findViewById(R.id.standard_weight_lab_question);
		AliIconUtil.initIcon(this, standard_weight_lab_question);
		standard_weight_lab_question.setOnClickListener(this);
		TextView lower_weight_lab_question=(TextView)findViewById(R.id.lower_weight_lab_question);
		AliIconUtil.initIcon(this, lower_weight_lab_question);
		lower_weight_lab_question.setOnClickListener(this);
		TextView current_bmi_lab_question=(TextView)findViewById(R.id.current_bmi_lab_question);
		AliIconUtil.initIcon(this, current_bmi_lab_question);
		current_bmi_lab_question.setOnClickListener(this);
		bmi_progress_layout=(RelativeLayout) findViewById(R.id.bmi_progress_layout);
		// Called after every findViewById so that analysisData, run from the response callback,
		// finds each view it writes to already assigned.
		detailWeight(fromMine);
	}
	
	/**
	 * 设置当前BMI指示点
	 */
	private void setCurrentBMIPoint(float bmi) {
		//获取屏幕宽度
		int width=res.getDisplayMetrics().widthPixels;
		//页面等比例缩放
		float parentVProportion=20;
		float parentNormalProportion=13;
		float parentOverweightProportion=50;
		float parentFaintProportion=17;
		float range=parentVProportion+parentNormalProportion+parentOverweightProportion+parentFaintProportion;
		//获得单位长度
		float unitWidth=width/range;
		float parentVWidth=unitWidth*parentVProportion;
		float parentNormalWidth=unitWidth*parentNormalProportion;
		float parentOverweightWidth=unitWidth*parentOverweightProportion;
		float parentFaintWidth=unitWidth*parentFaintProportion;
		// Stays 0 when bmi is NaN (Float.parseFloat accepts "NaN"), since every comparison below
		// is false for it.
		float transX=0;
		// Each BMI band maps linearly onto its own segment: 0 to 20, 20 to 22.6, 22.6 to 30, then 30 to 40.
		// For BMI 25 on a 1080 px screen, 540 / 7.4 * 2.4 ≈ 175.1, and adding 216 + 140.4 gives
		// transX ≈ 531.5.
		if(bmi<=20){
			transX=parentVWidth/20*bmi;
		}else if(bmi>20&&bmi<=22.6){
			transX=(float)(parentNormalWidth/(22.6-20)*(bmi-20)+parentVWidth);
		}else if(bmi>22.6&&bmi<=30){
			transX=(float)(parentOverweightWidth/(30-22.6)*(bmi-22.6)+parentVWidth+parentNormalWidth);
		}else if(bmi>30){
			// Nothing caps this branch. On a 1080 px screen BMI 40 lands at 1080, the full width,
			// and BMI 50 gives 183.6 / 10 * 20 + 896.4 = 1263.6.
			transX=(float)(parentFaintWidth/(40-30)*(bmi-30)+parentVWidth+parentNormalWidth+parentOverweightWidth);
		}
		// The density is truncated to an int, so on a 2.75 density screen the marker is 20 by 20
		// px and the fixed offset below is 30 px.
		int density=(int) res.getDisplayMetrics().density;
		RelativeLayout.LayoutParams	mLayoutParams=new RelativeLayout.LayoutParams(density*10,density*10);
		mLayoutParams.leftMargin=(int) transX+density*15;
		ImageView bmi_progress_icon=new ImageView(this);
		bmi_progress_icon.setImageBitmap(BitmapUtil.readBitMap(this,  R.mipmap.bmi_progress_icon));
		// Each call adds a new ImageView and removes none; analysisData makes one call per
		// successful detail response.
		bmi_progress_layout.addView(bmi_progress_icon, mLayoutParams);
	}
	protected void onResume() {
		super.onResume();
		
	}
	
	public void onPause() {
		super.onPause();
	
	}
	@Override
	public void onClick(View v) {
		// The three question-mark labels all open WebViewActivity with the same title and
		// explanation URL.
		switch(v.getId()){
			//返回
			case R.id.button_back:
				finish();
				break;
			case R.id.button_delect:
				// deleteWeight runs only when the dialog's delete callback fires, not when the
				// button is tapped.
				DelectDialog delectDialog=new DelectDialog(this, new DelectDialog.OperateListener() {
					@Override
					public void delete() {
						deleteWeight();
					}
				});
				delectDialog.show();
				break;
			case R.id.button_history:
				Intent intent=new Intent(this,MenuWeightHistoryActivity.class);
				startActivity(intent);
				break;
			case R.id.current_bmi_lab_question:
				intent=new Intent(this,WebViewActivity.class);
				intent.putExtra("title", getResources().getString(R.string.health_instructions));
				intent.putExtra("url",res.getString(R.string.explain_standar_url));
				startActivity(intent);
				break;
			case R.id.lower_weight_lab_question:
				intent=new Intent(this,WebViewActivity.class);
				intent.putExtra("title", getResources().getString(R.string.health_instructions));
				intent.putExtra("url", res.getString(R.string.explain_standar_url));
				startActivity(intent);
				break;
			case R.id.standard_weight_lab_question:
				intent=new Intent(this,WebViewActivity.class);
				intent.putExtra("title", getResources().getString(R.string.health_instructions));
				intent.putExtra("url", res.getString(R.string.explain_standar_url));
				startActivity(intent);
				break;
		}
	}
	/**
	 * 检测数据详情
	 */
	private void detailWeight(final boolean fromMine) {
		// Without a session or token the method returns silently, so the labels keep the text the
		// layout defines.
		if(UserSession.getSession()!=null&&UserSession.getSession().getHkToken()!=null){
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "detailWeight");
			if(!fromMine){
				// The record id comes from the launching intent; if the extra is absent,
				// getStringExtra yields null and that null is handed to addParams as is.
				String id=getIntent().getStringExtra("id");
				builder.addParams("id", id);
			}
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request,int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "detailWeight/onBefore", "request="+request.url());
				}
		         
				@Override
				public void onResponse(String response,int id) {
					HLog.e(TAG, "detailWeight/onResponse", "response="+response);
					// Nothing is displayed when ApiUtil.getJSON returns null for this response.
					JSONObject result = ApiUtil.getJSON(HealthyReportActivity.this, response);
					if (result != null) {
						analysisData(result);
					}
				}
				@Override
				public void onError(Call call,Exception e,int id) {
					HLog.toastShort(HealthyReportActivity.this, getString(R.string.network_failed));
					if(e!=null){
						HLog.e(TAG, "detailWeight/", "onError="+e.toString());
					}
				}
			});
		}
	}
	
	private void analysisData(JSONObject result) {
		// optString returns an empty string for a missing key, so each absent field is skipped and
		// its label keeps its current text.
		String bMIComment=result.optString("bMIComment");//健康评估
		if(!TextUtils.isEmpty(bMIComment)){
			healthy_condition.setText(bMIComment);
		}
		String currentWeight=result.optString("currentWeight");//当前体重
		if(!TextUtils.isEmpty(currentWeight)){
			current_weight_lab.setText(currentWeight+res.getString(R.string.kg));
		}
		String wHR=result.optString("wHR");//当前wHR
		if(!TextUtils.isEmpty(wHR)){
			whr_lab.setText(wHR);
		}
		String bMI=result.optString("bMI");
		// The raw BMI text is shown even when it fails to parse; the exception is then caught and
		// only the marker is skipped.
		if(!TextUtils.isEmpty(bMI)){
			current_bmi_lab.setText(bMI);
			try{
				float bMIF=Float.parseFloat(bMI);
				setCurrentBMIPoint(bMIF);
			}catch(Exception e){e.printStackTrace();}
		}
		String standardMaxWeight=result.optString("standardMaxWeight");//体重上限值
		String standardMinWeight=result.optString("standardMinWeight");//体重下限值
		// The range label needs both bounds, while the lower-weight label needs only the minimum,
		// so a response with just standardMinWeight fills only that second label.
		if(!TextUtils.isEmpty(standardMaxWeight)&&!TextUtils.isEmpty(standardMinWeight)){
			standard_weight_lab.setText(standardMinWeight+res.getString(R.string.kg)+"-"+standardMaxWeight+res.getString(R.string.kg));
		}
		if(!TextUtils.isEmpty(standardMinWeight)){
			lower_weight_lab.setText(standardMinWeight+res.getString(R.string.kg));
		}
		//1.计划id
		planId=result.optString("planId");
		//2.计划名字
		planName=result.optString("planName");
	}
	/**
	 * 删除检测数据
	 */
	private void deleteWeight() {
		// Sends the same intent id that detailWeight would; with fromMine the delete button is
		// hidden, so the UI does not reach this method.
		if(UserSession.getSession()!=null&&UserSession.getSession().getHkToken()!=null){
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "deleteWeight");
			String id=getIntent().getStringExtra("id");
			builder.addParams("id", id);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request,int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "deleteWeight/onBefore", "request="+request.url());
				}
		         
				@Override
				public void onResponse(String response,int id) {
					HLog.e(TAG, "deleteWeight/onResponse", "response="+response);
					JSONObject result = ApiUtil.getJSON(HealthyReportActivity.this, response);
					if (result != null) {
						// The server's info text is shown as a toast, then the user info is
						// refreshed, and that refresh ends the activity.
						HLog.toastShort(HealthyReportActivity.this, result.optString("info"));
						getUserInfo();
					}
				}
				@Override
				public void onError(Call call,Exception e,int id) {
					HLog.toastShort(HealthyReportActivity.this, getString(R.string.network_failed));
					if(e!=null){
						HLog.e(TAG, "deleteWeight/", "onError="+e.toString());
					}
				}
			});
		}
	}
	/**
	 * 获取用户的用户信息
	 */
	private void getUserInfo() {
		// Only the session is checked here, not its token, and instead of Urls.setBaseParams this
		// request adds requestId, deviceId and platType itself.
		if(UserSession.getSession()!=null){
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			builder.addParams("requestId", HkApplication.getInstance().getAppId());
			builder.addParams("deviceId", HkApplication.getMAC());
			builder.addParams("platType", "A");
			builder.tag(this);
			builder.addParams("method", "listUserInfo");
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {
				
					@Override
					public void onResponse(String response, int id) {
						HLog.e(TAG, "getUserInfo/",
								"response=" + response);
						JSONObject result = ApiUtil.getJSON(
								HealthyReportActivity.this, response);
						if (result != null) {
							// The parsed result is also saved as JSON text under user_info in
							// preferences.
							ApiUtil.parserUserInfo(result, null);
							PreferenceUtil .setString(HealthyReportActivity.this,"user_info",result.toString());
						}
						// finish runs whether or not the response parsed, and onError below
						// finishes too, so the screen closes once this request completes either
						// way.
						finish();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						HealthyReportActivity.this.finish();
					}
				});

		}
	}
	
}
