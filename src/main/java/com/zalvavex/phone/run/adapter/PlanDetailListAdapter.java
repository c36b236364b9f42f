/*
 * Lists a plan's RunHistory entries, each row showing a title, distance, time and heat with unit
 * strings, plus a status icon for runs already made. The language check is done once in the
 * constructor and chooses between two image sets for the icon. The caller's list is shared by
 * reference, so clear() empties it for both sides.
 */
package com.zalvavex.phone.run.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.RunHistory;
import com.zalvavex.phone.run.util.HLog;

import java.util.ArrayList;

public class PlanDetailListAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	
	private ArrayList<RunHistory> mItemList;
	private LayoutInflater mInflator;
	
	private boolean isEn = false;
	
	static class ViewHolder {
		ImageView status;
		TextView index;
		TextView distance;
		TextView time;
		TextView heat;
	}
	
	public PlanDetailListAdapter(Context context, ArrayList<RunHistory> list) {
		mContext = context;
		mItemList = list;
		mInflator = LayoutInflater.from(context);

		// Read once, so a language change after the adapter is created only shows in a new
		// adapter.
		isEn = HkApplication.isEn();
	}

	public void clear() {
		mItemList.clear();
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int i) {
		return mItemList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		// Holder pattern: views are inflated and looked up only for new rows, and recycled rows
		// reuse the lookups kept in the tag.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.plan_detail_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.status = (ImageView)convertView.findViewById(R.id.status);
			viewHolder.index = (TextView)convertView.findViewById(R.id.index);
			viewHolder.distance = (TextView)convertView.findViewById(R.id.distance);
			viewHolder.time = (TextView)convertView.findViewById(R.id.time);
			viewHolder.heat = (TextView)convertView.findViewById(R.id.heat);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		HLog.e(TAG, "getView", "i=" +i);
		RunHistory item = mItemList.get(i);
		// For a null entry nothing is set, so the row keeps whatever its recycled view last
		// showed.
		if (item != null){
			viewHolder.index.setText(item.getTitle());
			// The unit text comes from string resources and is placed right after the number with
			// no space.
			viewHolder.distance.setText(item.getDistance() + mContext.getString(R.string.meter));
			viewHolder.time.setText(item.getTime() + mContext.getResources().getString(R.string.minutes));
			viewHolder.heat.setText(item.getHeat() + mContext.getResources().getString(R.string.kcal2));
			// Rows not run hide the icon with INVISIBLE, which keeps its space in the layout,
			// unlike GONE.
			if (item.isRun()){
				viewHolder.status.setVisibility(View.VISIBLE);
				// A completed run gets the done image and an uncompleted run the other one, each
				// in the English or non-English set.
				if (item.isComplete()){
					if (isEn)
						viewHolder.status.setImageResource(R.mipmap.plan_day_down);
					else
						viewHolder.status.setImageResource(R.mipmap.plan_day_over);
				}
				else{
					if (isEn)
						viewHolder.status.setImageResource(R.mipmap.plan_day_undown);
					else
						viewHolder.status.setImageResource(R.mipmap.plan_day_unover);
				}
			}
			else{
				viewHolder.status.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
}
