/*
 * Shows the user's suggestions and the replies to them as a chat thread, and sends new suggestions
 * to the server. On creation the list is seeded with a welcome row from the app, and then
 * myguestbook fetches the history. analysisData flattens each message and its replies into rows on
 * a worker thread, then swaps the whole list in on the UI thread, which replaces the welcome row.
 * guestbook posts the input box's text and, when the response parses, appends it as the user's own
 * row without reloading. Both requests return silently when there is no session or token. Tapping
 * a row shows its reply in a full-width dialog, a long press copies its text, and touching outside
 * the focused text field hides the keyboard.
 */
package com.zalvavex.phone.run.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.dialog.ContentDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.refresh.QQRefreshHeader;
import com.zalvavex.phone.run.view.refresh.RefreshLayout;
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
 * 建议/意见 列表
 */
public class SuggestionsListNewActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Rows are HashMaps with "date", "content", "from" and "replay" keys ("replay": on the user's
     * own messages the last reply, on a reply the reply itself); "from" true renders with the
     * server layout, false with the customer layout.
     */
    private final String TAG = this.getClass().getSimpleName();
    private ListView listview;
    private Resources res;
    private RefreshLayout product_rl;
    /**
     * Created along with the activity so initView can add the welcome row at once; its list is the
     * one store of rows read by the click handlers and written by guestbook and analysisData.
     */
    private ListAdapter listAdapter = new ListAdapter();
    private EditText edit_problem;
    private TextView send_btn, surplus_lab, notice_lab;
    private EditText contact_edit;
    private String words;
    private String surplus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which would otherwise make it
        // throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        res = getResources();
        setContentView(R.layout.activity_suggestion_list_new);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        // initView looks up views, so it must follow setContentView.
        initView();
    }

    private void initView() {
        notice_lab = (TextView) findViewById(R.id.notice_lab);
        edit_problem = (EditText) findViewById(R.id.edit_problem);

        send_btn = (TextView) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listAdapter != null){
                    try {
                        ArrayList<HashMap> list = listAdapter.getList();
                        // Rechecks the size because the list may have been swapped by a reload
                        // since the row was drawn.
                        if(list != null && list.size() > position && list.get(position) != null){
                            // The welcome row has no "replay" key, so toString throws on null and
                            // the catch below swallows it: tapping that row does nothing. A user
                            // row with no replies holds "" and gets the toast instead.
                            String replayStr = list.get(position).get("replay").toString();
                            if(!TextUtils.isEmpty(replayStr)){
                                ContentDialog mContentDialog = new ContentDialog(SuggestionsListNewActivity.this, replayStr);
                                mContentDialog.show();

                                // Widens the dialog to the display's full width; the attributes
                                // are set after show() so they are applied last.
                                WindowManager windowManager = getWindowManager();
                                Display display = windowManager.getDefaultDisplay();
                                WindowManager.LayoutParams lp = mContentDialog.getWindow().getAttributes();
                                lp.width = display.getWidth();
                                mContentDialog.getWindow().setAttributes(lp);


                            }else{
                                HLog.showToast(SuggestionsListNewActivity.this, R.string.not_reply_your_question_sorry, Toast.LENGTH_SHORT);
                            }
                        }



                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    HashMap map = listAdapter.getList().get(position);
                    // Only rows with content are copied; each row built in this file sets
                    // "content", even if to an empty string.
                    if(map.get("content") != null){
                        String content = map.get("content").toString();

                        //获取剪贴板管理器：
                        ClipboardManager cm = (ClipboardManager) getSystemService (Context.CLIPBOARD_SERVICE);
                        // 设置内容到剪贴板
                        cm.setText(content);
                        HLog.showToast(SuggestionsListNewActivity.this, R.string.copy_success_, Toast.LENGTH_LONG);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // The welcome row is built locally, not fetched. Its time is the current time reformatted
        // from yyyy-MM-dd HH:mm:ss to yyyy-MM-dd HH:mm, which drops the seconds. It is labelled
        // with the app name and rendered with the server layout.
        HashMap<String,Object> mapReply = new HashMap<>();
        String dateReply = TimeUtil.getNowTime();
        String contentReply = res.getString(R.string.please_leave_your_problem_we_will_call_back);
        String dateNewReply = TimeUtil.transformDate(dateReply, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
        mapReply.put("date", res.getString(R.string.app_name) + " " + dateNewReply);
        mapReply.put("content", contentReply);
        mapReply.put("from", true);
        listAdapter.getList().add(mapReply);
        listAdapter.notifyDataSetChanged();

        product_rl = (RefreshLayout) findViewById(R.id.product_rl);
        // Pull-to-refresh reloads through myguestbook, whose onAfter closes the header again.
        product_rl.setRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myguestbook();
            }
        });
        QQRefreshHeader header = new QQRefreshHeader(this);
        product_rl.setRefreshHeader(header);

        // Initial load; a successful load replaces the welcome row with the server's rows.
        myguestbook();
    }

    /**
     * 显示提示动画
     */
    private void showNotice() {
        // Attaches the fade animation to the notice label; only guestbook calls this, after a send
        // succeeds.
        Animation animSet = AnimationUtils.loadAnimation(this,R.anim.fade_down_up_anim);
        notice_lab.setAnimation(animSet);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.send_btn:
                guestbook();
                break;
        }
    }

    private void guestbook() {
        // With no session or token the send is dropped without any message to the user.
        if (UserSession.getSession()==null||UserSession.getSession().getHkToken()==null) {
            return;
        }
        // Final so the response callback can reuse the same text for the local row.
        final String contentStr = edit_problem.getText().toString();

        // Only an empty string is rejected; text made of spaces is sent.
        if (TextUtils.isEmpty(contentStr)) {
            /** toast */
            HLog.showToast(this, R.string.please_enter_your_suggestion, Toast.LENGTH_SHORT);
            return;
        }
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        // Tags the request with this activity so it can be matched to it later.
        builder.tag(this);
        builder.addParams("content", contentStr);
        builder.addParams("method", "guestbook");
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // msgToken is stripped from the logged URL so the token is not written to the log.
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                JSONObject result = ApiUtil.getJSON(SuggestionsListNewActivity.this, response);
                // A null result adds nothing and leaves the text in the input box so the user can
                // retry.
                if(result != null){
                    edit_problem.setText("");
                    // The sent message is shown at once as the user's row stamped with the current
                    // time. "replay" is "" so tapping it shows the not-replied toast until a
                    // reload brings the server's replies.
                    HashMap<String,Object> map = new HashMap<>();
                    String dateNewReply = TimeUtil.transformDate(TimeUtil.getNowTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
                    map.put("date", res.getString(R.string.me) + " " + dateNewReply);
                    map.put("content", contentStr);
                    map.put("from", false);
                    map.put("replay", "");
                    listAdapter.getList().add(map);
                    listAdapter.notifyDataSetChanged();
                    showNotice();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                /** 网络连接失败 */
                HLog.toastShort(SuggestionsListNewActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * 建议列表
     */
    private void myguestbook() {
        if (UserSession.getSession()==null||UserSession.getSession().getHkToken()==null) {
            return;
        }
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "myguestbook");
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
                // Closes the refresh header here so it stops whether the request succeeded or
                // failed.
                product_rl.refreshComplete();
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);

                JSONObject result = ApiUtil.getJSON(SuggestionsListNewActivity.this, response);
                // A null result keeps the rows already shown.
                if(result != null){
                    analysisData(result);
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                /** 网络连接失败 */
                HLog.toastShort(SuggestionsListNewActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * 建议列表数据解析
     * @param result
     */
    private void analysisData(final JSONObject result) {
        // Parsing runs on a new thread and builds a private list; the adapter only sees it once it
        // is handed over on the UI thread below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each entry is expected to carry "date", "content" and a "replies" array whose
                // items have "date" and "reply".
                JSONArray jsonArr = result.optJSONArray("listGuestBook");
                if(listAdapter != null){
                    final ArrayList<HashMap> list = new ArrayList<>();
                    int jsonArrLength = jsonArr.length();
                    for(int i = 0; i < jsonArrLength; i ++){
                        JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
                        JSONArray replies = jsonObject.optJSONArray("replies");
                        HashMap<String,Object> map = new HashMap<>();
                        String date = jsonObject.optString("date");
                        String content = jsonObject.optString("content");

                        String dateNew = TimeUtil.transformDate(date, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
                        map.put("date", res.getString(R.string.me) + " " + dateNew);
                        map.put("content", content);
                        map.put("from", false);
                        int repliesLen = replies.length();
                        // The message row carries the text of its last reply. For example, with 3
                        // replies it uses index 2; with none it holds "", so a tap gives the
                        // toast.
                        map.put("replay", repliesLen > 0 ? replies.optJSONObject(repliesLen - 1).optString("reply") : "");

                        list.add(map);

                        // Each reply is placed right after its message as its own server-layout
                        // row. Its "replay" is its own text, so tapping it shows itself.
                        for(int j = 0; j < repliesLen; j ++){
                            JSONObject jsonObjectReply = (JSONObject) replies.opt(j);
                            HashMap<String,Object> mapReply = new HashMap<>();
                            String dateReply = jsonObjectReply.optString("date");
                            String contentReply = jsonObjectReply.optString("reply");
                            String dateNewReply = TimeUtil.transformDate(dateReply, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
                            mapReply.put("date", res.getString(R.string.app_name) + " " + dateNewReply);
                            mapReply.put("content", contentReply);
                            mapReply.put("from", true);
                            mapReply.put("replay", contentReply);
                            list.add(mapReply);
                        }
                    }
                    // setList replaces the whole list, so the welcome row and rows appended by
                    // guestbook give way to the server's data.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                listAdapter.setList(list);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Holds the rows and scrolls the list toward its end on every change, so the newest entry
     * stays in view.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<>();

        public void clearData() {
            if (list != null && list.size() > 0) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        public void setList(ArrayList<HashMap> list) {
            // Keeps the caller's list object itself; later adds through getList go straight into
            // it.
            this.list = list;
            notifyDataSetChanged();

            listview.setSelection(listview.getBottom());
        }

        @Override
        public void notifyDataSetChanged() {
            // Every change, including each setList, ends with the selection moved toward the
            // bottom.
            super.notifyDataSetChanged();
            listview.setSelection(listview.getBottom());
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A missing "from" throws on toString, is caught, and leaves false, so the row uses
            // the customer layout.
            boolean from = false;
            try{
                from = Boolean.parseBoolean(getItem(position).get("from").toString());
            }catch( Exception e){
                e.printStackTrace();
            }
            String date = null;
            try{
                if(getItem(position).get("date") != null){
                    date = getItem(position).get("date").toString();
                }
            }catch( Exception e){
                e.printStackTrace();
            }

            String content = null;
            try{
                if(getItem(position).get("content") != null){
                    content = getItem(position).get("content").toString();
                }
            }catch( Exception e){
                e.printStackTrace();
            }

            // convertView is not reused; each row is inflated fresh from the layout chosen by
            // "from", so a row never shows in the other side's layout.
            View view ;
            if(from){
                view = LayoutInflater.from(SuggestionsListNewActivity.this).inflate(R.layout.item_from_server_chat, parent, false);
            }else {
                view = LayoutInflater.from(SuggestionsListNewActivity.this).inflate(R.layout.item_from_customer_chat, parent, false);
            }
            TextView time_label = (TextView) view.findViewById(R.id.time_label);
            TextView content_label = (TextView) view.findViewById(R.id.content_label);

            // An empty date or content leaves the layout's own text in place.
            if (!TextUtils.isEmpty(date)) {
                time_label.setText(date);
            }
            if(!TextUtils.isEmpty(content)) {
                content_label.setText(content);
            }


            return view;
        }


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
     * Empties the rows before reloading, so the list is blank until the response arrives.
     */
    @Override
    public void onRefresh() {
        if (listAdapter != null) {
            listAdapter.clearData();
        }

        myguestbook();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The touch point as delivered to the activity and getLocationInWindow are both in window
     * coordinates. The bounds are exclusive: for a field at left 20 with width 300, x = 20 counts
     * as outside and hides the keyboard, while x from 21 to 319 keeps it.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    /**
     * A null token, when the view has no window, is skipped. HIDE_NOT_ALWAYS leaves a keyboard
     * that was shown with SHOW_FORCED open.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
