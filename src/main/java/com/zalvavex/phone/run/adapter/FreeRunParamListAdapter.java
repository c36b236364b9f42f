/*
 * Adapts the dialog's SelectItem entries into list rows, each showing a value, its unit and a
 * marker visible only on the selected item. The caller's list is held by reference, so changes to
 * it, and clear(), are seen by both sides once notifyDataSetChanged runs. The two typefaces are
 * loaded once here and reused for every row.
 */
package com.zalvavex.phone.run.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.dialog.SelectFreeRunParamDialog;

import java.util.ArrayList;

public class FreeRunParamListAdapter extends BaseAdapter {

	private Context mContext;
	
	private ArrayList<SelectFreeRunParamDialog.SelectItem> mItemList;
	private LayoutInflater mInflator;
	
	Typeface regular;
	Typeface condBold;
	
	static class ViewHolder {
		TextView show;
		TextView unit;
		ImageView flag_select;
	}
	
	public FreeRunParamListAdapter(Context context, ArrayList<SelectFreeRunParamDialog.SelectItem> list){
		mContext = context;
		mItemList = list;
		mInflator = LayoutInflater.from(context);
		// The fonts are loaded once per adapter from the app's assets instead of for each row in
		// getView.
		regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Regular.otf");
		condBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/CondBold.otf");
	}
	
	/**
	 * Empties the list the caller passed in, not a copy.
	 */
	public void clear(){
		mItemList.clear();
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates and looks up the child views only when there is no recycled row; the holder is
		// kept in the tag so reused rows skip findViewById.
		if (convertView == null){
			convertView = mInflator.inflate(R.layout.free_run_param_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.show = (TextView)convertView.findViewById(R.id.data);
			viewHolder.unit = (TextView)convertView.findViewById(R.id.unit);
			viewHolder.flag_select = (ImageView)convertView.findViewById(R.id.flag_select);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		SelectFreeRunParamDialog.SelectItem item = mItemList.get(position);
		viewHolder.show.setText(item.show);
		viewHolder.unit.setText(item.unit);
		
		viewHolder.show.setTypeface(condBold);
		viewHolder.unit.setTypeface(regular);
		
		// Dots are removed before the digit test, so "12.5" becomes "125" and gets 24 sp, while
		// text with letters gets 20 sp.
		if (TextUtils.isDigitsOnly(item.show.replace(".", ""))){
			viewHolder.show.setTextSize(24);
		}
		else{
			viewHolder.show.setTextSize(20);
		}
		
		// Both branches set visibility because rows are recycled; otherwise a reused row could
		// keep the marker from another item.
		if (item.isSelect){
			viewHolder.flag_select.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.flag_select.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
