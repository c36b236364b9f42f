/*
 * Shows a friend ranking for one period: a header row with the signed-in user's own place,
 * distance and avatar sits above a list of ranked friends. On creation and on each
 * swipe-to-refresh, listFriendRank sends a GET request with the session token and period code.
 * analysisData fills the header views straight away. It turns the "ranks" array into maps on a
 * background thread, then hands the finished list to the inner adapter on the UI thread. Tapping a
 * row opens that user's personal page, using the id kept in the adapter's maps.
 */
package com.zalvavex.phone.run.fragment;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.activity.DiscoveryPersonalActivity;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.zalvavex.phone.run.view.RoundImageView;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the lint check on fragments whose only constructor takes arguments; the period reaches
 * this class only through RankFragment(int).
 */
@SuppressLint("ValidFragment")
public class RankFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = getClass().getSimpleName();

    private RefreshLayout swipeRefreshLayout;
    private ListView listview;
    /**
     * Header-row views, filled from the response's "rank" object rather than through the adapter.
     */
    private TextView my_index_lab, nickname, distance;
    private RoundImageView head_icon;


    private Resources res;
    /**
     * Set in onCreateView only when an activity is present; used by both the header avatar and
     * every list row.
     */
    private RequestManager glideRequest;
    private ListAdapter listAdapter;

    /**
     * Rank period: 1 = week, 2 = month, 3 = all time
     */
    private int type = 1;

    /**
     * Takes the period code described on type; any value other than 1, 2 or 3 leaves the request
     * without a type parameter.
     */
    public RankFragment(int type) {
        super();
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = getResources();
        if (getActivity() != null) {
            glideRequest = Glide.with(getActivity());
        }
        View view = inflater.inflate(R.layout.fragment_rank, container, false);

        initView(view);

        return view;
    }

    /**
     * Wires the refresh layout, adds the header row, attaches the adapter and starts the first
     * load; all of it is skipped when the fragment has no activity, which leaves these fields
     * null.
     */
    private void initView(View view) {
        if (getActivity() != null) {
            swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
            swipeRefreshLayout.setOnRefreshListener(this);

            listview = (ListView) view.findViewById(R.id.listview);

            View head_friend_rank = LayoutInflater.from(getActivity()).inflate(R.layout.head_friend_rank, null);

            my_index_lab = (TextView) head_friend_rank.findViewById(R.id.my_index_lab);
            head_icon = (RoundImageView) head_friend_rank.findViewById(R.id.head_icon);
            nickname = (TextView) head_friend_rank.findViewById(R.id.nickname);
            distance = (TextView) head_friend_rank.findViewById(R.id.distance);

            // Added as a header, so every adapter row arrives one position later in click
            // callbacks.
            listview.addHeaderView(head_friend_rank);

            listAdapter = new ListAdapter();
            listview.setAdapter(listAdapter);


            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listAdapter != null) {
                        // skip the header view
                        position = position - 1;
                        // A tap on the header gives -1 here, so list.get throws, the catch
                        // swallows it and nothing opens; a row without userId also opens nothing.
                        try {
                            ArrayList<HashMap> list = listAdapter.getList();
                            HashMap map = list.get(position);
                            if (map.get("userId") != null) {
                                String userid = map.get("userId").toString();
                                Intent intent = new Intent(getActivity(), DiscoveryPersonalActivity.class);
                                // userId holds the appUserInfoResult id stored in analysisData,
                                // passed on under the key "id".
                                intent.putExtra("id", userid);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

            listFriendRank();
        }
    }

    /**
     * Returns at once when there is no session or token, leaving the list as it was; otherwise the
     * spinner is switched on here and off again in onAfter.
     */
    public void listFriendRank() {
        if (UserSession.getSession() == null || UserSession.getSession().getHkToken() == null) {
            return;
        }
        swipeRefreshLayout.measure(0, 0);
        swipeRefreshLayout.setRefreshing(true);

        GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
        Urls.setBaseParams(getBuilder);
        getBuilder.tag(this);
        getBuilder.addParams("method", "listFriendRank");

        getBuilder.addParams("msgToken", UserSession.getSession().getHkToken());
        // Code 1 sends "week", 2 sends "month", 3 sends an empty type value, and any other code
        // adds no type parameter.
        switch (type) {
            case 1:
                getBuilder.addParams("type", "week");
                break;
            case 2:
                getBuilder.addParams("type", "month");
                break;
            case 3:
                getBuilder.addParams("type", "");
                break;
            default:
                break;

        }

        getBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);

                // msgToken is stripped from the logged URL, so the session token is not written to
                // the log.
                HLog.e(TAG, "getPlanDetail/onBefore", "request="
                        + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                // Stops the spinner switched on before the request; any exception from the layout
                // is caught so it cannot escape the callback.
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
            public void onResponse(String response, int id) {
                HLog.e(TAG, "getPlanDetail/onResponse", "response=" + response);
                // When ApiUtil.getJSON returns null, neither the header nor the list is touched.
                JSONObject json = ApiUtil.getJSON(getActivity(), response);

                if (json != null) {
                    analysisData(json);
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Only a toast and a log line follow; the header and the list keep their previous
                // contents.
                HLog.toastShort(getActivity(), res.getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getPlanDetail/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * Updates the header from "rank", then rebuilds the list from "ranks"; each part is skipped
     * when its key is missing, so a response with only one of them leaves the other part as it
     * was.
     */
    private void analysisData(JSONObject json) {
        {
            JSONObject rank = json.optJSONObject("rank");
            if (rank != null) {
                try {
                    // Distance arrives as a string and is divided by 1000 before formatting:
                    // "5230" becomes 5.23 and shows as "5.23" followed by the km string. A missing
                    // or non-numeric value makes parseFloat throw, and the text falls back to "0".
                    String distanceS = "0";
                    try {
                        float distanceF = Float.parseFloat(rank.optString("distance")) / 1000.0F;
                        DecimalFormat df = new DecimalFormat("0.00");
                        distanceS = df.format(distanceF);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    distance.setText(distanceS + res.getString(R.string.km));
                    my_index_lab.setText(res.getString(R.string.the) + rank.optString("rank") + res.getString(R.string.number));
                    // If appUserInfoResult is absent, the next line throws and the outer catch
                    // ends the block; name and avatar stay as they were, while distance and rank
                    // are already set.
                    JSONObject appUserInfoResult = rank.optJSONObject("appUserInfoResult");
                    String nickName = appUserInfoResult.optString("nickName");
                    String userImg = appUserInfoResult.optString("userImg");
                    // An empty name or image keeps the previous value rather than blanking it.
                    if (!TextUtils.isEmpty(nickName)) {
                        nickname.setText(nickName);
                    }
                    if (!TextUtils.isEmpty(userImg)) {
                        try {
                            glideRequest
                                    .load(userImg)
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .error(R.mipmap.site)
                                    .into(head_icon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        final JSONArray ranks = json.optJSONArray("ranks");
        if (ranks != null) {
            // Parsing runs on its own thread; the finished list reaches the adapter only on the UI
            // thread, and it is dropped if the fragment has lost its activity by then.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    int len = ranks.length();
                    final ArrayList<HashMap> list = new ArrayList<HashMap>();


                    for (int i = 0; i < len; i++) {
                        JSONObject obj = (JSONObject) ranks.opt(i);
                        HashMap map = new HashMap();
                        // Rows format distance the same way as the header but add the km string
                        // inside the try, so a bad value shows "0" plus km.
                        String distanceS = "";
                        try {
                            float distanceF = Float.parseFloat(obj.optString("distance")) / 1000.0F;
                            DecimalFormat df = new DecimalFormat("0.00");
                            distanceS = df.format(distanceF);
                            distanceS = distanceS + res.getString(R.string.km);
                        } catch (Exception e) {
                            distanceS = "0" + res.getString(R.string.km);
                            e.printStackTrace();
                        }
                        map.put("distance", distanceS);
                        // A period is appended for display, so rank 3 shows as "3.".
                        map.put("rank", obj.optString("rank") + ".");
                        JSONObject appUserInfoResult = obj.optJSONObject("appUserInfoResult");
                        // A missing user object becomes an empty one, so name, image and id become
                        // empty strings instead of causing an exception.
                        if (appUserInfoResult == null) {
                            appUserInfoResult = new JSONObject();
                        }
                        map.put("nickName", appUserInfoResult.optString("nickName"));
                        map.put("userImg", appUserInfoResult.optString("userImg"));
                        map.put("userId", appUserInfoResult.optString("id"));

                        list.add(map);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {


                                // clearData empties the old list, then setData swaps in the new
                                // list object itself rather than a copy.
                                if (listAdapter.getList() != null) {
                                    listAdapter.clearData();
                                }

                                listAdapter.setData(list);
                            }
                        });
                    }

                }
            }).start();

        }


    }

    @Override
    public void onRefresh() {
        listFriendRank();
    }

    /**
     * Holds rank rows as maps keyed nickName, userImg, userId, rank and distance, all filled by
     * analysisData; the click listener reads the same list through getList.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap> list = new ArrayList<HashMap>();

        /**
         * Does nothing on an already empty list, so no notification is sent.
         */
        public void clearData() {
            try {
                if (list != null && list.size() > 0) {
                    list.clear();
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ArrayList<HashMap> getList() {
            return list;
        }

        /**
         * Keeps the caller's list object, so later changes to it show after the next notify.
         */
        public void setData(ArrayList<HashMap> list) {
            try {
                this.list = list;
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        /**
         * Returns null for any position at or past the end; a negative position throws inside the
         * try and also yields null.
         */
        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            try {
                if (list != null && list.size() > position) {
                    map = list.get(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Without an activity, no row is inflated and convertView is returned as given.
            if (getActivity() != null) {
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_rank, parent, false);
                    viewHolder.index = (TextView) convertView.findViewById(R.id.index);
                    viewHolder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
                    viewHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                    viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                HashMap map = getItem(position);
                if (map != null) {
                    if (map.get("rank") != null) {
                        viewHolder.index.setText(map.get("rank").toString());
                    }
                    if (map.get("distance") != null) {
                        viewHolder.distance.setText(map.get("distance").toString());
                    }

                    if (map.get("nickName") != null) {
                        viewHolder.nickname.setText(map.get("nickName").toString());
                    }

                    // The placeholder is set for each load, so a recycled row shows it in place of
                    // the previous user's avatar until the new image arrives.
                    if (map.get("userImg") != null) {
                        try {
                            glideRequest
                                    .load(map.get("userImg").toString())
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(R.mipmap.site)
                                    .error(R.mipmap.site)
                                    .into(viewHolder.head_icon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return convertView;
        }


        public class ViewHolder {
            public TextView index, nickname, distance;
            public RoundImageView head_icon;
        }
    }
}
