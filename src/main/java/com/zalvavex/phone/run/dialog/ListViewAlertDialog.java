/*
 * Shows a titled list of strings and reports the tapped row index to an AlertListener. The
 * constructor that is used sets the mode: without selectPosition the plain ListAdapter is used,
 * and with it SelectListAdapter shows a check mark on the row at selectPosition. initView attaches
 * the adapter for that mode and one shared item listener. A row tap calls alert, records the
 * position, refreshes the adapter and dismisses, while cancel dismisses with no callback.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ListViewAlertDialog extends Dialog implements OnClickListener{
	private Context context;
	private TextView btn_cancel;
	private AlertListener listener;
	private ListView listview;
	private String title;
	/**
	 * Shared by both adapters, which read it directly; it is the caller's list object, assigned as
	 * is.
	 */
	private ArrayList<String> list;
	private ListAdapter adapter;
	private SelectListAdapter adapterS;
	/**
	 * Row index that gets the check mark in select mode; a tap changes it only when a listener is
	 * set.
	 */
	private int selectPosition;
	/**
	 * True unless the four-argument constructor cleared it. It decides which adapter is created,
	 * so only one of adapter and adapterS is non-null after initView.
	 */
	private boolean selectStyle = true;
	
	public ListViewAlertDialog(Context context,AlertListener listener,String title,ArrayList<String> list) {
		super(context, R.style.closeDialog);
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.list = list;
		// No selection position is given, so this variant uses the plain adapter without check
		// marks.
		this.selectStyle = false;
	}
	public ListViewAlertDialog(Context context,AlertListener listener,String title,ArrayList<String> list,int selectPosition) {
		super(context, R.style.closeDialog);
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.list = list;
		this.selectPosition = selectPosition;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.listview_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	
	
	private void initView(){
		
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		
		
		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		
		listview = (ListView) findViewById(R.id.listview);
		if(selectStyle){
			adapterS = new SelectListAdapter();
			listview.setAdapter(adapterS);
		} else {
			adapter = new ListAdapter();
			listview.setAdapter(adapter);
		}
		listview.setOnItemClickListener(itemListener);
	}
	
	private OnItemClickListener itemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(listener!=null){
				listener.alert(position);
				// The refresh below lets the check mark move to the tapped row if this same dialog
				// is shown again, since dismiss follows at once.
				selectPosition = position;
			}
			// initView created only the adapter that matches selectStyle, so the other field is
			// null.
			if(selectStyle){
				adapterS.notifyDataSetChanged();
			}else{
				adapter.notifyDataSetChanged();
			}
			dismiss();
		}
	};
	
	 public interface AlertListener{
		 public abstract void alert(int position);
	 }
	 
	 private class ListAdapter extends BaseAdapter {

			public int getCount() {
				return list.size();
			}

			public String getItem(int position) {
				String map = null;
				if(list!=null){
					// Indexes the list directly, so a position past its size throws rather than
					// returning null.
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
					convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_alert2, parent, false);
					mViewHolder.lab = (TextView) convertView.findViewById(R.id.lab);
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder) convertView.getTag();
				}

				String map = getItem(position);
				if(!TextUtils.isEmpty(map)){
					mViewHolder.lab.setText(map);
				}
				return convertView;
			}

			public class ViewHolder {
				public ImageView check_img;
				public TextView lab;
			}
		}
	 
		
		private class SelectListAdapter extends BaseAdapter {

			public int getCount() {
				return list.size();
			}

			public String getItem(int position) {
				String map = null;
				if(list!=null){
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
					convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_alert, parent, false);
					mViewHolder.check_img = (ImageView) convertView.findViewById(R.id.check_img);
					mViewHolder.lab = (TextView) convertView.findViewById(R.id.lab);
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder) convertView.getTag();
				}

				String map = getItem(position);
				// Each bound row sets the check mark's visibility both ways, because a recycled
				// row may carry the previous state. Example: selectPosition 2 in a list of four
				// shows the mark on the third row only.
				if(selectPosition==position){
					mViewHolder.check_img.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.check_img.setVisibility(View.GONE);
				}
				
				if(!TextUtils.isEmpty(map)){
					mViewHolder.lab.setText(map);
				}
				return convertView;
			}

			public class ViewHolder {
				public ImageView check_img;
				public TextView lab;
			}
		}
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_cancel:
				dismiss();
				break;
			}
		}
	
}
