/*
 * Shows the user's system notifications as a paged list with pull-to-refresh and load-more. The
 * page field is shared state: onRefresh resets it to 1, onLoad raises it, and listSysMsg sends it.
 * The response callbacks read it to decide between replacing and appending rows, and lower it
 * again when a later page fails or comes back empty. analysisData turns each message into one
 * display string. The empty-state label shows only when the first page has nothing, and requests
 * return silently without a session or token.
 */
package com.zalvavex.phone.run.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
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
 * 系统通知
 */
public class SystemActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    private final String TAG = this.getClass().getSimpleName();
    private ListView listview;
    private Resources res;
    private LinearLayout no_lab_layout;
    private TextView no_lab;
    private RefreshLayout swipeRefreshLayout;
    private ListAdapter listAdapter;
    /**
     * 1-based; 1 means the next response replaces the list, while a higher value appends to it.
     */
    private int page = 1; // 第几页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        res = getResources();
        setContentView(R.layout.activity_system_notification);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        initView();

    }

    private void initView() {


        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
        /** 设置刷新 */
        swipeRefreshLayout.setOnRefreshListener(this);
        /** 设置加载更多 */
        swipeRefreshLayout.setOnLoadListener(this);
        no_lab = (TextView) findViewById(R.id.no_lab);
        no_lab_layout = (LinearLayout) findViewById(R.id.no_lab_layout);
        listview = (ListView) findViewById(R.id.listview);

        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);

        // First load with page still 1.
        listSysMsg();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
        }
    }

    private void listSysMsg() {
        if (UserSession.getSession() ==null|| UserSession.getSession().getHkToken() ==null) {
            return;
        }
        // Only page 1 shows the refresh spinner. measure(0, 0) gives the layout a size first so
        // the spinner can appear even before layout has run.
        if (1 == page) {
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
        }
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("page", String.valueOf(page));
        builder.addParams("method", "listSysMsg");
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                // Both indicators are cleared after each request, in separate try blocks so a
                // failure in one still lets the other run.
                if (swipeRefreshLayout != null) {
                    try {
                        swipeRefreshLayout.setLoading(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);

                JSONObject result = ApiUtil.getJSON(SystemActivity.this, response);
                if (result == null) {
                    // On page 1 the empty-state label is shown; on a later page the counter is
                    // stepped back so the next load asks for the same page again.
                    if(1 == page){
                        no_lab_layout.setVisibility(View.VISIBLE);
                        no_lab.setText(res.getString(R.string.you_have_no_system_message_yet));
                    } else {
                        page--;
                    }
                } else {
                    // Hides the empty-state label before parsing.
                    no_lab_layout.setVisibility(View.GONE);
                    try {
                        analysisData(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                /** 网络连接失败 */
                if (page > 1) {
                    page--;
                }
                HLog.toastShort(SystemActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }

    private void analysisData(final JSONObject result) {
        try {
            JSONArray messages = result.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                no_lab_layout.setVisibility(View.GONE);
                // Page 1 starts a fresh list and drops the old rows. Later pages append to the
                // adapter's own list in place, and setList is then called with that same object
                // only to trigger a redraw.
                ArrayList<HashMap> list = listAdapter.getList();
                if (1 == page) {
                    list = new ArrayList<>();
                }

                int messagesLen = messages.length();
                for (int i = 0; i < messagesLen; i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) messages.opt(i);
                        HashMap map = new HashMap();
                        map.put("id", jsonObject.optString("id"));
                        String title = jsonObject.optString("title");
                        String content = jsonObject.optString("content");
                        map.put("title", title);
                        map.put("content", content);
                        // optString gives "null" for a JSON null, so that content is treated as
                        // missing. For example, title "A" with content "B" gives "A:B", an empty
                        // title with "B" gives "B", and title "A" with content "null" gives "A".
                        // An empty title and content gives "".
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !"null".equals(content)) {
                            map.put("txt", title + ":" + content);
                        } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !"null".equals(content)) {
                            map.put("txt", content);
                        } else {
                            map.put("txt", title);
                        }
                        list.add(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listAdapter.setList(list);
            } else {
                // An empty later page leaves the list as it was, and is asked for again next time.
                if (1 == page) {
                    no_lab_layout.setVisibility(View.VISIBLE);
                    no_lab.setText(res.getString(R.string.you_have_no_system_message_yet));
                } else {
                    page--;
                }
            }
        } catch (Resources.NotFoundException notFoundException) {
            notFoundException.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes the response replace the list rather than append to it.
        page = 1;
        listSysMsg();
    }

    @Override
    public void onLoad() {
        // The page counter advances before the request is sent; a failed or empty load puts it back.
        page++;
        listSysMsg();
    }

    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<>();

        public void clearData() {
            if (list != null) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        public ArrayList<HashMap> getList() {
            return list;
        }

        public void setList(ArrayList<HashMap> list) {
            // A null list is ignored and the current rows stay.
            if (list != null) {
                this.list = list;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            // Positions past the end return null, and getView then leaves that row's view as it
            // is.
            if (list != null && list.size() > position) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows share one layout, so recycled views are reused and their label is found once
            // through the holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(SystemActivity.this).inflate(R.layout.item_system_notification, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(R.id.label);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            HashMap map = getItem(position);
            if (map != null) {
                try {
                    // A row without "txt" throws on toString and is caught; an empty txt leaves
                    // the label's current text.
                    String txt = map.get("txt").toString();
                    if (!TextUtils.isEmpty(txt)) {
                        viewHolder.label.setText(txt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }


        private class ViewHolder {
            public TextView label;
        }
    }
}
