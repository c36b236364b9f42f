/*
 * Shows one discovery post in detail and lets the session user like, comment on, collect, share or
 * delete it, or follow its author. The screen first fills the header from the intent extras. On
 * each resume or pull-to-refresh it sends a "detailDiscover" request, and analysisData rebuilds
 * the post, the likers row and the comment list from the JSON. Each server action is a GET to
 * Urls.address with a "method" parameter, an id and the session token, sent only when a session
 * with a token exists. The post id, the author id and token, the likes count and the praise,
 * follow and collection flags are written by analysisData and read by the click handlers, so
 * toggles act on the state of the last completed detail load.
 */
package com.zalvavex.phone.run.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.dialog.AlertDialog;
import com.zalvavex.phone.run.dialog.AlertDialog.AlertListener;
import com.zalvavex.phone.run.dialog.ItemMenuDialog;
import com.zalvavex.phone.run.dialog.ItemMenuDialog.ItemMenuDialogListener;
import com.zalvavex.phone.run.dialog.LoginDialog;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.BitmapUtil;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.TimeUtil;
import com.zalvavex.phone.run.view.GlideCircleTransform;
import com.zalvavex.phone.run.view.NoScrollListView;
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

/*
 *发现动态详情类
 * */
public class DiscoveryDynamicInfoActivity extends BaseActivity implements OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private final String TAG = getClass().getSimpleName();

	private LinearLayout concern_btn;
	private NoScrollListView listview;
	/**
	 * Created with the field and never reassigned, so the list view and analysisData's null checks
	 * always see this one adapter.
	 */
	private ListAdapter listAdapter = new ListAdapter();

	private RequestManager glideRequest;
	private Resources res;
	private int page = 1;
	private RefreshLayout swipeRefreshLayout;

	private TextView no_lab;
	private LinearLayout no_lab_layout;
	private TextView nickname, time_lab, concern_text, content, likes, city_lab,
			comments;
	private ImageView head_icon;
	private ImageView head_icon1, head_icon2, head_icon3, head_icon4, head_icon5, head_icon6,likes_click_btn_image_show,collect_image;
	private LinearLayout more_likes_btn, city_layout,collect_layout;

	private ImageView content_image;
	private RelativeLayout likes_click_btn;
	private LinearLayout share_click_btn;
	private EditText edit_comment;

	/**
	 * id starts as the "id" intent extra and is replaced by the article id on each detail load.
	 * ups is the likes count string from the server, shown in the likes label and in the
	 * likers-list title.
	 */
	private String id, ups;
	/**
	 * These mirror server state. Each detail load sets them, and each successful toggle response
	 * flips one of them. concern() and collection() pick add or remove from them, and
	 * praiseDiscover uses isPraise to pick the count direction and the animation.
	 */
	private boolean isPraise = false,isFollower = false,isCollection = false;

	private TextView send_btn;
	private ImageView likes_click_btn_image;
	private LinearLayout right_layout;
	private ImageView delete_btn;

	/**
	 * Any message focuses the comment box and toggles the soft keyboard. detailDiscover posts one
	 * with a 500 ms delay after a load when the intent asked for "comment", so the box gets focus
	 * only after the load has finished.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			edit_comment.setFocusable(true);
			edit_comment.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		};
	};

	/**
	 * isSendComment blocks a second send for 5 seconds after one is sent. pressedLikes is set
	 * while building the likers row when the session token ends with a liker's token.
	 */
	private boolean isSendComment = false, pressedLikes = false;
	/**
	 * tomsgToken and userID are the author's token and id from the last detail load. last_comment
	 * is the last text sent, and comment() refuses to send that exact text again.
	 */
	private String tomsgToken, userID, last_comment = null;
	/**
	 * Parsed from ups on each detail load, then moved up or down by one on each successful praise
	 * response.
	 */
	private int likesnum;

	/**
	 * res and glideRequest must be set before initView, because initView calls initData, which
	 * reads both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		glideRequest = Glide.with(this);
		// Android requires window features to be requested before content is set, so this must
		// stay above setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_dynamic_info);

		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);

		// Binding, listeners and the first fill from intent extras all happen here. The server
		// load starts later, in onResume.
		initView();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds every view, wires the click and focus listeners, reads the "id" and "fromMine" extras,
	 * shows the extras through initData and installs the comment row click handlers. The fields it
	 * assigns are used by every later method, so it must run before any request callback touches a
	 * view.
	 */
	private void initView() {
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout
				.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
		swipeRefreshLayout.setOnRefreshListener(this);
		no_lab = (TextView) findViewById(R.id.no_lab);
		no_lab_layout = (LinearLayout) findViewById(R.id.no_lab_layout);
		likes_click_btn_image = (ImageView) findViewById(R.id.likes_click_btn_image);
		delete_btn = (ImageView) findViewById(R.id.delete_btn);
		right_layout = (LinearLayout) findViewById(R.id.right_layout);
		edit_comment = (EditText) findViewById(R.id.edit_comment);
		collect_image = (ImageView) findViewById(R.id.collect_image);
		collect_layout = (LinearLayout) findViewById(R.id.collect_layout);
		collect_layout.setOnClickListener(this);
		comments = (TextView) findViewById(R.id.comments);
		likes_click_btn_image_show = (ImageView) findViewById(R.id.likes_click_btn_image_show);

		head_icon = (ImageView) findViewById(R.id.head_icon);
		head_icon.setOnClickListener(this);
		nickname = (TextView) findViewById(R.id.nickname);
		time_lab = (TextView) findViewById(R.id.time_lab);
		concern_btn = (LinearLayout) findViewById(R.id.concern_btn);
		concern_btn.setOnClickListener(this);
		concern_text = (TextView) findViewById(R.id.concern_text);
		content_image = (ImageView) findViewById(R.id.content_image);
		content = (TextView) findViewById(R.id.content);
		likes = (TextView) findViewById(R.id.likes);
		city_layout = (LinearLayout)findViewById(R.id.city_layout);
		city_lab = (TextView)findViewById(R.id.city_lab);
		head_icon1 = (ImageView) findViewById(R.id.head_icon1);
		head_icon2 = (ImageView) findViewById(R.id.head_icon2);
		head_icon3 = (ImageView) findViewById(R.id.head_icon3);
		head_icon4 = (ImageView) findViewById(R.id.head_icon4);
		head_icon5 = (ImageView) findViewById(R.id.head_icon5);
		head_icon6 = (ImageView) findViewById(R.id.head_icon6);
		more_likes_btn = (LinearLayout) findViewById(R.id.more_likes_btn);
		more_likes_btn.setOnClickListener(this);
		listview = (NoScrollListView) findViewById(R.id.listview);
		listview.setAdapter(listAdapter);
		likes_click_btn = (RelativeLayout) findViewById(R.id.likes_click_btn);
		likes_click_btn.setOnClickListener(this);
		share_click_btn = (LinearLayout) findViewById(R.id.share_click_btn);
		share_click_btn.setOnClickListener(this);
		send_btn = (TextView) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		
		// The comment box and the right-hand button group share space. While the box has focus the
		// send button is shown and right_layout is hidden, and on focus loss the two swap back.
		// Clearing focus after a send is what restores the buttons.
		View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(send_btn.getVisibility() == View.GONE)
						send_btn.setVisibility(View.VISIBLE);
					if(right_layout.getVisibility() == View.VISIBLE)
						right_layout.setVisibility(View.GONE);
				}else{
					if(right_layout.getVisibility() == View.GONE)
						right_layout.setVisibility(View.VISIBLE);
					if(send_btn.getVisibility() == View.VISIBLE)
						send_btn.setVisibility(View.GONE);
				}
			}
		};
		edit_comment.setOnFocusChangeListener(focusChange);

		// Every request uses this id until the first detail response replaces it with the article
		// id.
		id = getIntent().getStringExtra("id");
		

		// Starts with the box unfocused, so the focus listener leaves right_layout visible and the
		// send button hidden.
		edit_comment.clearFocus();
		// Posts opened from the user's own list show the delete button and hide follow at once.
		// analysisData does the same later whenever the author id equals the session user id.
		if (getIntent().getBooleanExtra("fromMine", false)) {
			delete_btn.setVisibility(View.VISIBLE);
			concern_btn.setVisibility(View.GONE);
			delete_btn.setOnClickListener(this);
		}

		// Any exception while showing the extras is caught here, so the listeners below are still
		// wired even if the extras are missing or malformed.
		try{
			initData();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		LinearLayout write_comment_layout = (LinearLayout) findViewById(R.id.write_comment_layout);
		write_comment_layout.setVisibility(View.GONE);

		// Reads the comment map at the tapped position. If "userId", "txt" or "id" is missing,
		// toString throws, the catch swallows it and no menu appears.
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The map comes from the adapter's current list, which analysisData replaces
					// on each load, so the position matches what is on screen.
					HashMap map = (HashMap) listAdapter.getList().get(position);
					String userId = map.get("userId").toString();
					final String txt = map.get("txt").toString();
					final String commentId = map.get("id").toString();
					// A comment by the session user opens the menu in mode 2, which also
					// wires up delete. Anyone else's comment opens mode 1, where delete does
					// nothing.
					if (userId.equals(UserSession.getSession().getUserId())) {
						ItemMenuDialogListener listener = new ItemMenuDialogListener() {

							@Override
							public void copyContent() {
								ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(txt);
								HLog.showToast(
										DiscoveryDynamicInfoActivity.this,
										R.string.copy_success_, Toast.LENGTH_LONG);
							}

							@Override
							public void deleteContent() {
								if (!TextUtils.isEmpty(commentId))
									deleteComment(commentId);
							}

						};

						ItemMenuDialog mItemMenuDialog = new ItemMenuDialog(
								DiscoveryDynamicInfoActivity.this, listener, 2);
						mItemMenuDialog.show();
					} else {
						ItemMenuDialogListener listener = new ItemMenuDialogListener() {

							@Override
							public void copyContent() {
								ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(txt);
								HLog.showToast(
										DiscoveryDynamicInfoActivity.this,
										R.string.copy_success_, Toast.LENGTH_LONG);
							}

							@Override
							public void deleteContent() {
							}

						};
						ItemMenuDialog mItemMenuDialog = new ItemMenuDialog(
								DiscoveryDynamicInfoActivity.this, listener, 1);
						mItemMenuDialog.show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true consumes the long press, so Android does not also deliver a
				// normal item click for it.
				return true;
			}
		});

		// A short tap opens the same menus as a long press: mode 2 with working delete for the
		// session user's own comment, mode 1 with copy only for anyone else's.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					HashMap map = (HashMap) listAdapter.getList().get(position);
					String userId = map.get("userId").toString();
					final String txt = map.get("txt").toString();
					final String commentId = map.get("id").toString();
					if (userId.equals(UserSession.getSession().getUserId())) {
						ItemMenuDialogListener listener = new ItemMenuDialogListener() {

							@Override
							public void copyContent() {
								ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(txt);
								HLog.showToast(
										DiscoveryDynamicInfoActivity.this,
										R.string.copy_success_, Toast.LENGTH_LONG);
							}

							@Override
							public void deleteContent() {
								if (!TextUtils.isEmpty(commentId))
									deleteComment(commentId);
							}

						};

						ItemMenuDialog mItemMenuDialog = new ItemMenuDialog(
								DiscoveryDynamicInfoActivity.this, listener, 2);
						mItemMenuDialog.show();
					} else {
						ItemMenuDialogListener listener = new ItemMenuDialogListener() {

							@Override
							public void copyContent() {
								ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(txt);
								HLog.showToast(
										DiscoveryDynamicInfoActivity.this,
										R.string.copy_success_, Toast.LENGTH_LONG);
							}

							@Override
							public void deleteContent() {
							}

						};

						ItemMenuDialog mItemMenuDialog = new ItemMenuDialog(
								DiscoveryDynamicInfoActivity.this, listener, 1);
						mItemMenuDialog.show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Shows the post from intent extras ("imgPath", "userImg", "txt", "nickName", "createDate")
	 * before the first detail response arrives. analysisData later overwrites every one of these
	 * views with server values.
	 */
	private void initData(){
		Intent intent = getIntent();
		String imgPath = intent.getStringExtra("imgPath");
		String userImg = intent.getStringExtra("userImg");
		String txt = intent.getStringExtra("txt");
		String nickName = intent.getStringExtra("nickName");
		String createDate = intent.getStringExtra("createDate");   
				
		try{
			// Glide shows the "site" image while loading and if the load fails, so a bad path
			// still leaves a placeholder in the content image.
			glideRequest.load(imgPath).dontAnimate()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.mipmap.site).error(R.mipmap.site)
					.into(content_image);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// A null or empty "txt" extra gives an empty label.
		if (TextUtils.isEmpty(txt)) {
			content.setText("");
		} else {
			content.setText(txt);
		}

		nickname.setText(nickName);
		
		try{
		glideRequest
				.load(userImg)
				.dontAnimate()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.placeholder(R.mipmap.user_default)
				.error(R.mipmap.user_default)
				.transform(new GlideCircleTransform(DiscoveryDynamicInfoActivity.this))
				.into(head_icon);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Picks one label from the day, hour and minute parts of the age. For example {3, x, x}
		// shows "3" plus days_before, {1, x, x} shows "1" plus day_before (singular), {0, 1, x}
		// shows hour_before, and {0, 0, 10} shows "10" plus minutes_before.
		Date startTimeDate = TimeUtil.stringToDate(createDate);
		Date now = new Date();
		long timeDiff[] = TimeUtil.compareTimes(now, startTimeDate);
		if (timeDiff[0] > 1)
			time_lab.setText(timeDiff[0] + res.getString(R.string.days_before));
		else if (1 == timeDiff[0])
			time_lab.setText(timeDiff[0] + res.getString(R.string.day_before));
		else if (timeDiff[1] > 1)
			time_lab.setText(timeDiff[1] + res.getString(R.string.hours_before));
		else if(1 == timeDiff[1])
			time_lab.setText(timeDiff[1] + res.getString(R.string.hour_before));
		else if(timeDiff[2] > 3)
			time_lab.setText(timeDiff[2] + res.getString(R.string.minutes_before));
		else
			time_lab.setText(res.getString(R.string.just_now));
		
	}
	
	/**
	 * Routes each registered view to its action. A NotFoundException from a resource lookup is
	 * caught, so a missing string does not crash the tap.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;

			case R.id.collect_layout:
				collection();
				break;
			case R.id.concern_btn:
				concern();
				break;
			case R.id.delete_btn:
				deleteThis();
				break;
			case R.id.head_icon:
				toPersonal();
				break;
			case R.id.likes_click_btn:
				praiseDiscover();
				break;
			// Opens the likers list with the post id, the author's token and a title built from
			// ups. For example, ups "12" gives "12" followed by the people_praise text. ups is
			// null until a detail load has set it.
			case R.id.more_likes_btn:
				Intent intent = new Intent(this,
						DiscoveryLikesListActivity.class);
				intent.putExtra("contentId", id);
				intent.putExtra("msgToken", tomsgToken);
				try{
					intent.putExtra("title",
							ups + res.getString(R.string.people_praise));
				}catch(NotFoundException e){
					e.printStackTrace();
				}
				startActivity(intent);
				break;
			case R.id.send_btn:
				comment();
				break;
			// Shares a capture of the whole window decor view, with the app name as title and the
			// url string as title link.
			case R.id.share_click_btn:
				OnekeyShare oks = new OnekeyShare();
				View windowView = getWindow().getDecorView();
				oks.disableSSOWhenAuthorize();
				oks.setViewToShare(windowView);
				oks.setTitle(res.getString(R.string.app_name));
				oks.setTitleUrl(res.getString(R.string.url));
				// This is the txt field filled by analysisData, not the local in comment(). Before
				// the first detail load it is null.
				oks.setText(txt);
				oks.show(this);
				break;
			default:
				break;
			}
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Chooses add or remove from isCollection, which a detail load and the add and remove responses
	 * set.
	 */
	private void collection(){
		if (isCollection) {
			removeDiscoverCollection();
		} else {
			addDiscoverCollection();
		}
	}
	
	/**
	 * Asks for confirmation first. The dialog's listener ignores its status argument and always
	 * calls deleteDiscover.
	 */
	private void deleteThis() {
		try {
			AlertListener alertListener = new AlertListener() {

				@Override
				public void alert(int statu) {
					// Whatever the status value, the alert callback deletes.
					deleteDiscover();
				}
			};
			AlertDialog alert = new AlertDialog(
					DiscoveryDynamicInfoActivity.this, alertListener,
					res.getString(R.string.are_you_sure_to_delete),
					res.getString(R.string.delete), 0);
			alert.show();
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the whole post by id. When ApiUtil.getJSON yields a result, the activity closes with
	 * the fade and hold transition. A null result or a network error leaves the screen open, and
	 * an error shows network_failed.
	 */
	private void deleteDiscover() {
		if (UserSession.getSession() != null
				&& UserSession.getSession().getHkToken() != null) {
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "deleteDiscover");
			builder.addParams("id", id);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					// the session token is kept out of the log
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					JSONObject result = ApiUtil.getJSON(
							DiscoveryDynamicInfoActivity.this, response);
					// Only a non-null parsed result counts as success. Any other response keeps
					// the post open.
					if (result != null) {
						finish();
						overridePendingTransition(R.anim.splash_screen_fade,
								R.anim.splash_screen_hold);
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
					if (e != null)
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		}
	}

	/**
	 * Opens the author's page only after a detail load has set userID. Before that a tap does
	 * nothing.
	 */
	private void toPersonal() {
		Intent intent = new Intent(this, DiscoveryPersonalActivity.class);
		// Avatar, nickname and signature are taken from the launching intent, not from the server
		// response.
		if (!TextUtils.isEmpty(userID)) {
			intent.putExtra("id", userID);
			try {
				String userImg = getIntent().getStringExtra("userImg");
				String nickName = getIntent().getStringExtra("nickName");
				String userSignature = getIntent().getStringExtra(
						"userSignature");
				intent.putExtra("userImg", userImg);
				intent.putExtra("nickName", nickName);
				intent.putExtra("userSignature", userSignature);
			} catch (Exception e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}

	}

	/**
	 * Sends remove when the last known state is following, and add otherwise. The flag changes
	 * only when the response succeeds.
	 */
	private void concern() {
		if(isFollower){
			removeAttentionUser();
		}else{
			addAttentionUser();
		}
	}

	/**
	 * Loads the post detail and rebuilds the screen. showLoading is true only for pull-to-refresh,
	 * comment deletion and praise, where the spinner is shown. Resume and post-comment reloads run
	 * silently.
	 */
	private void detailDiscover(boolean showLoading) {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			if (showLoading) {
				// Measuring first lets setRefreshing(true) show the spinner even if the layout has
				// not been measured yet.
				swipeRefreshLayout.measure(0, 0);
				swipeRefreshLayout.setRefreshing(true);
			}
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "detailDiscover");
			builder.addParams("id", id);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
				}

				// Stops both the loading and refreshing states, then either schedules the delayed
				// focus when the "comment" extra is true or clears focus. onResponse repeats the
				// same steps on success.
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
						// The "comment" extra means the screen was opened to write a comment, so
						// the box gets focus and the keyboard after each load.
						boolean comment = getIntent().getBooleanExtra(
								"comment", false);
						if (comment)
							mHandler.sendEmptyMessageDelayed(0, 500);
						else
							edit_comment.clearFocus();
					}
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					JSONObject result = ApiUtil.getJSON(
							DiscoveryDynamicInfoActivity.this, response);
					// A null parsed result shows the no-comments label but keeps the previous post
					// data on screen.
					if (result == null) {
						no_lab_layout.setVisibility(View.VISIBLE);
						no_lab.setText(res.getString(R.string.no_comments_yet));
					} else {
						no_lab_layout.setVisibility(View.GONE);
						try {
							analysisData(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (swipeRefreshLayout != null) {

							swipeRefreshLayout.setLoading(false);
							swipeRefreshLayout.setRefreshing(false);

							boolean comment = getIntent().getBooleanExtra(
									"comment", false);
							if (comment)
								mHandler.sendEmptyMessageDelayed(0, 500);
							else
								edit_comment.clearFocus();

						}
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
					if (e != null)
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		}
	}

	/**
	 * Deletes one comment by its own id, not the post id. A progress dialog blocks outside touches
	 * until onAfter cancels it. On success it shows the server's "info" text when present and
	 * reloads with the spinner.
	 */
	private void deleteComment(String commentid) {
		if (UserSession.getSession() != null
				&& UserSession.getSession().getHkToken() != null) {
			// Final so the callback below can close the dialog.
			final LoginDialog wLoginDialog = new LoginDialog(
					DiscoveryDynamicInfoActivity.this,
					res.getString(R.string.deleting));
			wLoginDialog.setCanceledOnTouchOutside(false);
			wLoginDialog.show();

			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "deleteComment");
			builder.addParams("id", commentid);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
					if (wLoginDialog != null)
						wLoginDialog.cancel();
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					JSONObject result = ApiUtil.getJSON(
							DiscoveryDynamicInfoActivity.this, response);
					if (result != null) {
						String info = result.optString("info");
						if (!TextUtils.isEmpty(info))
							HLog.showToast(DiscoveryDynamicInfoActivity.this,
									info, Toast.LENGTH_LONG);
						// Reloading from the server removes the deleted row, since the adapter is
						// rebuilt from the fresh comments array.
						onRefresh();
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
					if (e != null)
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		}
	}

	/**
	 * Post text from the last detail load, used as the share text. comment() declares its own
	 * local of the same name.
	 */
	private String txt;

	/**
	 * Checks run in order: session present, 5-second lock free, text not empty, text differs from
	 * last_comment. Only then is the request sent with the post id and text. Failing any check
	 * shows its toast and sends nothing.
	 */
	private void comment() {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			// While the lock is set, every tap is refused with the 5-second message.
			if (isSendComment) {
				HLog.showToast(this, R.string.you_can_comment_after_5_seconds,
						Toast.LENGTH_SHORT);
				return;
			} else {
				if (edit_comment.getText() == null
						|| TextUtils.isEmpty(edit_comment.getText().toString())) {
					HLog.showToast(this, R.string.comment_not_null,
							Toast.LENGTH_SHORT);
					return;
				} else {
					String txt = edit_comment.getText().toString();
					if (!TextUtils.isEmpty(last_comment)
							&& last_comment.equals(txt)) {
						HLog.showToast(this,
								R.string.you_can_not_send_the_same_comment,
								Toast.LENGTH_SHORT);
						return;
					}
					// The lock starts before the request and a separate Handler clears it after
					// 5000 ms, whether the request succeeds or fails.
					isSendComment = true;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							isSendComment = false;
						}
					}, 5000);
					// Recorded before the response, so after a failed send the same text is still
					// refused as a duplicate.
					last_comment = txt;

					GetBuilder builder = OkHttpUtils.get(Urls.address);
					Urls.setBaseParams(builder);
					builder.tag(this);
					builder.addParams("method", "comment");
					builder.addParams("id", id);
					builder.addParams("txt", txt);
					builder.addParams("msgToken", UserSession.getSession()
							.getHkToken());
					builder.build().execute(new StringCallback() {

						@Override
						public void onBefore(Request request, int id) {
							super.onBefore(request, id);
							HLog.e(TAG, "getPlanDetail/onBefore",
									"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
						}

						@Override
						public void onAfter(int id) {
							super.onAfter(id);
						}

						@Override
						public void onResponse(String response, int id) {
							HLog.e(TAG, "getPlanDetail/onResponse", "response="
									+ response);
							JSONObject result = ApiUtil.getJSON(
									DiscoveryDynamicInfoActivity.this, response);
							// On success the box is emptied and unfocused, which brings back
							// right_layout through the focus listener, and the detail is reloaded
							// without the spinner to show the new comment.
							if (result != null) {
								edit_comment.setText("");
								edit_comment.clearFocus();
								detailDiscover(false);
							}
						}

						@Override
						public void onError(Call call, Exception e, int id) {
							HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
							if (e != null)
								HLog.e(TAG, "getPlanDetail/", "onError="
										+ e.toString());
						}
					});
				}
			}
		}
	}
	
	/**
	 * Marks the post as collected. Only a non-null parsed result switches the icon and
	 * isCollection, so a failure leaves both unchanged. With no session token it shows
	 * login_invalid instead.
	 */
	private void addDiscoverCollection() {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "addDiscoverCollection");
			builder.addParams("id", id);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					JSONObject result = ApiUtil.getJSON(
							DiscoveryDynamicInfoActivity.this, response);
					// Icon and flag change together, so the next tap sends
					// removeDiscoverCollection.
					if (result != null) {
							collect_image.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.drawable.collected_icon));
							isCollection = true;
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
					if (e != null)
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		} else {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Reverse of addDiscoverCollection: on success shows the uncollect icon and clears
	 * isCollection, so the next tap adds again.
	 */
	private void removeDiscoverCollection() {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {

			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "removeDiscoverCollection");
			builder.addParams("id", id);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					JSONObject result = ApiUtil.getJSON(
							DiscoveryDynamicInfoActivity.this, response);
					if (result != null) {
						collect_image.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.uncollect_icon));
						isCollection = false;
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
					if (e != null)
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		} else {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Follows the post's author. On success the button shows the concerned style with white text
	 * and isFollower becomes true.
	 */
	private void addAttentionUser() {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {

			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "addAttentionUser");
			// userID is the author id from the last detail load. Before one completes it is null.
			builder.addParams("id", userID);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					JSONObject result = ApiUtil.getJSON(
							DiscoveryDynamicInfoActivity.this, response);
					if (result != null) {
						concern_text.setText(res.getString(R.string.concerned));
						concern_text
								.setBackgroundResource(R.drawable.concerned_btn_shape);
						concern_text.setTextColor(res.getColor(R.color.white));
						isFollower = true;
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
					if (e != null)
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		} else {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
		}
	}

	private void removeAttentionUser() {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {

			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "removeAttentionUser");
			builder.addParams("id", userID);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {

				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					JSONObject result = ApiUtil.getJSON(
							DiscoveryDynamicInfoActivity.this, response);
					if (result != null) {
						concern_text.setText(res
								.getString(R.string.add_concern));
						concern_text
								.setBackgroundResource(R.drawable.concern_btn_shape);
						concern_text.setTextColor(res
								.getColor(R.color.gray_3));
						isFollower = false;
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
					if (e != null)
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		} else {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Sends the same "praiseDiscover" request to like and to unlike, and only needs a non-empty
	 * post id. On success the local count and flag flip, a floating image animates and the detail
	 * is reloaded.
	 */
	private void praiseDiscover() {
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			if (!TextUtils.isEmpty(id)) {
				GetBuilder builder = OkHttpUtils.get(Urls.address);
				Urls.setBaseParams(builder);
				builder.tag(this);
				builder.addParams("method", "praiseDiscover");
				builder.addParams("id", id);
				builder.addParams("msgToken", UserSession.getSession()
						.getHkToken());
				builder.build().execute(new StringCallback() {

					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						HLog.e(TAG, "getPlanDetail/onBefore",
								"request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
					}

					@Override
					public void onAfter(int id) {
						super.onAfter(id);
					}

					@Override
					public void onResponse(String response, int id) {
						HLog.e(TAG, "getPlanDetail/onResponse", "response="
								+ response);
						JSONObject result = ApiUtil.getJSON(
								DiscoveryDynamicInfoActivity.this, response);
						// Failures leave isPraise, likesnum and the icons unchanged.
						if (result != null) {
							// A negative y moves the image up on screen. For example, when
							// isPraise is false, likesnum goes 4 to 5 and the image rises 200 px.
							// When it is true, the count drops and the image falls 200 px.
							int toY =-200;
							if(isPraise){
								likesnum--;
								toY = 200;
							}else{
								likesnum++;
							}
							// Flipped after the count change, so the branch above always reads the
							// state from before this response.
							isPraise = !isPraise;

							likes_click_btn_image.setVisibility(View.VISIBLE);
							TranslateAnimation animation = new TranslateAnimation(
								    0, 0,
								    0, toY);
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
									if(likes_click_btn_image.getVisibility() == View.VISIBLE)
										likes_click_btn_image.setVisibility(View.GONE);
								}
							};
							animation.setAnimationListener(animListener);
							// The image is shown for the animation and hidden again in
							// onAnimationEnd.
							likes_click_btn_image.startAnimation(animation);
							
							// The reload replaces the locally changed flag and icon with the
							// server's values.
							onRefresh();
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						HLog.toastShort(DiscoveryDynamicInfoActivity.this, DiscoveryDynamicInfoActivity.this.getString(R.string.network_failed));
						if (e != null)
							HLog.e(TAG, "getPlanDetail/", "onError="
									+ e.toString());
					}
				});
			}
		} else {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Rebuilds the screen from one detail response: author ownership, city, first picture, text,
	 * avatar, age label, follow state, praise state, ids, collection state, counts, likers row and
	 * comment list. If "article" or "appUserInfoResult" is missing, a NullPointerException stops
	 * it partway, and detailDiscover catches it.
	 */
	@SuppressLint("NewApi")
	private void analysisData(JSONObject result) {
		if (result != null) {
			JSONObject article = result.optJSONObject("article");
			final JSONArray praiseUser = result.optJSONArray("praiseUser");
			final JSONArray commentsList = result.optJSONArray("comments");
			
			// The author block inside the article supplies the avatar, nickname, follow flag,
			// token and author id.
			JSONObject appUserInfoResult = article
					.optJSONObject("appUserInfoResult");
			String sendUserID = appUserInfoResult.optString("id");
			
			// The session user's own post shows delete, hides follow and hides collect. INVISIBLE
			// keeps the collect button's space, so the layout does not shift.
			if (sendUserID.equals(UserSession.getSession().getUserId())) {
				delete_btn.setVisibility(View.VISIBLE);
				concern_btn.setVisibility(View.GONE);
				delete_btn.setOnClickListener(this);
				collect_layout.setVisibility(View.INVISIBLE);
			}

			JSONArray contentPictures = article.optJSONArray("contentPictures");

			
			String city = article.optString("city");
			// The city row is shown only for a non-empty city that does not contain the fixed
			// marker text. Otherwise it is made INVISIBLE, keeping its space.
			if(!TextUtils.isEmpty(city) && !city.contains("未知")){
				city_layout.setVisibility(View.VISIBLE);
				city_lab.setText(city);
			}else{
				city_layout.setVisibility(View.INVISIBLE);
			}
			
			String userImg = appUserInfoResult.optString("userImg");
			
			txt = article.optString("txt");
			String nickName = appUserInfoResult.optString("nickName");
			String createDate = article.optString("createDate");

			// Only the first picture is shown. Tapping it opens ShowImageActivity with the
			// high-resolution path and the tapped view's on-screen position and size, with no
			// transition animation.
			if (contentPictures != null) {
				try {
					if (contentPictures.length() > 0) {
						JSONObject contentPicturesOBJ = (JSONObject) contentPictures
								.opt(0);
						String imgPath = contentPicturesOBJ
								.optString("imgPath");
						try{
							glideRequest.load(imgPath).dontAnimate()
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.mipmap.site).error(R.mipmap.site)
							.into(content_image);
						}catch(Exception e){
							e.printStackTrace();
						}

						final String highTitleImg = contentPicturesOBJ
								.optString("highImgPath");
						// The listener captures this load's highImgPath, so each reload installs a
						// fresh listener for the current picture.
						OnClickListener imageClickListener = new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										DiscoveryDynamicInfoActivity.this,
										ShowImageActivity.class);
								intent.putExtra("url", highTitleImg);
								// getLocationOnScreen fills x at index 0 and y at index 1, and
								// those are passed on as "locationX" and "locationY".
								int location[] = new int[2];
                                v.getLocationOnScreen(location);
                                intent.putExtra("locationX", location[0]);
                                intent.putExtra("locationY", location[1]);

                                intent.putExtra("width", v.getWidth());
                                intent.putExtra("height", v.getHeight());
								startActivity(intent);
								overridePendingTransition(0, 0);
							}
						};

						content_image.setOnClickListener(imageClickListener);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (TextUtils.isEmpty(txt)) {
				content.setText("");
			} else {
				content.setText(txt);
			}

			nickname.setText(nickName);

			try{
			glideRequest
					.load(userImg)
					.dontAnimate()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.mipmap.user_default)
					.error(R.mipmap.user_default)
					.transform(new GlideCircleTransform(DiscoveryDynamicInfoActivity.this))
					.into(head_icon);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// The creation date is compared with now as it is. The result indices are read as
			// days, hours and minutes, matching the labels chosen. For example, {0, 5, x} shows
			// "5" plus hours_before, and {0, 0, 2} shows just_now, because three minutes or fewer
			// count as just now.
			Date startTimeDate = TimeUtil.stringToDate(createDate);
			Date now = new Date();
			long timeDiff[] = TimeUtil.compareTimes(now, startTimeDate);
			if (timeDiff[0] > 1)
				time_lab.setText(timeDiff[0]
						+ res.getString(R.string.days_before));
			else if (1 == timeDiff[0])
				time_lab.setText(timeDiff[0]
						+ res.getString(R.string.day_before));
			else if (timeDiff[1] > 1)
				time_lab.setText(timeDiff[1]
						+ res.getString(R.string.hours_before));
			else if(1 == timeDiff[1])
				time_lab.setText(timeDiff[1]
						+ res.getString(R.string.hour_before));
			else if(timeDiff[2] > 3)
				time_lab.setText(timeDiff[2]
						+ res.getString(R.string.minutes_before));
			else
				time_lab.setText(res.getString(R.string.just_now));

			// optString gives an empty string for a missing key, and parseBoolean reads that as
			// false, so a missing flag shows the add_concern style.
			if (appUserInfoResult.optString("isFollower") != null) {
				try {
					isFollower = Boolean.parseBoolean(appUserInfoResult
							.optString("isFollower"));
					if (isFollower) {
						concern_text.setText(res.getString(R.string.concerned));

						concern_text
								.setBackgroundResource(R.drawable.concerned_btn_shape);
						concern_text.setTextColor(res.getColor(R.color.white));
					} else {
						concern_text.setText(res
								.getString(R.string.add_concern));

						concern_text
								.setBackgroundResource(R.drawable.concern_btn_shape);
						concern_text.setTextColor(res
								.getColor(R.color.gray_3));
					}
				} catch (NotFoundException e1) {
					e1.printStackTrace();
				}
			}
			
			// The praise flag sets only the static like icon: the clicked icon when true, the
			// plain one otherwise, including when the key is missing.
			try {
				if (article.optString("isPraise") != null) {
					isPraise = Boolean.parseBoolean(article
							.optString("isPraise"));
					if(isPraise){
						likes_click_btn_image_show.setImageBitmap(BitmapUtil.readBitMap(this, R.mipmap.likes_clicked_icon));
					}
					else
						likes_click_btn_image_show.setImageBitmap(BitmapUtil.readBitMap(this, R.mipmap.likes_click_icon));
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// From here on every request uses the server's article id instead of the intent extra.
			id = article.optString("id");
			String commentCounts = article.optString("commentCounts");
			ups = article.optString("ups");

			// The author's token goes to the likers list, and the author id is used by the follow
			// requests and toPersonal.
			tomsgToken = appUserInfoResult.optString("msgToken");
			userID = appUserInfoResult.optString("id");
			
			try{
				isCollection = Boolean.parseBoolean(article.optString("isCollection"));
				if (isCollection) 
					collect_image.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.drawable.collected_icon));
				else 
					collect_image.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.uncollect_icon));
			}catch(Exception e){
				e.printStackTrace();
			}
						
			// A missing count shows as "0". For example, ups "7" shows the likes text, a space,
			// then "7".
			if (TextUtils.isEmpty(ups))
				ups = "0";
			if ("1".equals(ups) && isPraise)
				ups = "1";
			likes.setText(res.getString(R.string.likes) + " " + ups);

			try {
				// If ups is not a number, likesnum keeps its previous value.
				likesnum = Integer.parseInt(ups);
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}

			// The comments label reads all_comments followed by the count in brackets, e.g. "(3)",
			// or "(0)" when the count is missing.
			if (TextUtils.isEmpty(commentCounts))
				commentCounts = "0";
			comments.setText(res.getString(R.string.all_comments) + "("
					+ commentCounts + ")");

			// All six avatar slots and the more button are hidden first, so a reload with fewer
			// likers leaves no stale icons. For example, 4 likers show slots 1 to 4. With 9 likers
			// all six slots are filled, and at i = 6 the more button appears and the loop stops.
			if (praiseUser != null) {
			int	praiseUserLen = praiseUser.length();
				head_icon1.setVisibility(View.GONE);
				head_icon2.setVisibility(View.GONE);
				head_icon3.setVisibility(View.GONE);
				head_icon4.setVisibility(View.GONE);
				head_icon5.setVisibility(View.GONE);
				head_icon6.setVisibility(View.GONE);
				more_likes_btn.setVisibility(View.GONE);
				for (int i = 0; i < praiseUserLen; i++) {
					JSONObject obj = (JSONObject) praiseUser.opt(i);
					String likerImg = obj.optString("userImg");
					String usermsgToken = obj.optString("msgToken");
					final String likerId = obj.optString("id");
					String msgToken = UserSession.getSession().getHkToken();

					// Compares the session token with each liker's token by suffix. The session
					// token is read for every liker, so it must not be null here.
					if (msgToken.endsWith(usermsgToken))
						pressedLikes = true;

					// Each listener captures its own liker id and opens that user's page with
					// fromMine false.
					OnClickListener headOnClickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(
										DiscoveryDynamicInfoActivity.this,
										DiscoveryPersonalActivity.class);
								intent.putExtra("id", likerId);
								intent.putExtra("fromMine", false);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};

					// Index i maps to slot i + 1. Each visible slot gets the liker's avatar and a
					// click listener.
					if (i == 0) {
						head_icon1.setVisibility(View.VISIBLE);
						head_icon1.setOnClickListener(headOnClickListener);
						try{
						glideRequest
								.load(likerImg)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.mipmap.user_default)
								.error(R.mipmap.user_default).into(head_icon1);
						}catch(Exception e){
							e.printStackTrace();
						}
					} else if (1 == i) {
						head_icon2.setVisibility(View.VISIBLE);
						head_icon2.setOnClickListener(headOnClickListener);

						try{
						glideRequest
								.load(likerImg)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.mipmap.user_default)
								.error(R.mipmap.user_default).into(head_icon2);
						}catch(Exception e){
							e.printStackTrace();
						}
					} else if (2 == i) {
						head_icon3.setVisibility(View.VISIBLE);
						head_icon3.setOnClickListener(headOnClickListener);

						try{
						glideRequest
								.load(likerImg)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.mipmap.user_default)
								.error(R.mipmap.user_default).into(head_icon3);
						}catch(Exception e){
							e.printStackTrace();
						}
					} else if (3 == i) {
						head_icon4.setVisibility(View.VISIBLE);
						head_icon4.setOnClickListener(headOnClickListener);

						try{
						glideRequest
								.load(likerImg)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.mipmap.user_default)
								.error(R.mipmap.user_default).into(head_icon4);
						}catch(Exception e){
							e.printStackTrace();
						}
					} else if (4 == i) {
						head_icon5.setVisibility(View.VISIBLE);
						head_icon5.setOnClickListener(headOnClickListener);

						try{
						glideRequest
								.load(likerImg)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.mipmap.user_default)
								.error(R.mipmap.user_default).into(head_icon5);
						}catch(Exception e){
							e.printStackTrace();
						}
					} else if (5 == i) {
						head_icon6.setVisibility(View.VISIBLE);
						head_icon6.setOnClickListener(headOnClickListener);

						try{
						glideRequest
								.load(likerImg)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.mipmap.user_default)
								.error(R.mipmap.user_default).into(head_icon6);
						}catch(Exception e){
							e.printStackTrace();
						}
					} else {
						// A seventh liker only shows the more button. Those likers are reached
						// through DiscoveryLikesListActivity.
						more_likes_btn.setVisibility(View.VISIBLE);
						break;
					}
				}
			}

			if (commentsList != null) {
				final int commentsListLen = commentsList.length();
				// An empty comments array shows the "no comments" label and empties the list. If the
				// "comments" key is missing, both the label and the list stay as they were.
				if(commentsListLen == 0){
					no_lab_layout.setVisibility(View.VISIBLE);
					no_lab.setText(res.getString(R.string.no_comments_yet));
					listAdapter.clearData();
				}else{
					// For a non-empty array the label is hidden and the adapter emptied at once.
					// The new rows arrive later from the thread below.
					no_lab_layout.setVisibility(View.GONE);
					if (listAdapter != null)
						listAdapter.clearData();
					if (listAdapter != null) {
						final ArrayList<HashMap> list = new ArrayList<HashMap>();
						// Maps are built on a background thread, but the shared list is only
						// touched inside runOnUiThread runnables, so it is never changed from two
						// threads.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								for (int i = 0; i < commentsListLen; i++) {
									JSONObject obj = (JSONObject) commentsList.opt(i);
									HashMap map = new HashMap();
									map.put("txt", obj.optString("txt"));
									map.put("userImg", obj.optString("userImg"));
									map.put("nickName", obj.optString("nickName"));
									map.put("createDate", obj.optString("createDate"));
									map.put("userId", obj.optString("userId"));
									map.put("replayNickName",
											obj.optString("replayNickName"));
									map.put("replayUserImg",
											obj.optString("replayUserImg"));
									map.put("replayUserId",
											obj.optString("replayUserId"));
									final String id = obj.optString("id");
									map.put("id", id);
									// Replaces an entry with the same non-empty id or else
									// appends. For example, comments with ids a, b, a end as [a
									// (second), b], with the later copy in the first slot.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											int size = list.size();
											boolean hasMap = false;
											for (int i = 0; i < size; i++) {
												String id_ = list.get(i).get("id").toString();
												if(!TextUtils.isEmpty(id_)&& !TextUtils.isEmpty(id)&&id.equals(id_)){
													list.set(i, map);
													hasMap = true;
													break;
												}
											}
											// No entry with a matching id was found, so the
											// comment is appended at the end.
											if(!hasMap)
												list.add(map);
										}
									});									
								}
									
								// Posted after every per-comment runnable from the same thread, so
								// it runs after all of them in queue order and installs the
								// complete list.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try{
											listAdapter.setList(list);
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								});
							}
						}).start();
					}
				}
			}
		}
	}

	/**
	 * Reloads on every resume, including the first after onCreate, so returning from another
	 * screen shows current data without the spinner.
	 */
	@Override
	public void onResume() {
		super.onResume();
		detailDiscover(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reloads with the spinner. Pull-to-refresh, comment deletion and successful praise all come
	 * through here.
	 */
	@Override
	public void onRefresh() {
		detailDiscover(true);
	}

	/**
	 * Holds one map per comment with keys "txt", "userImg", "nickName", "createDate", "userId",
	 * the reply fields and "id". The click handlers read the same keys through getList.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<HashMap> list = new ArrayList<HashMap>();

		/**
		 * Notifies only when something was removed, so clearing an empty list triggers no redraw.
		 */
		public void clearData(){
			if(list != null && list.size()>0){
				list.clear();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Keeps the given list itself rather than a copy, so the list built in analysisData
		 * becomes the adapter's data.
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
			return list != null ? list.size() : 0;
		}

		/**
		 * Returns null only if the list is null. An out-of-range position throws from
		 * ArrayList.get.
		 */
		@Override
		public HashMap getItem(int position) {
			HashMap map = null;
			if (list != null)
				map = list.get(position);
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through a ViewHolder stored as the view's tag. Each field is set only
		 * when its map value is non-null, so a recycled row keeps its earlier text for any missing
		 * key.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A fresh row is inflated without attaching it to the parent, and its child views are
			// cached in the holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater
						.from(DiscoveryDynamicInfoActivity.this).inflate(
								R.layout.item_discovery_dynamicinfo_comment,
								parent, false);
				holder.head_icon = (ImageView) convertView
						.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.time = (TextView) convertView
						.findViewById(R.id.time);
				holder.comment_content = (TextView) convertView
						.findViewById(R.id.comment_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap map = getItem(position);

			if (map != null) {
				if (map.get("userImg") != null) {
					String userImg = map.get("userImg").toString();
					try{
					glideRequest
							.load(userImg)
							.dontAnimate()
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.mipmap.user_default)
							.error(R.mipmap.user_default).into(holder.head_icon);
					}catch(Exception e){
						e.printStackTrace();
					}
					// The avatar opens the commenter's page. If "userId" is missing, toString
					// throws and the row keeps whatever listener the recycled view had.
					try {
						final String userId = map.get("userId").toString();
						holder.head_icon.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									Intent intent = new Intent(
											DiscoveryDynamicInfoActivity.this,
											DiscoveryPersonalActivity.class);
									intent.putExtra("id", userId);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (map.get("nickName") != null) {
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}

				// Uses the same day, hour and minute rules as the header, so a comment 0 days, 0
				// hours and 2 minutes old shows just_now.
				if (map.get("createDate") != null) {
					Date startTimeDate = TimeUtil.stringToDate(map.get(
							"createDate").toString());
					Date now = new Date();
					long timeDiff[] = TimeUtil.compareTimes(now, startTimeDate);
					if (timeDiff[0] > 1)
						holder.time.setText(timeDiff[0]
								+ res.getString(R.string.days_before));
					else if (1 == timeDiff[0])
						holder.time.setText(timeDiff[0]
								+ res.getString(R.string.day_before));
					else if (timeDiff[1] > 1)
						holder.time.setText(timeDiff[1]
								+ res.getString(R.string.hours_before));
					else if(1 == timeDiff[1])
						holder.time.setText(timeDiff[1]
								+ res.getString(R.string.hour_before));
					else if(timeDiff[2] > 3)
						holder.time.setText(timeDiff[2]
								+ res.getString(R.string.minutes_before));
					else
						holder.time.setText(res.getString(R.string.just_now));
				}

				if (map.get("txt") != null) {
					String txt = map.get("txt").toString();
					holder.comment_content.setText(txt);
				}

			}

			return convertView;
		}

		/**
		 * Caches the four row views, so getView does not call findViewById again on reused rows.
		 */
		public class ViewHolder {
			public ImageView head_icon;
			public TextView nickname, time, comment_content;

		}
	}
}
