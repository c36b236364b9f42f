/*
 * Runs a wheel-style picker: an LvListView shows the strings, the row in the middle of five
 * visible rows is drawn full size, and OK hands the chosen string to an LvSelectListener. The
 * constructor picks the starting string, and LvListView reports new positions through
 * LvListSelectListener, which rewrites selectStr. Each layout pass rescales the visible rows and
 * scrolls the current choice back to the middle. Cancel dismisses without a callback.
 */
package com.zalvavex.phone.run.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.view.LvListView;
import com.zalvavex.phone.run.view.LvListView.LvListSelectListener;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class LvListViewAlertDialog extends Dialog implements OnClickListener{
	private final String TAG = getClass().getSimpleName();
	
	private Context context;
	private LvSelectListener listener;
	private LvListView listview;
	private String title;
	private ArrayList<String> list;
	private SelectListAdapter adapterS;
	/**
	 * Current choice as a string. The list is searched for it to find its row, and OK passes it
	 * on.
	 */
	private String selectStr;
	public LvListViewAlertDialog(Context context,LvSelectListener listener,String title,ArrayList<String> list,String selectStr) {
		super(context, R.style.closeDialog);
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.list = list;
		// An empty selectStr, or one equal to the title, falls back to the third entry. The list
		// then needs at least three entries, or get throws.
		if(TextUtils.isEmpty(selectStr) || title.equals(selectStr)){
			this.selectStr = list.get(2);
		}else {
			this.selectStr = selectStr;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.lvlistview_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	
	
	private void initView(){
		
		TextView title_lab = (TextView) findViewById(R.id.title_lab);
		title_lab.setText(title);
		
		TextView btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		TextView cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(this);
		
		listview = (LvListView) findViewById(R.id.listview);
		adapterS = new SelectListAdapter();
		listview.setAdapter(adapterS);
		
		LvListSelectListener mLvListSelectListener = new LvListSelectListener() {
			
			@Override
			public void selectedPosition(int position) {
				try {
					// Stores the entry, not the index. A position outside the list is caught and
					// leaves the previous choice.
					LvListViewAlertDialog.this.selectStr = list.get(position);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		
		listview.setmLvListSelectListener(mLvListSelectListener);
		
		listview.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// the middle of the five visible rows is full size, outer rows shrink and fade
				try {
					View view0 = listview.getChildAt(0);
					setScale(view0, 0.6f,0.4f);
					View view1 = listview.getChildAt(1);
					setScale(view1, 0.8f,0.6f);
					View view2 = listview.getChildAt(2);
					setScale(view2, 1,1.0f);
					View view3 = listview.getChildAt(3);
					setScale(view3, 0.8f,0.6f);
					View view4 = listview.getChildAt(4);
					setScale(view4, 0.6f,0.4f);
				}catch (Exception e){
					e.printStackTrace();
				}
				
				// scroll so the selected entry sits in the middle row
				try{
					// The first equal entry wins, so with duplicates the earlier row is centred. A
					// selectStr that is not in the list leaves the scroll as it is.
					int sizeY = list.size();
					for(int i = 0 ; i < sizeY ; i++){
						if(selectStr.equals(list.get(i))){
							try {
								// setSelection makes row i-2 the first visible row, so entry i is
								// the third of five. For i = 7, rows 5 to 9 show and row 7 is in
								// the middle.
								listview.setSelection(i-2);
							}catch (Exception e){
								e.printStackTrace();
							}
							break;
						} 
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Null views are skipped, because getChildAt returns null when fewer than five rows are laid
	 * out.
	 */
	public void setScale(View view,float scaley,float alphato){
		if(view != null){
			view.setScaleY(scaley);
			view.setAlpha(alphato);
		}
	}

	 public interface LvSelectListener{
		 public abstract void select(String selectStr);
	 }
	 
		private class SelectListAdapter extends BaseAdapter {

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}
			
			public int getCount() {
				return list != null?list.size():0;
			}

			public String getItem(int position) {
				String map = null;
				if(list!=null && list.size()>position){
					map = list.get(position);
				}
				return map;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder mViewHolder = null;
				if (convertView == null) {
					mViewHolder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_listview, parent, false);
					mViewHolder.label = (TextView) convertView.findViewById(R.id.label);
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder) convertView.getTag();
				}
				try {
					String map = getItem(position);
					if(!TextUtils.isEmpty(map)){
						mViewHolder.label.setText(map);
					}else{
						// Clears text left on a recycled row when the entry is null or empty.
						mViewHolder.label.setText("");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				
				return convertView;
			}

			public class ViewHolder {
				public TextView label;
			}
		}
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_ok:
				if(listener!=null){
					// selectStr here is whatever the constructor or the last reported position
					// left.
					HLog.v(TAG, "selectStr2", selectStr);
					listener.select(selectStr);
				}
				dismiss();
				break;
			case R.id.cancel_btn:
				dismiss();
				break;
			}
		}
	
}
