/*
 * Fetches running totals for one period type (day, week, month or year) and shows them in a chart
 * plus summary labels, inside a view that the host activity supplies. The constructor stores the
 * activity and view. setType must be called before initView, because both the button text and the
 * request read type. initView binds the views, sets selectDate to today and starts
 * listRecordByType. That request's JSON goes to analysisData, which builds rows on a worker thread
 * and hands them to the UI thread. Picking a chart point fills the labels from list, and picking
 * either end point moves selectDate by one period and fetches again.
 */
package com.zalvavex.phone.run.fragment.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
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
 * Not a view itself; it wraps the supplied view and listens for clicks on its back_to_ button.
 */
public class MotionStatisticsLayout implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private Activity activity;
    private Resources res;

    private Button back_to_;
    private MotionsChartView chartview;
    private TextView time_lab;
    /**
     * Always a "yyyy-MM-dd" string, sent as the request's "date" parameter; initView and onClick
     * set it to today, and getDateChange moves it.
     */
    private String selectDate;
    private TextView time_long_lab;
    private TextView distance_lab;
    private TextView avg_speed_lab;
    private TextView calorie_lab;
    private TextView avg_match_speed_lab;

    /**
     * 0, 1, 2 and 3 map to "day", "week", "month" and "year" in the request; any other value sends
     * no "type" parameter.
     */
    private int type;

    private View mView;

    /**
     * Rows from the last parsed response, indexed by chart position. Each map holds date, time
     * (int), calorie, distance (float), avg_match_speed and avg_speed.
     */
    private ArrayList<HashMap> list = new ArrayList<>();

    /**
     * Only stores references; no views are looked up here, so initView must run before the chart
     * or the button is used.
     */
    @SuppressLint("ValidFragment")
    public MotionStatisticsLayout(Activity activity, View view) {
        this.activity = activity;
        res = activity.getResources();
        this.mView = view;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void initData() {
        // Fetches only while no rows are held, using the current selectDate, which initView sets.
        if (list == null || list.size() == 0) {
            listRecordByType(true);
        }
    }

    public void initView() {
        back_to_ = (Button) mView.findViewById(R.id.back_to_);
        back_to_.setOnClickListener(this);

        switch (type) {
            case 0:
                back_to_.setText(res.getString(R.string.back_to_today));
                back_to_.setVisibility(View.VISIBLE);
                break;
            case 1:
                back_to_.setText(res.getString(R.string.back_to_this_week));
                back_to_.setVisibility(View.VISIBLE);
                break;
            case 2:
                back_to_.setText(res.getString(R.string.back_to_this_month));
                back_to_.setVisibility(View.VISIBLE);
                break;
            case 3:
                // The year view has no "back to" target; INVISIBLE hides the button but keeps its
                // space in the layout.
                back_to_.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        time_lab = (TextView) mView.findViewById(R.id.time_lab);
        distance_lab = (TextView) mView.findViewById(R.id.distance_lab);
        time_long_lab = (TextView) mView.findViewById(R.id.time_long_lab);
        avg_match_speed_lab = (TextView) mView.findViewById(R.id.avg_match_speed_lab);
        calorie_lab = (TextView) mView.findViewById(R.id.calorie_lab);
        avg_speed_lab = (TextView) mView.findViewById(R.id.avg_speed_lab);

        chartview = (MotionsChartView) mView.findViewById(R.id.chartview);

        // position is an index into list, so the chart's points are expected to line up with the
        // rows from the last response.
        MotionsChartView.MotionsChartViewSelectListener listener = new MotionsChartView.MotionsChartViewSelectListener() {
            @Override
            public void select(int position) {
                try {
                    HashMap map = list.get(position);
                    // A missing "date" or "time" throws here and skips straight to the outer
                    // catch, so only some labels may be updated; the paging check below still
                    // runs.
                    String date = map.get("date").toString();
                    String time = map.get("time").toString();
                    time_long_lab.setText(time + "’");
                    // Each optional field has its own try, so one missing or bad value only sets
                    // that label to "0" and the others still update.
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
                        DecimalFormat df = new DecimalFormat("0.00");
                        // Distance is held as a scaled float; "0.00" rounds it to two decimals,
                        // e.g. 3.456 shows as "3.46".
                        float distanceF = Float.parseFloat(map.get("distance").toString());
                        distance_lab.setText(df.format(distanceF));
                    } catch (Exception e) {
                        distance_lab.setText("0");
                        e.printStackTrace();
                    }

                    String wc = " " + res.getString(R.string.complete) + ":";
                    switch (type) {
                        case 0:
                            time_lab.setText(date + wc);
                            break;
                        case 1:

                            // Week dates hold a start and an end joined by "至"; both are
                            // reformatted as "MM.dd" and shown joined by "-".
                            String[] dates = date.split("至");
                            Date dates0 = TimeUtil.stringToDate(dates[0]);
                            Date dates1 = TimeUtil.stringToDate(dates[1]);

                            SimpleDateFormat sdfW = new SimpleDateFormat("MM.dd");
                            time_lab.setText(sdfW.format(dates0) + "-" + sdfW.format(dates1) + wc);
                            break;
                        case 2:
                            // Month dates are split on "-" and the second part goes to getMonth.
                            String[] datestrings = date.split("-");
                            time_lab.setText(getMonth(datestrings[1]) + wc);
                            break;
                        case 3:
                            time_lab.setText(date + wc);
                            break;
                        default:
                            break;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Selecting the first or last point pages the data: selectDate moves one period
                // before the first row or after the last row, and the chart is fetched again.
                if (list != null) {

                    // A chart with one row only ever takes this branch, so it can only page
                    // backwards.
                    if (position <= 0) {
                        HashMap map = list.get(0);
                        getDateChange(map.get("date").toString(), -1);
                        listRecordByType(true);
                    } else if (position >= list.size() - 1) {
                        HashMap map = list.get(list.size() - 1);
                        getDateChange(map.get("date").toString(), 1);
                        listRecordByType(true);
                    }
                }

            }
        };
        chartview.setListener(listener);


        // initView always resets to today and fetches, whatever initData did before.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        selectDate = df.format(date);
        listRecordByType(true);

    }

    /**
     * Without English, the number is returned with "月" appended. In English only "1" to "12", with
     * no leading zero, map to month names; any other string gives "".
     */
    private String getMonth(String yue) {
        if (TextUtils.isEmpty(yue)) return "";

        if (!HkApplication.isEn()) return yue + "月";

        if (yue.equals("1")) return "January";
        else if (yue.equals("2")) return "February";
        else if (yue.equals("3")) return "March";
        else if (yue.equals("4")) return "April";
        else if (yue.equals("5")) return "May";
        else if (yue.equals("6")) return "June";
        else if (yue.equals("7")) return "July";
        else if (yue.equals("8")) return "August";
        else if (yue.equals("9")) return "September";
        else if (yue.equals("10")) return "October";
        else if (yue.equals("11")) return "November";
        else if (yue.equals("12")) return "December";
        else return "";

    }

    /**
     * Parses date with a pattern chosen by type, moves it by add days, weeks, months or years, and
     * stores the result in selectDate. For example, a month row parses to the first day of that
     * month, and add -1 gives the first day of the month before.
     */
    private void getDateChange(String date, int add) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat df_ = new SimpleDateFormat("yyyy-MM-dd");
            switch (type) {
                case 0:
                    df_ = new SimpleDateFormat("yyyy-MM-dd");
                    break;
                case 1:
                    df_ = new SimpleDateFormat("yyyy-MM-dd");
                    break;
                case 2:
                    df_ = new SimpleDateFormat("yyyy-MM");
                    break;
                case 3:
                    df_ = new SimpleDateFormat("yyyy");
                    break;
                default:
                    break;

            }
            // Week rows are parsed from their start part. If that parse fails, date_ stays null
            // and setTime throws into the outer catch, so selectDate keeps its old value.
            Date date_ = null;
            if (1 == type) {
                try {
                    String[] dates = date.split("至");
                    date_ = df_.parse(dates[0]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                date_ = df_.parse(date);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date_);
            switch (type) {
                case 0:
                    calendar.add(Calendar.DAY_OF_MONTH, add);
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

            Date newDate = calendar.getTime();

            // Written as "yyyy-MM-dd" for every type, the same format initView and onClick use for
            // the request.
            selectDate = df.format(newDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without a request when there is no session or token. loading only controls whether
     * the dialog is shown.
     */
    public void listRecordByType(boolean loading) {

        if (UserSession.getSession() == null) return;
        if (UserSession.getSession().getHkToken() == null) return;

        HLog.e("MotionStatisticsFragment", "listRecordByType","" + res);
        HLog.e("MotionStatisticsFragment", "activity","" + activity);
        // The dialog is created even when it isn't shown; onAfter cancels it only if it is
        // showing.
        final LoadingDialog dialog = new LoadingDialog(activity, res.getString(R.string.loading));

        if (loading) {
            dialog.show();
        }

        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        // Tags the request with this instance, so requests from this layout can be matched by that
        // tag.
        builder.tag(this);
        builder.addParams("method", "listRecordByType");
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        // The server picks the grouping from type and the anchor period from selectDate.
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
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // the session token is kept out of the log
                HLog.e(TAG, "listRecordByType/onBefore", type + " ,request="
                        + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
            }

            public void onAfter(int id) {
                super.onAfter(id);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }

            @Override
            public void onResponse(String response, int id) {

                HLog.e(TAG, "listRecordByType/onResponse", type + " ,response=" + response);
                // When getJSON returns null, nothing is parsed and the current chart and rows stay
                // as they were.
                JSONObject result = ApiUtil.getJSON(activity, response);
                if (result != null) analysisData(result);
            }

            public void onError(Call call, Exception e, int id) {
                // A failed request leaves the current data unchanged; the user only sees a short
                // toast.
                HLog.toastShort(activity, res.getString(R.string.network_failed));
                if (e != null) HLog.e(TAG, "listRecordByType/", "onError=" + e.toString());
            }

        });

    }

    /**
     * Builds the rows and the chart series on a worker thread. The rows then replace the list and
     * the chart is updated through runOnUiThread, because the list is read and views may only be
     * touched on the UI thread. If "sumRecords" is missing, nothing changes and the previous data
     * stays on screen.
     */
    private void analysisData(final JSONObject result) {
        final ArrayList<String> xLabArr = new ArrayList<>();
        final ArrayList<Float> yValueArr = new ArrayList<>();

        final JSONArray sumRecords = result.optJSONArray("sumRecords");
        if (sumRecords == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<HashMap> rows = new ArrayList<>();
                    // max and min start at 0, and min is reset to the first row's distance so that
                    // later rows compare against real data.
                    int sumRecordsLen = sumRecords.length();
                    float max = 0f;
                    float min = 0f;
                    float maxValue;
                    for (int i = 0; i < sumRecordsLen; i++) {
                        // An entry that is not a JSONObject throws a ClassCastException into the
                        // outer catch, which abandons the whole update.
                        JSONObject object = (JSONObject) sumRecords.opt(i);
                        HashMap map = new HashMap();

                        float distance = 0f;
                        String date = object.optString("date");
                        map.put("date", date);
                        int time = 0;
                        map.put("calorie", object.optString("calorie"));
                        try {
                            // A missing or unparsable distance or time stays 0, so that row still
                            // appears with a zero value.
                            distance = Float.parseFloat(object.optString("distance"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            time = Integer.parseInt(object.optString("time"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Scaled by 1/1000 before it is stored, compared and charted, e.g. 5230
                        // becomes 5.23.
                        distance = distance / 1000;
                        if (i == 0) {
                            min = distance;
                        }
                        if (distance < min) min = distance;
                        if (distance > max) max = distance;

                        map.put("time", time);

                        map.put("avg_match_speed", object.optString("avgPace"));
                        map.put("avg_speed", object.optString("avgSpeed"));

                        map.put("distance", distance);


                        SimpleDateFormat sdfCalendar = new SimpleDateFormat("MM/dd");
                        switch (type) {
                            case 0:
                                try {
                                    xLabArr.add(date);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 1:
                                try {
                                    String[] dates = date.split("至");
                                    Date dates0 = TimeUtil.stringToDate(dates[0]);
                                    Date dates1 = TimeUtil.stringToDate(dates[1]);

                                    // Week labels skip the last row, so for week data xLabArr
                                    // holds one entry fewer than yValueArr and rows.
                                    if (i < sumRecordsLen - 1)
                                        xLabArr.add(sdfCalendar.format(dates0) + "-" + sdfCalendar.format(dates1));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 2:

                                try {
                                    String[] dates_ = date.split("-");
                                    xLabArr.add(dates_[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                break;
                            case 3:
                                try {
                                    xLabArr.add(date);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            default:
                                break;

                        }


                        // truncated to one decimal place
                        int distance_i = (int) (distance * 10);
                        // The cast drops the extra digits, e.g. 5.27 becomes 52 and then 5.2, so
                        // the chart shows one decimal while the label shows two.
                        yValueArr.add(distance_i / 10f);
                        rows.add(map);

                    }

                    // Chart top: 5 when every distance is 0, else the largest plus a fifth, e.g.
                    // max 10 gives 12.
                    if (max == 0) maxValue = 5;
                    else maxValue = max + (max / 5);

                    // For month data, if the current month's label (no leading zero) sits past
                    // index 5, the first entry is dropped once from the labels, values and rows
                    // together, so the three stay aligned.
                    if (type == 2) {
                        if (xLabArr.size() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            int month = calendar.get(Calendar.MONTH) + 1;
                            int year = calendar.get(Calendar.YEAR);
                            int size = xLabArr.size();
                            for (int i = 0; i < size; i++) {
                                if ((month + "").equals(xLabArr.get(i))) {
                                    if (i > 5) {
                                        xLabArr.remove(0);
                                        yValueArr.remove(0);
                                        rows.remove(0);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    final float maxValueCopy = maxValue;
                    // rows, xLabArr and yValueArr are only handed over here, so list is replaced
                    // on the UI thread and never while the select listener is reading it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            list = rows;
                            // The last argument is the chart's minimum, fixed at 0.
                            chartview.setData(type, xLabArr, yValueArr, maxValueCopy, 0f);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // The back button returns to the current period by resetting selectDate to today and
        // fetching again.
        switch (v.getId()) {

            case R.id.back_to_:
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                selectDate = df.format(date);
                listRecordByType(true);
                break;
            default:
                break;
        }
    }
}
