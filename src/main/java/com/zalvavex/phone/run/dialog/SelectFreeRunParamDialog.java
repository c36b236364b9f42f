/*
 * Offers a full-screen list of preset targets for the run type given to the constructor and
 * reports the one the user picks. onCreate sets the two header texts and calls initListView, which
 * fills mItemList through initData and binds it to FreeRunParamListAdapter. Tapping a row marks it
 * as the only selected item and remembers it in mSelectItem. OK hands that item to the
 * SelectListener set with setListener, then closes. The isSelect flags live in the list shared
 * with the adapter, which is told to redraw after they change.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.adapter.FreeRunParamListAdapter;

import java.util.ArrayList;

public class SelectFreeRunParamDialog extends Dialog implements View.OnClickListener,AdapterView.OnItemClickListener{
	private final String TAG =  getClass().getSimpleName();
	private Context context;
	private SelectListener mSelectListener;
	private FreeRunParamListAdapter mUnitListAdapter;
	private ListView select_listview;
	private int run_type = 1;//2：距离跑；3：时间跑；4：卡路里跑；5：心率跑
	/**
	 * value is the show text of the current choice, used to preselect a row; title and titleDes
	 * fill the two header texts.
	 */
	private String value,title,titleDes;
	private ArrayList<SelectItem> mItemList = new ArrayList<SelectItem>();
	private SelectItem  mSelectItem;
	public SelectFreeRunParamDialog(Context context,int run_type,String value,String title,String titleDes) {
		super(context,R.style.activityDialog);
		this.context = context;
		this.run_type = run_type;
		this.value = value;
		this.title = title;
		this.titleDes = titleDes;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_free_run_param);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		TextView text_title = (TextView) findViewById(R.id.title);
		TextView title_desc = (TextView) findViewById(R.id.title_desc);
		 ImageView button_back = (ImageView) findViewById(R.id.button_back);
		 button_back.setOnClickListener(this);
		 TextView btn_ok = (TextView) findViewById(R.id.btn_ok);
		 btn_ok.setOnClickListener(this);
		 select_listview = (ListView) findViewById(R.id.select_listview);
		 text_title.setText(title);
		 title_desc.setText(titleDes);
		 initListView();
	}
	/**
	 * Must be set for OK to report anything; without it OK just closes the dialog.
	 */
	public void setListener(SelectListener mSelectListener){
		   this.mSelectListener = mSelectListener;
	}
	private void initListView(){
		initData(run_type);
		mUnitListAdapter = new FreeRunParamListAdapter(context, mItemList);
		select_listview.setAdapter(mUnitListAdapter);
		select_listview.setOnItemClickListener(this);
	}
	private void initData(int run_type){
		// data is in metres: "0.8" km is stored as 800. The half and full marathon rows put the
		// name in show and leave unit empty.
		if(run_type==2){//2：距离跑；
			mItemList.add(new SelectItem("0.8",context.getString(R.string.km),800));
			mItemList.add(new SelectItem("1",context.getString(R.string.km),1000));
			mItemList.add(new SelectItem("5",context.getString(R.string.km),5000));
			mItemList.add(new SelectItem("10",context.getString(R.string.km),10000));
			mItemList.add(new SelectItem(context.getString(R.string.run_haf_distance),
					"",21000));
			mItemList.add(new SelectItem(context.getString(R.string.run_ful_distance),"",42000));
		}
		else if(run_type==3){//3：时间跑；
			// data is in seconds: 10 minutes is stored as 600.
			mItemList.add(new SelectItem("10",context.getString(R.string.minutes),600));
			mItemList.add(new SelectItem("20",context.getString(R.string.minutes),1200));
			mItemList.add(new SelectItem("30",context.getString(R.string.minutes),1800));
			mItemList.add(new SelectItem("60",context.getString(R.string.minutes),3600));
			mItemList.add(new SelectItem("120",context.getString(R.string.minutes),7200));
			mItemList.add(new SelectItem("180",context.getString(R.string.minutes),10800));
		}else if(run_type==4){//4：卡路里跑；
			// data is the shown figure times 1000: 300 kcal is stored as 300000.
			mItemList.add(new SelectItem("300",context.getString(R.string.kcal2),300000));
			mItemList.add(new SelectItem("600",context.getString(R.string.kcal2),600000));
			mItemList.add(new SelectItem("900",context.getString(R.string.kcal2),900000));
			mItemList.add(new SelectItem("1200",context.getString(R.string.kcal2),1200000));
			mItemList.add(new SelectItem("1500",context.getString(R.string.kcal2),1500000));
			mItemList.add(new SelectItem("1800",context.getString(R.string.kcal2),1800000));
		}else if(run_type==5){//5：心率跑；
			// All three heart-rate rows carry the same data, 120, so only show tells them apart.
			mItemList.add(new SelectItem(context.getString(R.string.heart_ranzhi),"",120));
			mItemList.add(new SelectItem(context.getString(R.string.heart_jianshen),"",120));
			mItemList.add(new SelectItem(context.getString(R.string.heart_naili),"",120));
		}
		
		// Marks the first row whose show text equals value; with no match nothing is preselected,
		// and a run_type other than 2 to 5 leaves the list empty. value must not be null, since
		// equals is called on it.
		for(int i = 0;i<mItemList.size();i++){
			   if(value.equals(mItemList.get(i).show)){
				   mItemList.get(i).isSelect = true;
				   break;
			   }
			  
		   }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				// mSelectItem is only set by onItemClick, so pressing OK without tapping a row
				// reports nothing even when a row was preselected.
				if(mSelectItem!=null&&mSelectListener!=null){
					mSelectListener.select(mSelectItem);
				}
				this.cancel();
				break;
			case R.id.button_back:
				this.cancel();
				break;
			default:
				break;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		   // Clears every other flag so at most one row stays selected, then redraws the list.
		   for(int i = 0;i<mItemList.size();i++){
			   if(i==position){
				   mItemList.get(i).isSelect = true;
				   mSelectItem = mItemList.get(i);
			   }else{
				   mItemList.get(i).isSelect = false;
			   }
			  
		   }
		   mUnitListAdapter.notifyDataSetChanged();
	}
	public interface SelectListener{
		void select(SelectItem item);
	}
	/**
	 * One row: show is the label, unit the suffix shown beside it, and data the target value in
	 * the unit noted in initData.
	 */
	public class SelectItem{
		public String show;
		public String unit;
		public int data;
		public boolean isSelect = false;
		public SelectItem(String show,String unit,int data){
			this.show = show;
			this.unit = unit;
			this.isSelect = false;
			this.data = data;
		}
	}
}
