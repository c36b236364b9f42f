/*
 * Shows a paged list of praise notifications fetched from the server, and opens the praising
 * user's personal page when a row is tapped. A pull to refresh or any return to the activity
 * resets page to 1, and a load-more raises it by one. Either way listPraiseDiscoverUser sends a
 * GET for that page with the session token. Its "praises" array is parsed on a worker thread into
 * HashMap rows, which are merged on the UI thread into a copy of the adapter's list and then
 * handed to ListAdapter. The page field is shared by the refresh, load, network callback and
 * worker thread code, and decides whether a response replaces the list or extends it.
 */
package com.zalvavex.phone.run.activity;

import android.annotation.SuppressLint;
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
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.GlideCircleTransform;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lint suppression covers the SimpleDateFormat built without a locale in getView, which
 * formats times in the device's default locale.
 */
@SuppressLint("SimpleDateFormat")
public class DiscoveryNotiLikesListActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    /**
     * Log tag taken from the runtime class's simple name, used by every HLog call here.
     */
    private final String TAG = getClass().getSimpleName();
    private RefreshLayout swipeRefreshLayout;
    private LinearLayout no_lab_layout;
    private TextView no_lab;
    private ListView listview;
    /**
     * Created with the activity, so it already exists when initView attaches it to the ListView.
     */
    private ListAdapter listAdapter = new ListAdapter();
    /**
     * One-based number of the last requested page. Page 1 makes a response replace the list, and a
     * higher page makes it extend the list. onRefresh resets it, onLoad raises it, and a load-more
     * that fails lowers it again.
     */
    private int page = 1;
    private Resources res;
    /**
     * Bound to this activity through Glide.with(this) and shared by every row's image loads.
     */
    private RequestManager glideRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        glideRequest = Glide.with(this);
        // requestWindowFeature must run before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
        setContentView(R.layout.activity_discovery_fans_list);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        // Must follow setContentView, because initView looks up views in the inflated layout.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
        // A pull gesture calls onRefresh and reaching the list's end calls onLoad, both on this
        // activity.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);
        no_lab = (TextView) findViewById(R.id.no_lab);
        no_lab_layout = (LinearLayout) findViewById(R.id.no_lab_layout);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(res.getString(R.string.my_praise));

        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(listAdapter);
        // Resolves the tapped row from the adapter's current list by position. Any exception, such
        // as a stale position, is printed and the tap is ignored.
        AdapterView.OnItemClickListener item_listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listAdapter != null) {
                    try {
                        ArrayList<HashMap> list = listAdapter.getList();
                        HashMap map = list.get(position);
                        // Rows built by analysisData always carry "userid", because optString
                        // yields an empty string for a missing key.
                        if (map.get("userid") != null) {
                            String userid = map.get("userid").toString();
                            Intent intent = new Intent(DiscoveryNotiLikesListActivity.this, DiscoveryPersonalActivity.class);
                            // The target activity receives the user's id under the extra key "id".
                            intent.putExtra("id", userid);
                            startActivity(intent);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        listview.setOnItemClickListener(item_listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
        }
    }


    /**
     * Sends the request for the current page. Progress indicators, the page rollback and parsing
     * are handled by the callbacks below.
     */
    private void listPraiseDiscoverUser() {
        // Without a session token the request is not sent, and a load-more gives its page back.
        if (null == UserSession.getSession() || null == UserSession.getSession().getHkToken()) {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            if (1 < page) {
                page--;
            }
            return;
        }
        // Only a first-page load shows the refresh spinner, because load-more has its own
        // indicator that onAfter clears. The measure call sizes the layout before
        // setRefreshing(true), since this can run from onResume before the first layout pass.
        if (1 == page) {
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
        }

        // Builds a GET on Urls.address with the shared base parameters from Urls.setBaseParams and
        // tags the call with this activity.
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        // The server method name, the page as a decimal string, and the session token form the
        // query.
        builder.addParams("method", "listPraiseDiscoverUser");
        builder.addParams("page", String.valueOf(page));
        builder.addParams("msgToken", UserSession.getSession().getHkToken());

        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // only the path is logged; the query carries the session token
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().encodedPath());
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);

                // Runs after success or failure and stops both the refresh and the load-more
                // indicators. Each stop has its own try, so a failure in one still lets the other
                // run.
                DiscoveryNotiLikesListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (swipeRefreshLayout != null) {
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
                });

            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                // ApiUtil.getJSON decides whether the response is usable. A null result, or a
                // result without a "praises" array, leaves the list and the labels unchanged.
                JSONObject result = ApiUtil.getJSON(DiscoveryNotiLikesListActivity.this, response);
                if (null != result) {
                    JSONArray jsonArr = result.optJSONArray("praises");
                    if (jsonArr != null) {
                        analysisData(jsonArr);
                        // For page 1, analysisData also sets the empty-label visibility from the
                        // array length on its own thread.
                        if (1 == page) {
                            no_lab_layout.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Errors show a short network-failure toast, and the exception text is logged only
                // when one is given.
                HLog.toastShort(DiscoveryNotiLikesListActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
                // a failed load-more asks for the same page next time
                if (1 < page) {
                    page--;
                }
            }
        });

    }


    /**
     * Parses on a new thread and posts every view or list change back through runOnUiThread. It
     * reads page when the thread runs, not when the response arrived.
     */
    private void analysisData(final JSONArray jsonArr) {

        if (jsonArr != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    int jsonArrLen = jsonArr.length();
                    if (1 == page) {
                        // An empty first page shows the no-praise label and clears the adapter in
                        // place, then returns before any rows are built.
                        if (jsonArrLen == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    no_lab_layout.setVisibility(View.VISIBLE);
                                    no_lab.setText(res.getString(R.string.no_praise));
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
                        // Works on a copy, so the list the ListView is showing is not changed from
                        // this thread. Page 1 starts from an empty copy. For example, page 2 with
                        // 10 rows shown starts from those 10, and 10 new ids bring it to 20.
                        final ArrayList<HashMap> list = new ArrayList<HashMap>(listAdapter.getList());
                        if (1 == page) {
                            list.clear();
                        }
                        for (int i = 0; i < jsonArrLen; i++) {
                            // Final so the posted merge runnable can hand this same map to the
                            // list.
                            final HashMap<String, Object> map = new HashMap<>();
                            JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
                            JSONObject article = jsonObject.optJSONObject("article");
                            JSONObject appUserInfoResult = jsonObject.optJSONObject("appUserInfoResult");
                            // A praise without its article or its user has no row to show.
                            if (article == null || appUserInfoResult == null) {
                                continue;
                            }
                            JSONArray contentPictures = article.optJSONArray("contentPictures");
                            // Only the first picture's imgPath is kept. Articles without pictures
                            // leave the key out, which makes getView clear the row's picture.
                            if (contentPictures != null && contentPictures.length() > 0) {
                                JSONObject firstPicture = (JSONObject) contentPictures.opt(0);
                                String imgPath = firstPicture.optString("imgPath");
                                map.put("imgPath", imgPath);
                            }
                            // The praise record's own id is the merge key. userid, by contrast,
                            // comes from the nested user object.
                            final String id = jsonObject.optString("id");
                            map.put("id", id);
                            // createDate is stored as the server's string and parsed by TimeUtil
                            // only when the row is drawn.
                            map.put("createDate", article.optString("createDate"));//发布时间
                            map.put("nickName", appUserInfoResult.optString("nickName"));//作者
                            map.put("userImg", appUserInfoResult.optString("userImg"));//头像
                            map.put("userid", appUserInfoResult.optString("id"));
                            map.put("msgToken",appUserInfoResult.optString("msgToken"));

                            // replace an entry with the same id, otherwise append
                            DiscoveryNotiLikesListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each posted merge runs on the UI thread in posting order.
                                    // With ids A and B in the list, a new row with id B replaces
                                    // index 1 and a new row with id C is appended at index 2. An
                                    // empty id never matches, so such rows are always appended.
                                    int size = list.size();
                                    boolean hasMap = false;
                                    for (int i = 0; i < size; i++) {
                                        HashMap row = list.get(i);
                                        // Every row built here has an "id" entry from optString,
                                        // so toString is called on a non-null value.
                                        String id_ = row.get("id").toString();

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
                        // setList hands the merged copy to the adapter after the queued merges and
                        // triggers notifyDataSetChanged.
                        DiscoveryNotiLikesListActivity.this.runOnUiThread(new Runnable() {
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
     * Each return to the activity reloads from page 1, rebuilding the list from scratch.
     */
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
    public void onLoad() {
        // The page is raised before the request is sent. listPraiseDiscoverUser lowers it again
        // when there is no token or the request fails.
        page++;
        listPraiseDiscoverUser();
    }

    @Override
    public void onRefresh() {
        // A reset to page 1 makes analysisData replace the list instead of extending it.
        page = 1;
        listPraiseDiscoverUser();
    }

    /**
     * Holds the rows the ListView draws. setList swaps in a new list reference, while clearData
     * empties the current list in place.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<>();

        public void clearData() {
            // Notifies only when rows were actually removed, so an already empty list triggers no
            // redraw.
            if (list != null && list.size() > 0) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        public void setList(ArrayList<HashMap> dataList) {
            this.list = dataList;
            notifyDataSetChanged();
        }

        public ArrayList<HashMap> getList() {
            return list;
        }

        @Override
        public int getCount() {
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
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new view is inflated only when none is recycled, and its child views are cached in
            // a ViewHolder stored as the tag. A recycled view reuses its holder.
            if (convertView == null) {
                holder = new ViewHolder();
                // Passing the parent with attach set to false gives the row the list's layout
                // params without adding it to the list.
                convertView = LayoutInflater.from(DiscoveryNotiLikesListActivity.this).inflate(
                        R.layout.item_discovery_noti_likeslist, parent, false);
                holder.head_icon = (ImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.time = (TextView) convertView.findViewById(R.id.time);

                holder.picture_image = (ImageView) convertView.findViewById(R.id.picture_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final HashMap item = getItem(position);
            if (item != null) {


                // A row with no "imgPath" key skips the load and clears the image a recycled view
                // last had.
                if (item.get("imgPath") != null) {
                    final String imgPath = item.get("imgPath").toString();
                    try {
                        glideRequest.load(imgPath)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.site)
                                .into(holder.picture_image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Glide.clear(holder.picture_image);
                }
                // The avatar is cropped to a circle by GlideCircleTransform, and the default user
                // image is shown on a load error.
                if (item.get("userImg") != null) {
                    final String userImg = item.get("userImg").toString();
                    try {
                        glideRequest.load(userImg)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.user_default)
                                .transform(new GlideCircleTransform(DiscoveryNotiLikesListActivity.this))
                                .into(holder.head_icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                if (item.get("nickName") != null) {
                    final String nickName = item.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if (item.get("createDate") != null) {
                    String createDate = item.get("createDate").toString();
                    // TimeUtil turns the server string into a Date, shown as a two-digit month and
                    // day with 24-hour time and no year.
                    Date date = TimeUtil.stringToDate(createDate);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
                    holder.time.setText(dateFormat.format(date));
                }


            }
            return convertView;
        }

        /**
         * Caches a row's four views so getView does not look them up again for a recycled view.
         */
        public class ViewHolder {
            public ImageView head_icon;
            public TextView nickname;
            public TextView time;
            public ImageView picture_image;

        }
    }

}
