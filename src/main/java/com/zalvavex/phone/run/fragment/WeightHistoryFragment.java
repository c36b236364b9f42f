/*
 * Shows weight and BMI trends for one week, month or year, chosen by `by`, as two GraphChartView
 * charts with min, max and best weight labels. initView sets startDate and endDate to the period
 * that contains today, then schedules the first fetch. listRecordWeight sends a GET request for
 * that range, and analysisData turns the JSON reply into fixed-length series of 7, 31 or 12 slots
 * plus four grid values per chart. The back and forward buttons move the range one period at a
 * time, and the refresh gesture and the update broadcast fetch the range again. All of these share
 * `by`, startDate, endDate, the selected date fields and selectIndex.
 */
package com.zalvavex.phone.run.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.dialog.SimpleAlertDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.AliIconUtil;
import com.zalvavex.phone.run.util.DataUtil;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.GraphChartView;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ClassName: WeightHistoryFragment </br>
 * Description: 历史数据趋势</br>
 * 
 */
@SuppressLint("NewApi")
public class WeightHistoryFragment extends BaseFragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

	private String TAG = getClass().getSimpleName();
	@SuppressWarnings("unused")
	private Resources res;
	private GraphChartView chart_bmi_trend_;// bmi趋势图
	private GraphChartView chart_weight_trend_;// 体重趋势
	/**
	 * Range kind: "week", "month" or "year". For any other value, initView never sets startDate or
	 * endDate, so listRecordWeight sends no request.
	 */
	private String by = "week";
	private TextView date_lab;// 日期标签
	private TextView bottom_weight_lab;// 最小体重
	private TextView top_weight_lab;// 最大体重
	private TextView best_weight_lab;// 最佳体重
	private String unit;// 单位
	private TextView right_btn;
	/**
	 * How many periods the view is from the current one. 0 is the current period, clickLeft lowers
	 * it and clickRight raises it. right_btn is shown only while it is below 0, so the view cannot
	 * step past the current period.
	 */
	private int selectIndex = 0;// 选择的时间索引
	/**
	 * Used only in week mode: a date inside the shown week, stored as year-month-day without zero
	 * padding. TimeUtil derives the week's start and end from it.
	 */
	private String selDate;// 选择的时间

	private String mCurrDate;// 当前日期
	private int mCurrYear;
	private int mCurrMonth;
	private int mCurrDay;

	/**
	 * Selected year, month (1 to 12) and day. Month and year modes rebuild the range from these
	 * when stepping.
	 */
	private int mSelYear;// 选中的时间
	private int mSelMonth;
	private int mSelDay;
	private DisplayMetrics mDisplayMetrics;

	private int maxYear;
	/**
	 * Action matched by updatereceiver. A broadcast with it makes each registered instance fetch
	 * its current range again.
	 */
	public final static String UPDATE_ACTION = "com.zalvavex.bodyscale.UPDATE_ACTION.WeightHistoryFragment";

	private RefreshLayout swipeRefreshLayout;
	/**
	 * Range bounds sent as the startDate and endDate parameters. A month or year range ends on the
	 * first day of the following period.
	 */
	private String startDate;
	private String endDate;
	
	String msgToken;
	public WeightHistoryFragment(){

	}

	/**
	 * by is also kept in the arguments, which the system hands back when it recreates the fragment
	 * through the no-argument constructor.
	 */
	@SuppressLint("ValidFragment")
	public WeightHistoryFragment(String by){
		this.by = by;
		Bundle args = new Bundle();
		args.putString("by", by);
		setArguments(args);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// res and unit are set here before initView runs, because initView and the request
		// callbacks read them.
		res = getResources();
		unit = res.getString(R.string.kg);
		mDisplayMetrics = res.getDisplayMetrics();
		View view = inflater.inflate( R.layout.fragment_weight_history_by, container,false);
		initView(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// by is read from the arguments before anything uses it, so a fragment rebuilt by the
		// system keeps its range kind instead of the "week" default.
		if(getArguments() != null){
			by = getArguments().getString("by", by);
		}
		// Registered here and unregistered in onDestroy. Any broadcast of UPDATE_ACTION
		// refetches the currently selected range.
		try {
			if(getActivity() != null){
				IntentFilter filter = new IntentFilter();
				filter.addAction(UPDATE_ACTION);
				getActivity().registerReceiver(updatereceiver, filter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(getActivity() != null){
			getActivity().unregisterReceiver(updatereceiver);
		}
	}


	/**
	 * Finds the views, sets the starting range to the period containing today, and schedules the
	 * first fetch. When no activity is attached, only the back button is wired.
	 */
	private void initView(View view) {
		ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(this);

		if(getActivity() != null){

			swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
			swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
			swipeRefreshLayout.setOnRefreshListener(this);
			swipeRefreshLayout.setLoading(false);//设置没有更多加载
			swipeRefreshLayout.setHideFoot(true);//设置没有更多加载不显示foot

			view.findViewById(R.id.dotted_line_shape_line).setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			view.findViewById(R.id.red_dotted_line_shape_line).setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			
			chart_weight_trend_ = (GraphChartView) view.findViewById(R.id.chart_weight_trend_);//体重趋势
			chart_bmi_trend_ = (GraphChartView) view.findViewById(R.id.chart_bmi_trend_);// bmi趋势图
			// Both charts share one listener. A press on either chart passes its x position to
			// both, so the weight and BMI charts mark the same point.
			GraphChartView.GraphChartViewPressX mGraphChartViewPressX = new GraphChartView.GraphChartViewPressX() {
				
				@Override
				public void pressX(int pressX) {
					
					chart_weight_trend_.setPressX(pressX);
					chart_bmi_trend_.setPressX(pressX);
				}
			};
			chart_weight_trend_.setmGraphChartViewPressX(mGraphChartViewPressX);
			chart_bmi_trend_.setmGraphChartViewPressX(mGraphChartViewPressX);

			date_lab = (TextView) view.findViewById(R.id.date_lab);
			right_btn = (TextView) view.findViewById(R.id.right_btn);

			//显示图标
			AliIconUtil.initIcon(getActivity(), right_btn);
			right_btn.setOnClickListener(this);
			
			View bmi_about = view.findViewById(R.id.bmi_about);
			bmi_about.setOnClickListener(this);
			
			best_weight_lab = (TextView) view.findViewById(R.id.best_weight_lab);//最佳体重
			bottom_weight_lab = (TextView) view.findViewById(R.id.bottom_weight_lab);//最小体重
			top_weight_lab = (TextView) view.findViewById(R.id.top_weight_lab);//最大体重

			// Calendar.MONTH counts from zero, hence the +1. Month and day are not zero-padded, so
			// year Y, month 3, day 7 gives "Y-3-7".
			Calendar calendar = Calendar.getInstance();
			mCurrYear = calendar.get(Calendar.YEAR);
			mCurrMonth = calendar.get(Calendar.MONTH)+1;
			mCurrDay = calendar.get(Calendar.DAY_OF_MONTH);
			mCurrDate = mCurrYear + "-" + mCurrMonth + "-" + mCurrDay;
			
			mSelYear = mCurrYear;
			mSelMonth = mCurrMonth;
			mSelDay = mCurrDay;
			
			maxYear = mCurrDay;

			// TimeUtil.getMonSunBydate returns a start and end date pair for the week containing
			// selDate. The label joins the month and day fields of both, as "m1.d1-m2.d2".
			if("week".equals(by)){
				selDate = mSelYear + "-" + mSelMonth + "-" + mSelDay;
				String[] dateResultArr = TimeUtil.getMonSunBydate(selDate);//开始时间，结束时间

				startDate = dateResultArr[0];
				endDate = dateResultArr[1];

				String[] arrStart = startDate.split("-");
				String[] arrEnd = endDate.split("-");

				date_lab.setText(arrStart[1]+"."+arrStart[2]+"-"+arrEnd[1]+"."+arrEnd[2]);

			}else if("month".equals(by)){

				// The range runs from the 1st of the selected month to the 1st of the next. In
				// month 12 of year Y it becomes Y-12-1 to (Y+1)-1-1, with the label
				// "Y.12-(Y+1).1".
				startDate = String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth) + "-" + "1";

				if(mSelMonth+1 == 13){
					endDate =  String.valueOf(mSelYear+1) + "-"+ String.valueOf(1) + "-" + "1";
					date_lab.setText(mSelYear + "." + mSelMonth + "-" + (mSelYear+1) + "." + 1);
				}else{
					endDate =  String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth+1) + "-" + "1";
					date_lab.setText(mSelYear + "." + mSelMonth + "-" + mSelYear + "." + (mSelMonth+1));
				}

			}else if("year".equals(by)){

				// The range runs from January 1st of the selected year to January 1st of the next.
				startDate = String.valueOf(mSelYear) + "-"+ "1" + "-" + "1";
				endDate =  String.valueOf(mSelYear+1) + "-"+ "1" + "-" + "1";

				date_lab.setText(mSelYear + "-" + (mSelYear+1));
			}
			
			
			// The view opens on the current period, so stepping forward is not offered yet.
			right_btn.setVisibility(View.INVISIBLE);

			
			// The first fetch goes through delayHandler 100 ms later instead of being called
			// directly.
			delayHandler.sendEmptyMessageDelayed(0, 100);

		}
	}
	
	// 刷新的时候从服务器拉取数据
	private void listRecordWeight(){
		// Every fetch trigger ends here: first load, stepping, refresh gesture and broadcast. A
		// request is built only when there is a session token and both bounds are non-empty
		// strings that pass TimeUtil.isDateString; otherwise nothing is sent.
		if(this != null || swipeRefreshLayout != null){

			if(UserSession.getSession() != null && UserSession.getSession().getHkToken() != null
					&& !TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)
					&& TimeUtil.isDateString(startDate) && TimeUtil.isDateString(endDate)){

				// measure(0, 0) gives the layout a size before setRefreshing(true) turns the
				// indicator on.
				swipeRefreshLayout.measure(0, 0);
				swipeRefreshLayout.setRefreshing(true);

				GetBuilder builder = OkHttpUtils.get(Urls.address);
				Urls.setBaseParams(builder);
				builder.tag(this);
				// The page is always 1, type carries the range kind, and method names the server
				// operation at Urls.address.
				builder.addParams("page",  "1");
				builder.addParams("type",  by);
				builder.addParams("startDate",  startDate);
				builder.addParams("endDate",  endDate);

				builder.addParams("method",  "listRecordWeight");
				builder.addParams("msgToken", UserSession.getSession().getHkToken());

				builder.build().execute(new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						// 日志中不输出msgToken
						HLog.e(TAG, "listRecordWeight/onBefore", "request="
								+ request.url().newBuilder().removeAllQueryParameters("msgToken").build());
					}

					@Override
					public void onAfter(int id) {
						// Runs after success or error and turns off both the loading and
						// refreshing states. The try keeps a failure here inside the callback.
						super.onAfter(id);
						if(swipeRefreshLayout != null){
							try{
								swipeRefreshLayout.setLoading(false);
								swipeRefreshLayout.setRefreshing(false);
							}catch(Exception e){
								e.printStackTrace();

							}


						}
					}

					@Override
					public void onResponse(String response, int id) {

						HLog.e(TAG, "listRecordWeight/onResponse", "response="+response);

						// Only a non-null object from ApiUtil.getJSON reaches analysisData. When
						// it returns null, the charts keep what they showed before.
						JSONObject jsonObject = ApiUtil.getJSON(getActivity(), response);
						
						if(jsonObject != null){
							analysisData(jsonObject);
						}

					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// On a network error a toast is shown and the charts are left unchanged.
						HLog.toastShort(getActivity(),res.getString(R.string.network_failed));
						if(e != null){
							HLog.e(TAG, "listRecordWeight/", "onError="+e.toString());
						}

					}
				});
			}
		}
	}

	@SuppressLint("ShowToast")
	public Handler delayHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			listRecordWeight();
		}
	};

	// 收到更新广播后重新拉取数据
	private BroadcastReceiver updatereceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			listRecordWeight();
		}
	};
	
	/**
	 * 没有数据默认显示的状态
	 */
	private void clearData(){
		
		// Puts both charts into their empty state. The type code is 2 for week, 1 for month and 0
		// otherwise, the same codes analysisData uses. The grid gets fixed values falling in equal
		// steps: 45 for weight and 8 for BMI.
		try {
			
			int type = 0;
			
			if("week".equals(by)){
				type = 2;
				
			}else if("month".equals(by)){
				type = 1;
				
			}else if("year".equals(by)){
				type = 0;
			}
			float [] weightLineData = new float[]{180,135,90,45}; 
			chart_weight_trend_.setEmpty(type, weightLineData);//体重趋势

			

			float [] bmiLineData = new float[]{32,24,16,8};
			chart_bmi_trend_.setEmpty(type, bmiLineData);// bmi趋势图
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// 解析数据
	private void analysisData(JSONObject jsonObject) {

		// Fills the labels from the reply first, then the grid values, then one series slot per
		// weekday, day of month or month. If either record list is missing or empty, clearData
		// empties the charts, but the labels already set stay.
		if(getActivity() == null){//已经关闭掉了当前页面
			
			clearData();
			
			return;
		}
		
		
		//默认要显示
		if(jsonObject == null){
			
			clearData();
			
			return;
		}

		HLog.e(TAG, "analysisData", "by="+by+"  ,jsonObject=" + jsonObject.toString());

		// Formats to one decimal, so 62.34 shows as "62.3".
		DecimalFormat df = new DecimalFormat("0.0");

		//体重记录
		JSONArray listRecordWeight = jsonObject.optJSONArray("listRecordWeight");

		//BMI记录
		JSONArray listBMI = jsonObject.optJSONArray("listBMI");

		//最小体重
		if(!TextUtils.isEmpty(jsonObject.optString("minWeight"))){
			
			// A label changes only when its key is present and non-empty. When unit contains the
			// lb string, the value goes through DataUtil.getPound and is shown without this
			// format; otherwise it gets one decimal.
			float minWeightf = Float.parseFloat(jsonObject.optString("minWeight"));
			if(unit.contains(res.getString(R.string.lb))){
				minWeightf = DataUtil.getPound(minWeightf);
				bottom_weight_lab.setText(minWeightf + unit);//最小体重
				
			}else{
				bottom_weight_lab.setText(df.format(minWeightf) + unit);//最小体重
			}
			
		}

		//最大体重
		if(!TextUtils.isEmpty(jsonObject.optString("maxWeight"))){
			float maxWeightf = Float.parseFloat(jsonObject.optString("maxWeight"));
			if(unit.contains(res.getString(R.string.lb))){
				maxWeightf = DataUtil.getPound(maxWeightf);
				top_weight_lab.setText(maxWeightf + unit);//最大体重
			}else{
				top_weight_lab.setText(df.format(maxWeightf) + unit);//最大体重
			}
			
		}

		//最佳体重
		if(!TextUtils.isEmpty(jsonObject.optString("standardWeight"))){
			float standardWeightf = Float.parseFloat(jsonObject.optString("standardWeight"));
			if(unit.contains(res.getString(R.string.lb))){
				standardWeightf = DataUtil.getPound(standardWeightf);
				best_weight_lab.setText(standardWeightf + unit);//最佳体重
			}else{
				best_weight_lab.setText(df.format(standardWeightf) + unit);//最佳体重
			}

		}

		// Both lists must hold at least one record before anything is drawn.
		if(listRecordWeight == null || listRecordWeight.length() == 0){
			
			clearData();
			
			return;
		}
		
		if(listBMI == null || listBMI.length() == 0){
			
			clearData();
			
			return;
		}

		String standardWeight =  jsonObject.optString("standardWeight");

		String standardBmi =  jsonObject.optString("standardBmi");

		String maxWeight = jsonObject.optString("maxWeightAxis");
		String minWeight = jsonObject.optString("minWeightAxis");
		String maxBmi = jsonObject.optString("maxBmiAxis");
		String minBmi = jsonObject.optString("minBmiAxis");

		float[] weightLineData = new float[4];
		float[] bmiLineData = new float[4];

		float standardWeightValue = 0;
		float standardBmiValue = 0;
		
		try {
			// Both standard values are rounded with DataUtil.getAccurateToFloatOne. If a parse
			// fails, any value not yet assigned stays 0.
			standardWeightValue = DataUtil.getAccurateToFloatOne(Float.parseFloat(standardWeight));
			standardBmiValue = DataUtil.getAccurateToFloatOne(Float.parseFloat(standardBmi));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		try {
			float maxWeightF = Float.parseFloat(maxWeight);
			float minWeightF = Float.parseFloat(minWeight);
			
			float maxBmiF = Float.parseFloat(maxBmi);
			float minBmiF = Float.parseFloat(minBmi);
			
			// The four grid values run evenly from the axis maximum down to the minimum. For
			// example, max 90 and min 60 give a step of 10 and the values 90, 80, 70, 60. If any
			// of the four axis strings fails to parse, the exception comes before the loop and
			// both arrays stay all zero.
			float diffWeight = (maxWeightF - minWeightF)/3f;
			float diffBmi = (maxBmiF - minBmiF)/3f;
			
			for(int q=0; q<4;q++){

				weightLineData[q] = DataUtil.getAccurateToFloatOne(maxWeightF - (q*diffWeight));

				bmiLineData[q] = DataUtil.getAccurateToFloatOne(maxBmiF - (q*diffBmi));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<Float> weightList = new ArrayList<Float>();
		ArrayList<Float> bmiList = new ArrayList<Float>();

		
		int listSize = 0,listSizeBMI = 0;

		try {
			listSize = listRecordWeight.length();
			listSizeBMI = listBMI.length();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Same range codes as clearData.
		int typeDate = 0;
		if("week".equals(by)){
			typeDate = 2;
		}else if("month".equals(by)){
			typeDate = 1;
		}else if("year".equals(by)){
			typeDate = 0;
		}

		if("week".equals(by)){

			JSONObject recordWeightY = null;
			String dateY = "";
			int weekNumY = 0;
			
			float value = 0;//默认值
			float valueBMI = 0;//默认值

			int lableWeek = 1;
			
			try {
				recordWeightY = (JSONObject) listRecordWeight.opt(listSize -1);
				dateY = recordWeightY.optString("date");
				weekNumY = TimeUtil.getWeekByDate(dateY);
				if(1 != weekNumY){
					lableWeek = 7 - weekNumY+1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Seven slots start at 0, and a weekday with no record keeps 0.
			for(int l = 0; l< 7 ; l++){
				weightList.add(value);//体重趋势折线图
				bmiList.add(valueBMI);//bmi趋势图
				
				
			}
			
			
			for (int i = 0; i < listSize; i++) {
				JSONObject recordWeight = (JSONObject) listRecordWeight.opt(i);
				
				String date = recordWeight.optString("date");
				
				int week = TimeUtil.getWeekByDate(date);
				
				// value is not reset for each record. A record whose weight does not parse takes
				// the previous record's value, or 0 for the first record.
				try {
					value = Float.parseFloat(recordWeight.optString("weight"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The result of TimeUtil.getWeekByDate picks the slot: 1 goes to the last slot,
				// index 6, and 2 through 7 go to indexes 0 through 5. Any other result drops the
				// record. A later record for the same weekday overwrites an earlier one.
				switch (week) {
				case 1:
					try {
						weightList.set(6, value);//体重趋势折线图
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				case 2:
					try {
						weightList.set(0, value);//体重趋势折线图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						weightList.set(1, value);//体重趋势折线图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					try {
						weightList.set(2, value);//体重趋势折线图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 5:
					try {
						weightList.set(3, value);//体重趋势折线图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 6:
					try {
						weightList.set(4, value);//体重趋势折线图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 7:
					try {
						weightList.set(5, value);//体重趋势折线图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
				
			}
			
			// BMI records use the same weekday-to-slot mapping but read the "bMI" key.
			for (int i = 0; i < listSizeBMI; i++) {
				JSONObject recordWeight = (JSONObject) listBMI.opt(i);
				String date = recordWeight.optString("date");
				
				
				int week = TimeUtil.getWeekByDate(date);
				
				try {
					valueBMI = Float.parseFloat(recordWeight.optString("bMI"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				switch (week) {
				case 1:
					try {
						bmiList.set(6, valueBMI);//bmi趋势图
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				case 2:
					try {
						bmiList.set(0, valueBMI);//bmi趋势图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						bmiList.set(1, valueBMI);//bmi趋势图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					try {
						bmiList.set(2, valueBMI);//bmi趋势图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 5:
					try {
						bmiList.set(3, valueBMI);//bmi趋势图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 6:
					try {
						bmiList.set(4, valueBMI);//bmi趋势图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 7:
					try {
						bmiList.set(5, valueBMI);//bmi趋势图
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
				
			}
			

		}else if("month".equals(by)){

			JSONObject recordWeight = null;
			String dateStr = "";
			int dayY = 0;
			
			float value = 0;//默认值
			float valueBMI = 0;//默认值
			
			try {
				recordWeight = (JSONObject) listRecordWeight.opt(listSize -1);
				dateStr = recordWeight.optString("date");
				dayY = Integer.parseInt(dateStr.split("-")[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 31 slots are used whatever the month's length. The date must split on "-" with the
			// day third.
			for(int l = 0; l< 31 ; l++){
				weightList.add(value);//体重趋势折线图
				bmiList.add(valueBMI);//bmi趋势图
				
			}
			
			
			for (int i = 0; i < listSize; i++) {
				try {
					recordWeight = (JSONObject) listRecordWeight.opt(i);
					dateStr = recordWeight.optString("date");
					HLog.e(TAG, "month", "dateStr=" + dateStr);
					
					// Day d fills index d-1, so "Y-M-5" fills index 4. A day above 31 fails the
					// size check and is skipped, and a day field that is not a number is caught
					// below, dropping that record.
					int dayS = Integer.parseInt(dateStr.split("-")[2]);
					
					try {
						value = Float.parseFloat(recordWeight.optString("weight"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if((dayS -1)<weightList.size()){
						weightList.set(dayS -1, value);//体重
					}
					
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
			}
			
			// BMI records follow the same day-to-index rule, reading "bMI".
			for (int i = 0; i < listSizeBMI; i++) {
				try {
					recordWeight = (JSONObject) listBMI.opt(i);
					dateStr = recordWeight.optString("date");
					int dayS = Integer.parseInt(dateStr.split("-")[2]);
					
					try {
						valueBMI = Float.parseFloat(recordWeight.optString("bMI"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if((dayS -1)<bmiList.size()){
						bmiList.set(dayS -1, valueBMI);//bmi
					}
					
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}


		}else if("year".equals(by)){


			JSONObject recordWeight = null;
			String dateStr = "";
			int monthS = 0;
			int monthY = 0;
			
			float value = 0;//默认值
			float valueBMI = 0;//默认值
			
			// Twelve slots, one per month, each starting at 0.
			for(int l = 0; l< 12 ; l++){
				weightList.add(value);//体重趋势折线图
				bmiList.add(valueBMI);//bmi趋势图
				
			}
			
			try {
				recordWeight = (JSONObject) listRecordWeight.opt(0);
				dateStr = recordWeight.optString("date");
				monthS = Integer.parseInt(dateStr.split("-")[1]);
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			HLog.e(TAG, "year", "listSize="+monthS);
			
			for (int i = 0; i < listSize; i++) {
				try {
					recordWeight = (JSONObject) listRecordWeight.opt(i);

					dateStr = recordWeight.optString("date");
					// Month m of the date fills index m-1, so "Y-3-15" fills index 2. A later
					// record in the same month overwrites an earlier one.
					monthY = Integer.parseInt(dateStr.split("-")[1]);

					try {
						value = Float.parseFloat(recordWeight.optString("weight"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if((monthY -1)<weightList.size()){
						weightList.set(monthY -1, value);//体重
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			// BMI records follow the same month-to-index rule.
			for (int i = 0; i < listSizeBMI; i++) {
				try {
					recordWeight = (JSONObject) listBMI.opt(i);
					dateStr = recordWeight.optString("date");
					monthY = Integer.parseInt(dateStr.split("-")[1]);
					
					try {
						valueBMI = Float.parseFloat(recordWeight.optString("bMI"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if((monthY -1)<bmiList.size()){
						bmiList.set(monthY -1, valueBMI);//bmi
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
			}

		}
		

		// Each chart gets its series, the range code, its grid values and its rounded standard
		// value. The third argument is 0 for the weight chart and 1 for the BMI chart.
		chart_weight_trend_.setData(weightList, typeDate, 0, weightLineData, standardWeightValue);//体重趋势
		chart_bmi_trend_.setData(bmiList, typeDate, 1, bmiLineData, standardBmiValue);// bmi趋势图
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Shows a dialog with the BMI explanation text and a dismiss label.
		case R.id.bmi_about:
			SimpleAlertDialog simpleDialog = new SimpleAlertDialog(getActivity(), res.getString(R.string.what_is_bmi),
					res.getString(R.string.bmi_about), res.getString(R.string.i_known));
			simpleDialog.show();
			
			break;
		case R.id.button_back:
			clickLeft();
			break;
		case R.id.right_btn:
			clickRight();
			break;

		default:
			break;
		}
	}

	/**
	 * Moves back one period, rebuilding startDate, endDate and the label the way initView does,
	 * then fetches again. In week mode, selDate moves with offset -1 through
	 * TimeUtil.getDateByWeekop.
	 */
	private void clickLeft() {
		if("week".equals(by)){
			selDate = TimeUtil.getDateByWeekop(selDate, -1);
			String[] dateResultArr = TimeUtil.getMonSunBydate(selDate);//开始时间，结束时间

			startDate = dateResultArr[0];
			endDate = dateResultArr[1];

			String[] arrStart = startDate.split("-");
			String[] arrEnd = endDate.split("-");

			date_lab.setText(arrStart[1]+"."+arrStart[2]+"-"+arrEnd[1]+"."+arrEnd[2]);
		}else if("month".equals(by)){
			
			// Going back from January wraps to month 12 of the previous year, giving Y-12-1 to
			// (Y+1)-1-1. endDate is built before startDate, but both use the updated mSelMonth and
			// mSelYear.
			mSelMonth--;
			if(mSelMonth == 0){
				mSelMonth = 12;
				mSelYear--;
				

				endDate =  String.valueOf(mSelYear+1) + "-"+ String.valueOf(1) + "-" + "1";
				date_lab.setText(mSelYear + "." + mSelMonth + "-" + (mSelYear+1) + "." + 1);
			}else{
				endDate =  String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth+1) + "-" + "1";
				date_lab.setText(mSelYear + "." + mSelMonth + "-" + mSelYear + "." + (mSelMonth+1));
			}
			
			startDate = String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth) + "-" + "1";
		}else if("year".equals(by)){
			mSelYear--;
			
			startDate = String.valueOf(mSelYear) + "-"+ "1" + "-" + "1";
			endDate =  String.valueOf(mSelYear+1) + "-"+ "1" + "-" + "1";
			
			date_lab.setText(mSelYear + "-" + (mSelYear+1));
		}
		// Dropping below 0 shows right_btn, so the user can step forward again.
		selectIndex--;
		
		if(selectIndex < 0){//显示
			if(View.INVISIBLE == right_btn.getVisibility()){
				right_btn.setVisibility(View.VISIBLE);
			}
		}
		
		listRecordWeight();
	}

	/**
	 * Moves forward one period and fetches again. It can only be reached while right_btn is
	 * visible, that is, while selectIndex is below 0.
	 */
	private void clickRight() {
		
		if("week".equals(by)){
			selDate = TimeUtil.getDateByWeekop(selDate, 1);
			String[] dateResultArr = TimeUtil.getMonSunBydate(selDate);//开始时间，结束时间

			startDate = dateResultArr[0];
			endDate = dateResultArr[1];

			String[] arrStart = startDate.split("-");
			String[] arrEnd = endDate.split("-");

			date_lab.setText(arrStart[1]+"."+arrStart[2]+"-"+arrEnd[1]+"."+arrEnd[2]);
		}else if("month".equals(by)){
			mSelMonth++;
			// Going forward from month 12 wraps to January of the next year, giving Y-1-1 to
			// Y-2-1. Arriving at month 12 instead makes the end roll over to (Y+1)-1-1.
			if(mSelMonth == 13){
				mSelMonth = 1;
				mSelYear++;
				startDate = String.valueOf(mSelYear) + "-"+ "1" + "-" + "1";
				endDate =  String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth+1) + "-" + "1";
				
				date_lab.setText(mSelYear + "." + mSelMonth + "-" + mSelYear + "." + (mSelMonth+1));
			}else if(mSelMonth+1 == 13){
				startDate = String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth) + "-" + "1";
				endDate =  String.valueOf(mSelYear+1) + "-"+ "1" + "-" + "1";
				
				date_lab.setText(mSelYear + "." + mSelMonth + "-" + (mSelYear+1) + "." + 1);
			}else{
				startDate = String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth) + "-" + "1";
				endDate =  String.valueOf(mSelYear) + "-"+ String.valueOf(mSelMonth+1) + "-" + "1";
				
				date_lab.setText(mSelYear + "." + mSelMonth + "-" + mSelYear + "." + (mSelMonth+1));
			}
			
		}else if("year".equals(by)){
			mSelYear++;

			startDate = String.valueOf(mSelYear) + "-"+ "1" + "-" + "1";
			endDate =  String.valueOf(mSelYear+1) + "-"+ "1" + "-" + "1";
			
			date_lab.setText(mSelYear + "-" + (mSelYear+1));
		}

		selectIndex++;
		// Back at the current period, the forward button is hidden again.
		if(selectIndex == 0){//隐藏
			if(View.VISIBLE == right_btn.getVisibility()){
				right_btn.setVisibility(View.INVISIBLE);
			}
		}
		listRecordWeight();

	}

	/**
	 * The refresh gesture fetches the same range again without moving it.
	 */
	@Override
	public void onRefresh() {
		//刷新
		listRecordWeight();
		
	}


}
