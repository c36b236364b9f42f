/*
 * Shows WeightInfo entries as rows of a date and a weight followed by "kg". The caller's list is
 * held by reference, so clear() and other changes to that list affect both sides. Rows are reused
 * through a view holder kept in each row's tag.
 */
package com.zalvavex.phone.run.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.WeightInfo;

import java.util.ArrayList;

public class WeightListAdapter extends BaseAdapter {

	private Context mContext;
	
	private ArrayList<WeightInfo> mItemList;
	private LayoutInflater mInflator;

	Typeface regular;
	Typeface condBold;

	static class ViewHolder {
		TextView weight_time;
		TextView weight;
	}

	public WeightListAdapter(Context context, ArrayList<WeightInfo> list) {
		mContext = context;
		mItemList = list;
		mInflator = LayoutInflater.from(context);
		regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Regular.otf");
		condBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/CondBold.otf");
	}
	
	/**
	 * Clears the caller's own list, because the adapter keeps no copy.
	 */
	public void clear(){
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
		// A new row is inflated only when no recycled view is passed in; otherwise the holder
		// stored in the tag is reused.
		if (convertView == null){
			convertView = mInflator.inflate(R.layout.go_weight_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.weight_time = (TextView)convertView.findViewById(R.id.weight_time);
			viewHolder.weight = (TextView)convertView.findViewById(R.id.weight);
		
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		WeightInfo item = mItemList.get(i);
		viewHolder.weight_time.setText(item.getDate());
		// Concatenates whatever getWeight returns with a fixed "kg", with no space and no string
		// resource.
		viewHolder.weight.setText(item.getWeight() + "kg");
		
		return convertView;
	}

}
