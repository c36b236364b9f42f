/*
 * Shows one training plan's summary and a paged list of its run records, and lets the user start a
 * run on that plan or delete it. The plan comes either from the "planDetail" intent extra or, when
 * "isIntelligent" is true, from the first plan of a listIntelligentPlan request. initData stores
 * it in mPlanDetail, which the run button, the delete request and the detail request all read.
 * Each detailPlan request sends mPlanDetail's id and pageIndex: onResume and pull-to-refresh
 * restart at page 1 and replace the list, while load-more advances pageIndex and appends. Delete
 * asks for confirmation, calls deleteOrderPlan and closes the screen on a parsed response.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.adapter.PlanDetailListAdapter;
import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.bean.RunHistory;
import com.zalvavex.phone.run.bean.SportsPlan;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.dialog.DelectDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/* 我们的计划 */
public class PlanDetailActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private TextView button_delete;
    private TextView plan_name;
    private TextView user_number;
    private TextView cur_day;
    private TextView total_day;
    private TextView average_time;
    private TextView plan_difficulty;
    private Button btn_goto_run;

    private ListView detail_lv;
    private PlanDetailListAdapter planDetailListAdapter;
    /**
     * The same list instance is handed to the adapter in onCreate, so getPlanDetail changes it in
     * place and then calls notifyDataSetChanged for the rows to appear.
     */
    private ArrayList<RunHistory> detailList = new ArrayList<RunHistory>();
    /**
     * 1-based page number sent as the "page" parameter; onResume and pull-to-refresh reset it to
     * 1, and load-more increments it.
     */
    private int pageIndex = 1;
    /**
     * Plan currently shown. It stays null until initData receives a plan, and while it is null the
     * run button toasts, delete toasts and getPlanDetail sends nothing.
     */
    private PlanDetail mPlanDetail;
    private RefreshLayout plan_detail_refresh_lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        button_delete = (TextView) findViewById(R.id.button_delete);
        button_delete.setOnClickListener(this);

        plan_name = (TextView) findViewById(R.id.plan_name);
        user_number = (TextView) findViewById(R.id.user_number);
        cur_day = (TextView) findViewById(R.id.cur_day);
        total_day = (TextView) findViewById(R.id.total_day);
        average_time = (TextView) findViewById(R.id.average_time);
        plan_difficulty = (TextView) findViewById(R.id.plan_difficulty);
        btn_goto_run = (Button) findViewById(R.id.btn_goto_run);
        btn_goto_run.setOnClickListener(this);

        plan_detail_refresh_lv = (RefreshLayout) findViewById(R.id.plan_detail_refresh_lv);
        detail_lv = (ListView) findViewById(R.id.detail_lv);
        planDetailListAdapter = new PlanDetailListAdapter(PlanDetailActivity.this, detailList);
        detail_lv.setAdapter(planDetailListAdapter);
        plan_detail_refresh_lv.setColorSchemeColors(ContextCompat.getColor(this, R.color.them_green));
        plan_detail_refresh_lv.setOnRefreshListener(refreshListener);
        plan_detail_refresh_lv.setOnLoadListener(loadListener);

        // In the intelligent path mPlanDetail is still null when onResume runs, so its
        // getPlanDetail call returns early and the list is loaded from the listIntelligentPlan
        // response instead. In the other path initData sets mPlanDetail here, before onResume
        // fetches page 1.
        boolean isIntelligentPlan =  getIntent().getBooleanExtra("isIntelligent", false);
        if(isIntelligentPlan){
            // 智能计划从网络获取
            getIntelligentPlanList();
        }else{
            initData(null);
        }

        // The delete button is shown only when the caller passes isDelete=true; otherwise it is
        // hidden and takes no space.
        boolean isDelete = getIntent().getBooleanExtra("isDelete", false);
        if(isDelete){
            button_delete.setVisibility(View.VISIBLE);
        }else{
            button_delete.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the given plan, or the "planDetail" intent extra when none is given; if both are null
     * the summary views keep their layout text and mPlanDetail is left unchanged. The user count,
     * day total and average time get string-resource suffixes, e.g. an average of 30 is shown as
     * 30 followed by R.string.minutes.
     */
    private void initData(PlanDetail pd) {
        if (pd == null) {
            pd = getIntent().getParcelableExtra("planDetail");
        }
        if (pd != null) {
            mPlanDetail = pd;
            plan_name.setText(pd.getPlanTitle());
            user_number.setText(pd.getUserNumber() + " " + getString(R.string.join_people));
            cur_day.setText("(" + pd.getTitle() + ")");
            total_day.setText(pd.getAllDays()+ getString(R.string._day));
            average_time.setText(pd.getAvgTime()+ getString(R.string.minutes));
            plan_difficulty.setText(pd.getDifficulty());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen reloads from the first page and clears any no-more state left
        // by an earlier load-more, so the list is rebuilt from page 1 each time.
        pageIndex = 1;
        plan_detail_refresh_lv.clearNoMore();
        getPlanDetail(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_goto_run:
                // 跑步
                if (GVariable.isConnected) {
                    if (mPlanDetail == null) {
                        HLog.toastShort(PlanDetailActivity.this, getResources().getString(R.string.no_plan));
                    } else {
                        // Sets the shared RefreshDataTask.MODE to 5 before RunningActivity starts.
                        RefreshDataTask.MODE = 5;
                        Intent mIntent = new Intent(PlanDetailActivity.this, RunningActivity.class);
                        mIntent.putExtra("planDetail", mPlanDetail);
                        startActivity(mIntent);
                    }
                } else {
                    HLog.toastShort(PlanDetailActivity.this, getResources().getString(R.string.please_connect_the_treadmill));
                }
                break;
            case R.id.button_delete:
                // 删除当前计划
                DelectDialog delectDialog = new DelectDialog(PlanDetailActivity.this, new DelectDialog.OperateListener() {

                    @Override
                    public void delete() {
                        // 删除计划
                        deleteOrderPlan();
                    }
                });
                delectDialog.show();
                break;
        }
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            pageIndex = 1;
            plan_detail_refresh_lv.clearNoMore();
            getPlanDetail(true);
        }
    };
    private RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {

        @Override
        public void onLoad() {
            // Incremented before the request, so the call below fetches the next page and appends
            // it because isRefresh is false.
            pageIndex++;
            HLog.e(TAG, "onLoad", "pageIndex=" + pageIndex + " ,getLoading=" + plan_detail_refresh_lv.getLoading());
            getPlanDetail(false);
        }
    };

    /**
     * Fetches the intelligent plan list and uses only its first entry: initData shows it and
     * getPlanDetail(true) loads its page-1 records. Nothing is requested without a session token,
     * and nothing is shown if "listPlan" is missing or parses to zero plans.
     */
    private void getIntelligentPlanList() {
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            return;
        }
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "listIntelligentPlan");
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "listIntelligentPlan/onBefore", "request=" + request.url());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "listIntelligentPlan/onResponse", "response=" + response);
                JSONObject jsonObject = ApiUtil.getJSON(PlanDetailActivity.this, response);
                if (jsonObject != null) {
                    JSONArray planArray = jsonObject.optJSONArray("listPlan");
                    // The array is only checked for presence here; ApiUtil.analysisPlanList parses
                    // from the whole object.
                    if (planArray != null) {
                        ArrayList<SportsPlan> plans = ApiUtil.analysisPlanList(jsonObject);
                        if (plans.size() > 0) {
                            // 初始化计划Item数据
                            initData(plans.get(0).getPlanDetail());
                            // 获取详情
                            getPlanDetail(true);
                        }
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(PlanDetailActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "listIntelligentPlan/", "onError=" + e.toString());
                }
            }
        });
    }

    // 删除预约计划
    private void deleteOrderPlan() {
        // Unlike getPlanDetail, a missing session or plan id is reported to the user with a toast
        // instead of a silent return. The plan id is sent as "channelId".
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            HLog.toastShort(this, getResources().getString(R.string.logon_failure));
            return;
        }

        if (mPlanDetail == null || TextUtils.isEmpty(mPlanDetail.getId())) {
            HLog.toastShort(this, getResources().getString(R.string.no_plan));
            return;
        }

        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "deleteOrderPlan");
        builder.addParams("channelId", mPlanDetail.getId());
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "deleteOrderPlan/onBefore", "request=" + request.url());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "deleteOrderPlan/onResponse", "response=" + response);
                JSONObject jsonObject = ApiUtil.getJSON(PlanDetailActivity.this, response);
                // Any non-null parse of the response counts as success, and the screen closes
                // right after the toast.
                if (jsonObject != null) {
                    HLog.toastShort(PlanDetailActivity.this, getResources().getString(R.string.deleted_success));
                    finish();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(PlanDetailActivity.this, getResources().getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "deleteOrderPlan/", "onError=" + e.toString());
                }
            }
        });
    }

    // 获取计划详情
    private void getPlanDetail(final boolean isRefresh) {
        // Returns silently without a session token or plan id; this is how the early onResume call
        // in the intelligent path is skipped.
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            return;
        }

        if (mPlanDetail == null || TextUtils.isEmpty(mPlanDetail.getId())) {
            return;
        }

        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("channelId", mPlanDetail.getId());
        builder.addParams("page", String.valueOf(pageIndex));
        builder.addParams("method", "detailPlan");
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
            }

            @Override
            public void onAfter(int id) {
                // Both indicators are cleared here, whichever of refresh or load-more started the
                // request.
                plan_detail_refresh_lv.setRefreshing(false);
                plan_detail_refresh_lv.setLoading(false);
                super.onAfter(id);
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                JSONObject jsonObject = ApiUtil.getJSON(PlanDetailActivity.this, response);
                if (jsonObject != null) {
                    // Old rows are cleared only once a response parses, so a failed refresh leaves
                    // the previous list in place.
                    if (isRefresh) {
                        detailList.clear();
                    }
                    ArrayList<RunHistory> list = ApiUtil.analysisPlanDetail(jsonObject);

                    detailList.addAll(list);
                    planDetailListAdapter.notifyDataSetChanged();

                    // A page with fewer than 20 rows is taken as the last one: e.g. page 3
                    // returning 7 rows calls noMore, and only onResume or pull-to-refresh calls
                    // clearNoMore again. A full page of 20 leaves load-more enabled.
                    if (list.size() < 20) {
                        plan_detail_refresh_lv.noMore();
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Errors only toast and log; detailList and pageIndex are left as they are.
                HLog.toastShort(PlanDetailActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }
}
