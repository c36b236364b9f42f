/*
 * Shows a list of fan users, either of the signed-in user or of another user, and lets each row
 * follow or unfollow that person. onCreate reads the fromMine and id extras, builds the views in
 * initView and starts a load, and onResume and pull-to-refresh reload from page 1. listFollower or
 * listOtherFollower sends a GET with the session token. A non-null JSON reply passes its
 * appUserInfoResults array to analysisData, which builds row maps on a worker thread and hands the
 * merged list to ListAdapter on the UI thread. Tapping a row opens DiscoveryPersonalActivity, and
 * tapping its button calls addAttentionUser or removeAttentionUser.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.content.res.Resources;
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
 * 粉丝列表
 */
public class DiscoveryFansListActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag for every HLog call here, taken at runtime from the simple class name.
     */
    private final String TAG = getClass().getSimpleName();

    private ListView listview;
    private LinearLayout no_lab_layout;
    private TextView no_lab;

    /**
     * Created with the activity and attached to listview in initView. analysisData and the row
     * click handler both read its rows through getList, so they see the list the adapter currently
     * draws.
     */
    private ListAdapter listAdapter = new ListAdapter();
    private Resources res;

    /**
     * Glide.with(this) binds image loads to this activity's lifecycle, so row avatar requests are
     * paused and cleared along with it.
     */
    private RequestManager glideRequest;
    /**
     * Sent as the page parameter. When it is 1, the spinner is shown up front, old rows are
     * dropped in analysisData, and an empty reply shows the no-fans message. onRefresh resets it
     * to 1.
     */
    private int page = 1;

    /**
     * Set from the fromMine extra. When true, the signed-in user's fans are loaded with
     * listFollower; when false, listOtherFollower loads the fans of userid.
     */
    private boolean fromMine = false;
    /**
     * Value of the id extra, sent only by listOtherFollower as its id parameter.
     */
    private String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        glideRequest = Glide.with(this);

        fromMine = getIntent().getBooleanExtra("fromMine", false);
        userid = getIntent().getStringExtra("id");

        // requestWindowFeature has to be called before setContentView; Android throws if a window
        // feature is requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.activity_discovery_fans_list);

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        try {
            title.setText(getIntent().getStringExtra("title"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One RefreshLayout serves both pull-down refresh through onRefresh and a loading state
        // that the request callbacks clear with setLoading(false).
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        //设置刷新时动画的颜色
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        no_lab = (TextView) findViewById(R.id.no_lab);
        no_lab_layout = (LinearLayout) findViewById(R.id.no_lab_layout);
        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(listAdapter);
        // Looks up the tapped row by position in the adapter's live list and opens the profile
        // screen with that row's id. A row without an id does nothing, and any exception, such as
        // a position past the list end, is only printed.
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listAdapter != null) {
                    try {
                        ArrayList<HashMap> list = listAdapter.getList();
                        HashMap map = list.get(position);
                        if (map.get("id") != null) {
                            String userid = map.get("id").toString();
                            Intent intent = new Intent(DiscoveryFansListActivity.this, DiscoveryPersonalActivity.class);
                            intent.putExtra("id", userid);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        listview.setOnItemClickListener(itemListener);

        // Starts the first load. onResume runs right after onCreate and calls onRefresh, which
        // sends the same request again with page reset to 1.
        if (fromMine) {
            listFollower();
        } else {
            listOtherFollower();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sends addAttentionUser for userID with the session token. Without a session or token it only
     * shows the login_invalid toast. The reply only passes through ApiUtil.getJSON, and a failure
     * only shows the network toast. Either way, the button look already switched by the row's
     * click handler is left as it is.
     */
    private void addAttentionUser(String userID) {
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("id", userID);
            builder.addParams("method", "addAttentionUser");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().encodedPath());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    ApiUtil.getJSON(DiscoveryFansListActivity.this, response);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryFansListActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * Mirror of addAttentionUser with method removeAttentionUser. It has the same session check,
     * and the result does not change the row's button or data either.
     */
    private void removeAttentionUser(String userID) {
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("id", userID);
            builder.addParams("method", "removeAttentionUser");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().encodedPath());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    ApiUtil.getJSON(DiscoveryFansListActivity.this, response);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryFansListActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * Loads the signed-in user's fans for the current page. No user id is sent; the server side
     * identifies the user by msgToken. Without a session or token it only shows the login_invalid
     * toast.
     */
    private void listFollower() {
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {

            if (1 == page) {
                // measure(0, 0) gives the layout a size before setRefreshing(true), so the spinner
                // can show even when this runs from onCreate before the first layout pass.
                swipeRefreshLayout.measure(0, 0);
                swipeRefreshLayout.setRefreshing(true);
            }
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("page", String.valueOf(page));
            builder.addParams("method", "listFollower");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().encodedPath());
                }

                @Override
                public void onAfter(int id) {
                    // Runs after the reply or error has been handled and stops both the load-more
                    // and the pull-down indicators. It checks for null first because the callback
                    // may arrive late.
                    super.onAfter(id);
                    if (swipeRefreshLayout != null) {
                        try {
                            swipeRefreshLayout.setLoading(false);
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    String error = "";
                    // ApiUtil.getJSON decides whether the reply carries usable data. A null result
                    // is treated as having no fans: the message is shown and the adapter's rows
                    // are cleared in place.
                    JSONObject obj = ApiUtil.getJSON(DiscoveryFansListActivity.this, response);
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {
                        HLog.i(TAG, "listFollower/setRequestURI", error);
                        if (1 == page) {
                            no_lab_layout.setVisibility(View.VISIBLE);
                            no_lab.setText(error);
                        }
                    } else if (obj == null) {
                        no_lab_layout.setVisibility(View.VISIBLE);
                        no_lab.setText(res.getString(R.string.no_fans));
                        if (listAdapter != null) {
                            listAdapter.clearData();
                        }
                    } else {
                        no_lab_layout.setVisibility(View.GONE);
                        // optJSONArray returns null when the key is missing or is not an array.
                        // analysisData then does nothing, so the rows already shown stay.
                        JSONArray jsonArr = obj.optJSONArray("appUserInfoResults");
                        analysisData(jsonArr);
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryFansListActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * Same flow as listFollower, but for the user in userid, which is sent as the id parameter.
     * The reply is handled identically.
     */
    private void listOtherFollower() {
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {

            if (1 == page) {
                swipeRefreshLayout.setRefreshing(true);
            }
            // These two calls sit outside the page check, so the spinner is shown for every page
            // here, not only for page 1.
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("id", userid);
            builder.addParams("page", String.valueOf(page));
            builder.addParams("method", "listOtherFollower");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {

                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().encodedPath());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    if (swipeRefreshLayout != null) {
                        try {
                            swipeRefreshLayout.setLoading(false);
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    String error = "";
                    JSONObject obj = ApiUtil.getJSON(DiscoveryFansListActivity.this, response);
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {
                        HLog.i(TAG, "listFollower/setRequestURI", error);
                        if (1 == page) {
                            no_lab_layout.setVisibility(View.VISIBLE);
                            no_lab.setText(error);
                        }
                    } else if (obj == null) {
                        no_lab_layout.setVisibility(View.VISIBLE);
                        no_lab.setText(res.getString(R.string.no_fans));
                        if (listAdapter != null) {
                            listAdapter.clearData();
                        }
                    } else {
                        no_lab_layout.setVisibility(View.GONE);
                        JSONArray jsonArr = obj.optJSONArray("appUserInfoResults");
                        analysisData(jsonArr);
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryFansListActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }

            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * Turns the reply array into row maps and merges them into a copy of the adapter's rows. It
     * does nothing for a null array. The work runs on a new thread, and every view or list change
     * is posted back to the UI thread.
     */
    private void analysisData(final JSONArray jsonArr) {
        if (jsonArr != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    final int jsonArrLength = jsonArr.length();
                    // An empty first page shows the no-fans message, clears the adapter and
                    // returns before setList. An empty later page falls through and just reposts
                    // the unchanged copy.
                    if (1 == page) {
                        if (jsonArrLength == 0) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    no_lab_layout.setVisibility(View.VISIBLE);
                                    no_lab.setText(res.getString(R.string.no_fans));
                                    if (listAdapter != null) {
                                        listAdapter.clearData();
                                    }
                                }
                            });
                            return;
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    no_lab_layout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    if (listAdapter != null) {
                        // A copy of the adapter's rows: rows added to it are not drawn until
                        // setList hands it over and calls notifyDataSetChanged.
                        final ArrayList<HashMap> list = new ArrayList<HashMap>(listAdapter.getList());
                        // On page 1 the copy starts empty, so the reply replaces the old rows
                        // instead of being added to them.
                        if (page == 1) {
                            list.clear();
                        }

                        for (int i = 0; i < jsonArrLength; i++) {
                            // The cast assumes every element of appUserInfoResults is a JSON
                            // object.
                            JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
                            final HashMap<String, Object> map = new HashMap<>();

                            // optString returns "" for a missing key, so every map holds non-null
                            // strings. That keeps the toString calls in the merge and in getView
                            // from meeting null.
                            final String id = jsonObject.optString("id");
                            map.put("id", id);
                            map.put("msgToken", jsonObject.optString("msgToken"));
                            map.put("nickName", jsonObject.optString("nickName"));
                            map.put("userImg", jsonObject.optString("userImg"));
                            map.put("isFollower", jsonObject.optString("isFollower"));
                            map.put("userSignature", jsonObject.optString("userSignature"));

                            // Each merge runs on the UI thread in the order it was posted. A row
                            // whose non-empty id is already present replaces that entry in place;
                            // otherwise the row is appended. Example: list ids [a, b] and reply
                            // [b, c] give [a, b(new), c]. A row with an empty id never matches, so
                            // it is always appended.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int size = list.size();
                                    boolean hasMap = false;
                                    for (int i = 0; i < size; i++) {
                                        String id_ = list.get(i).get("id").toString();
                                        if (!TextUtils.isEmpty(id_) && !TextUtils.isEmpty(id)) {
                                            if (id.equals(id_)) {
                                                list.set(i, map);
                                                hasMap = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!hasMap) {
                                        list.add(map);
                                    }
                                }
                            });
                        }
                        // Posted from the same worker thread after all the merge runnables, so it
                        // runs after them and hands the finished copy to the adapter in one step.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listAdapter.setList(list);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Holds one HashMap per row and draws each row with an avatar, a nickname and a follow button.
     */
    private class ListAdapter extends BaseAdapter {

        private ArrayList<HashMap> list = new ArrayList<HashMap>();

        /**
         * Empties the current list in place and redraws, but only when there were rows.
         */
        public void clearData() {
            if (list != null && list.size() > 0) {
                list.clear();
                this.notifyDataSetChanged();
            }
        }

        /**
         * Keeps the caller's list object itself, so analysisData's copy becomes the live list that
         * later getList calls return.
         */
        public void setList(ArrayList<HashMap> dataList) {
            this.list = dataList;
            this.notifyDataSetChanged();
        }

        public ArrayList<HashMap> getList() {
            return list;
        }

        @Override
        public int getCount() {
            // Returns 0 when there is no list.
            return list != null ? list.size() : 0;
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            if (list != null) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when rows are merged or cleared.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view is inflated only when there is no recycled view. Its child views are
            // stored in a ViewHolder on the tag, so reuse skips findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryFansListActivity.this).inflate(R.layout.item_discovery_fans_list, parent, false);

                holder.head_icon = (ImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.concern_text = (TextView) convertView.findViewById(R.id.concern_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap map = getItem(position);
            if (map != null) {
                if (map.get("userImg") != null) {
                    String userImg = map.get("userImg").toString();
                    try {
                        // Loads the avatar as a circle and caches it on disk, falling back to
                        // user_default when the load fails. Any exception from building the
                        // request is only printed.
                        glideRequest.load(userImg).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.user_default).transform(new GlideCircleTransform(DiscoveryFansListActivity.this)).into(holder.head_icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (map.get("nickName") != null) {
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                try {
                    if (map.get("isFollower") != null) {
                        // Boolean.parseBoolean treats only "true" (any case) as true. An empty or
                        // other value shows the unfollowed style.
                        final boolean isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
                        final String id = map.get("id").toString();

                        if (isFollower) {
                            holder.concern_text.setText(res.getString(R.string.concerned));
                            holder.concern_text.setTextColor(res.getColor(R.color.white));
                            holder.concern_text.setBackgroundResource(R.drawable.concerned_btn_shape);
                        } else {
                            holder.concern_text.setText(res.getString(R.string.concern));
                            holder.concern_text.setTextColor(res.getColor(R.color.gray_3));
                            holder.concern_text.setBackgroundResource(R.drawable.concern_btn_shape);
                        }
                        // The button's look is switched as soon as it is tapped, without waiting
                        // for the server's reply. The add or remove request goes out with the id
                        // bound when this row was drawn; the row data keeps the current state.
                        holder.concern_text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    TextView concern_text = (TextView) v;
                                    // Reads isFollower from the row map at tap time, not the value
                                    // captured when the row was drawn, so repeated taps alternate.
                                    // "true" sends a remove and stores "false"; the next tap sends
                                    // an add and stores "true".
                                    if (Boolean.parseBoolean(String.valueOf(map.get("isFollower")))) {
                                        removeAttentionUser(id);
                                        map.put("isFollower", "false");
                                        concern_text.setText(res.getString(R.string.concern));
                                        concern_text.setTextColor(res.getColor(R.color.gray_3));
                                        concern_text.setBackgroundResource(R.drawable.concern_btn_shape);

                                    } else {
                                        addAttentionUser(id);
                                        map.put("isFollower", "true");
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

        /**
         * Caches one row's child views so a recycled view can be refilled without looking them up
         * again.
         */
        public class ViewHolder {
            public ImageView head_icon;
            public TextView nickname;
            public TextView concern_text;
        }
    }

    /**
     * Assigned in initView before any request starts. The request callbacks still check it for
     * null before use.
     */
    private RefreshLayout swipeRefreshLayout;

    /**
     * Called by pull-down refresh and by onResume. It restarts from page 1 with whichever endpoint
     * fromMine selected.
     */
    @Override
    public void onRefresh() {
        page = 1;
        if (fromMine) {
            listFollower();
        } else {
            listOtherFollower();
        }
    }

    String msgToken;
    boolean outTime;

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
