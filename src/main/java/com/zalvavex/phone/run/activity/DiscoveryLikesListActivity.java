/*
 * Shows the users who praised one piece of content as a paged list with pull-to-refresh and
 * load-more; the content is named by the intent extra contentId. onRefresh resets page to 1 and
 * onLoad advances it, and both call listOtherPraiseDiscoverUser. Its response goes to
 * analysisData, which builds row maps on a worker thread, merges them on the UI thread and hands
 * the result to ListAdapter. The page field is the shared state: analysisData reads it to choose
 * between replacing and extending the rows, and a failed or unauthenticated load-more steps it
 * back. Tapping a row opens that user's profile, and the follow button in each row calls
 * addAttentionUser or removeAttentionUser.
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
 * 赞我的人
 */
public class DiscoveryLikesListActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    /**
     * Log tag taken from the runtime simple class name; every request callback below logs under
     * it.
     */
    private final String TAG = getClass().getSimpleName();
    private ListView listview;
    /**
     * Assigned only here, so the null checks on listAdapter elsewhere always pass.
     */
    private ListAdapter listAdapter = new ListAdapter();
    private Resources res;
    /**
     * Glide.with(activity) ties the avatar loads in getView to this activity's lifecycle.
     */
    private RequestManager glideRequest;
    private RefreshLayout swipeRefreshLayout;
    private TextView no_lab;
    private LinearLayout no_lab_layout;
    /**
     * 1-based number of the page most recently requested. onRefresh sets it to 1, onLoad adds one,
     * and failed or unauthenticated load-mores subtract one again. It never goes below 1.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        glideRequest = Glide.with(DiscoveryLikesListActivity.this);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_discovery_fans_list);
        ImageView button_back = (ImageView) this.findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        // initView ends by requesting page 1, and onResume then calls onRefresh, so the first
        // showing issues two page-1 requests.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //实例化内部控件
    private void initView() {
        // The same RefreshLayout drives both pull-to-refresh (onRefresh) and load-more at the list
        // bottom (onLoad).
        swipeRefreshLayout = (RefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);

        no_lab = (TextView) findViewById(R.id.no_lab);
        no_lab_layout = (LinearLayout) findViewById(R.id.no_lab_layout);

        TextView title = (TextView) findViewById(R.id.title);
        try {
            // A caller may pass its own heading in the extra title; a null or empty value falls
            // back to the who_likes string.
            String titleStr = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(titleStr))
                title.setText(res.getString(R.string.who_likes));
            else
                title.setText(titleStr);
        } catch (Resources.NotFoundException e) {
            title.setText(res.getString(R.string.who_likes));
            e.printStackTrace();
        }
        listview = (ListView) this.findViewById(R.id.listview);
        listview.setAdapter(this.listAdapter);
        AdapterView.OnItemClickListener item_listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listAdapter != null) {
                    try {
                        ArrayList<HashMap> list = listAdapter.getList();
                        HashMap map = list.get(position);
                        // analysisData stores userid with optString, which yields an empty string
                        // when the field is absent. This check therefore passes for every row it
                        // built.
                        if (map.get("userid") != null) {
                            String userid = map.get("userid").toString();

                            Intent intent = new Intent(DiscoveryLikesListActivity.this, DiscoveryPersonalActivity.class);
                            // DiscoveryPersonalActivity receives the user id under the key id.
                            intent.putExtra("id", userid);//用户id
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        listview.setOnItemClickListener(item_listener);
        listOtherPraiseDiscoverUser();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and it closes the screen.
        switch (v.getId()) {
            case R.id.button_back:
                this.finish();
                break;
        }
    }

    /**
     * 添加关注
     *
     * @param userID 用户ID
     */
    private void addAttentionUser(String userID) {
        // Without a session or its token the request is never sent; the user only gets the
        // login_invalid toast.
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {

            // Every call goes to the same Urls.address, and the method parameter selects the
            // server operation.
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);

            builder.tag(this);
            builder.addParams("id", userID);
            builder.addParams("method", "addAttentionUser");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            // The result of ApiUtil.getJSON is not used. The row's button and isAttention value
            // were already flipped by the tap handler before this request was sent.
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    ApiUtil.getJSON(DiscoveryLikesListActivity.this, response);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // Network failures only produce a toast and a log line. The row state set by
                    // the tap is left as it is.
                    HLog.toastShort(DiscoveryLikesListActivity.this, getString(R.string.network_failed));
                    if (e != null)
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * 取消关注
     *
     * @param userID 用户ID
     */
    private void removeAttentionUser(String userID) {
        // Same request shape as addAttentionUser; only the method parameter differs.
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
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    ApiUtil.getJSON(DiscoveryLikesListActivity.this, response);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryLikesListActivity.this, getString(R.string.network_failed));
                    if (e != null)
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            });
        } else {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * Fetches one page of praises for the contentId extra, using the current value of page, and
     * passes the praises array to analysisData.
     */
    private void listOtherPraiseDiscoverUser() {
        if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
            String contentId = getIntent().getStringExtra("contentId");
            // With no contentId nothing is requested, no spinner starts and page is not stepped
            // back.
            if (!TextUtils.isEmpty(contentId)) {
                if (1 == page) {
                    // The layout is measured first because this can run from onCreate and
                    // onResume, before the first layout pass has sized the spinner.
                    swipeRefreshLayout.measure(0, 0);
                    swipeRefreshLayout.setRefreshing(true);
                }

                GetBuilder builder = OkHttpUtils.get(Urls.address);
                Urls.setBaseParams(builder);

                builder.tag(this);
                builder.addParams("contentId", contentId);
                // The server is asked for the page in the field at send time. onLoad and onRefresh
                // set it just before calling here.
                builder.addParams("page", String.valueOf(page));
                builder.addParams("method", "listOtherPraiseDiscoverUser");
                builder.addParams("msgToken", UserSession.getSession().getHkToken());
                builder.build().execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
                    }

                    @Override
                    public void onAfter(int id) {
                        // onAfter runs after either onResponse or onError, so both spinners stop
                        // whatever the outcome.
                        super.onAfter(id);

                        if (null != swipeRefreshLayout) {
                            // Each stop sits in its own try, so a failure in one still lets the
                            // other run.
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                swipeRefreshLayout.setLoading(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                        JSONObject result = ApiUtil.getJSON(DiscoveryLikesListActivity.this, response);
                        // A null result from ApiUtil.getJSON shows the no_praise label and empties
                        // the list, on any page, including a load-more.
                        if (result == null) {
                            no_lab_layout.setVisibility(View.VISIBLE);
                            no_lab.setText(res.getString(R.string.no_praise));
                            if (listAdapter != null)
                                listAdapter.clearData();
                        } else {
                            JSONArray praises = result.optJSONArray("praises");
                            // A response without a praises array leaves the current rows
                            // untouched.
                            if (praises != null) {
                                analysisData(praises);
                                if (1 == page)
                                    no_lab_layout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        HLog.toastShort(DiscoveryLikesListActivity.this, getString(R.string.network_failed));
                        if (e != null)
                            HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                        // a failed load-more asks for the same page next time
                        if (1 < page)
                            page--;
                    }
                });
            }
        } else {
            // The unauthenticated path also rolls back a load-more's page increment, as onError
            // does.
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            if (1 < page)
                page--;
        }
    }

    /**
     * Turns one page of praise objects into row maps and merges them into the adapter. Page 1
     * replaces all rows; later pages update rows with matching ids or append new ones.
     */
    private void analysisData(final JSONArray jsonArr) {
        if (jsonArr != null) {
            final int jsonArrLen = jsonArr.length();
            // An empty first page shows the empty label and returns. An empty later page still
            // starts the worker thread but adds nothing.
            if (1 == page) {
                if (jsonArrLen == 0) {
                    no_lab_layout.setVisibility(View.VISIBLE);
                    no_lab.setText(res.getString(R.string.no_praise));
                    if (listAdapter != null)
                        listAdapter.clearData();
                    return;
                } else
                    no_lab_layout.setVisibility(View.GONE);
            }
            // Parsing runs off the UI thread. All changes to the copied list and to the adapter
            // are posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        // A copy of the adapter's rows: the ListView sees the merges below only
                        // when setList hands it over on the UI thread.
                        final ArrayList<HashMap> list = new ArrayList<HashMap>(listAdapter.getList());
                        // Page 1 starts from an empty copy, so a refresh drops rows the server no
                        // longer returns.
                        if (1 == page)
                            list.clear();
                        for (int i = 0; i < jsonArrLen; i++) {
                            final HashMap<String, Object> map = new HashMap<String, Object>();
                            JSONObject jsonObject = (JSONObject) jsonArr.opt(i);

                            JSONObject article = jsonObject.optJSONObject("article");
                            JSONObject appUserInfoResult = jsonObject.optJSONObject("appUserInfoResult");
                            // A praise without its article or its user has no row to show.
                            if (article == null || appUserInfoResult == null) continue;

                            JSONArray contentPictures = article.optJSONArray("contentPictures");
                            // Only the first picture's imgPath is kept. Rows whose article has no
                            // pictures get no imgPath key.
                            if (contentPictures != null && contentPictures.length() > 0) {
                                JSONObject firstPicture = (JSONObject) contentPictures.opt(0);
                                String imgPath = firstPicture.optString("imgPath");
                                map.put("imgPath", imgPath);
                            }

                            // The praise record's id, not the user's, is the key used to merge
                            // rows across pages.
                            final String id = jsonObject.optString("id");
                            map.put("id", id);
                            map.put("createDate", article.optString("createDate"));
                            map.put("nickName", appUserInfoResult.optString("nickName"));
                            map.put("userImg", appUserInfoResult.optString("userImg"));

                            // userid comes from the nested user object and drives both the profile
                            // tap and the follow requests. isAttention is read from the praise
                            // object itself.
                            map.put("msgToken", appUserInfoResult.optString("msgToken"));
                            map.put("userid", appUserInfoResult.optString("id"));
                            map.put("isAttention", jsonObject.optString("isAttention"));

                            // Posts from one thread run on the UI thread in posting order, so
                            // every merge lands before the setList posted after the loop.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: the rows hold ids a and b, and page 2 returns b and
                                    // c. Row b is replaced in place and c is appended, giving a,
                                    // b, c. A row whose id is empty never matches and is always
                                    // appended.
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

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The merged copy becomes the adapter's list, and the ListView
                                    // redraws once here rather than once per merge.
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

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads from page 1. Follow states changed elsewhere show up
        // here, and the list is cut back to the first page.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLoad() {
        // The page is advanced before the request, and the request's error and session paths
        // subtract one on failure.
        page++;
        listOtherPraiseDiscoverUser();
    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes analysisData replace the rows instead of extending them.
        page = 1;
        listOtherPraiseDiscoverUser();
    }

    /**
     * Holds the row maps built by analysisData, keyed by imgPath, id, createDate, nickName,
     * userImg, msgToken, userid and isAttention. It binds them to item_discovery_fans_list rows.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<HashMap>();

        public void clearData() {
            // An already empty list is left alone, so no redraw is triggered.
            if (list != null && list.size() > 0) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        public void setList(ArrayList<HashMap> dataList) {
            // The given list is stored as is, so later changes by the caller show up on the next
            // redraw.
            this.list = dataList;
            notifyDataSetChanged();
        }

        public ArrayList<HashMap> getList() {
            // Returns the live list, not a copy. analysisData copies it before editing.
            return list;
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            if (list != null)
                map = list.get(position);
            return map;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are reused: a recycled row brings its ViewHolder through the view tag, so
            // findViewById runs only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryLikesListActivity.this).inflate(R.layout.item_discovery_fans_list, parent, false);

                holder.head_icon = (ImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.concern_text_view = convertView.findViewById(R.id.concern_text_view);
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
                        // Avatars are cropped to a circle and cached on disk. A failed load shows
                        // user_default.
                        glideRequest
                                .load(userImg)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.user_default)
                                .transform(new GlideCircleTransform(DiscoveryLikesListActivity.this))
                                .into(holder.head_icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (map.get("nickName") != null) {
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if (map.get("isAttention") != null) {
                    // Boolean.parseBoolean is true only for the text true in any letter case. An
                    // empty or other value shows the add_concern style.
                    boolean isAttention = Boolean.parseBoolean(map.get("isAttention").toString());
                    if (isAttention) {
                        holder.concern_text.setText(res.getString(R.string.concerned));
                        holder.concern_text.setTextColor(res.getColor(R.color.white));
                        holder.concern_text.setBackgroundResource(R.drawable.concerned_btn_shape);
                    } else {
                        holder.concern_text.setText(res.getString(R.string.add_concern));
                        holder.concern_text.setTextColor(res.getColor(R.color.gray_3));
                        holder.concern_text.setBackgroundResource(R.drawable.concern_btn_shape);
                    }
                    // The button is wired only when the row has a userid. A recycled row without
                    // one keeps its previous listener.
                    if (map.get("userid") != null) {
                        String id = map.get("userid").toString();
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The holder is read from the button's tag, set just below, so the
                                // handler updates the row the button currently belongs to.
                                ViewHolder holder = (ViewHolder) v.getTag();
                                // The row data keeps the current state, so taps toggle.
                                if (Boolean.parseBoolean(String.valueOf(map.get("isAttention")))) {
                                    removeAttentionUser(id);
                                    map.put("isAttention", "false");

                                    holder.concern_text.setText(res.getString(R.string.add_concern));
                                    holder.concern_text.setTextColor(res.getColor(R.color.gray_3));
                                    holder.concern_text.setBackgroundResource(R.drawable.concern_btn_shape);
                                } else {
                                    addAttentionUser(id);
                                    map.put("isAttention", "true");

                                    holder.concern_text.setText(res.getString(R.string.concerned));
                                    holder.concern_text.setTextColor(res.getColor(R.color.white));
                                    holder.concern_text.setBackgroundResource(R.drawable.concerned_btn_shape);
                                }
                            }
                        };
                        // The tag carries the holder to the click handler. The handler and the tag
                        // are replaced every time the row is bound.
                        holder.concern_text_view.setTag(holder);
                        holder.concern_text_view.setOnClickListener(listener);
                    }
                }
            }
            return convertView;
        }

        /**
         * Caches a row's child views so rebinding a recycled row skips view lookups.
         */
        public class ViewHolder {
            public ImageView head_icon;
            public TextView nickname;
            public View concern_text_view;
            public TextView concern_text;
        }
    }

}
