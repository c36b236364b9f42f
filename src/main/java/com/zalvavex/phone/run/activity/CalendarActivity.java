/*
 * Shows a paged month calendar with the user's sign-in days, sign-in counts and a pie chart of
 * signed versus unsigned days. onCreate reads the start year, month and day from intent extras,
 * limits paging to three years either side of start page 498, and lets three reused CalendarCard
 * views back the pager. Page changes go through onPageSelected, measureDirection and
 * updateCalendarView, which slides the card for that page. signIn posts a sign-in and, on success,
 * calls listSign. listSign fills the counts, rewrites the static values array, rebuilds the chart
 * and merges the returned dates into ymdList for the visible card.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.OtherUtils;
import com.zalvavex.phone.run.view.calendar.CalendarCard;
import com.zalvavex.phone.run.view.calendar.CalendarViewAdapter;
import com.zalvavex.phone.run.view.calendar.CustomDate;
import com.zalvavex.phone.run.view.calendar.ScaleAlphaPageTransformer;
import com.zalvavex.phone.run.view.calendar.YearMounthDay;
import com.java4less.rchart.Chart;
import com.java4less.rchart.FillStyle;
import com.java4less.rchart.Legend;
import com.java4less.rchart.LineStyle;
import com.java4less.rchart.PieDataSerie;
import com.java4less.rchart.PiePlotter;
import com.java4less.rchart.Title;
import com.java4less.rchart.android.ChartPanel;
import com.java4less.rchart.gc.ChartColor;
import com.java4less.rchart.gc.ChartFont;
import com.java4less.rchart.gc.GraphicsProvider;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends BaseActivity implements CalendarCard.OnCellClickListener, View.OnClickListener {


    private String TAG = "CalendarActivity";
    /**
     * Set by initSelectDate from the same intent extras as onCreate, and kept static so it
     * outlives this instance.
     */
    public static CustomDate selectDate;

    enum SildeDirection {
        RIGHT, LEFT, NO_SILDE;
    }

    /**
     * Pie slice values: index 0 is the unsigned-day count and index 1 the signed-day count,
     * overwritten by each listSign response; until then {1, 0} draws a single full slice.
     */
    static double[] values = {1, 0};
    /**
     * initChart reads color[i] only for i below values.length, so with two values only the first
     * two colours fill slices.
     */
    static ChartColor color[] = {
            GraphicsProvider.getColor(ChartColor.LIGHTGRAY),
            GraphicsProvider.getColor(ChartColor.LIMEGREEN),
            GraphicsProvider.getColor(ChartColor.BLUEVIOLET),
            GraphicsProvider.getColor(ChartColor.CORAL),
            GraphicsProvider.getColor(ChartColor.GREENYELLOW),
            GraphicsProvider.getColor(ChartColor.SKYBLUE),
            GraphicsProvider.getColor(ChartColor.PINK),
            GraphicsProvider.getColor(ChartColor.BORLYWOOD),
            GraphicsProvider.getColor(ChartColor.FORESTGREEN)};
    /**
     * Per-slice flags handed to PieDataSerie; initChart sizes this array to match values.
     */
    static boolean[] groupValues;
    static FillStyle[] fillStyleColor;
    private Chart mChart;

    private int yearOld;// 最小
    private int yearFeature;// 最大
    private int yearSelectMin;// 所显示的日历时的最小
    private int yearSelectMax;// 所显示日历时的最大
    private ArrayList viewList_year = new ArrayList();// 年view
    private ArrayList viewList_day = new ArrayList();// 月view
    private Calendar calendar = Calendar.getInstance();
    private int year;
    private int month;
    private int day;
    private ArrayList<YearMounthDay> ymdList = new ArrayList<YearMounthDay>();
    private String diaryDate;
    private int selectedPosition = 0;
    /**
     * measureDirection moves this to each accepted page, and updateData uses it to choose the card
     * that receives new sign-in dates.
     */
    private int mCurrentIndex = 498;// 起始页
    private CalendarCard[] mShowViews;
    /**
     * Page p is drawn by card p % 3 in both updateCalendarView and updateData, so three cards
     * serve every page.
     */
    private CalendarCard[] views = new CalendarCard[3];
    private CalendarViewAdapter<CalendarCard> adapter;
    private ViewPager mViewPager;
    private TextView calendar_date;
    private SildeDirection mDirection = SildeDirection.NO_SILDE;
    private Boolean ischangeing = true;
    private TextView sign_in_days;
    private TextView not_sign_days;
    private ImageView button_sign;
    private LinearLayout layout_sign_chart;
    private ChartPanel sign_chart_panel;
    /**
     * resetViewPager does not read its arguments. It re-applies measureDirection and
     * updateCalendarView to the last accepted page, selectedPosition.
     */
    private android.os.Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 消息处理
            super.handleMessage(msg);
            resetViewPager(msg.arg1, msg.arg2, 1);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //初始化传递过来的年月日
        year = this.getIntent().getIntExtra("sYear", calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so the +1 stores a month from 1 to 12, the same scale the
        // extras use.
        month = this.getIntent().getIntExtra("sMonth", calendar.get(Calendar.MONTH) + 1);
        day = this.getIntent().getIntExtra("sDay", calendar.get(Calendar.DAY_OF_MONTH));

        //初始化可显示的年的范围
        yearOld = year - 3;
        yearFeature = year + 3;

        //初始化可显示的日历页范围
        yearSelectMin = (mCurrentIndex - ((year - yearOld) * 12) - month) - 1;
        yearSelectMax = (mCurrentIndex + ((yearFeature - year) * 12) + (12 - month));

        setContentView(R.layout.calendar_activity);


        //返回键
        ImageView backImg = (ImageView) findViewById(R.id.button_back);
        backImg.setOnClickListener(this);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // With density 3.0 this gives 3 / 3 * 90 = 90; with 2.0 it gives 60; the value is negated
        // before it goes to both init methods.
        int densityDpi = (int) (metric.density / 3 * 90);


        initScrollViewYear(-densityDpi);
        initScrollViewMonth(-densityDpi);


        button_sign = (ImageView) findViewById(R.id.button_sign);

        mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
        calendar_date = (TextView) findViewById(R.id.calendar_date);

        // Only views[0] receives the start date, and start page 498 maps to 498 % 3 = 0, so that
        // card is the first one shown.
        views[0] = new CalendarCard(this, this);
        views[1] = new CalendarCard(this, this);
        views[2] = new CalendarCard(this, this);
        views[0].setNewDate(year, month, day);


        adapter = new CalendarViewAdapter<>(views);
        // Must follow the adapter's creation, because setViewPager attaches the adapter and jumps
        // to mCurrentIndex.
        setViewPager();
        button_sign.setOnClickListener(this);

        sign_in_days = (TextView) findViewById(R.id.sign_in_days);
        not_sign_days = (TextView) findViewById(R.id.not_sign_days);
        // initChart runs before signIn because a successful sign-in reaches listSign, whose call
        // to initChart takes the rebuild branch that relies on layout_sign_chart having been found
        // by this first call.
        initSelectDate();
        initChart();
        signIn();
    }

    private void initSelectDate() {
        // Falls back to the fields onCreate already derived, so with no extras selectDate holds
        // today's date with a 1-based month.
        int sYear = this.getIntent().getIntExtra("sYear", year);
        int sMonth = this.getIntent().getIntExtra("sMonth", month);
        int sDay = this.getIntent().getIntExtra("sDay", day);
        selectDate = new CustomDate();
        selectDate.setYear(sYear);
        selectDate.setMonth(sMonth);
        selectDate.setDay(sDay);
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Once a page has been accepted, mCurrentIndex already equals selectedPosition and
     * updateCalendarView has reset mDirection, so this call only re-sets the current item and no
     * slide runs.
     */
    public void resetViewPager(int year, int month, int day) {


        measureDirection(selectedPosition);
        updateCalendarView(selectedPosition);

    }

    /**
     * 初始化控件
     */
    private void setViewPager() {

        mViewPager.setAdapter(adapter);
        // Starting in the middle of the adapter leaves room to page both backwards and forwards.
        mViewPager.setCurrentItem(mCurrentIndex, true);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


                // Only pages strictly inside the bounds are accepted; measureDirection must run
                // first so updateCalendarView knows which way to slide.
                if (position > yearSelectMin && position < yearSelectMax) {
                    selectedPosition = position;
                    measureDirection(selectedPosition);
                    updateCalendarView(selectedPosition);
                    return;

                } else {
                    // A page at or beyond either bound is pushed back one step toward the range
                    // without animation, so paging stops at the edge.
                    if (position >= yearSelectMax) {
                        mViewPager.setCurrentItem(position - 1, false);
                        return;
                    } else if (position <= yearSelectMin) {
                        mViewPager.setCurrentItem(position + 1, false);
                        return;
                    }
                }
            }
        });

    }

    /**
     * 计算方向
     *
     * @param position
     */
    private void measureDirection(int position) {

        // Compares against the previously accepted page: moving from 498 to 499 gives RIGHT, from
        // 498 to 497 gives LEFT, and an equal position leaves mDirection as it was.
        if (position > mCurrentIndex) {
            mDirection = SildeDirection.RIGHT;

        } else if (position < mCurrentIndex) {
            mDirection = SildeDirection.LEFT;
        }
        // Stored so that the next call compares against this page.
        mCurrentIndex = position;
    }

    /**
     * 更新日历视图
     *
     * @param position
     */
    private void updateCalendarView(int position) {
        mViewPager.setCurrentItem(position);
        mShowViews = adapter.getAllItems();
        if (mDirection == SildeDirection.RIGHT) {


            // Page 499 gives 499 % 3 = 1, so views[1] slides right and receives the current
            // ymdList of signed dates.
            mShowViews[position % mShowViews.length].rightSlide(ymdList);
        } else if (mDirection == SildeDirection.LEFT) {
            mShowViews[position % mShowViews.length].leftSlide(ymdList);

        }

        // Reset so that a later call for the same page does not slide the card again.
        mDirection = SildeDirection.NO_SILDE;

    }

    private void initScrollViewYear(int densityDpi) {


        // 年
        RefreshCanendarYear();
        ScaleAlphaPageTransformer mScaleAlphaPageTransformer = new ScaleAlphaPageTransformer(
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.white));
        mScaleAlphaPageTransformer.setType(true, true);

    }

    private void RefreshCanendarYear() {
        calendar.set(year, month, day);
        viewList_year.clear();
        // Builds one label per year from yearOld to yearFeature inclusive, seven labels in all.
        for (int i = yearOld; i <= yearFeature; i++) {
            View textview = LayoutInflater.from(this).inflate(
                    R.layout.sport_scrolltext, null);
            TextView text = (TextView) textview.findViewById(R.id.text);
            text.setText(String.valueOf(i));
            viewList_year.add(textview);//没有用到这个集合

        }

    }

    private void initScrollViewMonth(int densityDpi) {

        // 月
        RefreshCalendarMonth();


    }

    private void RefreshCalendarMonth() {
        calendar.set(year, month, day);

        viewList_day.clear();
        // Builds twelve labels, numbered 1 to 12.
        for (int i = 1; i < 13; i++) {
            View textview = LayoutInflater.from(this).inflate(
                    R.layout.sport_scrolltext, null);
            TextView text = (TextView) textview.findViewById(R.id.text);
            text.setText(String.valueOf(i));
            viewList_day.add(textview);//没有用到这个集合
        }


    }


    @Override
    public void onClick(View v) {

        Intent intent = new Intent();


        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            // Tapping the sign button sends the same sign-in request that onCreate sends.
            case R.id.button_sign:
                signIn();
                break;
            default:
                break;
        }
    }

    @Override
    public void clickDate(CustomDate date) {

        // Builds a zero-padded key so it can be matched against calendarList, e.g. month 3 and day
        // 12 become "03" and "12" in year-month-day order.
        StringBuilder sb = new StringBuilder();
        sb.append(date.year);
        sb.append("-");
        if (date.month < 10) {
            sb.append("0" + date.month);
        } else {
            sb.append(date.month);
        }
        sb.append("-");

        if (date.day < 10) {
            sb.append("0" + date.day);
        } else {
            sb.append(date.day);
        }

        diaryDate = sb.toString();

        ArrayList<String> calendarList = getIntent().getStringArrayListExtra("calendarList");

        if (calendarList != null && calendarList.size() > 0 && calendarList.contains(diaryDate)) {

        }


    }


    /**
     * 当滑动日历时调用
     */
    @Override
    public void changeDate(CustomDate date) {
        // Dates outside the seven-year window are ignored, so no label change or request happens
        // for them.
        if (date.year < yearOld || date.year > yearFeature) {
            return;
        } else {
            // The label has no zero padding, so month 3 appears as the year followed by ".3".
            String curMonth = date.year + "." + date.month;
            // Comparing with the shown label means listSign runs only when the month actually
            // changes, not on each repeated callback for the same month.
            if (!curMonth.equals(calendar_date.getText().toString())) {
                calendar_date.setText(curMonth);
                //获取对应日期的签到数据
                listSign(date.year, date.month);
            }
            HLog.e(TAG, "changeDate", date.year + "." + date.month + "");
        }


    }

    /**
     * Merges "year-month-day" strings into ymdList without duplicating entries already there;
     * ymdList keeps growing across months.
     */
    private void updateData(ArrayList<String> calendarList) {
        if (calendarList != null && calendarList.size() > 0) {
            // Entries are checked against a snapshot taken before this loop, so a date listed
            // twice in calendarList and absent from ymdList is appended twice.
            ArrayList<YearMounthDay> ymdList2 = new ArrayList<>();
            ymdList2.addAll(ymdList);
            for (int i = 0; i < calendarList.size(); i++) {

                // Each string must split into at least three numeric parts; otherwise parseInt or
                // the array index throws and the merge stops.
                String[] dates = calendarList.get(i).split("-");
                int yInt = Integer.parseInt(dates[0]);
                int mInt = Integer.parseInt(dates[1]);
                int dInt = Integer.parseInt(dates[2]);
                YearMounthDay yMD = new YearMounthDay();
                yMD.setYear(yInt);
                yMD.setMounth(mInt);
                yMD.setDay(dInt);
                // The loop runs one step past the end: reaching j == size means no existing entry
                // matched, so the new date is appended there.
                for (int j = 0; j <= ymdList2.size(); j++) {
                    if (j < ymdList2.size()) {
                        YearMounthDay y = ymdList2.get(j);
                        if (y.getYear() == yInt
                                && y.getMounth() == mInt
                                && y.getDay() == dInt) {
                            break;
                        }
                    } else {
                        ymdList.add(yMD);
                    }
                }
            }
            mShowViews = adapter.getAllItems();
            // The card on show receives the updated list.
            mShowViews[mCurrentIndex % mShowViews.length].updateDoint(ymdList);
        }
    }

    private void initChart() {
        // Both arrays are resized to values.length so each slice has its own fill and flag; new
        // boolean arrays start false, so every flag stays false.
        groupValues = new boolean[values.length];
        fillStyleColor = new FillStyle[values.length];

        for (int i = 0; i < values.length; i++) {
            fillStyleColor[i] = new FillStyle(color[i]);
            if (i < values.length - 1) {
                groupValues[i] = false;
            }
        }
        // The first call finds the container and adds a panel; later calls remove the old panel
        // and add one built from the current static values.
        if (mChart == null) {
            layout_sign_chart = (LinearLayout) findViewById(R.id.layout_sign_chart);
            sign_chart_panel = new ChartPanel(this);
            mChart = TheChart();
            sign_chart_panel.setChart(mChart);
            layout_sign_chart.addView(sign_chart_panel);
        } else {
            layout_sign_chart.removeAllViews();
            sign_chart_panel = new ChartPanel(this);
            mChart = TheChart();
            sign_chart_panel.setChart(mChart);
            layout_sign_chart.addView(sign_chart_panel);
        }
    }

    /**
     * Reads values, fillStyleColor and groupValues as left by initChart, so it must not run before
     * initChart has sized those arrays.
     */
    public Chart TheChart() {

        PieDataSerie pds = new PieDataSerie(values, fillStyleColor, groupValues,
                null);
        pds.valueFont = GraphicsProvider.getFont("Arial", ChartFont.PLAIN, 0);
        pds.valueColor = GraphicsProvider.getColor(ChartColor.BLACK);
        pds.textDistanceToCenter = 1.2;
        Title title = new Title("");

        PiePlotter pp = new PiePlotter();
        pp.effect3D = true;
        pp.border = new LineStyle(1.0f,
                GraphicsProvider.getColor(ChartColor.GOLD), 1);
        // Each slice is labelled with its share of the total, e.g. 10 unsigned and 20 signed days
        // give about 33 and 67 percent.
        pp.labelFormat = "#PERCENTAGE#";
        pp.radiusModifier = 1.5;
        pp.space = 10;
        pp.depth = 10;
        Legend leg = new Legend();
        leg.legendLabel = " ";

        for (int k = 0; k < values.length; k++) {

        }

        Chart chart = new Chart(title, pp, null, null);

        chart.layout = 1;
        chart.topMargin = 0.1;
        chart.bottomMargin = 0.1;


        int width = OtherUtils.dip2px(this, 260);
        int height = OtherUtils.dip2px(this, 200);

        chart.setHeight(height);
        chart.setWidth(width);

        chart.addSerie(pds);
        return chart;
    }


    @Override
    protected void onDestroy() {
        // The chart's updater is stopped here, before the activity is torn down.
        if (sign_chart_panel != null && sign_chart_panel.getChart() != null) {
            sign_chart_panel.getChart().stopUpdater();
        }
        super.onDestroy();
    }


    /**
     * 获取对应年月的签到情况
     *
     * @param year
     * @param month
     */
    private void listSign(int year, int month) {
        // Without a session or token no request is sent and the screen keeps its current counts
        // and chart.
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("year", String.valueOf(year));
            builder.addParams("month", String.valueOf(month));
            builder.addParams("method", "listSign");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "listSign/onBefore", "request=" + request.url());
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "listSign/onResponse", "response=" + response);
                    JSONObject result = ApiUtil.getJSON(CalendarActivity.this, response);
                    if (result != null) {
                        // optInt yields 0 when a count is missing, so absent fields show as zero
                        // days.
                        int checkNum = result.optInt("checkNum");
                        int unCheckNum = result.optInt("unCheckNum");
                        String yqd = getResources().getString(R.string.signed_in);
                        String wqd = getResources().getString(R.string.unchecked);
                        String sign_day = getResources().getString(R.string.sign_day);
                        String days = getResources().getString(R.string.days);
                        // Counts above 1 use the days string; 0 and 1 use sign_day, e.g. 3 shows
                        // days and 1 shows sign_day.
                        if (checkNum > 1) {
                            sign_in_days.setText(yqd + " " + checkNum + " " + days);
                        } else {
                            sign_in_days.setText(yqd + " " + checkNum + " " + sign_day);
                        }
                        if (unCheckNum > 1) {
                            not_sign_days.setText(wqd + " " + unCheckNum + " " + days);
                        } else {
                            not_sign_days.setText(wqd + " " + unCheckNum + " " + sign_day);
                        }
                        // Unsigned days fill slice 0 with color[0] and signed days fill slice 1
                        // with color[1]; the chart is rebuilt right after so the new numbers show.
                        values[0] = unCheckNum;
                        values[1] = checkNum;
                        initChart();
                        JSONArray signs = result.optJSONArray("signs");
                        // Dates are merged only when the response has a signs array; each date
                        // string goes on to updateData's year-month-day parsing.
                        if (signs != null) {
                            ArrayList<String> calendarList = new ArrayList<>();
                            for (int i = 0; i < signs.length(); i++) {
                                JSONObject sign = signs.optJSONObject(i);
                                String date = sign.optString("date");
                                calendarList.add(date);
                            }
                            updateData(calendarList);
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(CalendarActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "listSign/", "onError=" + e.toString());
                    }
                }
            });
        }
    }

    /**
     * 签到
     */
    private void signIn() {
        // Sends nothing unless a session with a token exists.
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("method", "signIn");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "signIn/onBefore", "request=" + request.url());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "signIn/onResponse", "response=" + response);
                    JSONObject result = ApiUtil.getJSON(CalendarActivity.this, response);
                    if (result != null) {
                        String info = result.optString("info");
                        // The server's info text is shown in every case, even when it is empty.
                        HLog.toastShort(CalendarActivity.this, info);
                        // A success reply refreshes with the year and month fields set in
                        // onCreate, which need not be the month currently shown in the pager.
                        if (!TextUtils.isEmpty(info) && info.contains("成功")) {
                            //刷新数据
                            listSign(year, month);
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(CalendarActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "signIn/", "onError=" + e.toString());
                    }
                }
            });
        }
    }


}
