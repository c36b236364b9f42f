/*
 * Lists the users that someone follows and lets the viewer follow or unfollow each of them. The
 * boolean "fromMine" extra chooses between loading the signed-in user's own follow list and
 * loading the list of the user whose id arrived in the "id" extra. onRefresh repeats the same
 * choice, and both pull-to-refresh and onResume call it. Each load is a GET to Urls.address with a
 * "method" parameter and the session's msgToken, and analysisData turns the JSON reply into string
 * maps that ListAdapter keeps and draws. Tapping a row opens DiscoveryPersonalActivity for that
 * row's id, while a row's follow button calls addAttentionUser or removeAttentionUser and flips
 * the "isFollower" value stored in that row's map.
 */
package com.zalvavex.phone.run.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.GlideCircleTransform;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one follow list; it implements the refresh listener so the pull gesture on the
 * RefreshLayout calls onRefresh directly.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
/**我关注的人界面
 */
public class DiscoveryConcernActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Log tag taken from the runtime simple class name.
     */
    private final String TAG = getClass().getSimpleName();
    private RefreshLayout swipeRefreshLayout;
    /**
     * Created together with the activity, so it is non-null when initView attaches it and when
     * replies arrive; all row data lives inside it.
     */
    private ListAdapter listAdapter = new ListAdapter();
    /**
     * Shows the empty-list message inside no_lab_layout, which is made visible when there are no
     * rows and hidden when rows arrive.
     */
    private TextView no_lab;
    private LinearLayout share_btn;
    private LinearLayout no_lab_layout;
    /**
     * True loads the signed-in user's own list, false loads another user's list; it is read once
     * in onCreate and never changed.
     */
    private boolean fromMine=false;
    private ListView listview;
    /**
     * Cached resources for the strings and colors used by callbacks and rows.
     */
    private Resources res;
    /**
     * Glide manager bound to this activity, so row image loads follow the activity's lifecycle.
     */
    private RequestManager	glideRequest;
    /**
     * Id of the user whose follow list is shown when fromMine is false; it is sent as the "id"
     * parameter.
     */
    private String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        glideRequest= Glide.with(this);
        // Both extras must be read before initView, because initView starts a load straight away
        // that depends on them.
        fromMine=getIntent().getBooleanExtra("fromMine",false);
        userid=getIntent().getStringExtra("id");
        // Must run before setContentView; Android rejects window features requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_concern);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }
    /**
     * Binds the views, wires the list, then starts the first load. swipeRefreshLayout has to be
     * assigned before either load method runs, since both call measure and setRefreshing on it.
     */
    private void initView(){
        TextView title	= (TextView) findViewById(R.id.title);
        try {
            title.setText(getIntent().getStringExtra("title"));
        }catch(Exception e){
            e.printStackTrace();
        }
        no_lab_layout= (LinearLayout) findViewById(R.id.no_lab_layout);
        swipeRefreshLayout= (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
        no_lab=(TextView) findViewById(R.id.no_lab);
        listview=(ListView) findViewById(R.id.listview);
        listview.setAdapter(listAdapter);
        // A tap reads the row by position from the adapter's current list, so the map used is the
        // one that setList last installed; an out-of-range position throws inside the try and is
        // only printed.
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listAdapter!=null){
                    try{
                        ArrayList<HashMap>list=listAdapter.getList();
                        HashMap map=list.get(position);
                        if(	map!=null){
                            if( map.get("id")!=null){
                                // Local variable that shadows the field of the same name, so the
                                // field used by listOtherAttentionUser stays unchanged.
                                String userid=map.get("id").toString();
                                Intent intent = new Intent(DiscoveryConcernActivity.this, DiscoveryPersonalActivity.class);
                                intent.putExtra("id", userid);
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        listview.setOnItemClickListener(itemListener);
        // First load uses the same choice that onRefresh repeats later.
        if(fromMine){
            listAttentionUser();
        }else{
            listOtherAttentionUser();
        }
    }

    /**
     * 用户关注接口
     */
    private void addAttentionUser(String userID){
        // Sends a follow request for userID. It needs a session with a non-null token; without one
        // it shows a long login-invalid toast and sends nothing, and an empty or null userID
        // returns silently.
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            if (TextUtils.isEmpty(userID)) {
                return;
            }
            // Base parameters are added first, then the request is tagged with this activity and
            // given its method, target id and session token.
            GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(getBuilder);
            getBuilder.tag(this);
            getBuilder.addParams("method", "addAttentionUser");
            getBuilder.addParams("id",userID);
            getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
            getBuilder.build().execute(new StringCallback() {

                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request,id);
                    // Logs the request URL with every msgToken query parameter removed, so the
                    // session token stays out of the log.
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    // The parsed result is dropped; the call is made only for what ApiUtil.getJSON
                    // does with the reply, and the list is not reloaded here.
                    ApiUtil.getJSON(DiscoveryConcernActivity.this, response);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // On failure only a toast is shown; the row was already flipped by the click
                    // handler, so it keeps the new state until the next load.
                    HLog.toastShort(DiscoveryConcernActivity.this, getString(R.string.network_failed));
                    if (e != null) HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * 取消用户关注api
     */
    private void removeAttentionUser(String userID){
        // Same flow as addAttentionUser but with method "removeAttentionUser", including the same
        // session and empty-id checks.
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            if (TextUtils.isEmpty(userID)) {
                return;
            }
            GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(getBuilder);
            getBuilder.tag(this);
            getBuilder.addParams("method", "removeAttentionUser");
            getBuilder.addParams("id",userID);
            getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
            getBuilder.build().execute(new StringCallback() {

                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request,id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    // As with following, the reply is parsed but its result is not used.
                    ApiUtil.getJSON(DiscoveryConcernActivity.this, response);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryConcernActivity.this, getString(R.string.network_failed));
                    if (e != null) HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }
    /**
     * 用户获取关注列表
     */
    private void listAttentionUser(){
        // Loads the signed-in user's follow list; the server identifies the user from msgToken
        // alone, as no "id" parameter is sent.
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            // Measuring first lets the refresh indicator appear even when this runs before the
            // layout's first layout pass, as it does from onCreate.
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
            GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(getBuilder);
            getBuilder.tag(this);
            getBuilder.addParams("method", "listAttentionUser");
            getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());

            getBuilder.build().execute(new StringCallback() {

                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    // Guards the reference the reset below uses.
                    if (swipeRefreshLayout == null) {
                        return;
                    }
                    try {
                        // Both the loading and refreshing states are cleared, inside a try so a
                        // failure here is only printed.
                        swipeRefreshLayout.setLoading(false);
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    String errorString = "";
                    // Parses the reply; a null result leaves the list and the empty label exactly
                    // as they were.
                    JSONObject json = ApiUtil.getJSON(DiscoveryConcernActivity.this, response);
                    if (TextUtils.isEmpty(errorString)==false&&errorString.contains("500")) {
                        HLog.i(TAG, "listDiscover/setRequestURI", errorString);
                        no_lab_layout.setVisibility(View.VISIBLE);
                        no_lab.setText(errorString);
                    }
                    if (json != null) {
                        // A missing "appUserInfoResults" array clears the rows and shows the empty
                        // message; an empty array goes on to analysisData, which does the same.
                        JSONArray jsonArray = json.optJSONArray("appUserInfoResults");
                        if(jsonArray!=null){
                            analysisData(jsonArray);
                        }else{
                            no_lab_layout.setVisibility(View.VISIBLE);
                            no_lab.setText(res.getString(R.string.no_attend_go_to_attend));
                            if(listAdapter!=null) {
                                listAdapter.clearData();
                            }
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryConcernActivity.this, getString(R.string.network_failed));
                    if (e != null) HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }
    /**
     * 用户获取关注列表(别人的)
     */
    private void listOtherAttentionUser(){
        // Same flow as listAttentionUser, but it requests the list of the user held in the userid
        // field, sent as "id".
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
            GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(getBuilder);
            getBuilder.tag(this);
            getBuilder.addParams("id", userid);
            getBuilder.addParams("method", "listOtherAttentionUser");
            getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
            getBuilder.build().execute(new StringCallback() {

                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    if (swipeRefreshLayout == null) {
                        return;
                    }
                    try {
                        swipeRefreshLayout.setLoading(false);
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    String errorString = "";
                    JSONObject json = ApiUtil.getJSON(DiscoveryConcernActivity.this, response);
                    if (TextUtils.isEmpty(errorString)==false&&errorString.contains("500")) {
                        HLog.i(TAG, "listDiscover/setRequestURI", errorString);
                        no_lab_layout.setVisibility(View.VISIBLE);
                        no_lab.setText(errorString);
                    }
                    // Reply handling is identical to listAttentionUser: null keeps the old rows, a
                    // missing array empties the list.
                    if (json != null) {
                        JSONArray jsonArray = json.optJSONArray("appUserInfoResults");
                        if(jsonArray!=null){
                            analysisData(jsonArray);
                        }else{
                            no_lab_layout.setVisibility(View.VISIBLE);
                            no_lab.setText(res.getString(R.string.no_attend_go_to_attend));
                            if(listAdapter!=null) {
                                listAdapter.clearData();
                            }
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryConcernActivity.this, getString(R.string.network_failed));
                    if (e != null) HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * Rebuilds the adapter's contents from the array. A null array and a zero-length array both
     * show the empty message and clear the rows; otherwise the message is hidden and a new list of
     * maps replaces the old one.
     */
    private void analysisData(JSONArray jsonArray){
        if(jsonArray==null){
            no_lab_layout.setVisibility(View.VISIBLE);
            no_lab.setText(res.getString(R.string.no_attend_go_to_attend));
            if(listAdapter!=null) {
                listAdapter.clearData();
            }
            return;
        }
        int size=jsonArray.length();
        if(size==0){
            no_lab_layout.setVisibility(View.VISIBLE);
            no_lab.setText(res.getString(R.string.no_attend_go_to_attend));
            if(listAdapter!=null) {
                listAdapter.clearData();
            }
        }else{
            no_lab_layout.setVisibility(View.GONE);
            if(listAdapter!=null) {
                ArrayList<HashMap> list=new ArrayList();
                for(int i=0;i<size;i++){
                    // optString returns "" for missing keys, so each map always holds four
                    // non-null strings. Example: {"id":7,"isFollower":true} becomes id "7",
                    // nickName "", userImg "", isFollower "true".
                    JSONObject jsonObject= (JSONObject) jsonArray.opt(i);
                    HashMap map=new HashMap();
                    map.put("id", jsonObject.optString("id"));
                    map.put("nickName", jsonObject.optString("nickName"));
                    map.put("userImg", jsonObject.optString("userImg"));
                    map.put("isFollower", jsonObject.optString("isFollower"));
                    list.add(map);
                }
                try{
                    // Hands over the freshly built list, which also triggers the redraw.
                    listAdapter.setList(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if(fromMine){
            listAttentionUser();
        }else{
            listOtherAttentionUser();
        }
    }


    /**
     * Adapter whose backing list is replaced wholesale by setList and read by the item click
     * handler through getList; the follow button changes row maps in place, so a redraw shows the
     * toggled state.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<HashMap>();//返回列表数据

        /**
         * Calls notify only when there were rows to remove, so clearing an already empty list does
         * not redraw.
         */
        public void clearData(){
            if(list!=null &&list.size()>0){
                list.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Keeps the caller's list itself rather than a copy; analysisData builds a fresh list for
         * each call.
         */
        public void setList(ArrayList<HashMap> dataList){
            list=dataList;
            notifyDataSetChanged();
        }
        public ArrayList<HashMap> getList(){
            return  list;
        }
        /**
         * A null list counts as zero rows.
         */
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        /**
         * Returns null for a position at or past the end, and getView then leaves the row's old
         * contents as they were.
         */
        public HashMap getItem(int position) {
            HashMap data = null;
            if (list != null && list.size() > position) {
                data =list.get(position);
            }
            return data;
        }

        /**
         * The row position doubles as its id.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflating against the parent without attaching lets the row take the list's
                // layout parameters while ListView adds it itself.
                convertView = LayoutInflater.from(DiscoveryConcernActivity.this).inflate(R.layout.item_discovery_fans_list, parent, false);

                holder.head_icon = (ImageView) convertView.findViewById(R.id.head_icon);

                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.concern_text = (TextView) convertView.findViewById(R.id.concern_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final HashMap data = getItem(position);
            if (data != null) {
                if (data.get("userImg") != null) {
                    String userImg = data.get("userImg").toString();
                    try{
                        // Loads the avatar into the circle view with a default image on error,
                        // caching both source and transformed results on disk.
                        glideRequest.load(userImg)
                                .dontAnimate()
                                .diskCacheStrategy( DiskCacheStrategy.ALL)
                                .error(R.mipmap.user_default)
                                .transform(new GlideCircleTransform(DiscoveryConcernActivity.this))
                                .into(holder.head_icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (data.get("nickName") != null) {
                    String nickName = data.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                try {
                    //是否已关注(用户id)
                    if (data.get("isFollower") != null) {
                        // parseBoolean is true only for "true" in any letter case; "", "1" or
                        // "yes" all give false, so an unknown value shows the not-following style.
                        final boolean isFollower = Boolean.parseBoolean(data.get("isFollower").toString());
                        // Always a String here because analysisData filled every key with
                        // optString.
                        final String id=data.get("id").toString();
                        if(isFollower){
                            holder.concern_text.setText(res.getString(R.string.concerned));
                            holder.concern_text.setTextColor(res.getColor(R.color.white));
                            holder.concern_text.setBackgroundResource(R.drawable.concerned_btn_shape);
                        }else{
                            holder.concern_text.setText(res.getString(R.string.add_concern));
                            holder.concern_text.setTextColor(res.getColor(R.color.gray_3));
                            holder.concern_text.setBackgroundResource(R.drawable.concern_btn_shape);
                        }
                        // A new listener is set on each bind, replacing the one from the view's
                        // previous position, so a recycled view always acts on the map it now
                        // shows.
                        holder.concern_text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    TextView concern_text= (TextView) v;
                                    // current state is kept in the row data so repeated taps toggle
                                    boolean following = Boolean.parseBoolean(String.valueOf(data.get("isFollower")));
                                    // Example: with "true" stored, a tap calls
                                    // removeAttentionUser, stores "false" and shows the add style;
                                    // the next tap reads "false", calls addAttentionUser and
                                    // stores "true". The button changes before the server replies.
                                    if(following){
                                        removeAttentionUser(id);
                                        data.put("isFollower", "false");
                                        concern_text.setText(res.getString(R.string.add_concern));
                                        concern_text.setTextColor(res.getColor(R.color.gray_3));
                                        concern_text.setBackgroundResource(R.drawable.concern_btn_shape);
                                    }else{
                                        addAttentionUser(id);
                                        data.put("isFollower", "true");
                                        concern_text.setText(res.getString(R.string.concerned));
                                        concern_text.setTextColor(res.getColor(R.color.white));
                                        concern_text.setBackgroundResource(R.drawable.concerned_btn_shape);
                                    }
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        public class ViewHolder {
            /**
             * Views found once per inflated row and kept in the row's tag for reuse.
             */
            public ImageView  head_icon ;

            public TextView nickname,concern_text;
        }
    }
}
