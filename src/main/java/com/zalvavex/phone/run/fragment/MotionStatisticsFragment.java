/*
 * Shows a chart of running statistics for one period kind (day, week, month or year), loads it
 * from the server for a selected date, and lets the user page through periods. Loading goes from
 * listRecordByType, which sends type and selectDate, to analysisData, which parses the reply on a
 * worker thread and then swaps list and feeds the chart on the UI thread. The chart listener reads
 * list by index to fill the detail labels. When the first or last bar is selected, getDateChange
 * moves selectDate one period and the data is loaded again. The back button resets selectDate to
 * today.
 */
package com.zalvavex.phone.run.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.dialog.LoadingDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.MotionsChartView;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The value of type picks the period everywhere: 0 is day, 1 is week, 2 is month and 3 is year.
 * Any other value matches no switch case, so no button text, labels or "type" request parameter
 * are set for it.
 */
@SuppressLint("ValidFragment")
public class MotionStatisticsFragment extends Fragment implements View.OnClickListener{

	private final String TAG = getClass().getSimpleName();
	
	private Button back_to_;
	private TextView time_lab;
	private TextView time_long_lab;
	private TextView avg_match_speed_lab;
	private TextView calorie_lab;
	private TextView avg_speed_lab;
	private TextView distance_lab;
	
	private int type;
	private Resources res;

	private Activity activity;

	/**
	 * Always held in yyyy-MM-dd form, whatever the period, and sent as the "date" request
	 * parameter.
	 */
	private String selectDate;
	
	private MotionsChartView chartview;
	/**
	 * One map per chart bar, in bar order, with the keys date, calorie, time, avg_match_speed,
	 * avg_speed and distance (distance in kilometres as a Float). analysisData replaces the whole
	 * list on the UI thread and never edits it in place.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();
	
	public MotionStatisticsFragment() {
	}
	
	/**
	 * When the system recreates this fragment it uses the empty constructor; type comes back from
	 * the arguments, and activity and res from the host in onCreateView.
	 */
	@SuppressLint("ValidFragment")
	public MotionStatisticsFragment(int type, Activity activity, Resources _res) {
		this.type = type;
		this.activity = activity;
		this.res = _res;
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host and resources are read again here because a recreated fragment only has its
		// arguments. getInt falls back to the current field, so type keeps its value when the key
		// is absent.
		activity = getActivity();
		res = getResources();
		if (getArguments() != null) {
			type = getArguments().getInt("type", type);
		}
		 HLog.e("MotionStatisticsFragment", "res", res+"");
		 View view = inflater.inflate(R.layout.fragment_motionstatistics, container, false);
		initView(view);
		return view;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Loads only while no rows are present. The list starts empty and is only replaced, never set
	 * to null, by the code shown.
	 */
	public void initData() {
		if (list == null || list.size() == 0) {
			listRecordByType(true);
		}
	}
	
	private void initView(View view) {
		back_to_ = (Button) view.findViewById(R.id.back_to_);
		back_to_.setOnClickListener(this);
		switch (type) {
		case 0:
			back_to_.setText(res.getString(R.string.back_to_today));
			break;
		case 1:
			back_to_.setText(res.getString(R.string.back_to_this_week));
			break;
		case 2:
			back_to_.setText(res.getString(R.string.back_to_this_month));
			break;
		case 3:
			// INVISIBLE rather than GONE, so the year view keeps the button's space in the layout.
			back_to_.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
		time_lab = (TextView) view.findViewById(R.id.time_lab);
		distance_lab = (TextView) view.findViewById(R.id.distance_lab);
		time_long_lab = (TextView) view.findViewById(R.id.time_long_lab);
		avg_match_speed_lab = (TextView) view.findViewById(R.id.avg_match_speed_lab);
		calorie_lab = (TextView) view.findViewById(R.id.calorie_lab);
		avg_speed_lab = (TextView) view.findViewById(R.id.avg_speed_lab);
		
		chartview = (MotionsChartView) view.findViewById(R.id.chartview);
		// Runs on each bar selection with the bar's index into list. Every detail field falls back
		// to "0" when its value is missing or fails to parse. An error in any other step stops the
		// label update but still lets the paging check below run.
		MotionsChartView.MotionsChartViewSelectListener listener = new MotionsChartView.MotionsChartViewSelectListener(){
			@Override
			public void select(int index) {
				try {
					HashMap map = list.get(index);
					String date = map.get("date").toString();
					String time = map.get("time").toString();
					time_long_lab.setText(time+"’");
					try {
						avg_match_speed_lab.setText(map.get("avg_match_speed").toString());
					} catch (Exception e) {
						avg_match_speed_lab.setText("0");
						e.printStackTrace();
					}
					try {
						avg_speed_lab.setText(map.get("avg_speed").toString());
					} catch (Exception e) {
						avg_speed_lab.setText("0");
						e.printStackTrace();
					}
					try {
						calorie_lab.setText(map.get("calorie").toString());
					} catch (Exception e) {
						calorie_lab.setText("0");
						e.printStackTrace();
					}
					try {
						// Distance is kept in kilometres as a float, so a stored 3.4567 shows as
						// "3.46".
						DecimalFormat df = new DecimalFormat("0.00");
						float distanceF = Float.parseFloat(map.get("distance").toString());
						distance_lab.setText(df.format(distanceF));
					} catch (Exception e) {
						distance_lab.setText("0");
						e.printStackTrace();
					}
					String wc = (" "+res.getString(R.string.complete)+":");
					switch (type) {
					case 0:
						time_lab.setText(date+wc);
						break;
					case 1:
						// A week date holds two dates joined by "至". Both are reformatted as MM.dd
						// and joined with "-" for the label.
						String[] dates = date.split("至");
						Date dates0 = TimeUtil.stringToDate(dates[0]);
						Date dates1 = TimeUtil.stringToDate(dates[1]);
						SimpleDateFormat sdfW = new SimpleDateFormat("MM.dd");
						time_lab.setText(sdfW.format(dates0)+"-"+sdfW.format(dates1)+wc);
						break;
					case 2:
						// For a month date split on "-", the second part is the month, which
						// getMonth turns into a name.
						String[] datestrings = date.split("-");
						time_lab.setText(getMonth(datestrings[1])+wc);
						break;
					case 3:
						time_lab.setText(date+wc);
						break;
					default:
						break;
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				// Selecting the first bar shifts selectDate back one period, and selecting the
				// last bar shifts it forward. Either way the data is fetched again, so the chart
				// keeps scrolling through time.
				if(list != null) {
					if(index <= 0) {
						HashMap map = list.get(0);
						getDateChange(map.get("date").toString(), -1);
						listRecordByType(true);
					}else if(index >= (list.size()-1)) {
						HashMap map = list.get(list.size()-1);
						getDateChange(map.get("date").toString(), 1);
						listRecordByType(true);
					}
				}
			}
		};
		chartview.setListener(listener);
		// Every new view starts at today and starts a load, whatever list held before.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
		Date date=new Date();// new Date()为获取当前系统时间
		selectDate = df.format(date);
		listRecordByType(true);
	}

	/**
	 * Returns the number followed by "月" unless the app is in English. In English only the exact
	 * strings "1" to "12" map to month names, and anything else gives "".
	 */
	private String getMonth(String yue) {
		if(TextUtils.isEmpty(yue) ) {
			return "";
		}else if(!HkApplication.isEn()) {
			return yue+"月";
		}else if(yue.equals("1")) {
			return "January"; 
		}else if(yue.equals("2")){
			return "February";
		}else if(yue.equals("3")) {
			return "March";
		}else if(yue.equals("4")) {
			return "April";
		}else if(yue.equals("5")) {
			return "May";
		}else if(yue.equals("6")) {
			return "June";
		}else if(yue.equals("7")) {
			return "July";
		}else if(yue.equals("8")) {
			return "August";
		}else if(yue.equals("9")) {
			return "September";
		}else if(yue.equals("10")) {
			return "October";
		}else if(yue.equals("11")) {
			return "November";
		}else if(yue.equals("12")) {
			return "December";
		}
		return "";
	}

	/**
	 * 左右滑动，更改日期
	 */
	private void getDateChange(String date, int add) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
			// The parse pattern must match the row's date form for the current type. A month row
			// parses to the first day of that month and a year row to the first day of that year.
			SimpleDateFormat type_format = new SimpleDateFormat("yyyy-MM-dd");
			switch (type) {
			case 0:
				type_format = new SimpleDateFormat("yyyy-MM-dd");
				break;
			case 1:
				type_format = new SimpleDateFormat("yyyy-MM-dd");
				break;
			case 2:
				type_format = new SimpleDateFormat("yyyy-MM");
				break;
			case 3:
				type_format = new SimpleDateFormat("yyyy");
				break;
			default:
				break;
			}
			Date d = null;
			// Only the part before "至", the week's start date, is parsed. If parsing fails, d
			// stays null and the error lands in the outer catch, so selectDate keeps its old
			// value.
			if(1 == type) {
				try {
					String ds = date.split("至")[0];
					d = type_format.parse(ds);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else {
				d = type_format.parse(date);
			}
			Calendar calendar = Calendar.getInstance();
			// For example, with type 2 and add -1, a month row's first day moves to the first day
			// of the previous month, which is then stored in yyyy-MM-dd form.
			calendar.setTime(d);
			// 正数往后推，负数往前移动
			switch (type) {
			case 0:
				calendar.add(Calendar.DATE, add);
				break;
			case 1:
				calendar.add(Calendar.WEEK_OF_YEAR, add);
				break;
			case 2:
				calendar.add(Calendar.MONTH, add);
				break;
			case 3:
				calendar.add(Calendar.YEAR, add);
				break;
			default:
				break;
			}
			Date newDate=calendar.getTime();
			selectDate = df.format(newDate);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	public void listRecordByType(boolean isLoading) {
		// Without a session token nothing is requested and no dialog is shown.
		if(UserSession.getSession() != null && UserSession.getSession().getHkToken() != null ) {
			HLog.e("MotionStatisticsFragment", "listRecordByType", res+"");
			HLog.e("MotionStatisticsFragment", "activity", activity+"");
			final LoadingDialog dialog = new LoadingDialog(activity, 
					res.getString(R.string.loading));
			// A dialog is always created, but shown only when isLoading is true. onAfter hides it
			// after either a response or an error.
			if (isLoading) {
				dialog.show();
			}
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "listRecordByType");
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			// The server reads the period from "type" and the reference day from "date", so both
			// must agree with the type field.
			switch (type) {
			case 0:
				builder.addParams("type", "day");
				break;
			case 1:
				builder.addParams("type", "week");
				break;
			case 2:
				builder.addParams("type", "month");
				break;
			case 3:
				builder.addParams("type", "year");
				break;
			default:
				break;
			}
			builder.addParams("date", selectDate);
			builder.build().execute(new StringCallback() {
	
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "listRecordByType/onBefore", type+" ,request="+request.url());
				}
	
				@Override
				public void onAfter(int id) {
					super.onAfter(id);
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
	
				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "listRecordByType/onResponse", type+" ,response="+response);
					// A null result from ApiUtil.getJSON skips parsing, and the chart keeps its
					// old data.
					JSONObject result = ApiUtil.getJSON(activity, response);
					if(result != null) {
						analysisData(result);
					}
				}
	
				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(activity, res.getString(R.string.network_failed));
					if (e != null) {
						HLog.e(TAG, "listRecordByType/", "onError=" + e.toString());
					}
				}
			});
		}
	}
	
	/**
	 * Builds the bar labels, bar heights and detail rows from "sumRecords" on a worker thread.
	 * Nothing happens when that array is absent.
	 */
	private void analysisData(final JSONObject result) {
		final ArrayList<String> xLabArr = new ArrayList<String>();
		final ArrayList<Float> yValueArr = new ArrayList<Float>();
		final JSONArray sumRecords = result.optJSONArray("sumRecords");
		if(sumRecords != null) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The rows go into a new list, which replaces list on the UI thread with
						// the chart data, so that chart index i maps to list entry i in select.
						final ArrayList<HashMap> rows = new ArrayList<HashMap>();
						int sumRecordsLen = sumRecords.length();
						float min = 0;
						float max = 0;
						for(int i=0;i<sumRecordsLen;i++){//list填充数据
							JSONObject d = (JSONObject)sumRecords.opt(i);
							HashMap map = new HashMap();
							String date = d.optString("date");
							map.put("date",date);
							map.put("calorie",d.optString("calorie"));
							float distance = 0;
							try {
								distance = Float.parseFloat(d.optString("distance"));
							}catch(Exception e) {
								e.printStackTrace();
							}
							int time = 0;
							try {
								time = Integer.parseInt(d.optString("time"));
							}catch(Exception e) {
								e.printStackTrace();
							}
							// Distance arrives in metres, so 3456 becomes 3.456 kilometres.
							distance = distance / 1000;
							if(i == 0) {
								min = distance;
							}
							if(distance < min) {
								min = distance;
							}
							if(distance > max) {
								max = distance;
							}
							map.put("time",time);
							map.put("avg_match_speed",d.optString("avgPace"));
							map.put("avg_speed",d.optString("avgSpeed"));
							map.put("distance", distance);
							SimpleDateFormat sdfW = new SimpleDateFormat("MM/dd");
							switch (type) {
							case 0:
								try {
									xLabArr.add(date);
								}catch(Exception e) {
									e.printStackTrace();
								}
								break;
							case 1:
								try {
									String[] dates = date.split("至");
									Date dates0 = TimeUtil.stringToDate(dates[0]);
									Date dates1 = TimeUtil.stringToDate(dates[1]);
									if(i < (sumRecordsLen-1)) {
										xLabArr.add(sdfW.format(dates0)+"-"+sdfW.format(dates1));
									}
								}catch(Exception e) {
									e.printStackTrace();
								}
								break;
							case 2:
								try {
									String[] dates = date.split("-");
									xLabArr.add(dates[1]);
								}catch(Exception e) {
									e.printStackTrace();
								}
								break;
							case 3:
									try {
										xLabArr.add(date);
									}catch(Exception e) {
										e.printStackTrace();
									}
								break;
							default:
								break;
							}
							
							// The bar height is cut to one decimal without rounding up: 3.47 km
							// gives (int)34.7 = 34, then 34 / 10 = 3.4.
							yValueArr.add((float)Math.round((int)(distance*10))/10);
							rows.add(map);
						}
						// The chart's top value is 5 when every distance is zero. Otherwise it is
						// the largest distance plus a fifth, so a largest distance of 10 km gives
						// 12.
						float maxValue = 0;
						if(max == 0) {
							maxValue = 5;
						}else {
							maxValue = max + max/5;
						}
						// In the month view, if the current month's label sits beyond index 5, the
						// oldest entry is dropped from the labels, heights and rows together. This
						// keeps the three lists aligned by index.
						if(type == 2 && xLabArr.size()>0) {
							Calendar calendar = Calendar.getInstance();
							int monthNow = calendar.get(Calendar.MONTH)+1;
							calendar.get(Calendar.YEAR);
							for(int i=0;i<xLabArr.size();i++) {
								if(String.valueOf(monthNow).equals(xLabArr.get(i)) && i>5) {
									xLabArr.remove(0);
									yValueArr.remove(0);
									rows.remove(0);
									break;
								}
							}
						}
						final float maxValueCopy = maxValue;
						// list is swapped and the chart is fed in the same UI-thread step, so
						// select never sees rows that disagree with the bars shown.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								list = rows;
								chartview.setData(type, xLabArr, yValueArr, maxValueCopy, 0);
							}
						});
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_:
			// Returns to the period that contains today and reloads with the loading dialog shown.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
			Date date=new Date();// new Date()为获取当前系统时间
			selectDate = df.format(date);
			listRecordByType(true);
			break;

		default:
			break;
		}
		
	}
}
