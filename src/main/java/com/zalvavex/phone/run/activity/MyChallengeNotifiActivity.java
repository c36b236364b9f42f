/*
 * Shows a paged list of challenge notification messages fetched from the server with the listEmail
 * method. A long press on a row can delete that message, and a row's accept button calls
 * addRunner. onResume and pull-to-refresh set page back to 1, while load-more raises it; listEmail
 * sends that page, and its callback hands the listMessage array to analysisData. analysisData
 * builds row maps on a background thread and gives them to the adapter on the UI thread. The
 * shared page field decides both which page is requested and whether parsed rows replace or extend
 * the list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.dialog.ItemMenuDialog;
import com.zalvavex.phone.run.dialog.LoginDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的挑战通知
 */
public class MyChallengeNotifiActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    private final String TAG = getClass().getSimpleName();

    private RefreshLayout swipeRefreshLayout;
    private TextView no_lab;
    private LinearLayout no_lab_layout;
    private ListView listview;
    private ListAdapter listAdapter = new ListAdapter();
    /**
     * 1-based page number sent with listEmail: 1 replaces the rows and shows the spinner, higher
     * values append. onRefresh resets it, onLoad raises it, and the no-session and error paths
     * lower it again.
     */
    private int page = 1;
    private Resources res;
    private RequestManager glideRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // res is set here, before initView, because initView reads a colour from it.
        super.onCreate(savedInstanceState);
        res = getResources();
        glideRequest = Glide.with(this);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_challenge_notifi);
        android.widget.ImageView button_back = (android.widget.ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Wires the refresh layout to both pull-to-refresh (onRefresh) and load-more (onLoad). The
     * adapter starts empty and is first filled when onResume triggers onRefresh.
     */
    private void initView() {
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);
        no_lab = (TextView) findViewById(R.id.no_lab);
        no_lab_layout = (LinearLayout) findViewById(R.id.no_lab_layout);

        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(listAdapter);
        listview.setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * Long press opens a menu whose delete option removes that row's message; the copy option does
     * nothing. Returning true consumes the long press.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // the load-more footer below the rows has no message to delete
            if (position >= listAdapter.getCount())
                return false;
            // Uses the message's own id (msgid), not the challenge content id stored under "id".
            final String msgid = listAdapter.getList().get(position).get("msgid").toString();
            ItemMenuDialog.ItemMenuDialogListener listener = new ItemMenuDialog.ItemMenuDialogListener() {

                @Override
                public void copyContent() {
                }

                @Override
                public void deleteContent() {
                    deleteEmail(msgid);
                }
            };
            ItemMenuDialog mItemMenuDialog = new ItemMenuDialog(MyChallengeNotifiActivity.this, listener, 3);
            mItemMenuDialog.show();
            return true;
        }
    };

    /**
     * 删除信息
     */
    private void deleteEmail(final String id) {
        if (null == UserSession.getSession() || null == UserSession.getSession().getHkToken())
            return;
        final LoginDialog wLoginDialog = new LoginDialog(this, res.getString(R.string.deleting));
        wLoginDialog.setCanceledOnTouchOutside(false);
        wLoginDialog.show();
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        // Tags the request with this activity.
        builder.tag(this);
        builder.addParams("method", "deleteEmail");
        builder.addParams("id", id);
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {

            @Override
            public void onBefore(okhttp3.Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                if (wLoginDialog != null) {
                    wLoginDialog.cancel();
                }
            }

            @Override
            public void onResponse(final String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                JSONObject result = ApiUtil.getJSON(MyChallengeNotifiActivity.this, response);
                // A null result from ApiUtil.getJSON skips both the toast and the reload.
                if (result != null) {
                    String info = result.optString("info");
                    if (!TextUtils.isEmpty(info)) {
                        HLog.showToast(MyChallengeNotifiActivity.this, info, Toast.LENGTH_LONG);
                    }
                    // Reloads from page 1 so the deleted row drops out of the list.
                    onRefresh();
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                HLog.toastShort(MyChallengeNotifiActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * 添加跑者
     */
    private void addRunner(final String id) {
        if (null == UserSession.getSession() || null == UserSession.getSession().getHkToken())
            return;
        final LoginDialog wLoginDialog = new LoginDialog(this, res.getString(R.string.deleting));
        wLoginDialog.setCanceledOnTouchOutside(false);
        wLoginDialog.show();
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "addRunner");
        builder.addParams("id", id);
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {

            @Override
            public void onBefore(okhttp3.Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                if (wLoginDialog != null) {
                    wLoginDialog.cancel();
                }
            }

            @Override
            public void onResponse(final String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                JSONObject result = ApiUtil.getJSON(MyChallengeNotifiActivity.this, response);
                if (result != null) {
                    // This screen closes only after a parseable response; on error it stays open.
                    Intent intentFinish = new Intent(MyMessageNotificationActivity.FINISH);
                    // The first broadcast targets the message notification screen; the second asks
                    // the main screen to refresh its run data.
                    sendBroadcast(intentFinish);

                    Intent intent = new Intent(MainActivity.TO_DATERUN_REFRESH);
                    sendBroadcast(intent);
                    finish();
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                HLog.toastShort(MyChallengeNotifiActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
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

    @Override
    public void onLoad() {
        page += 1;
        listEmail();
    }

    /**
     * 获取邮件列表
     */
    private void listEmail() {
        // Without a session nothing is sent, and a load-more gives its page back.
        if (null == UserSession.getSession() || null == UserSession.getSession().getHkToken()) {
            if (1 < page)
                page--;
            return;
        }
        // Only a first-page load shows the pull-to-refresh spinner. The layout is measured first
        // because this can run from onResume before the first layout pass.
        if (1 == page) {
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
        }
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        // The page number goes with the request, so the server returns only that page of messages.
        builder.addParams("page", String.valueOf(page));
        builder.addParams("method", "listEmail");
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {

            @Override
            public void onBefore(okhttp3.Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
            }

            // Clears both the load-more footer and the refresh spinner, whichever one was started.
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
            public void onResponse(final String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                String error = "";
                JSONObject result = ApiUtil.getJSON(MyChallengeNotifiActivity.this, response, error);
                // An error text containing "500" is shown in the empty label, but only for page 1.
                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                    HLog.i(TAG, "requestUrl/setRequestURI", error);
                    if (1 == page) {
                        no_lab_layout.setVisibility(View.VISIBLE);
                        no_lab.setText(error);
                    }
                }
                // With no parseable result the empty label shows and all rows are cleared, even
                // during a load-more.
                if (result == null) {
                    no_lab_layout.setVisibility(View.VISIBLE);
                    no_lab.setText(res.getString(R.string.you_have_no_friends));
                    if (listAdapter != null) {
                        listAdapter.clearData();
                    }
                } else {
                    no_lab_layout.setVisibility(View.GONE);
                    // optJSONArray gives null when the key is missing or not an array;
                    // analysisData then does nothing and the current rows stay.
                    JSONArray listMessage = result.optJSONArray("listMessage");
                    analysisData(listMessage);
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                HLog.toastShort(MyChallengeNotifiActivity.this, getString(R.string.network_failed));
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
     * Builds one row map per array element on a new thread. On page 1, an empty array shows the
     * empty label, clears the rows and stops. Each row gets msgid, sender and title from the
     * element. The element's "content" string is parsed as JSON for the challenge id, startDate,
     * endDate and a "datese" range text.
     */
    private void analysisData(final JSONArray jsonArr) {
        if (jsonArr != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int jsonArrLength = jsonArr.length();

                    // Empty-page handling applies only to page 1; an empty later page just leaves
                    // the rows as they are.
                    if (1 == page) {
                        if (jsonArrLength == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    no_lab_layout.setVisibility(View.VISIBLE);
                                    no_lab.setText(res.getString(R.string.you_have_no_friends));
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
                        // A copy of the adapter's rows, changed here off the UI thread. setList
                        // hands it over so notifyDataSetChanged runs on the UI thread.
                        ArrayList<HashMap> list = new ArrayList<HashMap>(listAdapter.getList());
                        // Page 1 replaces the rows, later pages append: with 10 rows shown and 10
                        // more on page 2, setList receives 20.
                        if (page == 1) {
                            list.clear();
                        }
                        for (int i = 0; i < jsonArrLength; i++) {
                            JSONObject jsonObject;
                            try {
                                // An element that is not a JSON object fails this cast; the outer
                                // handler skips it.
                                jsonObject = (JSONObject) jsonArr.opt(i);
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("msgid", jsonObject.optString("id"));
                                // If content is not valid JSON the row keeps msgid, sender and
                                // title but has no id or datese, so it shows an empty date and its
                                // accept button does nothing.
                                try {
                                    JSONObject content = new JSONObject(jsonObject.optString("content"));
                                    map.put("id", content.optString("id"));
                                    String startDate = content.optString("startDate");
                                    String endDate = content.optString("endDate");
                                    map.put("startDate", content.optString("startDate"));
                                    map.put("endDate", content.optString("endDate"));
                                    // Each date is formatted as year.month/day, and the two are
                                    // joined with a hyphen.
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy.MM/dd");
                                    Date startDate_ = TimeUtil.stringToDate(startDate);
                                    Date endDate_ = TimeUtil.stringToDate(endDate);
                                    // Any other exception here, such as from date parsing or
                                    // formatting, reaches the outer handler, and the whole row is
                                    // left out.
                                    map.put("datese", df.format(startDate_) + "-" + df.format(endDate_));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                map.put("sender", jsonObject.optString("sender"));
                                map.put("title", jsonObject.optString("title"));

                                list.add(map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // setList swaps in the new list and notifies the ListView on
                                    // the UI thread.
                                    listAdapter.setList(list);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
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
        // Reloads page 1 every time the screen comes back to the front.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onRefresh() {
        page = 1;
        listEmail();
    }


    /**
     * Holds the row maps. setList replaces the list reference rather than copying it, and
     * clearData notifies only when rows were removed.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<HashMap>();

        public void clearData() {
            if (list != null && list.size() > 0) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        public void setList(ArrayList<HashMap> dataList) {
            list = dataList;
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
            // The row position is used as the id.
            return position;
        }

        /**
         * Reuses inflated rows through ViewHolder. Date and accept action are reset on each bind
         * so a recycled view does not keep another row's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MyChallengeNotifiActivity.this).inflate(R.layout.item_my_challenge_notifi, parent, false);
                holder.accept_btn = (TextView) convertView.findViewById(R.id.accept_btn);
                holder.title_lab = (TextView) convertView.findViewById(R.id.title_lab);
                holder.date_lab = (TextView) convertView.findViewById(R.id.date_lab);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final HashMap map = getItem(position);
            if (map != null) {
                if (map.get("datese") != null) {
                    holder.date_lab.setText(map.get("datese").toString());
                } else {
                    holder.date_lab.setText("");
                }

                if (map.get("title") != null) {
                    holder.title_lab.setText(map.get("title").toString());
                }

                // The accept button is wired only when the content carried an id, and it sends
                // that content id, not msgid; otherwise a recycled row's old wiring is dropped.
                if (map.get("id") != null) {
                    holder.accept_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                addRunner(map.get("id").toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    holder.accept_btn.setOnClickListener(null);
                }
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView accept_btn;
            public TextView title_lab;
            public TextView date_lab;
        }

    }
}
