/*
 * Shows a list of level medals fetched from the server and marks the one that matches the user's
 * level. onCreate wires the back button and calls initView, which reads an optional "level" extra,
 * binds the adapter to the ListView and starts listLevel. listLevel sends a GET request only when
 * a session token exists, and a parsed response goes to analysisData. analysisData turns each
 * entry into a Medal, gives the list to the adapter, and after 1500 ms scrolls to the matched row.
 * The level field and myLevelPosition are shared between the request callback and that delayed
 * scroll.
 */
package com.zalvavex.phone.run.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.Medal;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLevelActivity extends BaseActivity implements View.OnClickListener {
	/** log tag */
	private final String TAG = getClass().getSimpleName();
	/**
	 * Level name to highlight. It comes from the intent extra, or from the response's
	 * appUserInfoResult when that extra is empty.
	 */
	private String level;
	// views
	private ListView listview;

	private ListAdapter listAdapter = new ListAdapter();
	private Resources res;
	private RequestManager glideRequest;
	/**
	 * Index of the last row whose name equals level. It stays 0 when no row matches, so the
	 * delayed scroll then goes to the top.
	 */
	private int myLevelPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_level);
		res = getResources();

		glideRequest = Glide.with(this);

		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);

		initView();
	}

	private void initView() {
		try {
			// getStringExtra gives null when the extra is absent, and analysisData treats null
			// like an empty string.
			level = getIntent().getStringExtra("level");
		} catch (Exception e) {
			e.printStackTrace();
		}

		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(listAdapter);

		listLevel();
	}

	private void listLevel() {
		// Without a session or a token no request is sent, and the list stays empty.
		if (UserSession.getSession() != null && UserSession.getSession().getHkToken() != null) {
			GetBuilder builder = OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("method", "listLevel");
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

					// Only a non-null result from ApiUtil.getJSON is parsed. A null result leaves
					// the list as it was.
					JSONObject result = ApiUtil.getJSON(MyLevelActivity.this, response);
					if (result != null) {
						analysisData(result);
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(MyLevelActivity.this, MyLevelActivity.this.getString(R.string.network_failed));

					if (e != null) {
						HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
					}
				}
			});
		}
	}

	private void analysisData(JSONObject result) {
		if (result != null) {
			JSONArray listLevel = result.optJSONArray("listLevel");
			if (listLevel != null) {
				int listLevelLen = listLevel.length();

				// Falls back to the level inside appUserInfoResult. If that object is absent, the
				// NullPointerException is caught and level keeps its old value.
				if (TextUtils.isEmpty(level)) {
					try {
						JSONObject appUserInfoResult = result.optJSONObject("appUserInfoResult");
						level = appUserInfoResult.optString("level");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				ArrayList<Medal> list = new ArrayList<Medal>();

				// Each array entry becomes one Medal in the same order, so row i shows
				// listLevel[i]. Example: with level "B" and entries named A, B, C, row 1 is marked
				// mine and myLevelPosition becomes 1. With duplicate names, the last match wins.
				for (int i = 0; i < listLevelLen; i++) {
					JSONObject jsonObject = (JSONObject) listLevel.opt(i);

					Medal medal = new Medal();

					try {
						medal.setImgpath(jsonObject.optString("imgPath"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// When level is still null, equals throws here. The exception is caught, so
					// the row gets no mine flag and myLevelPosition is left unchanged.
					try {
						if (level.equals(jsonObject.optString("name"))) {
							medal.setMine(true);
							myLevelPosition = i;
						} else {
							medal.setMine(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// The label is the complete string, then the raw experience value, then
						// the km_run string. Example: experience "50" ends up between the two
						// resource texts.
						String content = res.getString(R.string.complete)
								+ jsonObject.optString("experience")
								+ res.getString(R.string.km_run);
						medal.setMedalname(content);
					} catch (Exception e) {
						e.printStackTrace();
					}

					list.add(medal);
				}

				// Replaces the adapter's list reference with this new list rather than appending,
				// then refreshes the rows.
				listAdapter.setList(list);

				// Waits 1500 ms after the data change before scrolling, and reads myLevelPosition
				// at the moment the scroll runs.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try {
							listview.smoothScrollToPosition(myLevelPosition);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1500);
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch(v.getId()) {
				case R.id.button_back:
					finish();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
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
	 * Adapter over a list of Medal rows. getCount and getItem tolerate a null list, and setList
	 * swaps the whole list reference.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<Medal> list = new ArrayList<>();

		public void clearData() {
			if (list != null && list.size() > 0) {
				list.clear();
				notifyDataSetChanged();
			}
		}

		public void setList(ArrayList<Medal> dataList) {
			list = dataList;
			notifyDataSetChanged();
		}

		public ArrayList<Medal> getList() {
			return list;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Medal getItem(int position) {
			Medal medal = null;
			if (list != null) {
				medal = list.get(position);
			}
			return medal;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its child views only when no recycled view is supplied.
			// Recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(MyLevelActivity.this).inflate(R.layout.item_my_level, parent, false);
				holder.current_level_image = (ImageView) convertView.findViewById(R.id.current_level_image);
				holder.medal_image = (ImageView) convertView.findViewById(R.id.medal_image);
				holder.medal_content_lab = (TextView) convertView.findViewById(R.id.medal_content_lab);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Medal medal = getItem(position);
			if (medal != null) {
				try {
					// Loads imgpath with full disk caching and no animation. A failed load shows
					// level_1_icon.
					glideRequest
							.load(medal.getImgpath())
							.dontAnimate()
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.error(R.drawable.level_1_icon)
							.into(holder.medal_image);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned
					// whether or not they are the user's level.
					if (medal.isMine()) {
						holder.current_level_image.setVisibility(View.VISIBLE);
					} else {
						holder.current_level_image.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (!TextUtils.isEmpty(medal.getMedalname())) {
						holder.medal_content_lab.setText(medal.getMedalname());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		public class ViewHolder {
			public ImageView current_level_image;
			public ImageView medal_image;
			public TextView medal_content_lab;
		}
	}
}
