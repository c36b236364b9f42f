/*
 * Shows a paged list of comment notifications fetched from the server. Tapping a row opens the
 * commented content, tapping the avatar opens the commenter's page, and a long press offers
 * deletion. onResume and pull-down call onRefresh, which sets page to 1, and load-more raises
 * page; both then call listComment, which sends a GET carrying the page and session token. A
 * returned comments array goes to analysisData, which parses it on a worker thread and merges rows
 * into a copy of the adapter's list on the UI thread before swapping that copy in. A successful
 * delete triggers a fresh page-1 load.
 */
package com.zalvavex.phone.run.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.zalvavex.phone.run.dialog.ListViewAlertDialog;
import com.zalvavex.phone.run.dialog.LoadingDialog;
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
 * The activity is its own listener for the back button, for pull-to-refresh and for the
 * RefreshLayout's load-more.
 */
public class DiscoveryNotiCommentListActivity extends BaseActivity implements
		OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		RefreshLayout.OnLoadListener {
	private final String TAG = getClass().getSimpleName();
	private ListAdapter listAdapter = new ListAdapter();
	/**
	 * One-based page number sent to the server. Page 1 replaces the whole list, while higher pages
	 * are merged into the rows already shown.
	 */
	private int page = 1;
	/**
	 * Display density cut to a whole number, so 2.75 becomes 2.
	 */
	private int density;
	private TextView no_lab;
	private LinearLayout no_lab_layout;
	private ListView listview;
	/**
	 * Built with Glide.with(this), so image loads for the rows are bound to this activity's
	 * lifecycle.
	 */
	private RequestManager glideRequest;
	private Resources res;
	private RefreshLayout swipeRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		glideRequest = Glide.with(this);
		DisplayMetrics dm = res.getDisplayMetrics();
		density = (int) dm.density;
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_noti_comments_list);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res
				.getColor(R.color.btn_analysis_color));
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnLoadListener(this);
		no_lab = (TextView) findViewById(R.id.no_lab);
		no_lab_layout = (LinearLayout) findViewById(R.id.no_lab_layout);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(res.getString(R.string.comment));
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(listAdapter);

		// Row taps index straight into the adapter's list by position, so they see whatever list
		// setList last installed.
		OnItemClickListener itemListener = new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				if (listAdapter != null) {
					try {
						ArrayList<HashMap> list = listAdapter.getList();
						HashMap map = list.get(position);
						// Parsed rows always store contentId via optString, so a missing field
						// gives an empty string here, not a skipped launch.
						if (map.get("contentId") != null) {
							String contentId = map.get("contentId").toString();
							Intent intent = new Intent(
									DiscoveryNotiCommentListActivity.this,
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", contentId);
							startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		listview.setOnItemClickListener(itemListener);

		OnItemLongClickListener itemLongListener = new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listAdapter != null) {
					try {
						ArrayList<HashMap> list = listAdapter.getList();
						HashMap map = list.get(position);
						// The comment's own id, which becomes the id parameter of the delete
						// request.
						final String idDel = map.get("id").toString();
						ArrayList<String> optionsList = new ArrayList<String>();
						optionsList.add(res.getString(R.string.delete));
						ListViewAlertDialog.AlertListener deleteAlertListener = new ListViewAlertDialog.AlertListener() {
							@Override
							public void alert(int selectId) {
								deleteComment(idDel);
							}
						};
						ListViewAlertDialog alertDialog = new ListViewAlertDialog(
								DiscoveryNotiCommentListActivity.this,
								deleteAlertListener,
								res.getString(R.string.options), optionsList);
						alertDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
		};
		listview.setOnItemLongClickListener(itemLongListener);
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
	 * Fetches one page of comments for the current page value and hands the comments array to
	 * analysisData. Both failure paths undo the increment that onLoad made.
	 */
	private void listComment() {
		if (UserSession.getSession() != null
				&& UserSession.getSession().getHkToken() != null) {
			// Only a first-page load shows the top spinner; load-more relies on the layout's own
			// loading state. Measuring first lets the spinner show even before the first layout
			// pass.
			if (1 == page) {
				swipeRefreshLayout.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
				swipeRefreshLayout.setRefreshing(true);
			}
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "listComment");
			builder.addParams("page", String.valueOf(page));
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					// keep the session token out of the log
					HLog.e(TAG, "listComment/onBefore",
							"request=" + request.url().newBuilder()
									.removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
					// onAfter runs after success and after error alike, so both indicators are
					// reset either way. Each call is guarded on its own so that a failure in one
					// does not skip the other.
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

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "listComment/onResponse", "response="
							+ response);
					String error = "";
					JSONObject result = ApiUtil.getJSON(
							DiscoveryNotiCommentListActivity.this, response,
							error);
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						HLog.i(TAG, "listComment/setRequestURI", error);
						if (page == 1) {
							no_lab.setVisibility(View.VISIBLE);
							no_lab.setText(error);
						}
					}
					// A null result shows the empty-state layout, while a result with no comments
					// array leaves the current rows untouched.
					if (result == null) {
						no_lab_layout.setVisibility(View.VISIBLE);
					} else {
						JSONArray jsonArr = result.optJSONArray("comments");
						if (jsonArr != null) {
							analysisData(jsonArr);
							// Hidden here right away as well as inside analysisData, which does
							// the same only later from its worker thread.
							if (1 == page) {
								no_lab_layout.setVisibility(View.GONE);
							}
						}
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryNotiCommentListActivity.this,
							getString(R.string.network_failed));
					if (e != null) {
						HLog.e(TAG, "listComment/", "onError=" + e.toString());
					}
					// a failed load-more asks for the same page next time
					if (1 < page) {
						page--;
					}
				}
			});
		} else {
			// Without a session token no request is sent, so page is rolled back just as onError
			// does for a failed load-more.
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);
			if (1 < page) {
				page--;
			}
		}
	}

	/**
	 * Asks the server to delete one comment by id while a blocking loading dialog is shown. A
	 * non-null result reloads the list from page 1.
	 */
	private void deleteComment(String id) {
		if (UserSession.getSession() != null
				&& UserSession.getSession().getHkToken() != null) {
			final LoadingDialog dialog = new LoadingDialog(this,
					res.getString(R.string.deleting));
			dialog.show();
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "deleteComment");
			builder.addParams("id", id);
			builder.addParams("msgToken", UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback() {
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					// keep the session token out of the log
					HLog.e(TAG, "getPlanDetail/onBefore",
							"request=" + request.url().newBuilder()
									.removeAllQueryParameters("msgToken").build());
				}

				@Override
				public void onAfter(int id) {
					super.onAfter(id);
					// Closing the dialog in onAfter covers both success and network error.
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				}

				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response="
							+ response);
					String error = "";
					JSONObject result = ApiUtil.getJSON(
							DiscoveryNotiCommentListActivity.this, response,
							error);
					if (result != null) {
						// A full first-page reload replaces the list, so the deleted row
						// disappears without being removed locally.
						onRefresh();
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(DiscoveryNotiCommentListActivity.this,
							getString(R.string.network_failed));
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
	 * Turns the comments array into row maps off the UI thread. Every change to the visible data
	 * is posted back with runOnUiThread, and the posted tasks run in the order they were posted.
	 */
	private void analysisData(final JSONArray jsonArray) {
		if (jsonArray != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final int jsonArrayLen = jsonArray.length();
					// On the first page an empty array clears the adapter, shows the no-comments
					// text and stops, so no merge or setList is posted.
					if (1 == page) {
						if (jsonArrayLen == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									no_lab_layout.setVisibility(View.VISIBLE);
									no_lab.setText(res
											.getString(R.string.no_comments_yet));
									if (listAdapter != null) {
										listAdapter.clearData();
									}
								}
							});
							return;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								no_lab_layout.setVisibility(View.GONE);
							}
						});
					}
					if (listAdapter != null) {
						// Works on a copy so that the adapter's live list is unchanged until
						// setList swaps the reference. For page 1 the copy is emptied, so the new
						// rows replace the old ones.
						final ArrayList<HashMap> list = new ArrayList<HashMap>(listAdapter.getList());
						if (1 == page) {
							list.clear();
						}
						for (int i = 0; i < jsonArrayLen; i++) {
							final HashMap<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonObject = (JSONObject) jsonArray
									.opt(i);
							JSONArray contentPictures = jsonObject
									.optJSONArray("contentPictures");
							// imgPath is stored only when the comment has at least one picture,
							// and only the first one is kept. getView uses its absence to clear
							// the picture view.
							if (contentPictures != null
									&& contentPictures.length() > 0) {
								map.put(
										"imgPath",
										((JSONObject) contentPictures.opt(0))
												.optString("imgPath"));
							}
							// optString stores an empty string for a missing field, so these keys
							// are always present in a parsed row.
							map.put("contentId",
									jsonObject.optString("contentId"));
							map.put("msgToken", jsonObject.optString("msgToken"));
							map.put("createDate",
									jsonObject.optString("createDate"));
							map.put("nickName", jsonObject.optString("nickName"));
							map.put("userId", jsonObject.optString("userId"));
							map.put("userImg", jsonObject.optString("userImg"));
							map.put("txt", jsonObject.optString("txt"));
							final String id = jsonObject.optString("id");
							map.put("id", id);
							// Merges one row: an existing row with the same non-empty id is
							// replaced in place, and otherwise the row is appended. If a load-more
							// returns comment 42 already shown from page 1, that row is updated
							// rather than duplicated. Rows with empty ids never match, so they are
							// always appended.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int size = list.size();
									boolean hasMap = false;
									for (int i = 0; i < size; i++) {
										HashMap mapTmp = list.get(i);
										String idTmp = mapTmp.get("id")
												.toString();
										if (!TextUtils.isEmpty(idTmp)
												&& !TextUtils.isEmpty(id)) {
											if (id.equals(idTmp)) {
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
						// This is posted after every per-row merge from this thread, so it runs
						// once they are applied, and hands the merged copy to the adapter with the
						// change notification.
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
	 * Runs on first start and each time the user returns from the detail or personal screens, so
	 * the list is always reloaded from page 1.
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

	/**
	 * The page is raised before the request; listComment lowers it again if the session is missing
	 * or the request fails.
	 */
	@Override
	public void onLoad() {
		page++;
		listComment();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		page = 1;
		listComment();
	}

	/**
	 * analysisData fills a copy of the adapter's list, and setList only swaps the reference before
	 * notifying.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<HashMap> list = new ArrayList<HashMap>();

		/**
		 * Clears the current list in place and notifies the view only when there was something to
		 * remove.
		 */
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
			// A null list is treated as empty rather than failing the ListView's count query.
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
			// The row position serves as the item id, so ids do not identify comments across
			// refreshes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates and looks up the child views once per new row, then reuses them through the
			// tag when the ListView recycles the row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater
						.from(DiscoveryNotiCommentListActivity.this).inflate(
								R.layout.item_discovery_noti_commentslist,
								parent, false);
				holder.head_icon = (ImageView) convertView
						.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.comment_lab = (TextView) convertView
						.findViewById(R.id.comment_lab);
				holder.picture_image = (ImageView) convertView
						.findViewById(R.id.picture_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap map = getItem(position);
			if (map != null) {
				// The avatar is drawn as a circle, with the default user image on error. Its click
				// listener is replaced on every bind, so a recycled row never opens the previous
				// row's user.
				if (map.get("userImg") != null) {
					String userImg = map.get("userImg").toString();
					try {
						glideRequest
								.load(userImg)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.error(R.mipmap.user_default)
								.transform(
										new GlideCircleTransform(
												DiscoveryNotiCommentListActivity.this))
								.into(holder.head_icon);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 进入个人页
					if (map.get("userId") != null) {
						final String userId = map.get("userId").toString();
						OnClickListener listener = new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										DiscoveryNotiCommentListActivity.this,
										DiscoveryPersonalActivity.class);
								intent.putExtra("id", userId);
								startActivity(intent);
							}
						};
						holder.head_icon.setOnClickListener(listener);
					}
				}
				if (map.get("imgPath") != null) {
					String imgPath = map.get("imgPath").toString();
					try {
						glideRequest
								.load(imgPath)
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.error(R.mipmap.site)
								.into(holder.picture_image);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// a recycled row drops the picture of the row it showed before
					Glide.clear(holder.picture_image);
				}
				if (map.get("nickName") != null) {
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}
				// The date is parsed by TimeUtil and shown as month/day hour:minute, so 5 March at
				// 14:07 shows "03/05 14:07". If parsing fails, the time view keeps whatever text
				// it had.
				if (map.get("createDate") != null) {
					try {
						Date date = TimeUtil.stringToDate(map.get("createDate")
								.toString());
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"MM/dd HH:mm");
						holder.time.setText(dateFormat.format(date));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (map.get("txt") != null) {
					String txt = map.get("txt").toString();
					// The comment text is shown after a localized prefix string.
					holder.comment_lab.setText(res
							.getString(R.string.comment_) + txt);
				}
			}
			return convertView;
		}

		/**
		 * Caches one row's child views so that binding skips findViewById.
		 */
		public class ViewHolder {
			public ImageView head_icon;
			public ImageView picture_image;
			public TextView nickname;
			public TextView time;
			public TextView comment_lab;
		}
	}
}
