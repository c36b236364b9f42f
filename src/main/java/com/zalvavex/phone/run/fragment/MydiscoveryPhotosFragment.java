/*
 * Shows a grid of photos from the discovery feed, either the signed-in user's own posts or another
 * user's, and pages through the server's results. onCreateView reads the intent extras and
 * inflates the layout, then initView wires the listeners and adapter and fetches page 1. Each
 * response goes to analysisData, which fills list with image URLs that GridAdapter draws through
 * Glide. The page field is shared: onRefresh resets it to 1 and onLoad moves it forward. Tapping a
 * photo opens ImagePagerActivity with every URL, the tapped index and each cell's screen position.
 */
package com.zalvavex.phone.run.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.ImagePagerActivity;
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
 * 我的发现照片墙
 */
public class MydiscoveryPhotosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,RefreshLayout.OnLoadListener {

	/**
	 * Log tag taken from the runtime class's simple name.
	 */
	private final String TAG = getClass().getSimpleName();
	private RequestManager glideRequest;
	private Resources res;
	//相关数据
	private BaseAdapter gridAdapter; //照片适配器
	/**
	 * Image URLs shown by the grid, one per article with pictures; read by the adapter, sent whole
	 * to the pager on a tap and trimmed by deleteItem.
	 */
	private ArrayList<String> list = new ArrayList<>();
	/**
	 * One-based page sent to the server; a response handled while page is 1 replaces the list
	 * instead of appending to it.
	 */
	private int page = 1;//分页页码
	/**
	 * Chooses the request: my() for the user's own photos, listOtherUserInfo() for another user's.
	 */
	private boolean fromMine=false;
	/**
	 * Sent only by listOtherUserInfo as the "id" parameter.
	 */
	private String userid;
	//相关UI
	private RefreshLayout swipeRefreshLayout;
	private GridView photo_gridview;
	private TextView no_lab;
	private LinearLayout no_lab_layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no activity, glideRequest and res stay null; initView then does nothing, so no
		// request is made.
		if(getActivity()!=null) {
			glideRequest = Glide.with(getActivity());
			res=getResources();
			// Both values come from the hosting activity's intent, not from fragment arguments.
			fromMine=getActivity().getIntent().getBooleanExtra("fromMine",false);
			userid=getActivity().getIntent().getStringExtra("id");
		}
		View view=inflater.inflate(R.layout.fragment_mydiscovery_photo,container,false);
		initView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 功能：初始化UI
	 */
	private void initView(View view) {
		if(getActivity()!=null) {
			//设置刷新相关
			swipeRefreshLayout = (RefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
			//设置刷新控件颜色
			swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
			swipeRefreshLayout.setOnRefreshListener(this);
			swipeRefreshLayout.setOnLoadListener(this);

			//提示
			no_lab=(TextView)view.findViewById(R.id.no_lab);
			no_lab_layout=(LinearLayout)view.findViewById(R.id.no_lab_layout);

			//设置grid
			photo_gridview = (GridView) view.findViewById(R.id.photo_gridview);
			gridAdapter = new GridAdapter();
			photo_gridview.setAdapter(gridAdapter);
			//点击进入相片预览界面
			AdapterView.OnItemClickListener gridItemListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(getActivity()!=null) {
						// 切换到ImagePagerActivity
						//获取相片起始位置
						int count=parent.getCount();
						ArrayList<HashMap<String,Object>> imgLocList=new ArrayList<>();
						HashMap<String,Object> locMap=null;
						int[] location=null;
						View childView=null;
						// Records the screen x, y, width and height of each photo, by position, for
						// ImagePagerActivity; a photo scrolled out of sight gets an empty entry.
						for(int i=0;i<count;i++){
							locMap=new HashMap<>();
							location=new int[2];
							// Child indexes count from the first visible cell: if cell 6 is first
							// visible, position 8 is child 2, and positions before 6 give a
							// negative index, which getChildAt answers with null.
							childView=parent.getChildAt(i-parent.getFirstVisiblePosition());
							if(childView==null){imgLocList.add(locMap);continue;}
							childView.getLocationOnScreen(location);
							locMap.put("locationX",location[0]);
							locMap.put("locationY",location[1]);
							locMap.put("width",childView.getWidth());
							locMap.put("height",childView.getHeight());
							imgLocList.add(locMap);
						}
						Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
						intent.putExtra("image_urls", list);
						intent.putExtra("image_index", position);
						if(imgLocList!=null){
							intent.putExtra("imgLocList",imgLocList);
						}
						startActivity(intent);
						// Turns off the default window animation for the switch to the pager.
						getActivity().overridePendingTransition(0, 0);
					}
				}
			};
			photo_gridview.setOnItemClickListener(gridItemListener);
			// Fetches start from page 1, with the spinner shown.
			page=1;
			if(fromMine){
				my(true);
			}else{
				listOtherUserInfo(true);
			}
		}
	}

	/**
	 获取发现我的、对应服务器上的结果
	 */
	private void my(final boolean needProgress){
		// A session token is required; without one, only a toast is shown and no request is sent.
		if(UserSession.getSession()!=null&&UserSession.getSession().getHkToken()!=null){
			// The spinner is shown only for a first-page fetch that asks for it; paging calls pass
			// false. Measuring first lets setRefreshing show the indicator before the view has
			// been laid out.
			if(1==page&&needProgress){
				swipeRefreshLayout.measure(0,0);
				swipeRefreshLayout.setRefreshing(true);
			}
			GetBuilder builder=OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("page",String.valueOf(page));
			builder.addParams("method","my");
			builder.addParams("msgToken",UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback(){
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
				}
				@Override
				public void onAfter(int id) {
					// Runs after success or failure and clears both indicators; each call has its
					// own try so a failure in one does not skip the other.
					super.onAfter(id);
					if(swipeRefreshLayout!=null) {
						try {
							swipeRefreshLayout.setLoading(false);
						}catch (Exception e){
							e.printStackTrace();
						}
						try {
							swipeRefreshLayout.setRefreshing(false);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
					String error = "";
					JSONObject result= ApiUtil.getJSON(getActivity(),response,error);
					if(!TextUtils.isEmpty(error)&&error.contains("500")){
						no_lab_layout.setVisibility(View.VISIBLE);
						no_lab.setText(res.getString(R.string.this_one_has_no_photos));
						list.clear();
						gridAdapter.notifyDataSetChanged();
					}else {
						no_lab_layout.setVisibility(View.GONE);
						if (result != null) {
							// The first entry with isAdmin true is the one whose articles are
							// shown; if none has it, the list stays as it was.
							JSONArray appUserInfoResults = result.optJSONArray("appUserInfoResults");
							if (appUserInfoResults == null || appUserInfoResults.length() == 0) {
							} else {
								int appUserInfoResultsLen = appUserInfoResults.length();
								JSONObject mainObject = null;
								for (int i = 0; i < appUserInfoResultsLen; i++) {
									try {
										// A missing or non-object entry throws here; the catch
										// logs it and the loop goes on to the next entry.
										JSONObject obj = (JSONObject) appUserInfoResults.opt(i);
										if (obj.optBoolean("isAdmin")) {
											mainObject = obj;
											break;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (mainObject != null) {
									analysisData(mainObject);
								}
							}
						}
					}
				}
				@Override
				public void onError(Call call, Exception e, int id) {
					// A network failure only shows a toast and logs; the list and page are left
					// unchanged.
					HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
					if(e!=null)HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		}else HLog.showToast(getActivity(),R.string.login_invalid,Toast.LENGTH_LONG);
	}

	/**
	 获取探友信息
	 */
	private void listOtherUserInfo(final boolean needProgress){
		if(UserSession.getSession()!=null&&UserSession.getSession().getHkToken()!=null){
			if(1==page&&needProgress){
				swipeRefreshLayout.measure(0,0);
				swipeRefreshLayout.setRefreshing(true);
			}
			GetBuilder builder=OkHttpUtils.get(Urls.address);
			Urls.setBaseParams(builder);
			builder.tag(this);
			builder.addParams("page",String.valueOf(page));
			builder.addParams("id",userid);
			builder.addParams("method","listOtherUserInfo");
			builder.addParams("msgToken",UserSession.getSession().getHkToken());
			builder.build().execute(new StringCallback(){
				@Override
				public void onBefore(Request request, int id) {
					super.onBefore(request, id);
					HLog.e(TAG, "getPlanDetail/onBefore", "request=" + request.url());
				}
				@Override
				public void onAfter(int id) {
					super.onAfter(id);
					if(swipeRefreshLayout!=null) {
						try {
							swipeRefreshLayout.setLoading(false);
						}catch (Exception e){
							e.printStackTrace();
						}
						try {
							swipeRefreshLayout.setRefreshing(false);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onResponse(String response, int id) {
					HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
					String error = "";
					JSONObject result= ApiUtil.getJSON(getActivity(),response,error);
					if(!TextUtils.isEmpty(error)&&error.contains("500")){
						HLog.i(TAG, "listOtherUserInfo/setRequestURI",error);
						no_lab_layout.setVisibility(View.VISIBLE);
						no_lab.setText(error);
					}else {
						no_lab_layout.setVisibility(View.GONE);
						// Here the whole response is handed over, so listArticle is expected at
						// its top level.
						if(result!=null)analysisData(result);
					}
				}
				@Override
				public void onError(Call call, Exception e, int id) {
					HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
					if(e!=null)HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
				}
			});
		}else HLog.showToast(getActivity(),R.string.login_invalid,Toast.LENGTH_LONG);
	}

	//解析数据
	private void analysisData(JSONObject result){
		//设置UI相关
		if(result==null)return;
		try {
			// With no listArticle array at all, the grid is emptied, the no-photos label shown and
			// paging stopped.
			JSONArray jsonArray =result.optJSONArray("listArticle");
			if(jsonArray==null){
				no_lab_layout.setVisibility(View.VISIBLE);
				no_lab.setText(res.getString(R.string.this_one_has_no_photos));
				list.clear();
				gridAdapter.notifyDataSetChanged();
				swipeRefreshLayout.noMore();
			}
			else {
				// An empty array is the page after the last one and switches loading off.
				if(jsonArray.length()==0)swipeRefreshLayout.noMore();else swipeRefreshLayout.clearNoMore();
				no_lab_layout.setVisibility(View.GONE);
				int jsonArrayLen=jsonArray.length();
				//如果是首页，清除旧数据
				if(1==page){
					list.clear();
					gridAdapter.notifyDataSetChanged();
					if(jsonArrayLen==0){
						no_lab_layout.setVisibility(View.VISIBLE);
						no_lab.setText(res.getString(R.string.this_one_has_no_photos));
						return;
					}
					else no_lab_layout.setVisibility(View.GONE);
				}
				for(int i=0;i<jsonArrayLen;i++){
					// Only the first picture of each article is used, and articles without
					// pictures are skipped: three articles with the middle one bare give two URLs,
					// so grid positions are not article indexes.
					JSONArray contentPictures = ((JSONObject)jsonArray.opt(i)).optJSONArray("contentPictures");
					if(contentPictures!=null&&contentPictures.length()>0){
						String imgPath=((JSONObject)contentPictures.opt(0)).optString("highImgPath");
						try {
							list.add(imgPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				gridAdapter.notifyDataSetChanged();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 only when list is null; otherwise the adapter always has one cell per URL.
			return list!=null?list.size():0;
		}

		@Override
		public String getItem(int position) {
			// Null only when list is null; a position past the end throws from list.get.
			String imageUrl=null;
			if(list!=null) {
				imageUrl=list.get(position);
			}
			return imageUrl;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled view already carries its ViewHolder as its tag, so only new views are
			// inflated and looked up.
			if (convertView == null && getActivity()!= null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_discovery_person_image_grid, parent, false);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String imageUrl=getItem(position);
			if(imageUrl!=null) {
				try {
					// Glide caches the image on disk, skips the fade-in and shows R.mipmap.site if
					// loading fails.
					glideRequest.load(imageUrl).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.site).into(holder.image);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
		}
	}

	/**
	 * 功能：删除一项
	 * */
	public void deleteItem(int position){
		// A position out of range throws inside the try and is only logged, so the list and grid
		// stay as they were.
		try{
			list.remove(position);
			gridAdapter.notifyDataSetChanged();
			// Removing the last photo shows the same no-photos label as an empty first page.
			if(list.size()==0){
				no_lab_layout.setVisibility(View.VISIBLE);
				no_lab.setText(res.getString(R.string.this_one_has_no_photos));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onLoad() {
		// Asks for the next page without the spinner; since page is now above 1, analysisData
		// appends the results.
		page+=1;
		if(fromMine){
			my(false);
		}else{
			listOtherUserInfo(false);
		}
	}

	@Override
	public void onRefresh() {
		// The grid is emptied at once, before the new first page arrives.
		if(list!=null&&list.size()>0)list.clear();
		gridAdapter.notifyDataSetChanged();
		page=1;
		if(fromMine){
			my(true);
		}else{
			listOtherUserInfo(true);
		}
	}
}
