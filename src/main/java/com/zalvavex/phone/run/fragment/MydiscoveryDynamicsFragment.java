/*
 * Shows a paged list of posts for one user. When the intent extra fromMine is true these are the
 * signed-in user's own posts; otherwise they belong to the user whose id comes in the intent extra
 * id. onCreateView reads those extras, and initView picks MineListAdapter or ListAdapter and
 * requests page 1. Pull-to-refresh resets page to 1 and load-more adds one; both go through my or
 * listOtherUserInfo into analysisData, which turns each article into a HashMap row. Row buttons
 * send like, collect and delete requests with the session token, and a delete also updates the
 * host's photos and later broadcasts a refresh.
 */
package com.zalvavex.phone.run.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.phone.run.activity.MyDiscoveryActivity;
import com.zalvavex.phone.run.activity.ShowImageActivity;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.dialog.AlertDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.BitmapUtil;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.StringUtil;
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.GlideCircleTransform;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的动态或他人的动态，根据fromMine判断显示
 */
public class MydiscoveryDynamicsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Cached in onCreateView and read later by the network callbacks and both adapters to fetch
     * strings and colours; it stays null if there was no activity at that point.
     */
    private Resources res;
    /**
     * Glide manager bound to the host activity; both adapters load post pictures and round avatars
     * through it.
     */
    private RequestManager glideRequest;
    /**
     * Drives both gestures: its refresh listener calls onRefresh and its load listener calls
     * onLoad, and the two list requests end both indicators in their onAfter.
     */
    private RefreshLayout swipeRefreshLayout;
    private ListView listview;
    /**
     * Empty-state label and its container, shown instead of rows when page 1 has no posts, a list
     * response is rejected, or the last post is deleted.
     */
    private LinearLayout no_lab_layout;
    private TextView no_lab;
    /**
     * Typed as the base class so the rest of the fragment works with either subclass; its getList
     * is the single row list that analysisData fills and deleteDiscover edits.
     */
    private MyBaseAdapter listAdapter;
    /**
     * 1-based page number sent with each list request; onRefresh sets it to 1, onLoad adds 1
     * before requesting, and analysisData replaces the rows only when it is 1.
     */
    private int page = 1;
    /**
     * Chooses both the adapter and the endpoint: MineListAdapter with a delete button and the my
     * request, or ListAdapter with a collect toggle and listOtherUserInfo. It is read only in
     * onCreateView, so it must be on the host activity's intent before the view is created.
     */
    private boolean fromMine = false;//是否来自“我的”模块
    /**
     * Id of the user whose posts are shown, from the intent extra id; only listOtherUserInfo sends
     * it.
     */
    private String userid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The extras must be read here, before initView, because initView chooses the adapter from
        // fromMine and starts the first request straight away. Without an activity, res,
        // glideRequest and the extras stay unset and initView does nothing.
        if (null != getActivity()) {
            res = getResources();
            glideRequest = Glide.with(MydiscoveryDynamicsFragment.this.getActivity());
            fromMine = getActivity().getIntent().getBooleanExtra("fromMine", false);
            userid = getActivity().getIntent().getStringExtra("id");
        }
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_mydiscovery_dynamic, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the views, hooks both refresh gestures to this fragment, chooses the adapter and
     * starts loading page 1 with the spinner shown.
     */
    private void initView(View view) {
        if (null != getActivity()) {
            swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setOnLoadListener(this);
            no_lab = (TextView) view.findViewById(R.id.no_lab);
            no_lab_layout = (LinearLayout) view.findViewById(R.id.no_lab_layout);
            listview = (ListView) view.findViewById(R.id.listview);
            // The two adapters differ in row layout and controls: MineListAdapter has a delete
            // button and opens highImgPath full screen, ListAdapter has a collect toggle and opens
            // imgPath.
            if (fromMine) {
                listAdapter = new MineListAdapter();
            } else {
                listAdapter = new ListAdapter();
            }
            listview.setAdapter(listAdapter);
            // A row click opens the post's detail screen with its id. No header view is added to
            // the ListView, so position indexes the adapter's list directly; an out-of-range
            // position throws and is caught and printed.
            AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (null != listAdapter) {
                        try {
                            ArrayList<HashMap> list = listAdapter.getList();
                            HashMap map = list.get(position);
                            // Rows without an id, or a click after the fragment has detached, do
                            // nothing.
                            if ((null != MydiscoveryDynamicsFragment.this.getActivity()) && (null != map) && (null != map.get("id"))) {
                                String idS = map.get("id").toString();
                                Intent intent = new Intent(MydiscoveryDynamicsFragment.this.getActivity(), DiscoveryDynamicInfoActivity.class);
                                intent.putExtra("id", idS);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            listview.setOnItemClickListener(itemListener);
            // Reset so the first request asks for page 1 and analysisData replaces rather than
            // appends.
            page = 1;
            if (fromMine) {
                my(true);
            } else {
                listOtherUserInfo(true);
            }
        }
    }

    /**
     * 删除自己的某条动态
     *
     * @param id       动态id
     * @param position 动态在列表中的位置
     */
    private void deleteThis(final String id, final int position) {
        // The dialog needs the activity as its context, so without one nothing is shown and
        // nothing is deleted.
        if (null != getActivity()) {
            // The which argument is not examined, so any call of alert starts the delete.
            AlertDialog.AlertListener alertListener = new AlertDialog.AlertListener() {
                @Override
                public void alert(int which) {
                    deleteDiscover(id, position);
                }
            };
            // Nothing is sent until the dialog calls back through alertListener.
            AlertDialog alert = new AlertDialog(getActivity(), alertListener, res.getString(R.string.are_you_sure_to_delete), res.getString(R.string.delete), 0);
            alert.show();
        }
    }

    /**
     * position is the row index captured when the row was bound. It must still be this post's
     * index in the adapter list when the response arrives, because the post is removed by it and
     * its photo by its place among the posts with a picture.
     */
    private void deleteDiscover(String id, final int position) {
        // Every request in this fragment needs a session holding a token; without one only a
        // login_invalid toast appears and nothing is sent.
        if ((null != UserSession.getSession()) && (null != UserSession.getSession().getHkToken())) {
            // Same request shape as every call here: shared base parameters first, then the post
            // id, the method name and the session token as msgToken, tagged with this fragment
            // instance.
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(MydiscoveryDynamicsFragment.this);
            builder.addParams("id", id);
            builder.addParams("method", "deleteDiscover");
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
                    // ApiUtil.getJSON yields null for a response it does not accept, and then the
                    // list, the photos and the broadcast are all left alone.
                    JSONObject result = ApiUtil.getJSON(getActivity(), response);
                    if (null != result) {
                        // The photos page lists only the posts with a picture: this post's place
                        // among them, or -1 when it has none.
                        ArrayList<HashMap> posts = listAdapter.getList();
                        // Example: rows 0, 2 and 3 have imgPath and position is 3, so the loop
                        // counts rows 0, 2 and 3 and photo goes -1, 0, 1, 2, ending at 2. The
                        // count runs before the removal below, which would shift every later row
                        // down by one.
                        int photo = -1;
                        if (position < posts.size() && posts.get(position).get("imgPath") != null) {
                            for (int i = 0; i <= position; i++) {
                                if (posts.get(i).get("imgPath") != null) photo++;
                            }
                        }
                        if (null != MydiscoveryDynamicsFragment.this.listview) {
                            try {
                                ArrayList<HashMap> list = listAdapter.getList();
                                // Removing by position changes the very list object the adapter
                                // holds, and setList then just notifies the ListView. An index
                                // past the end throws and is caught, leaving the rows as they
                                // were.
                                list.remove(position);
                                listAdapter.setList(list);
                                // Deleting the last post shows the empty label instead of a blank
                                // list.
                                if (list.size() == 0) {
                                    listAdapter.clearData();
                                    no_lab_layout.setVisibility(View.VISIBLE);
                                    no_lab.setText(res.getString(R.string.this_one_has_no_news));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // The host must be MyDiscoveryActivity for its photo list to follow
                            // the delete; any other host makes the cast throw, which is caught,
                            // and only the photo update is skipped.
                            MyDiscoveryActivity activity = (MyDiscoveryActivity) getActivity();
                            if (photo >= 0) {
                                activity.deletePhoto(photo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Queues the mhandler message so the broadcast goes out 1000 ms after the
                        // row is gone.
                        mhandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // A network failure only shows a toast; the row stays in the list.
                    HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
                    if (null != e) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        } else {
            HLog.showToast(getActivity(), R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * 点赞或取消点赞
     *
     * @param id     动态id
     * @param view   点赞动画的图标
     * @param praise true为点赞，false为取消点赞
     */
    private void praiseDiscover(String id, final View view, final boolean praise) {
        if ((null != UserSession.getSession()) && (null != UserSession.getSession().getHkToken())) {
            // An empty id returns silently, with no request and no toast.
            if (!TextUtils.isEmpty(id)) {
                GetBuilder builder = OkHttpUtils.get(Urls.address);
                Urls.setBaseParams(builder);
                builder.tag(MydiscoveryDynamicsFragment.this);
                builder.addParams("id", id);
                builder.addParams("method", "praiseDiscover");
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
                        JSONObject result = ApiUtil.getJSON(getActivity(), response);
                        // The server's answer does not set the like icon or count, because the
                        // like listener in getView has already changed them; here only the small
                        // like_icon_image is shown and animated.
                        if (null != result) {
                            view.setVisibility(View.VISIBLE);
                            // Worked values: a like moves the image from its place to 200 pixels
                            // up (toY -200), an unlike to 200 pixels down, over 1000 ms;
                            // Animation.ABSOLUTE makes these plain pixel offsets.
                            int toY = -200;
                            if (!praise) {
                                toY = 200;
                            }
                            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, toY);
                            animation.setDuration(1000);
                            animation.setRepeatMode(Animation.INFINITE);
                            Animation.AnimationListener animListener = new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The image is hidden when the move ends, so it is visible
                                    // only during that one second.
                                    if (view.getVisibility() == View.VISIBLE) {
                                        view.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            };
                            animation.setAnimationListener(animListener);
                            view.startAnimation(animation);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
                        if (null != e) {
                            HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                        }
                    }
                });
            }
        } else {
            HLog.showToast(getActivity(), R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * 添加收藏
     *
     * @param id 动态id
     */
    private void addDiscoverCollection(String id) {
        if ((null != UserSession.getSession()) && (null != UserSession.getSession().getHkToken())) {
            // An empty id returns silently. The collect_box icon and tag have already been flipped
            // by the caller before this runs.
            if (!TextUtils.isEmpty(id)) {
                GetBuilder builder = OkHttpUtils.get(Urls.address);
                Urls.setBaseParams(builder);
                builder.tag(MydiscoveryDynamicsFragment.this);
                builder.addParams("id", id);
                builder.addParams("method", "addDiscoverCollection");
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
                        JSONObject result = ApiUtil.getJSON(getActivity(), response);
                        // On success the whole list is reloaded from page 1 through onRefresh,
                        // which also drops any further pages that scrolling had loaded.
                        if (null != result) {
                            onRefresh();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
                        if (null != e) {
                            HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                        }
                    }
                });
            }
        } else {
            HLog.showToast(getActivity(), R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * 取消收藏
     *
     * @param id 动态id
     */
    private void removeDiscoverCollection(String id) {
        if ((null != UserSession.getSession()) && (null != UserSession.getSession().getHkToken())) {
            if (!TextUtils.isEmpty(id)) {
                GetBuilder builder = OkHttpUtils.get(Urls.address);
                Urls.setBaseParams(builder);
                builder.tag(MydiscoveryDynamicsFragment.this);
                builder.addParams("id", id);
                builder.addParams("method", "removeDiscoverCollection");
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
                        JSONObject result = ApiUtil.getJSON(getActivity(), response);
                        if (null != result) {
                            // Mirrors addDiscoverCollection: success reloads page 1, while onError
                            // only shows a toast and leaves the icon as the caller set it.
                            onRefresh();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
                        if (null != e) {
                            HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                        }
                    }
                });
            }
        } else {
            HLog.showToast(getActivity(), R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * 查看别人的动态
     *
     * @param needProgress 第一页时是否显示刷新状态
     */
    private void listOtherUserInfo(boolean needProgress) {
        if ((null != UserSession.getSession()) && (null != UserSession.getSession().getHkToken())) {
            // The spinner is turned on only for page 1 and only when asked; load-more calls pass
            // false and rely on RefreshLayout's own loading state, which onAfter clears.
            if (1 == page && needProgress) {
                // The layout is measured before setRefreshing(true) so it has a size, since the
                // first call comes from initView before the view has been laid out.
                swipeRefreshLayout.measure(0, 0);
                swipeRefreshLayout.setRefreshing(true);
            }
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(MydiscoveryDynamicsFragment.this);
            builder.addParams("page", String.valueOf(page));
            // Sends userid as id so the server returns that user's posts, with page choosing which
            // slice.
            builder.addParams("id", userid);
            builder.addParams("method", "listOtherUserInfo");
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
                    // onAfter clears both indicators however the request ends, so neither keeps
                    // spinning after a failure; each call has its own try so one failing does not
                    // stop the other.
                    if (null != swipeRefreshLayout) {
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
                    String error = "";
                    JSONObject result = ApiUtil.getJSON(getActivity(), response, error);
                    //如果不为空
                    if (null != result) {
                        no_lab_layout.setVisibility(View.GONE);
                        // The response object itself carries listArticle and the author fields
                        // that analysisData copies into every row.
                        analysisData(result);
                    } else {
                        // A rejected response empties the rows and shows the label, while onError
                        // only shows a toast and keeps the rows.
                        no_lab_layout.setVisibility(View.VISIBLE);
                        no_lab.setText(error);
                        if (null != listAdapter) {
                            listAdapter.clearData();
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
                    if (null != e) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        } else {
            HLog.showToast(getActivity(), R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * 我的动态
     *
     * @param needProgress 第一页时是否显示刷新状态
     */
    private void my(boolean needProgress) {
        if ((null != UserSession.getSession()) && (null != UserSession.getSession().getHkToken())) {
            // Same spinner rule as listOtherUserInfo: only page 1 with needProgress true.
            if (1 == page && needProgress) {
                swipeRefreshLayout.measure(0, 0);
                swipeRefreshLayout.setRefreshing(true);
            }
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(MydiscoveryDynamicsFragment.this);
            builder.addParams("page", String.valueOf(page));
            // Unlike listOtherUserInfo, no id parameter is sent; the request carries only the base
            // parameters, page, method and msgToken.
            builder.addParams("method", "my");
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
                    if (null != swipeRefreshLayout) {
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
                    String error = "";
                    JSONObject result = ApiUtil.getJSON(getActivity(), response, error);
                    //如果不为空，并且有数据
                    if (null != result) {
                        if (!TextUtils.isEmpty(error) && error.contains("500")) {
                            HLog.i(TAG, "my/setRequestURI", error);
                            no_lab_layout.setVisibility(View.VISIBLE);
                            no_lab.setText(error);
                            if (null != listAdapter) {
                                listAdapter.clearData();
                            }
                        } else {
                            no_lab_layout.setVisibility(View.GONE);
                            //找出isAdmin的用户信息
                            JSONArray appUserInfoResults = result.optJSONArray("appUserInfoResults");
                            if ((null != appUserInfoResults) && (0 != appUserInfoResults.length())) {
                                final int appUserInfoResultsLen = appUserInfoResults.length();
                                int x;
                                JSONObject obj, mainObject = null;
                                for (x = 0; x < appUserInfoResultsLen; x++) {
                                    try {
                                        // An element that is not a JSONObject makes the cast
                                        // throw; it is skipped and the search goes on with the
                                        // next one.
                                        obj = (JSONObject) appUserInfoResults.opt(x);
                                        if (true == obj.optBoolean("isAdmin")) {
                                            mainObject = obj;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (null != mainObject) {
                                    analysisData(mainObject);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
                    if (null != e) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        } else {
            HLog.showToast(getActivity(), R.string.login_invalid, Toast.LENGTH_LONG);
        }
    }

    /**
     * Turns one user object into rows: each entry of listArticle becomes a HashMap, page 1
     * replaces the list and later pages append. Author fields come from result, not from the
     * article, so every row of one response shows the same avatar and nickname.
     */
    private void analysisData(JSONObject result) {
        if (null != result) {
            try {
                JSONArray jsonArray = result.optJSONArray("listArticle");
                // A missing listArticle is handled like no posts at all: empty label, cleared rows
                // and no further paging.
                if (null == jsonArray) {
                    no_lab_layout.setVisibility(View.VISIBLE);
                    no_lab.setText(res.getString(R.string.this_one_has_no_news));
                    if (null != listAdapter) {
                        listAdapter.clearData();
                    }
                    swipeRefreshLayout.noMore();
                } else {
                    // An empty array is the page after the last one and switches loading off.
                    if (0 == jsonArray.length()) swipeRefreshLayout.noMore(); else swipeRefreshLayout.clearNoMore();
                    no_lab_layout.setVisibility(View.GONE);
                    final int jsonArrayLen = jsonArray.length();
                    // Only page 1 shows the empty label; an empty later page keeps the rows
                    // already loaded and just ends paging through the noMore call above.
                    if (1 == page) {
                        if (0 == jsonArrayLen) {
                            no_lab_layout.setVisibility(View.VISIBLE);
                            no_lab.setText(res.getString(R.string.this_one_has_no_news));
                            if (null != listAdapter) {
                                listAdapter.clearData();
                            }
                            return;
                        } else {
                            no_lab_layout.setVisibility(View.GONE);
                        }
                    }
                    if (null != listAdapter) {
                        JSONObject jsonObject;
                        JSONArray contentPictures;
                        JSONObject firstPicture;
                        // Rows are written into the adapter's own list object, and setList hands
                        // the same object back so the ListView is notified once after the loop.
                        ArrayList<HashMap> list = listAdapter.getList();
                        // Page 1 starts from an empty list so a refresh replaces old rows; other
                        // pages append to what is there.
                        if ((page == 1) && (null != getActivity())) {
                            list.clear();
                        }
                        for (int i = 0; i < jsonArrayLen; ++i) {
                            jsonObject = (JSONObject) jsonArray.opt(i);
                            contentPictures = jsonObject.optJSONArray("contentPictures");
                            HashMap<String, Object> map = new HashMap();
                            // optString gives an empty string for a missing key and the text
                            // "null" for a JSON null, which is why the adapters compare against
                            // "null". isPraise is stored as a Boolean, the only value that is not
                            // a string, because the adapters cast it to boolean.
                            map.put("id", jsonObject.optString("id"));
                            map.put("txt", jsonObject.optString("txt"));
                            map.put("city", jsonObject.optString("city"));
                            map.put("createDate", jsonObject.optString("createDate"));
                            map.put("isCollection", jsonObject.optString("isCollection"));
                            map.put("commentCounts", jsonObject.optString("commentCounts"));
                            map.put("ups", jsonObject.optString("ups"));
                            map.put("isPraise", jsonObject.optBoolean("isPraise"));
                            map.put("userImg", result.optString("userImg"));
                            map.put("nickName", result.optString("nickName"));
                            map.put("msgToken", result.optString("msgToken"));
                            map.put("userid", result.optString("id"));
                            // Only the first picture is kept. A post with no pictures gets no
                            // imgPath or highImgPath key, and that absent key is how the adapters,
                            // sharing and deleteDiscover's photo count tell picture posts apart.
                            if ((null != contentPictures) && (contentPictures.length() > 0)) {
                                firstPicture = (JSONObject) contentPictures.opt(0);
                                map.put("imgPath", firstPicture.optString("imgPath"));
                                map.put("highImgPath", firstPicture.optString("highImgPath"));
                            }
                            list.add(map);
                        }
                        listAdapter.setList(list);
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoad() {
        // Example: with pages 1 and 2 shown, a load-more sends page 3 and analysisData appends its
        // rows after the existing ones.
        page++;
        if (fromMine) {
            my(false);
        } else {
            listOtherUserInfo(false);
        }
    }

    @Override
    public void onRefresh() {
        // Also runs after a collect or uncollect succeeds, so the list is rebuilt from page 1 with
        // the spinner shown.
        page = 1;
        if (fromMine) {
            my(true);
        } else {
            listOtherUserInfo(true);
        }
    }

    /**
     * 自定义适配器
     */
    private class MyBaseAdapter extends BaseAdapter {
        /**
         * Shared row-list API for the two adapters. Only the subclasses are created, in initView,
         * and each declares its own list and overrides every method here, so this list and the
         * null-returning getView are not reached through the fragment.
         */
        private ArrayList<HashMap> list = new ArrayList<>();

        /**
         * Empties the list in place and notifies only when it had rows, so clearing an already
         * empty list causes no redraw.
         */
        public void clearData() {
            if ((null != list) && (list.size() > 0)) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Keeps the given object itself rather than a copy, so callers can edit the list from
         * getList and pass it back with one shared list in play.
         */
        public void setList(ArrayList<HashMap> dataList) {
            list = dataList;
            notifyDataSetChanged();
        }

        public ArrayList<HashMap> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return (null != list) ? list.size() : 0;
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            if ((null != list) && (list.size() > position)) {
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
            return null;
        }
    }

    /**
     * 自定义适配器
     */
    private class ListAdapter extends MyBaseAdapter {
        /**
         * This adapter's own row list; it hides the base class field, and every accessor below
         * reads this one.
         */
        private ArrayList<HashMap> list = new ArrayList<>();

        @Override
        public void clearData() {
            if ((null != list) && (list.size() > 0)) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public void setList(ArrayList<HashMap> dataList) {
            list = dataList;
            notifyDataSetChanged();
        }

        @Override
        public ArrayList<HashMap> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return (null != list) ? list.size() : 0;
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            if ((null != list) && (list.size() > position)) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through its ViewHolder tag, then rebinds every field from the row
         * map. Each listener is set again on every bind so it captures this row's id, position and
         * image path rather than those of the row the view last showed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                // Without an activity no row can be inflated, and the still-null convertView is
                // returned.
                if (null != getActivity()) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_discovery_concern, parent, false);
                    holder.head_icon = (ImageView) convertView.findViewById(R.id.head_icon);
                    holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
                    holder.collect_box = (ImageView) convertView.findViewById(R.id.collect_box);
                    holder.content = (TextView) convertView.findViewById(R.id.content);
                    holder.like_click = (LinearLayout) convertView.findViewById(R.id.like_click);
                    holder.likes_num = (TextView) convertView.findViewById(R.id.likes_num);
                    holder.share_click = (LinearLayout) convertView.findViewById(R.id.share_click);
                    holder.reply_click = (LinearLayout) convertView.findViewById(R.id.reply_click);
                    holder.reply_num = (TextView) convertView.findViewById(R.id.reply_num);
                    holder.like_icon_image = (ImageView) convertView.findViewById(R.id.like_icon_image);
                    holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
                    holder.comments_icon = (ImageView) convertView.findViewById(R.id.comments_icon);
                    holder.discovery_share_icon = (ImageView) convertView.findViewById(R.id.discovery_share_icon);
                    holder.city_layout = (LinearLayout) convertView.findViewById(R.id.city_layout);
                    holder.city_lab = (TextView) convertView.findViewById(R.id.city_lab);
                    // Each default bitmap is set in its own try so one failed decode leaves the
                    // others in place.
                    try {
                        holder.content_image.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.site));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.like_icon_image.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.likes_clicked_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.comments_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.comments_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.discovery_share_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.discovery_share_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The holder is stored as the view's tag; the recycled branch below reads it
                    // back.
                    convertView.setTag(holder);
                } else {
                    return convertView;
                }
            } else {
                // 取得ViewHolder对象，这样就省去了通过层层的findViewById去实例化我们需要的cb实例的步骤
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap map = getItem(position);
            if (null != map) {
                // The location row is made invisible, keeping its space, when city is missing,
                // empty or contains 未知.
                if ((null == map.get("city")) || TextUtils.isEmpty(map.get("city").toString()) ||
                        map.get("city").toString().contains("未知")) {
                    // 位置
                    holder.city_layout.setVisibility(View.INVISIBLE);
                } else {
                    holder.city_layout.setVisibility(View.VISIBLE);
                    holder.city_lab.setText(map.get("city").toString());
                }
                // Rows without a picture get the placeholder back and no click listener.
                if (null != map.get("imgPath")) {
                    // imgPath is captured as final for the click listener created just below.
                    final String imgPath = map.get("imgPath").toString();
                    try {
                        glideRequest.load(imgPath)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.mipmap.site)
                                .error(R.mipmap.site).into(holder.content_image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The full-screen viewer gets the picture URL plus this view's screen x, y,
                    // width and height; overridePendingTransition(0, 0) turns off the default
                    // window animation for this start.
                    View.OnClickListener imageClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != MydiscoveryDynamicsFragment.this.getActivity()) {
                                Intent intent = new Intent(MydiscoveryDynamicsFragment.this.getActivity(), ShowImageActivity.class);
                                intent.putExtra("url", imgPath);
                                int location[] = new int[2];
                                v.getLocationOnScreen(location);
                                intent.putExtra("locationX", location[0]);
                                intent.putExtra("locationY", location[1]);
                                intent.putExtra("width", v.getWidth());
                                intent.putExtra("height", v.getHeight());
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                            }
                        }
                    };
                    holder.content_image.setOnClickListener(imageClickListener);
                } else {
                    // Glide.clear cancels any load still bound to this recycled view before the
                    // placeholder is set, so an earlier row's picture cannot land on a row that
                    // has none.
                    Glide.clear(holder.content_image);
                    holder.content_image.setImageResource(R.mipmap.site);
                    holder.content_image.setOnClickListener(null);
                    holder.content_image.setClickable(false);
                }
                // Avatars are cropped to a circle by GlideCircleTransform, with user_default shown
                // while loading and on error.
                if (null != map.get("userImg")) {
                    String userImg = map.get("userImg").toString();
                    try {
                        glideRequest.load(userImg)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.mipmap.user_default)
                                .error(R.mipmap.user_default)
                                .transform(new GlideCircleTransform(getActivity())).into(holder.head_icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (null != map.get("nickName")) {
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if (null != map.get("createDate")) {
                    Date startTimeDate = TimeUtil.stringToDate(map.get("createDate").toString());
                    Date now = new Date();
                    // createDate is compared with now as it is. Going by the strings used, times
                    // holds days, hours and minutes in that order. Example: {0, 0, 5} gives 5 plus
                    // minutes_before; {0, 0, 3} or less shows just_now.
                    long times[] = TimeUtil.compareTimes(now, startTimeDate);
                    if (times[0] > 1) {
                        holder.time.setText(times[0] + res.getString(R.string.days_before));
                    } else if (1 == times[0]) {
                        holder.time.setText(times[0] + res.getString(R.string.day_before));
                    } else if (times[1] > 1) {
                        holder.time.setText(times[1] + res.getString(R.string.hours_before));
                    } else if (1 == times[1]) {
                        holder.time.setText(times[1] + res.getString(R.string.hour_before));
                    } else if (times[2] > 3) {
                        holder.time.setText(times[2] + res.getString(R.string.minutes_before));
                    } else {
                        holder.time.setText(res.getString(R.string.just_now));
                    }
                }
                // txt is blanked when missing or equal to "null", because a recycled row would
                // otherwise keep the previous post's text.
                if (null != map.get("txt") && (!"null".equals(map.get("txt")))) {
                    String txt = map.get("txt").toString();
                    holder.content.setText(txt);
                } else {
                    holder.content.setText("");
                }
                if (null != map.get("ups") && (!"null".equals(map.get("ups")))) {
                    String ups = map.get("ups").toString();
                    holder.likes_num.setText(ups);
                }
                // The liked state is kept as the like_icon tag so the like listener can read and
                // flip it without looking at the row map.
                if (null != map.get("isPraise") && (!"null".equals(map.get("isPraise")))) {
                    if ((boolean) map.get("isPraise")) {
                        // 给当前View打上标记
                        holder.like_icon.setTag(true);
                        holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
                    } else {
                        // 给当前View打上标记
                        holder.like_icon.setTag(false);
                        holder.like_icon.setImageResource(R.mipmap.like_icon);
                    }
                }
                if (null != map.get("commentCounts") && (!"null".equals(map.get("commentCounts")))) {
                    String commentCounts = map.get("commentCounts").toString();
                    holder.reply_num.setText(commentCounts);
                }
                // isCollection is stored as a string, so it is parsed: only "true", in any letter
                // case, counts as collected. The result goes into the collect_box tag for the
                // toggle to read.
                if (null != map.get("isCollection")) {
                    boolean isCollection = Boolean.parseBoolean(map.get("isCollection").toString());
                    if (isCollection) {
                        holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.collected_icon));
                    } else {
                        holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.uncollect_icon));
                    }
                    holder.collect_box.setTag(isCollection);
                }
                if (null != map.get("id")) {
                    final String id = map.get("id").toString();
                    // The click flips the tag first, changes the icon at once and then sends add
                    // or remove; the success path of either reloads page 1 through onRefresh.
                    View.OnClickListener checkListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Example: a tag of false becomes true, the collected icon is shown
                            // and addDiscoverCollection runs for this id.
                            boolean isCollection = (boolean) v.getTag();
                            if (!isCollection) {
                                isCollection = true;
                            } else {
                                isCollection = false;
                            }
                            v.setTag(isCollection);
                            ImageView img = (ImageView) v;
                            if (isCollection) {
                                addDiscoverCollection(id);
                                img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.collected_icon));
                            } else {
                                removeDiscoverCollection(id);
                                img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.uncollect_icon));
                            }
                        }
                    };
                    holder.collect_box.setOnClickListener(checkListener);
                }
                final ImageView like_icon = holder.like_icon;
                if (null != map.get("id")) {
                    final String id = map.get("id").toString();
                    View.OnClickListener likeListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The count is read from the second child of the clicked like_click
                            // layout, so that layout must keep its number TextView at index 1.
                            // Example: text 12 becomes 13 on a like and 11 on an unlike; text that
                            // is not numeric starts from 0, giving 1 or -1.
                            LinearLayout layout = (LinearLayout) v;
                            TextView likes_num = (TextView) layout.getChildAt(1);
                            int nums = 0;
                            if (StringUtil.isNumeric(likes_num.getText().toString())) {
                                nums = Integer.parseInt(likes_num.getText().toString());
                            }
                            // like_click's tag is this row's like_icon_image, set below, and is
                            // the view praiseDiscover animates on success.
                            ImageView like_icon_image = (ImageView) v.getTag();
                            // The icon, tag and count all change here, before praiseDiscover sends
                            // its request.
                            boolean liked = (boolean) like_icon.getTag();
                            if (liked) {
                                if (null != getActivity()) {
                                    like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_icon));
                                }
                                like_icon.setTag(false);
                                nums--;
                                praiseDiscover(id, like_icon_image, false);
                            } else {
                                if (null != getActivity()) {
                                    like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_pressed_icon));
                                }
                                like_icon.setTag(true);
                                nums++;
                                praiseDiscover(id, like_icon_image, true);
                            }
                            likes_num.setText(String.valueOf(nums));
                        }
                    };
                    // The tag is set during binding so it is in place before any click, since the
                    // listener takes the animation view from it.
                    holder.like_click.setTag(holder.like_icon_image);
                    holder.like_click.setOnClickListener(likeListener);
                    // The comment button opens the same detail screen as a row click, with comment
                    // set to true.
                    View.OnClickListener commentListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), DiscoveryDynamicInfoActivity.class);
                            intent.putExtra("id", id);
                            intent.putExtra("comment", true);
                            startActivity(intent);
                        }
                    };
                    holder.reply_click.setOnClickListener(commentListener);
                }
                // The row's position is kept as the share button's tag, and the listener reads it
                // back at click time to fetch that row's map.
                holder.share_click.setTag(position);
                View.OnClickListener shareListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = 0;
                        try {
                            // If the tag is not an Integer the cast throws, index stays 0 and the
                            // first row is shared.
                            index = (int) v.getTag();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // txt is put for every row by analysisData, so the toString call below has
                        // a value to work on.
                        HashMap map = list.get(index);
                        if (null != getActivity()) {
                            OnekeyShare oks = new OnekeyShare();
                            View windowView = getActivity().getWindow().getDecorView();
                            //关闭sso授权
                            oks.disableSSOWhenAuthorize();
                            // This adapter shares a capture of the whole window; MineListAdapter
                            // shares the post image view instead.
                            oks.setViewToShare(windowView);
                            // title标题，印象笔记、邮箱、信息、微信、人人网、QQ空间和| 使用
                            oks.setTitle(res.getString(R.string.app_name));
                            // 设置QQ空间分享内容
                            oks.setTitleUrl(res.getString(R.string.url));
                            // text是分享文本，所有平台都需要这个字段
                            oks.setText(map.get("txt").toString());
                            // 没有图片的动态不设置图片地址
                            if (null != map.get("imgPath")) {
                                oks.setImageUrl(map.get("imgPath").toString());
                            }
                            // 显示分享列表
                            oks.show(getActivity());
                        }
                    }
                };
                holder.share_click.setOnClickListener(shareListener);
            }
            return convertView;
        }

        // 定义控件集合，并且使用内部类，方便使用
        public class ViewHolder {
            public ImageView head_icon;
            public TextView nickname;
            public TextView time;
            public ImageView content_image;
            public ImageView collect_box;
            public TextView content;
            /**
             * like_click is the clickable group whose child at index 1 must be likes_num, because
             * the like listener finds the count by that position.
             */
            public LinearLayout like_click;
            public TextView likes_num;
            public LinearLayout share_click;
            public LinearLayout reply_click;
            public TextView reply_num;
            /**
             * like_icon_image is the small image praiseDiscover moves and hides; like_icon shows
             * the liked state and carries it as its tag.
             */
            public ImageView like_icon_image;
            public ImageView like_icon;
            public ImageView comments_icon;
            public ImageView discovery_share_icon;
            public LinearLayout city_layout;
            public TextView city_lab;
        }
    }

    /**
     * 自定义适配器
     */
    private class MineListAdapter extends MyBaseAdapter {
        /**
         * This adapter's own row list, hiding the base class field just as in ListAdapter.
         */
        private ArrayList<HashMap> list = new ArrayList<>();

        @Override
        public void clearData() {
            if ((null != list) && (list.size() > 0)) {
                list.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public void setList(ArrayList<HashMap> dataList) {
            list = dataList;
            notifyDataSetChanged();
        }

        @Override
        public ArrayList<HashMap> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return (null != list) ? list.size() : 0;
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            if ((null != list) && (list.size() > position)) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Same binding as ListAdapter's getView except for a delete button instead of the collect
         * toggle, highImgPath for the full-screen image, no placeholder on the image loads, and
         * sharing the post image view instead of the whole window.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                if (null != getActivity()) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_discovery_concern2, parent, false);
                    holder.head_icon = (ImageView) convertView.findViewById(R.id.head_icon);
                    holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
                    // delete_btn takes the place of ListAdapter's collect_box in this layout.
                    holder.delete_btn = (ImageView) convertView.findViewById(R.id.delete_btn);
                    holder.content = (TextView) convertView.findViewById(R.id.content);
                    holder.like_click = (LinearLayout) convertView.findViewById(R.id.like_click);
                    holder.likes_num = (TextView) convertView.findViewById(R.id.likes_num);
                    holder.share_click = (LinearLayout) convertView.findViewById(R.id.share_click);
                    holder.reply_click = (LinearLayout) convertView.findViewById(R.id.reply_click);
                    holder.reply_num = (TextView) convertView.findViewById(R.id.reply_num);
                    holder.like_icon_image = (ImageView) convertView.findViewById(R.id.like_icon_image);
                    holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
                    holder.comments_icon = (ImageView) convertView.findViewById(R.id.comments_icon);
                    holder.discovery_share_icon = (ImageView) convertView.findViewById(R.id.discovery_share_icon);
                    holder.city_layout = (LinearLayout) convertView.findViewById(R.id.city_layout);
                    holder.city_lab = (TextView) convertView.findViewById(R.id.city_lab);
                    try {
                        holder.content_image.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.site));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.like_icon_image.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.likes_clicked_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.comments_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.comments_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.discovery_share_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.discovery_share_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    convertView.setTag(holder);
                } else {
                    return convertView;
                }
            } else {
                // 取得ViewHolder对象，这样就省去了通过层层的findViewById去实例化我们需要的cb实例的步骤
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap map = getItem(position);
            if (null != map) {
                if ((null == map.get("city")) || TextUtils.isEmpty(map.get("city").toString()) ||
                        map.get("city").toString().contains("未知")) {
                    // 位置
                    holder.city_layout.setVisibility(View.INVISIBLE);
                } else {
                    holder.city_layout.setVisibility(View.VISIBLE);
                    holder.city_lab.setText(map.get("city").toString());
                }
                if (null != map.get("imgPath")) {
                    final String imgPath = map.get("imgPath").toString();
                    try {
                        glideRequest.load(imgPath)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.site).into(holder.content_image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // highImgPath is put together with imgPath in analysisData, so every row that
                    // has imgPath also has it.
                    final String highImgPath = map.get("highImgPath").toString();
                    View.OnClickListener imageClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != MydiscoveryDynamicsFragment.this.getActivity()) {
                                Intent intent = new Intent(MydiscoveryDynamicsFragment.this.getActivity(), ShowImageActivity.class);
                                intent.putExtra("url", highImgPath);
                                int location[] = new int[2];
                                v.getLocationOnScreen(location);
                                intent.putExtra("locationX", location[0]);
                                intent.putExtra("locationY", location[1]);
                                intent.putExtra("width", v.getWidth());
                                intent.putExtra("height", v.getHeight());
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                            }
                        }
                    };
                    holder.content_image.setOnClickListener(imageClickListener);
                } else {
                    Glide.clear(holder.content_image);
                    holder.content_image.setImageResource(R.mipmap.site);
                    holder.content_image.setOnClickListener(null);
                    holder.content_image.setClickable(false);
                }
                if (null != map.get("userImg")) {
                    String userImg = map.get("userImg").toString();
                    try {
                        glideRequest.load(userImg)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.user_default)
                                .transform(new GlideCircleTransform(getActivity())).into(holder.head_icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (null != map.get("nickName")) {
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if (null != map.get("createDate")) {
                    Date startTimeDate = TimeUtil.stringToDate(map.get("createDate").toString());
                    Date now = new Date();
                    // Same day, hour and minute branching as ListAdapter; days are checked first,
                    // so {2, 5, 0} gives 2 plus days_before.
                    long times[] = TimeUtil.compareTimes(now, startTimeDate);
                    if (times[0] > 1) {
                        holder.time.setText(times[0] + res.getString(R.string.days_before));
                    } else if (1 == times[0]) {
                        holder.time.setText(times[0] + res.getString(R.string.day_before));
                    } else if (times[1] > 1) {
                        holder.time.setText(times[1] + res.getString(R.string.hours_before));
                    } else if (1 == times[1]) {
                        holder.time.setText(times[1] + res.getString(R.string.hour_before));
                    } else if (times[2] > 3) {
                        holder.time.setText(times[2] + res.getString(R.string.minutes_before));
                    } else {
                        holder.time.setText(res.getString(R.string.just_now));
                    }
                }
                // Missing, empty or "null" text all end as a blank content line.
                if (null != map.get("txt") && (!TextUtils.isEmpty(map.get("txt").toString())) &&
                        (!"null".equals(map.get("txt").toString()))) {
                    String txt = map.get("txt").toString();
                    holder.content.setText(txt);
                } else {
                    holder.content.setText("");
                }
                if (null != map.get("ups") && (!"null".equals(map.get("ups")))) {
                    String ups = map.get("ups").toString();
                    holder.likes_num.setText(ups);
                }
                if (null != map.get("isPraise") && (!"null".equals(map.get("isPraise")))) {
                    if ((boolean) map.get("isPraise")) {
                        // 给当前View打上标记
                        holder.like_icon.setTag(true);
                        holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
                    } else {
                        // 给当前View打上标记
                        holder.like_icon.setTag(false);
                        holder.like_icon.setImageResource(R.mipmap.like_icon);
                    }
                }
                if (null != map.get("commentCounts") && (!"null".equals(map.get("commentCounts")))) {
                    String commentCounts = map.get("commentCounts").toString();
                    holder.reply_num.setText(commentCounts);
                }
                // The delete button goes through deleteThis, so a confirmation dialog comes before
                // any request.
                if (null != map.get("id")) {
                    final String id = map.get("id").toString();
                    // position is captured at bind time and passed on to deleteDiscover, which
                    // removes by this index.
                    View.OnClickListener checkListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteThis(id, position);
                        }
                    };
                    holder.delete_btn.setOnClickListener(checkListener);
                }
                final ImageView like_icon = holder.like_icon;
                if (null != map.get("id")) {
                    final String id = map.get("id").toString();
                    View.OnClickListener likeListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinearLayout layout = (LinearLayout) v;
                            TextView likes_num = (TextView) layout.getChildAt(1);
                            int nums = 0;
                            if (StringUtil.isNumeric(likes_num.getText().toString())) {
                                nums = Integer.parseInt(likes_num.getText().toString());
                            }
                            ImageView like_icon_image = (ImageView) v.getTag();
                            boolean liked = (boolean) like_icon.getTag();
                            if (liked) {
                                if (null != getActivity()) {
                                    like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_icon));
                                }
                                like_icon.setTag(false);
                                nums--;
                                praiseDiscover(id, like_icon_image, false);
                            } else {
                                if (null != getActivity()) {
                                    like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_pressed_icon));
                                }
                                like_icon.setTag(true);
                                nums++;
                                praiseDiscover(id, like_icon_image, true);
                            }
                            likes_num.setText(String.valueOf(nums));
                        }
                    };
                    holder.like_click.setTag(holder.like_icon_image);
                    holder.like_click.setOnClickListener(likeListener);
                    View.OnClickListener commentListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), DiscoveryDynamicInfoActivity.class);
                            intent.putExtra("id", id);
                            intent.putExtra("comment", true);
                            startActivity(intent);
                        }
                    };
                    holder.reply_click.setOnClickListener(commentListener);
                }
                holder.share_click.setTag(position);
                // content_image_ is handed to setViewToShare, so the share captures this row's
                // image view.
                final ImageView content_image_ = holder.content_image;
                View.OnClickListener shareListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = 0;
                        try {
                            index = (int) v.getTag();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HashMap map = list.get(index);
                        if (null != getActivity()) {
                            OnekeyShare oks = new OnekeyShare();
                            //关闭sso授权
                            oks.disableSSOWhenAuthorize();
                            oks.setViewToShare(content_image_);
                            // title标题，印象笔记、邮箱、信息、微信、人人网、QQ空间和 | 使用
                            oks.setTitle(res.getString(R.string.app_name));
                            // 设置QQ空间分享内容
                            oks.setTitleUrl(res.getString(R.string.url));
                            // text是分享文本，所有平台都需要这个字段
                            oks.setText(map.get("txt").toString());
                            // 没有图片的动态不设置图片地址
                            if (null != map.get("imgPath")) {
                                oks.setImageUrl(map.get("imgPath").toString());
                            }
                            // 显示分享列表
                            oks.show(getActivity());
                        }
                    }
                };
                holder.share_click.setOnClickListener(shareListener);
            }
            return convertView;
        }

        // 定义控件集合，并且使用内部类，方便使用
        public class ViewHolder {
            public ImageView head_icon;
            public TextView nickname;
            public TextView time;
            public ImageView content_image;
            public ImageView delete_btn;
            public TextView content;
            public LinearLayout like_click;
            public TextView likes_num;
            public LinearLayout share_click;
            public LinearLayout reply_click;
            public TextView reply_num;
            public ImageView like_icon_image;
            public ImageView like_icon;
            public ImageView comments_icon;
            public ImageView discovery_share_icon;
            public LinearLayout city_layout;
            public TextView city_lab;
        }
    }

    //删除动态后延时通知“我的”页面更新
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that built the fragment, one second after a
            // successful delete; if the fragment has detached by then, getActivity() is null and
            // the exception is caught and printed.
            try {
                //发送广播，更新“我的”页面
                Intent intent = new Intent(MenuMineFragment.UPDATE_ACTION);
                getActivity().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
