/*
 * Pops up a small action menu whose rows are copy, delete or both, chosen by the type passed to
 * the constructor. onCreate inflates the layout, and initView fills a ListView through the inner
 * adapter. A tap on a row is mapped back to copyContent or deleteContent on the
 * ItemMenuDialogListener, and then the dialog cancels itself. The cancel button only cancels.
 */
package com.zalvavex.phone.run.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ItemMenuDialog extends Dialog implements OnClickListener{
	/**
	 * Kept for string resources in initView and for the inflater in the adapter.
	 */
	private Context context;
	
	public ItemMenuDialog(Context context,ItemMenuDialogListener listener,int type) {
		super(context, R.style.closeDialog);
		this.context = context;
		this.listener = listener;
		this.type = type;
	}
	
	private ItemMenuDialogListener listener;
	/**
	 * Menu variant: 1 shows copy, 2 shows copy then delete, 3 shows delete only. The constructor
	 * always overwrites this default.
	 */
	private int type = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.item_menu_dialog_layout, null);
		setContentView(view);
		initView();
	}

	
	
	private void initView(){
		Resources res = context.getResources();
		TextView btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		ListView listview = (ListView) findViewById(R.id.listview);
		ArrayList<String> list = new ArrayList<String>();
		// Any other type leaves the list empty, so the menu shows no rows.
		switch(type){
		case 1:
			list.add(res.getString(R.string.copy));
			break;
		case 2:
			list.add(res.getString(R.string.copy));
			list.add(res.getString(R.string.delete));
			break;
		case 3:
			list.add(res.getString(R.string.delete));
			break;
		}
		
		
		ListAdapter adapter = new ListAdapter();
		listview.setAdapter(adapter);
		// This runs after setAdapter, so the notifyDataSetChanged in setList makes the already
		// attached ListView draw the rows.
		adapter.setList(list);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions mean different actions per type: with type 3 delete is row 0,
				// otherwise row 0 is copy and row 1 is delete. For type 1 only row 0 exists, so
				// only copyContent can fire.
				if(type==3){
					switch(position){
					case 0:
						if(listener!=null){
							listener.deleteContent();
						}
						break;
					}
				} else {
					switch(position){
					case 0:
						if(listener!=null){
							listener.copyContent();
						}
						break;
					case 1:
						if(listener!=null){
							listener.deleteContent();
						}
						break;
					}
				}
				// Every row tap closes the menu, even when no listener is set.
				cancel();
			}
		});
	}
	
	 
	 private class ListAdapter extends BaseAdapter {
			private ArrayList<String> list = new ArrayList<String>();
			public int getCount() {
				return list!=null?list.size():0;
			}
			public ArrayList<String> getList(){
				return list;
			}
			public void setList(ArrayList<String> list){
				try {
					this.list = list;
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/**
			 * Returns null for a position at or past the end instead of throwing.
			 */
			public String getItem(int position) {
				String map = null;
				try {
					if(list!=null && list.size()>position){
						map = list.get(position);
					}
				} catch (Exception e) {
					e.printStackTrace();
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
					convertView = LayoutInflater.from(context).inflate(R.layout.item_menu_item, parent, false);
					mViewHolder.lab = (TextView) convertView.findViewById(R.id.lab);
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder) convertView.getTag();
				}

				String map = getItem(position);
				// A null or empty label leaves the TextView with its inflated or recycled text.
				if(!TextUtils.isEmpty(map)){
					mViewHolder.lab.setText(map);
				}
				return convertView;
			}

			public class ViewHolder {
				public TextView lab;
			}
		}
	 
	 public interface ItemMenuDialogListener{
		 public abstract void copyContent();
		 public abstract void deleteContent();
	 }
	 
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			cancel();
			break;
		}
	}
	
}
