/*
 * Shows another user's profile: the header comes first from the launching intent's extras, then
 * one server request fills in the level, fan count, running totals, follow state and the list of
 * that user's posts. listOtherUserInfo sends the request and analysisData turns the response into
 * label text and row maps for the inner ListAdapter. The follow button, report button, like and
 * share buttons on each row and the fans, dynamics and level links each start their own request or
 * screen, and they all use the shared userid and session token. The fields isFollower,
 * isguestbook, level and page carry state between these calls. Any broadcast with the UPDATE
 * action closes the screen.
 */
package com.zalvavex.phone.run.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.dialog.LoadingDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.BitmapUtil;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.StringUtil;
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.NoScrollListView;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.zalvavex.phone.run.view.RoundImageView;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 发现页面个人主页
 */
public class DiscoveryPersonalActivity extends BaseActivity implements OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag passed to every HLog call in this class.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Cached in onCreate before initView runs, because initView already needs it for the refresh
     * colour.
     */
    private Resources res;
    private RoundImageView head_icon;
    private TextView fans_num_lab;
    private RefreshLayout swipeRefreshLayout;
    /**
     * Sent as the "page" request parameter. onRefresh sets it back to 1 and nothing else in this
     * class changes it, so every request asks for page 1.
     */
    private int page = 1;
    private NoScrollListView listview;
    /**
     * Holds the post rows that analysisData builds. The item click handler and each row's share
     * listener read rows back out of its list by position.
     */
    private ListAdapter listAdapter;
    private ScrollView scrollview;
    private TextView concern_text;
    private TextView title;

    private ImageView run_level_image;
    private TextView run_level_lab;

    private TextView right_btn;

    private TextView address;
    private TextView age_lab;
    private TextView count_run_days;
    private TextView count_run_distance;
    private TextView sigle_run_longest_time;
    private TextView sigle_run_longest_distance;
    /**
     * Filled from the response's "level" and passed on to MyLevelActivity. It stays null until the
     * first successful response.
     */
    private String level;
    /**
     * Starts as the intent's "id" extra and is replaced by the id in the profile response. The
     * follow, unfollow, report, fans and dynamics actions all use the current value.
     */
    private String userid;
    /**
     * Decides whether a tap on the follow button sends addAttentionUser or removeAttentionUser. It
     * is set from the profile response and flipped only when one of those requests succeeds.
     */
    private boolean isFollower = false;
    /**
     * Set once a report request succeeds. After that guestbook only shows a toast for as long as
     * this activity instance lives.
     */
    private boolean isguestbook = false;

    /**
     * Broadcast action watched by updateReceiver. It is public so other screens can send it, and
     * any broadcast with this action finishes this activity.
     */
    public static final String UPDATE = "com.zalvavex.phone.run.activity.DiscoveryPersonalActivity";

    /**
     * Bound to this activity with Glide.with(this), so image loads started through it follow this
     * activity's lifecycle.
     */
    private RequestManager glideRequest;

    /**
     * The order matters here. res and glideRequest must exist before initView, the window feature
     * must be requested before the content view is set, and userid must be read before initView
     * uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        glideRequest = Glide.with(this);
        // Android requires window features to be requested before setContentView. Requesting one
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_personal);
        IntentFilter filter = new IntentFilter(UPDATE);
        // Registered here and unregistered in onDestroy. Keep the two calls paired so the receiver
        // does not leak.
        registerReceiver(updateReceiver, filter);
        // Must be read before initView, which sends it in the profile request and compares it with
        // the session user.
        userid = getIntent().getStringExtra("id");
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(updateReceiver);
    }

    /**
     * Binds every view, then calls listOtherUserInfo and initData. The views are bound first
     * because the response callbacks write to them. analysisData writes the same title and avatar
     * that initData sets from the intent, so the server values replace the intent values once the
     * response is handled.
     */
    private void initView() {
        right_btn = (TextView) findViewById(R.id.right_btn);
        right_btn.setOnClickListener(this);
        run_level_image = (ImageView) findViewById(R.id.run_level_image);
        run_level_lab = (TextView) findViewById(R.id.run_level_lab);
        run_level_lab.setOnClickListener(this);
        run_level_image.setOnClickListener(this);
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner colour comes from a colour resource, which is why res has to be set
        // before this runs.
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setHideFoot(true);

        listview = (NoScrollListView) findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);

        scrollview = (ScrollView) findViewById(R.id.scrollview);
        title = (TextView) findViewById(R.id.title);
        head_icon = (RoundImageView) findViewById(R.id.head_icon);
        fans_num_lab = (TextView) findViewById(R.id.fans_num_lab);
        // Tapping the fan count opens the fans list (see onClick).
        fans_num_lab.setOnClickListener(this);
        findViewById(R.id.his_dynamic_layout).setOnClickListener(this);


        address = (TextView) findViewById(R.id.address);
        age_lab = (TextView) findViewById(R.id.age_lab);
        concern_text = (TextView) findViewById(R.id.concern_text);
        concern_text.setOnClickListener(this);

        count_run_days = (TextView) findViewById(R.id.count_run_days);
        count_run_distance = (TextView) findViewById(R.id.count_run_distance);
        sigle_run_longest_time = (TextView) findViewById(R.id.sigle_run_longest_time);
        sigle_run_longest_distance = (TextView) findViewById(R.id.sigle_run_longest_distance);

        // Assigns the same view that was looked up a few lines above.
        address = (TextView) findViewById(R.id.address);
        // Sends the profile request. Without a session or token it only shows the login toast, and
        // the screen keeps the intent data from initData.
        listOtherUserInfo();
        // Wrapped so that a failure while reading extras or loading the avatar does not stop the
        // item click listener below from being registered.
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A tapped row is looked up by position in the adapter's list, and its "id" is passed to
        // DiscoveryDynamicInfoActivity. Rows built by analysisData always carry an "id" string,
        // because optString never returns null. An out-of-range position throws inside the try and
        // does nothing.
        listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (listAdapter != null) {
                    try {
                        ArrayList<HashMap> list = listAdapter.getList();
                        HashMap map = list.get(position);
                        if (map != null && map.get("id") != null) {
                            String idS = map.get("id").toString();
                            Intent intent = new Intent(DiscoveryPersonalActivity.this, DiscoveryDynamicInfoActivity.class);
                            intent.putExtra("id", idS);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // On one's own profile, found by matching the session user's id, the follow and report
        // buttons are hidden. They keep their space in the layout.
        if (!TextUtils.isEmpty(userid) && UserSession.getSession() != null && userid.equals(UserSession.getSession().getUserId())) {
            concern_text.setVisibility(View.INVISIBLE);
            right_btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the title and avatar from the "nickName" and "userImg" extras so the header is not
     * blank while the request runs. An empty or missing extra leaves the layout's default for that
     * view.
     */
    private void initData() {
        Intent intent = getIntent();
        String nickName = intent.getStringExtra("nickName");
        final String userImg = intent.getStringExtra("userImg");
        String userSignature = intent.getStringExtra("userSignature");
        if (!TextUtils.isEmpty(nickName)) {
            title.setText(nickName);
        }
        if (!TextUtils.isEmpty(userImg)) {
            try {
                // Both the placeholder and the error image are the default user icon, so the
                // avatar never shows blank while it loads or after a failure.
                glideRequest.load(userImg).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.user_default).error(R.mipmap.user_default).into(head_icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Tapping the avatar opens ShowImageActivity with the image URL and the tapped view's
            // on-screen x and y and its width and height. overridePendingTransition(0, 0) turns
            // off the system's default activity transition.
            OnClickListener imageClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DiscoveryPersonalActivity.this, ShowImageActivity.class);
                    intent.putExtra("url", userImg);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    intent.putExtra("locationX", location[0]);
                    intent.putExtra("locationY", location[1]);
                    intent.putExtra("width", v.getWidth());
                    intent.putExtra("height", v.getHeight());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            };
            head_icon.setOnClickListener(imageClickListener);
        }
    }

    /**
     * One handler for every view that registers this activity as its click listener in onCreate
     * and initView. The views are told apart by id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.fans_num_lab:
                // Does nothing until userid is set. The fans screen title is built from the
                // current title text plus the fans suffix string, so it shows whichever nickname
                // the title holds at that moment.
                if (!TextUtils.isEmpty(userid)) {
                    Intent intent = new Intent();
                    intent.setClass(this, DiscoveryFansListActivity.class);
                    intent.putExtra("fromMine", false);
                    intent.putExtra("id", userid);
                    try {
                        intent.putExtra("title",
                                title.getText().toString() + res.getString(R.string.sfans));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
                break;
            // Follow or unfollow, depending on isFollower.
            case R.id.concern_text:
                concern();
                break;
            case R.id.right_btn:
                // Report this user. Any exception from guestbook is caught here so the tap does
                // not crash the screen.
                try {
                    guestbook();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.his_dynamic_layout:
                // Opens this user's own list of posts. "fromMine" false marks it as someone else's
                // list.
                if (!TextUtils.isEmpty(userid)) {
                    Intent intent = new Intent();
                    intent.setClass(this, MyDiscoveryActivity.class);
                    intent.putExtra("fromMine", false);
                    intent.putExtra("id", userid);
                    startActivity(intent);
                }
                break;
            // The level icon and the level label both go to the same level screen.
            case R.id.run_level_image:
                toLevelActivity();
                break;
            case R.id.run_level_lab:
                toLevelActivity();
                break;

            default:
                break;
        }
    }

    /**
     * Passes the level value from the last response. Before any response it passes null.
     */
    private void toLevelActivity() {
        Intent intent = new Intent(DiscoveryPersonalActivity.this, MyLevelActivity.class);
        intent.putExtra("level", level);
        startActivity(intent);
    }

    /**
     * Sends praiseDiscover for one post id. The same request method is used for liking and
     * unliking, and the praise flag only picks the animation direction. The caller has already
     * changed the icon and count before this runs. A failed request shows a toast and does not
     * undo those changes.
     */
    private void praiseDiscover(String id, final View view, final boolean praise) {
        // The same guard opens every server call in this class that shows a toast: with no session
        // or no token it shows login_invalid and sends nothing.
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            return;
        }

        if (!TextUtils.isEmpty(id)) {
            // Each request in this class is built the same way: a GET to Urls.address with the
            // base params, tagged with this activity, a "method" name and the session's msgToken.
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("id", id);
            builder.addParams("method", "praiseDiscover");
            builder.addParams("msgToken", UserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {

                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    // msgToken is removed from the copy of the URL that gets logged. The request
                    // that is actually sent still carries it.
                    HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    // A null result from ApiUtil.getJSON is treated as a failed call, and nothing
                    // on screen changes.
                    JSONObject result = ApiUtil
                            .getJSON(DiscoveryPersonalActivity.this, response);
                    if (result != null) {
                        view.setVisibility(View.VISIBLE);
                        // The distances are absolute pixels. A like moves the view 200 px up, an
                        // unlike moves it 200 px down, both over 1000 ms.
                        int toY = -200;
                        if (!praise) {
                            toY = 200;
                        }
                        TranslateAnimation animation = new TranslateAnimation(0,
                                0, 0, toY);
                        animation.setDuration(1000);
                        animation.setRepeatMode(Animation.INFINITE);
                        AnimationListener animListener = new AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Once the slide ends, the view is hidden again. That way it only
                                // shows up during the animation that follows a successful call.
                                if (view.getVisibility() == View.VISIBLE) {
                                    view.setVisibility(View.GONE);
                                }

                            }
                        };
                        animation.setAnimationListener(animListener);
                        view.startAnimation(animation);
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // Every network failure in this class is handled the same way: a short
                    // network_failed toast and a log line with the exception text.
                    HLog.toastShort(DiscoveryPersonalActivity.this,
                            getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        }
    }

    /**
     * After the usual session guard, opens the fans list with only the session token. The
     * fans_num_lab path in onClick passes the user id, "fromMine" and a title instead.
     */
    private void checkFans() {
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(DiscoveryPersonalActivity.this, DiscoveryFansListActivity.class);
        intent.putExtra("msgToken", UserSession.getSession().getHkToken());
        startActivity(intent);
    }

    /**
     * Picks the request from isFollower. The flag only changes when a response succeeds, so a
     * second tap before the first reply sends the same request again.
     */
    private void concern() {
        if (isFollower) {
            removeAttentionUser();
        } else {
            addAttentionUser();
        }
    }

    /**
     * Follows the profile's user. It needs a session token and a non-empty userid, and sends
     * nothing if either is missing.
     */
    private void addAttentionUser() {
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            return;
        }

        if (!TextUtils.isEmpty(userid)) {
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("method", "addAttentionUser");
            builder.addParams("id", userid);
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
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    JSONObject result = ApiUtil
                            .getJSON(DiscoveryPersonalActivity.this, response);
                    if (result != null) {
                        // The same followed style that analysisData applies when the response has
                        // isFollower true. Keep the two in step.
                        concern_text.setText(res.getString(R.string.concerned));
                        concern_text.setBackgroundResource(R.drawable.concerned_btn_shape);
                        concern_text.setTextColor(res.getColor(R.color.white));
                        isFollower = true;
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryPersonalActivity.this,
                            getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Unfollows the profile's user. Unlike addAttentionUser it has no empty-userid check, so it
     * sends whatever userid holds.
     */
    private void removeAttentionUser() {
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            return;
        }
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        builder.addParams("method", "removeAttentionUser");
        builder.addParams("id", userid);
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
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                JSONObject result = ApiUtil
                        .getJSON(DiscoveryPersonalActivity.this, response);
                if (result != null) {
                    // The same not-followed style that analysisData applies when isFollower is
                    // false.
                    concern_text.setText(res.getString(R.string.add_concern));
                    concern_text.setBackgroundResource(R.drawable.concern_btn_shape);
                    concern_text.setTextColor(res.getColor(R.color.gray_3));
                    isFollower = false;
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(DiscoveryPersonalActivity.this,
                        getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * Loads the whole profile for userid: the header, the running stats, the follow state and page
     * one of the posts. It turns the refresh spinner on before sending, and onAfter turns it off.
     */
    private void listOtherUserInfo() {
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
            return;
        }
        // This also runs from onCreate, before any layout pass, so the layout is measured before
        // the spinner is switched on.
        swipeRefreshLayout.measure(0, 0);
        swipeRefreshLayout.setRefreshing(true);
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(builder);
        builder.tag(this);
        // page is always 1 here (see the field comment).
        builder.addParams("page", String.valueOf(page));
        builder.addParams("id", userid);
        builder.addParams("method", "listOtherUserInfo");
        builder.addParams("msgToken", UserSession.getSession().getHkToken());
        builder.build().execute(new StringCallback() {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
            }

            // The spinner is turned off on the UI thread. setLoading and setRefreshing each have
            // their own try, so a failure in one still lets the other run.
            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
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
                });
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                String error = "";
                JSONObject result = ApiUtil
                        .getJSON(DiscoveryPersonalActivity.this, response, error);
                // Only a non-null parsed result reaches analysisData, so a failed parse leaves all
                // the labels as they were.
                if (result != null) {
                    analysisData(result);
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(DiscoveryPersonalActivity.this,
                        getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * Applies one profile response to the screen. Most fields are read in their own try block, so
     * one missing or malformed value only leaves its own label unchanged. The response is expected
     * to hold a "listArticle" array; the row list is rebuilt from it and handed to the adapter.
     */
    private void analysisData(JSONObject jsonObject) {
        //user
        if (jsonObject != null) {
            try {
                // Stored for toLevelActivity.
                level = jsonObject.optString("level");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // The label is the prefix string, the raw followerCount, then the people suffix.
                // When the key is missing, optString returns an empty string, and only the prefix
                // and suffix show.
                fans_num_lab.setText(res.getString(R.string.fans)
                        + jsonObject.optString("followerCount")
                        + res.getString(R.string.people));
            } catch (Resources.NotFoundException e1) {
                e1.printStackTrace();
            }

            try {
                String levelImgPath = jsonObject.optString("levelImgPath");
                // There is no placeholder, so the old level image stays until the new one loads. A
                // failed load shows the level 1 icon.
                glideRequest.load(levelImgPath).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.level_1_icon).into(run_level_image);
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            //统计信息
            DecimalFormat df = new DecimalFormat("#0.00");
            // Either record may be missing, in which case optJSONObject returns null. The stat
            // blocks below then throw inside their own try and leave those labels unchanged.
            JSONObject bestRecord = jsonObject.optJSONObject("bestRecord");
            JSONObject sumRecord = jsonObject.optJSONObject("sumRecord");

            try {
                run_level_lab.setText(jsonObject.optString("levelNickName"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            /** 最远距离 **/
            try {
                // The server value is divided by 1000 and shown with two decimals. "#0.00" keeps
                // the leading zero, so 5234 shows as 5.23 and 800 as 0.80, followed by the km
                // suffix. A missing record or an empty or non-numeric value jumps to the catch and
                // the label keeps its old text.
                float longestDistance = Float.parseFloat(bestRecord.optString("longestDistance")) / 1000;
                sigle_run_longest_distance.setText(df.format(longestDistance) + res.getString(R.string.km));
            } catch (Exception e) {
                e.printStackTrace();
            }
            /** 最长时间 **/
            try {
                // Shown as a whole number followed by the minutes string, with no unit conversion.
                // For example, 45 shows as 45 plus the minutes text.
                long longestTime = Long.parseLong(bestRecord.optString("longestTime"));
                sigle_run_longest_time.setText(longestTime + res.getString(R.string.minutes));
            } catch (Exception e) {
                e.printStackTrace();
            }
            /** 累计里程 **/
            try {
                // Same conversion as the longest distance. For example, 12500 becomes 12.5 and is
                // shown as 12.50 plus the km text.
                float distance = Float.parseFloat(sumRecord.optString("distance")) / 1000;
                count_run_distance.setText(df.format(distance) + res.getString(R.string.km));
            } catch (Exception e) {
                e.printStackTrace();
            }
            /** 累计时间 **/
            try {
                // Divides by 60 and then by 24 in long arithmetic, so the remainder is dropped:
                // 2880 gives 48 and then 2, while 1439 gives 0. A missing record or an empty or
                // non-numeric value jumps to the catch and leaves the label as it was.
                long time = Long.parseLong(sumRecord.optString("time")) / 60 / 24;
                count_run_days.setText(time + res.getString(R.string.days));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // From here on, userid is whatever id the response holds, and the follow, report, fans
            // and dynamics actions use it.
            if (jsonObject.optString("id") != null) {
                userid = jsonObject.optString("id");
            }

            // The server nickname replaces the one from the intent. An empty one leaves the
            // current title.
            String nickName = jsonObject.optString("nickName");
            if (!TextUtils.isEmpty(nickName)) {
                title.setText(nickName);
            }
            final String userImg = jsonObject.optString("userImg");
            if (!TextUtils.isEmpty(userImg)) {
                try {
                    // This load has no placeholder, unlike the one in initData, so the avatar from
                    // the intent stays visible until the server image arrives.
                    glideRequest.load(userImg).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.user_default).into(head_icon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Replaces the listener set in initData, so a tap enlarges the server's avatar URL
                // instead of the intent's.
                OnClickListener imageClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DiscoveryPersonalActivity.this, ShowImageActivity.class);
                        intent.putExtra("url", userImg);
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        intent.putExtra("locationX", location[0]);
                        intent.putExtra("locationY", location[1]);
                        intent.putExtra("width", v.getWidth());
                        intent.putExtra("height", v.getHeight());
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                };
                head_icon.setOnClickListener(imageClickListener);
            }


            // On Android, optString returns the text null for a JSON null. That case, like a
            // missing key, clears the address label.
            if (jsonObject.optString("comeFrom") != null && !jsonObject.optString("comeFrom").equals("null")) {
                address.setText(jsonObject.optString("comeFrom"));
            } else {
                address.setText("");
            }
            if (jsonObject.optString("age") != null) {
                // The age is followed by the year suffix string. A missing age shows only the
                // suffix.
                age_lab.setText(jsonObject.optString("age") + res.getString(R.string.age_year));
            }
            if (jsonObject.optString("isFollower") != null) {
                try {
                    // Boolean.parseBoolean gives true only for the text true, ignoring case.
                    // Anything else, an empty value included, gives false and the not-followed
                    // style.
                    isFollower = Boolean.parseBoolean(jsonObject.optString("isFollower"));
                    if (isFollower) {
                        concern_text.setText(res.getString(R.string.concerned));
                        concern_text.setBackgroundResource(R.drawable.concerned_btn_shape);
                        concern_text.setTextColor(res.getColor(R.color.white));
                    } else {
                        concern_text.setText(res.getString(R.string.add_concern));
                        concern_text.setBackgroundResource(R.drawable.concern_btn_shape);
                        concern_text.setTextColor(res.getColor(R.color.gray_3));
                    }
                } catch (Resources.NotFoundException e1) {
                    e1.printStackTrace();
                }
            }

            // Each post becomes a HashMap with the keys id, city, commentCounts, ups, isPraise (a
            // Boolean), txt, createDate_ (the raw date), createDate (the formatted date), imgPath
            // (only when the post has a picture) and isCollection. ListAdapter.getView reads these
            // keys.
            JSONArray listArticle = jsonObject.optJSONArray("listArticle");
            ArrayList<HashMap> list = new ArrayList<HashMap>();
            int listArticleLen = listArticle.length();
            for (int i = 0; i < listArticleLen; i++) {
                JSONObject article = (JSONObject) listArticle.opt(i);
                HashMap map = new HashMap();
                map.put("id", article.optString("id"));
                map.put("city", article.optString("city"));
                map.put("commentCounts", article.optString("commentCounts"));
                map.put("ups", article.optString("ups"));
                // Stored as a Boolean, because getView casts it straight to Boolean.
                map.put("isPraise", article.optBoolean("isPraise"));
                try {
                    // A JSON null text comes back as the word null, and it is stored as an empty
                    // string instead. That way neither the row nor the shared text shows that
                    // word.
                    if (article.optString("txt").equals("null")) {
                        map.put("txt", "");
                    } else {
                        map.put("txt", article.optString("txt"));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // The raw date goes through TimeUtil and is formatted as month, the month
                    // string, day, the day string. For example, a date of March 7 gives 03, the
                    // month text, 07, the day text. If parsing throws, neither date key is set and
                    // the row's time text is not updated.
                    String createDate = article.optString("createDate");
                    Date createDateDate = TimeUtil.stringToDate(createDate);
                    SimpleDateFormat sd = new SimpleDateFormat("MM" + res.getString(R.string.month) + "dd" + res.getString(R.string.day));
                    map.put("createDate_", createDate);
                    map.put("createDate", sd.format(createDateDate));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // Only the first picture's path is kept. A post with no picture array, or an
                    // empty one, throws here, gets no imgPath, and the adapter shows the
                    // placeholder with no tap action.
                    JSONArray contentPictures = article.optJSONArray("contentPictures");
                    JSONObject contentPicturesJOB = (JSONObject) contentPictures.opt(0);
                    map.put("imgPath", contentPicturesJOB.optString("imgPath"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                map.put("isCollection", article.optString("isCollection"));
                list.add(map);
            }
            // The adapter's list is replaced with the new one, not appended to, which fits a
            // request that always asks for page 1.
            listAdapter.setList(list);
        }


    }

    /**
     * Finishes this activity on any broadcast with the UPDATE action. The intent's contents are
     * not checked.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Reports this user by sending a guestbook message whose content is the report prefix string
     * followed by userid. Without a session it returns silently, with no login toast. A second
     * report after a success only shows a toast.
     */
    private void guestbook() {
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            return;
        }
        if (isguestbook) {
            HLog.showToast(this, R.string.has_report_user_dont_repeat, Toast.LENGTH_LONG);
        } else {
            // Declared final so the callback's onAfter can close it when the request finishes.
            final LoadingDialog loadingDialog = new LoadingDialog(this, res.getString(R.string.uploading2));
            loadingDialog.show();
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            Urls.setBaseParams(builder);
            builder.tag(this);
            builder.addParams("content", res.getString(R.string.report_user_id_) + userid);
            builder.addParams("method", "guestbook");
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
                    // The dialog is cancelled only if it is still showing.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                    JSONObject result = ApiUtil
                            .getJSON(DiscoveryPersonalActivity.this, response);
                    if (result != null) {
                        HLog.showToast(DiscoveryPersonalActivity.this, res.getString(R.string.report_user_success_wait_to_examine), Toast.LENGTH_LONG);
                        // Set only after a successful response. After a network error the report
                        // can be tried again.
                        isguestbook = true;
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(DiscoveryPersonalActivity.this,
                            getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                    }
                }
            });
        }

    }


    /**
     * Adapter for the posts list. Its rows are the HashMaps built in analysisData, and getView
     * reuses row views through a ViewHolder kept in each view's tag.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<HashMap>();

        /**
         * Stores the caller's list object itself and redraws the rows. Later changes to that
         * object show up in the adapter.
         */
        public void setList(ArrayList<HashMap> list) {
            try {
                this.list = list;
                this.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Empties the current list object in place. Any reference returned earlier by getList sees
         * the change too.
         */
        public void clearData() {
            try {
                if (list != null) {
                    list.clear();
                    this.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the live list, not a copy. The item click handler indexes into it directly.
         */
        public ArrayList<HashMap> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap getItem(int position) {
            // Returns null for a position at or past the end. getView then binds nothing for that
            // row.
            HashMap map = null;
            if (list != null && list.size() > position) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position. The item click handler finds the post through
            // the list, not through this id.
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated only when there is none to recycle. A recycled view keeps
            // its earlier contents, which is why most fields below also set a value in the empty
            // case.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryPersonalActivity.this).inflate(R.layout.item_discovery_personal, parent, false);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.city_layout = (LinearLayout) convertView.findViewById(R.id.city_layout);
                holder.city_lab = (TextView) convertView.findViewById(R.id.city_lab);

                holder.like_click = (LinearLayout) convertView.findViewById(R.id.like_click);
                holder.likes_num = (TextView) convertView.findViewById(R.id.likes_num);
                holder.share_click = (LinearLayout) convertView.findViewById(R.id.share_click);
                holder.reply_click = (LinearLayout) convertView.findViewById(R.id.reply_click);
                holder.reply_num = (TextView) convertView.findViewById(R.id.reply_num);
                holder.like_icon_image = (ImageView) convertView.findViewById(R.id.like_icon_image);

                holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
                holder.comments_icon = (ImageView) convertView.findViewById(R.id.comments_icon);
                holder.discovery_share_icon = (ImageView) convertView.findViewById(R.id.discovery_share_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final HashMap map = getItem(position);
            if (map != null) {
                final String imgPath;
                // Image loading and the tap-to-enlarge listener are set only for rows that have an
                // imgPath; other rows get the placeholder back and no listener.
                if (map.get("imgPath") != null) {
                    imgPath = map.get("imgPath").toString();
                    try {
                        glideRequest.load(imgPath).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.site).into(holder.content_image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    OnClickListener imageClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DiscoveryPersonalActivity.this, ShowImageActivity.class);
                            intent.putExtra("url", imgPath);
                            int[] location = new int[2];
                            v.getLocationOnScreen(location);
                            intent.putExtra("locationX", location[0]);
                            intent.putExtra("locationY", location[1]);
                            intent.putExtra("width", v.getWidth());
                            intent.putExtra("height", v.getHeight());
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    };
                      holder.content_image.setOnClickListener(imageClickListener);
                } else {
                    // Cancels any load still running into this recycled image view, so an earlier
                    // post's picture cannot replace the placeholder once it finishes.
                    Glide.clear(holder.content_image);
                    holder.content_image.setImageResource(R.mipmap.site);
                    holder.content_image.setOnClickListener(null);
                    holder.content_image.setClickable(false);
                }

                // The time is only written when the row has a formatted date. Otherwise the view
                // keeps whatever it showed before.
                if (map.get("createDate") != null) {
                    try {
                        holder.time.setText(map.get("createDate").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (map.get("txt") != null) {
                    try {
                        // The text is cleared when the row has no txt, so a recycled row does not
                        // show the previous post's text.
                        holder.content.setText(map.get("txt").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.content.setText("");
                }
                try {
                    // The comment and share icons are decoded through BitmapUtil every time a row
                    // is bound.
                    holder.comments_icon.setImageBitmap(BitmapUtil.readBitMap
                            (DiscoveryPersonalActivity.this, R.mipmap.comments_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.discovery_share_icon.setImageBitmap(BitmapUtil.readBitMap
                            (DiscoveryPersonalActivity.this, R.mipmap.discovery_share_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The like count is shown as the server sent it. The like listener later parses
                // this same text.
                if (map.get("ups") != null) {
                    try {
                        holder.likes_num.setText(map.get("ups").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The current liked state is kept in like_icon's tag. The like listener reads that
                // tag to decide between like and unlike, so it must always hold a Boolean.
                if (map.get("isPraise") != null) {
                    try {
                        if ((Boolean) map.get("isPraise")) {
                            holder.like_icon.setTag(true);
                            holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
                        } else {
                            holder.like_icon.setTag(false);
                            holder.like_icon.setImageResource(R.mipmap.like_icon);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The city row is hidden when the city is missing or equals the fixed literal in
                // this check. INVISIBLE keeps its space, so the row height stays the same.
                if (map.get("city") != null && !"未知".equals(map.get("city").toString())) {
                    try {
                        holder.city_layout.setVisibility(View.VISIBLE);
                        holder.city_lab.setText(map.get("city").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        holder.city_layout.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The comment count is shown as the server sent it. It is not updated locally
                // after commenting.
                if (map.get("commentCounts") != null) {
                    try {
                        holder.reply_num.setText(map.get("commentCounts").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Captured for the listener, which reads and flips the liked state kept in this
                // icon's tag.
                final ImageView like_icon = holder.like_icon;
                // The like and comment listeners are attached only when the row has an id, which
                // every row from analysisData does.
                if (map.get("id") != null) {
                    final String id_ = map.get("id").toString();
                    OnClickListener likeListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is attached to like_click, and its child at index 1
                            // must be the count TextView. A count that is not numeric is treated
                            // as 0.
                            LinearLayout layout = (LinearLayout) v;
                            TextView likes_num = (TextView) layout.getChildAt(1);
                            int nums = 0;
                            if (StringUtil.isNumeric((likes_num.getText().toString()))) {
                                nums = Integer.parseInt(likes_num.getText().toString());
                            }
                            // The view animated by praiseDiscover. It travels in like_click's tag,
                            // which is set just below.
                            ImageView like_icon_image = (ImageView) v.getTag();
                            boolean isPraise = (boolean) like_icon.getTag();
                            // The icon, the tag and the count change right away, before the server
                            // replies. For example, a liked post showing 12 shows 11 on tap. The
                            // row's map is not changed, so rebinding the row shows the values from
                            // the last response again.
                            if (isPraise) {
                                //已经有赞
                                like_icon.setImageBitmap
                                        (BitmapUtil.readBitMap(DiscoveryPersonalActivity.this, R.mipmap.like_icon));
                                like_icon.setTag(false);
                                nums -= 1;
                                praiseDiscover(id_, like_icon_image, false);
                            } else {
                                //没有赞
                                like_icon.setImageBitmap
                                        (BitmapUtil.readBitMap(DiscoveryPersonalActivity.this, R.mipmap.like_pressed_icon));
                                like_icon.setTag(true);
                                nums += 1;
                                praiseDiscover(id_, like_icon_image, true);
                            }
                            likes_num.setText(String.valueOf(nums));
                        }
                    };
                    // The listener reads this tag to find the view to animate.
                    holder.like_click.setTag(holder.like_icon_image);
                    holder.like_click.setOnClickListener(likeListener);

                    // Opens the post's detail screen with "comment" set to true, in addition to
                    // the id.
                    OnClickListener commentListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DiscoveryPersonalActivity.this, DiscoveryDynamicInfoActivity.class);
                            intent.putExtra("id", id_);
                            intent.putExtra("comment", true);
                            startActivity(intent);
                        }
                    };
                    holder.reply_click.setOnClickListener(commentListener);
                }
                // The row position is stored in the tag, and the listener uses it to fetch its row
                // from the list. If the tag cannot be read as an int, it falls back to index 0.
                holder.share_click.setTag(position);
                OnClickListener shareListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = 0;
                        try {
                            index = (int) v.getTag();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HashMap map = list.get(index);
                        OnekeyShare oks = new OnekeyShare();
                        View windowView = getWindow().getDecorView();
                        //关闭sso授权
                        oks.disableSSOWhenAuthorize();
                        // The share uses the window's root view, the app name as title, the url
                        // string resource as title link and the post text. The image URL is added
                        // only when the post has a picture.
                        oks.setViewToShare(windowView);
                        oks.setTitle(res.getString(R.string.app_name));
                        oks.setTitleUrl(res.getString(R.string.url));
                        oks.setText(map.get("txt").toString());
                        // 网络图片，纯文字动态没有图片
                        oks.setImageUrl(map.get("imgPath") != null ? map.get("imgPath").toString() : null);
                        // 启动分享GUI
                        oks.show(DiscoveryPersonalActivity.this);
                    }
                };
                holder.share_click.setOnClickListener(shareListener);
            }
            return convertView;
        }

        /**
         * Caches one row's child views so findViewById runs only when a row is first inflated.
         */
        public class ViewHolder {
            public TextView time;
            public ImageView content_image;
            public TextView content;
            public LinearLayout city_layout;
            public TextView city_lab;
            public LinearLayout like_click;
            public TextView likes_num;
            public LinearLayout share_click;
            public LinearLayout reply_click;
            public TextView reply_num;
            /**
             * The view that praiseDiscover slides and then hides after a successful like or
             * unlike.
             */
            public ImageView like_icon_image;
            /**
             * The like icon. Its tag holds the row's current liked state as a Boolean.
             */
            public ImageView like_icon;
            public ImageView comments_icon;
            public ImageView discovery_share_icon;
        }
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A pull to refresh sets page back to 1 and reloads the whole profile, so the header, stats,
     * follow state and post list all get the new response.
     */
    @Override
    public void onRefresh() {
        page = 1;
        listOtherUserInfo();
    }
}
