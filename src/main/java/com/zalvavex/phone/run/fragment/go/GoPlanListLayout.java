/*
 * Drives a screen of five plan lists, each a ListView over its own SportsPlan list and
 * GoPlanListAdapter; showPlan makes one list visible by a type code from 1 to 5 and starts that
 * list's fetch. Each fetch is a GET to Urls.address that names a server method and the session's
 * token. A reply that ApiUtil.getJSON accepts replaces the list's contents from
 * ApiUtil.analysisPlanList and notifies its adapter, while an error only toasts and logs. Item
 * clicks open PlanDetailActivity, or RunningActivity for the single and self lists when
 * GVariable.isConnected is set, passing the plan's PlanDetail. The constructor wires everything
 * and fetches the recommended list once, and updateUI refreshes the owner list.
 */
package com.zalvavex.phone.run.fragment.go;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.PlanDetailActivity;
import com.zalvavex.phone.run.activity.RunningActivity;
import com.zalvavex.phone.run.activity.SelfPlanWebActivity;
import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.bean.SportsPlan;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Acts as the click listener only for the image in the self list's footer.
 */
public class GoPlanListLayout implements View.OnClickListener{

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Serves as the context for the adapters, intents, toasts and string lookups.
     */
    private Activity activity = null;
    /**
     * Root view that must contain all five list ids looked up in initListView.
     */
    private View plan_run = null;

    private ListView lv_plan_recommend = null;
    private ListView lv_plan_them = null;
    private ListView lv_plan_single = null;
    private ListView lv_plan_self = null;
    private ListView lv_plan_owner = null;

    private GoPlanListAdapter recommendAdapter = null;
    private GoPlanListAdapter themAdapter = null;
    private GoPlanListAdapter singleAdapter = null;
    private GoPlanListAdapter selfAdapter = null;
    private GoPlanListAdapter ownerAdapter = null;

    /**
     * Backing lists for the five adapters; the fetch callbacks refill them in place with clear and
     * addAll and never reassign the fields, so each adapter keeps the list it was built with.
     */
    private ArrayList<SportsPlan> recommendList = new ArrayList<SportsPlan>();
    private ArrayList<SportsPlan> themList = new ArrayList<SportsPlan>();
    private ArrayList<SportsPlan> singleList = new ArrayList<SportsPlan>();
    private ArrayList<SportsPlan> selfList = new ArrayList<SportsPlan>();
    private ArrayList<SportsPlan> ownerList = new ArrayList<SportsPlan>();

    /**
     * Footer row appended to the self list; its self_foot_item image opens SelfPlanWebActivity.
     */
    private SelfListFooter mSelfListFooter;
    ImageView self_foot_item;

    /**
     * Everything is wired during construction, so rootView must already hold the five ListViews,
     * or findViewById returns null and the first setAdapter call throws.
     */
    public GoPlanListLayout(Activity activity, View rootView){
        HLog.e(TAG, "GoPlanListLayout ", "GoPlanListLayout");
        this.activity = activity;
        this.plan_run = rootView;
        initListView();
    }

    /**
     * Finds the five lists, gives each its adapter and click listener, adds the footer to the self
     * list, then requests the recommended plans.
     */
    private void initListView(){
        lv_plan_recommend = (ListView)plan_run.findViewById(R.id.lv_plan_recommend);
        lv_plan_them = (ListView)plan_run.findViewById(R.id.lv_plan_them);
        lv_plan_single = (ListView)plan_run.findViewById(R.id.lv_plan_single);
        lv_plan_self = (ListView)plan_run.findViewById(R.id.lv_plan_self);
        lv_plan_owner = (ListView)plan_run.findViewById(R.id.lv_plan_owner);

        SportsPlan plan = null;
        for(int i=0; i<5; i++){
            plan = new SportsPlan();
        }

        recommendAdapter = new GoPlanListAdapter(activity, recommendList);
        themAdapter = new GoPlanListAdapter(activity, themList);
        singleAdapter = new GoPlanListAdapter(activity, singleList);
        selfAdapter= new GoPlanListAdapter(activity, selfList);
        ownerAdapter= new GoPlanListAdapter(activity, ownerList);

        lv_plan_recommend.setAdapter(recommendAdapter);
        lv_plan_recommend.setOnItemClickListener(mRecommendListener);

        lv_plan_them.setAdapter(themAdapter);
        lv_plan_them.setOnItemClickListener(mThemListener);

        lv_plan_single.setAdapter(singleAdapter);
        lv_plan_single.setOnItemClickListener(mSingleListener);

        // The footer is added before setAdapter on lv_plan_self, an order that older Android
        // versions require for addFooterView.
        mSelfListFooter = new SelfListFooter(activity);
        ImageView self_foot_item = (ImageView)mSelfListFooter.findViewById(R.id.self_foot_item);
        self_foot_item.setOnClickListener(this);
        lv_plan_self.addFooterView(mSelfListFooter);
        lv_plan_self.setAdapter(selfAdapter);
        lv_plan_self.setOnItemClickListener(mSelfListener);

        lv_plan_owner.setAdapter(ownerAdapter);
        lv_plan_owner.setOnItemClickListener(mOwnerListener);

        // Only the recommended list is fetched here; the other four wait for showPlan, or for
        // updateUI in the owner list's case.
        getRecommendList();
    }

    /**
     * Refetches the owner list whether or not it is the visible one.
     */
    public void updateUI(){
        getOwnerList();
    }

    /**
     * True once the recommended list holds at least one plan; it stays false while the request is
     * in flight, after an error, or when the server returns no plans.
     */
    public boolean isInitData(){
        if(recommendList.size() == 0){
            return false;
        }

        return true;
    }

    /**
     * Only the footer image's id is handled; any other view falls through to default and does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.self_foot_item:
                Intent intent = new Intent(activity, SelfPlanWebActivity.class);
                activity.startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * This list has no header or footer, so the click position is the index into recommendList.
     */
    AdapterView.OnItemClickListener mRecommendListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null plan, or a plan without a PlanDetail, is ignored and no screen opens.
            SportsPlan mSP = recommendList.get(position);
            if(mSP != null){
                PlanDetail mPD = mSP.getPlanDetail();
                if(mPD != null){
                    Intent intent = new Intent(activity, PlanDetailActivity.class);
                    intent.putExtra("planDetail", mPD);
                    activity.startActivity(intent);
                }
            }
        }
    };

    AdapterView.OnItemClickListener mThemListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SportsPlan mSP = themList.get(position);
            if(mSP != null){
                PlanDetail mPD = mSP.getPlanDetail();
                if(mPD != null){
                    Intent intent = new Intent(activity, PlanDetailActivity.class);
                    intent.putExtra("planDetail", mPD);
                    activity.startActivity(intent);
                }
            }
        }
    };

    /**
     * Single plans start a run directly, so the click does nothing but toast unless
     * GVariable.isConnected is set.
     */
    AdapterView.OnItemClickListener mSingleListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(GVariable.isConnected){
                SportsPlan mSP = singleList.get(position);
                if(mSP != null){
                    PlanDetail mPD = mSP.getPlanDetail();
                    if(mPD != null){
                        // The static RefreshDataTask.MODE is set to 5 before RunningActivity
                        // starts, so that value is already in place when the activity comes up.
                        RefreshDataTask.MODE = 5;
                        Intent intent = new Intent(activity, RunningActivity.class);
                        intent.putExtra("planDetail", mPD);
                        activity.startActivity(intent);
                    }
                }
            }else{
                HLog.toastShort(activity, activity.getResources().getString(R.string.please_connect_the_treadmill));
            }
        }
    };

    AdapterView.OnItemClickListener mSelfListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(GVariable.isConnected){
                // The item is taken through parent.getItemAtPosition because this list has a
                // footer; a footer added without data yields null here, so clicking the footer row
                // falls through the null check instead of indexing past selfList.
                SportsPlan mSP = (SportsPlan) parent.getItemAtPosition(position);
                if(mSP != null){
                    PlanDetail mPD = mSP.getPlanDetail();
                    if(mPD != null){
                        RefreshDataTask.MODE = 5;
                        Intent intent = new Intent(activity, RunningActivity.class);
                        intent.putExtra("planDetail", mPD);
                        activity.startActivity(intent);
                    }
                }
            }else{
                HLog.toastShort(activity, activity.getResources().getString(R.string.please_connect_the_treadmill));
            }
        }
    };

    /**
     * Owner plans open the same detail screen as recommended ones, plus an isDelete extra set to
     * true.
     */
    AdapterView.OnItemClickListener mOwnerListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SportsPlan mSP = ownerList.get(position);
            if(mSP != null){
                PlanDetail mPD = mSP.getPlanDetail();
                if(mPD != null){
                    Intent intent = new Intent(activity, PlanDetailActivity.class);
                    intent.putExtra("planDetail", mPD);
                    // The only listener that sends isDelete, so the detail screen can tell owner
                    // plans apart from the others.
                    intent.putExtra("isDelete", true);
                    activity.startActivity(intent);
                }
            }
        }
    };

    /**
     * Hides all five lists, then shows and fetches the one for planType; for example 3 shows
     * lv_plan_single and calls getSingleList, while any value outside 1 to 5 leaves every list
     * hidden and fetches nothing.
     */
    public void showPlan(int planType){
        lv_plan_recommend.setVisibility(View.GONE);
        lv_plan_them.setVisibility(View.GONE);
        lv_plan_single.setVisibility(View.GONE);
        lv_plan_self.setVisibility(View.GONE);
        lv_plan_owner.setVisibility(View.GONE);

        if(planType == 1){
            lv_plan_recommend.setVisibility(View.VISIBLE);
            getRecommendList();
        }else if(planType == 2){
            lv_plan_them.setVisibility(View.VISIBLE);
            getThemList();
        }else if(planType == 3){
            lv_plan_single.setVisibility(View.VISIBLE);
            getSingleList();
        }else if(planType == 4){
            lv_plan_self.setVisibility(View.VISIBLE);
            getSelfList();
        }else if(planType == 5){
            lv_plan_owner.setVisibility(View.VISIBLE);
            getOwnerList();
        }
    }

    /**
     * 推荐计划
     */
    private void getRecommendList(){
        // Without a session or token the request is skipped silently, with no toast, and the list
        // keeps whatever it already held.
        if(UserSession.getSession() == null || UserSession.getSession().getHkToken() == null){
            return;
        }

        // The base parameters are added first, then the request is tagged with this layout object,
        // then the method name and token are added.
        GetBuilder mBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(mBuilder);
        mBuilder.tag(this);

        mBuilder.addParams("method", "listRecommendedPlan");
        mBuilder.addParams("msgToken", UserSession.getSession().getHkToken());

        // The callbacks update recommendList and recommendAdapter, so they touch only this
        // layout's state.
        mBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {
                // When getJSON returns null the list is not cleared, so the previously shown plans
                // stay on screen.
                JSONObject jo = ApiUtil.getJSON(activity, response);
                if(jo != null){
                    // Clearing happens only after a usable reply, so a failed refresh never blanks
                    // the list.
                    recommendList.clear();
                    ArrayList<SportsPlan> planList = ApiUtil.analysisPlanList(jo);
                    recommendList.addAll(planList);
                    recommendAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // An error toasts the network_failed string and logs the exception when one is
                // given; the list is left unchanged.
                HLog.toastShort(activity, activity.getString(R.string.network_failed));//网络访问失败
                if(e != null){
                    HLog.e(TAG, "getRecommendList/", "onError="+e.toString());
                }
            }
        });
    }

    /**
     * 主题计划
     */
    private void getThemList(){
        // Theme plans are fetched only while the list is empty; once filled, later showPlan(2)
        // calls reuse them until the object is rebuilt.
        if(themList.size() > 0){
            return;
        }
        if(UserSession.getSession() == null || UserSession.getSession().getHkToken() == null){
            return;
        }

        GetBuilder mBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(mBuilder);
        mBuilder.tag(this);

        mBuilder.addParams("method", "listTrainAndFunctionPlan");
        mBuilder.addParams("msgToken", UserSession.getSession().getHkToken());

        // The same reply handling as getRecommendList, but feeding themList and themAdapter.
        mBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {
                JSONObject jo = ApiUtil.getJSON(activity, response);
                if(jo != null){
                    themList.clear();
                    ArrayList<SportsPlan> planList = ApiUtil.analysisPlanList(jo);
                    themList.addAll(planList);
                    themAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(activity, activity.getString(R.string.network_failed));//网络访问失败
                if(e != null){
                    HLog.e(TAG, "getThemList/", "onError="+e.toString());
                }
            }
        });
    }

    /**
     * 单纯计划
     */
    private void getSingleList(){
        // Like the theme list, single plans are cached after the first non-empty load.
        if(singleList.size() > 0){
            return;
        }

        if(UserSession.getSession() == null || UserSession.getSession().getHkToken() == null){
            return;
        }

        GetBuilder mBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(mBuilder);
        mBuilder.tag(this);

        // The server method name is the only request difference between these fetch methods apart
        // from the list they fill.
        mBuilder.addParams("method", "listSinglePlan");
        mBuilder.addParams("msgToken", UserSession.getSession().getHkToken());

        mBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {
                JSONObject jo = ApiUtil.getJSON(activity, response);
                if(jo != null){
                    singleList.clear();
                    ArrayList<SportsPlan> planList = ApiUtil.analysisPlanList(jo);
                    singleList.addAll(planList);
                    singleAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(activity, activity.getString(R.string.network_failed));//网络访问失败
                if(e != null){
                    HLog.e(TAG, "getSingleList/", "onError="+e.toString());
                }
            }
        });
    }

    /**
     * 自定义计划
     */
    private void getSelfList(){
        // Custom plans have no emptiness check, so every showPlan(4) fetches them again.
        if(UserSession.getSession() == null || UserSession.getSession().getHkToken() == null){
            return;
        }

        GetBuilder mBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(mBuilder);
        mBuilder.tag(this);

        mBuilder.addParams("method", "listCustomizedPlan");
        mBuilder.addParams("msgToken", UserSession.getSession().getHkToken());

        mBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {
                JSONObject jo = ApiUtil.getJSON(activity, response);
                if(jo != null){
                    // Replacing rather than appending keeps selfList equal to the server's latest
                    // list, so repeated fetches do not duplicate rows.
                    selfList.clear();
                    ArrayList<SportsPlan> planList = ApiUtil.analysisPlanList(jo);
                    selfList.addAll(planList);
                    selfAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(activity, activity.getString(R.string.network_failed));//网络访问失败
                if(e != null){
                    HLog.e(TAG, "getSelfList/", "onError="+e.toString());
                }
            }
        });
    }

    /**
     * 订单计划
     */
    private void getOwnerList(){
        // Owner plans are refetched on every showPlan(5) and every updateUI call.
        if(UserSession.getSession() == null || UserSession.getSession().getHkToken() == null){
            return;
        }

        GetBuilder mBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(mBuilder);
        mBuilder.tag(this);

        mBuilder.addParams("method", "listOrderPlan");
        mBuilder.addParams("msgToken", UserSession.getSession().getHkToken());

        mBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {
                JSONObject jo = ApiUtil.getJSON(activity, response);
                if(jo != null){
                    // The list is cleared before addAll, so plans deleted on the server disappear
                    // after the next successful fetch.
                    ownerList.clear();
                    ArrayList<SportsPlan> planList = ApiUtil.analysisPlanList(jo);
                    ownerList.addAll(planList);
                    ownerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(activity, activity.getString(R.string.network_failed));//网络访问失败
                if(e != null){
                    HLog.e(TAG, "getOwnerList/", "onError="+e.toString());
                }
            }
        });
    }
}
