/*
 * Presents a full-screen dialog with two swipeable pages, one listing scenes and one listing
 * damping surfaces, switched by two radio buttons or by swiping. onCreate inflates both pages,
 * wires them through initScene and initDamping, and hands them to a ModePagerAdapter.
 * MyOnPageChangeListener keeps the title, the checked radio button and a sliding green underline
 * in step with the current page. Picking a scene passes its raw resource id to
 * SelectListener.onScene. Picking a surface writes its code to the shared GVariable.damping and
 * calls onDamping. Either choice closes the dialog.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.adapter.ModePagerAdapter;
import com.zalvavex.phone.run.adapter.SceneListAdapter;
import com.zalvavex.phone.run.bean.SceneInfo;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.OtherUtils;

import java.util.ArrayList;

public class SelectSceneDampingModeDialog  extends Dialog implements View.OnClickListener{
	/*选择场景/模式弹窗*/
	private final String TAG =  getClass().getSimpleName();
	private Activity activity;
	private ViewPager mode_viewpage;
	/**
	 * Page views in pager order: index 0 is scene and index 1 is damping; the radio buttons and
	 * onPageSelected rely on that order.
	 */
	private ArrayList<View> mListViews = new ArrayList<View>();
	private RadioButton rb_mode_scene, rb_mode_damping;
	private TextView cur_mode;
	private ImageView green_line; 
	private TranslateAnimation pageLineTransAnim;  
	private int screenWidth;
	private SelectListener mSelectListener;
	public SelectSceneDampingModeDialog(Activity activity) {
		super(activity,R.style.activityDialog);
		this.activity = activity;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_scene_damping_mode);
		// Screen width in pixels; half of it is both the underline width and the distance the
		// underline slides.
		screenWidth = OtherUtils.getWidthInPx(activity);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        cur_mode = (TextView) findViewById(R.id.cur_mode);
        green_line  = (ImageView) findViewById(R.id.green_line);
		ViewGroup.LayoutParams lp = green_line.getLayoutParams();
		// The underline covers one of the two tabs: on a 1080 px screen it is 540 px wide.
		lp.width = screenWidth / 2;
        rb_mode_scene = (RadioButton) findViewById(R.id.rb_mode_scene);
		rb_mode_damping = (RadioButton) findViewById(R.id.rb_mode_damping);
		rb_mode_scene.setOnClickListener(this);
		rb_mode_damping.setOnClickListener(this);
        mode_viewpage = (ViewPager) findViewById(R.id.mode_viewpage);
        mode_viewpage.addOnPageChangeListener(new MyOnPageChangeListener());
        View mode_page_scene = LayoutInflater.from(activity).inflate(R.layout.mode_page_scene, null);
        View mode_page_damping = LayoutInflater.from(activity).inflate(R.layout.mode_page_damping, null);
        initScene(mode_page_scene);
        initDamping(mode_page_damping);
        mListViews.add(mode_page_scene);
        mListViews.add(mode_page_damping);
		ModePagerAdapter adapter = new ModePagerAdapter(mListViews);
		mode_viewpage.setAdapter(adapter);
		mode_viewpage.setCurrentItem(0);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				this.cancel();
				break;
			case R.id.rb_mode_damping:
				// Only the page changes here; onPageSelected then updates the title and the radio
				// button.
				mode_viewpage.setCurrentItem(1);
				break;
			case R.id.rb_mode_scene:
				mode_viewpage.setCurrentItem(0);
				break;
			default:
				break;
		}
		
	}
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override  
        public void onPageSelected(int position) {  
            HLog.e(TAG,"onPageSelected","position="+position);
            // Page 0 moves the line from x = screenWidth/2 back to 0, and page 1 moves it from 0
            // to screenWidth/2; on a 1080 px screen that is a 540 px slide over 300 ms.
            if(position == 0){
            	cur_mode.setText(activity.getString(R.string.select_scene));
            	rb_mode_scene.setChecked(true);
            	 pageLineTransAnim = new TranslateAnimation(screenWidth/2, 0,0,0);
            }else{
            	cur_mode.setText(activity.getString(R.string.select_damping));
            	rb_mode_damping.setChecked(true);
                pageLineTransAnim = new TranslateAnimation(0,  screenWidth/2,0,0);  
            }
           
           
            pageLineTransAnim.setDuration(300);  
            // setFillAfter keeps the line at its end position, since a TranslateAnimation does not
            // move the view's own layout position.
            pageLineTransAnim.setFillAfter(true);  
            green_line.startAnimation(pageLineTransAnim);  
  
        }
		@Override
		public void onPageScrollStateChanged(int state) {			
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}  
		
    }
	
	private void initScene(View mode_page_scene){
		ListView scene_listview = (ListView) mode_page_scene.findViewById(R.id.scene_listview);
		ArrayList<SceneInfo> list = new ArrayList<SceneInfo>();
		// The first SceneInfo argument is a raw resource id, next the localized title, then a
		// background image.
		list.add(new SceneInfo(R.raw.sence_shanlu,activity.getResources().getString(R.string.scenario_one),R.mipmap.scene_1_bg));
		list.add(new SceneInfo(R.raw.sence_xiashan,activity.getResources().getString(R.string.scenario_two),R.mipmap.scene_2_bg));
		SceneListAdapter sceneListAdapter = new SceneListAdapter(activity,list);
		scene_listview.setAdapter(sceneListAdapter);
		scene_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			    SceneInfo info = (SceneInfo) parent.getAdapter().getItem(position);
				// The dialog closes after any row tap, even when the item is null or no listener
				// is set.
				if(info!=null){
					 if(mSelectListener!=null){
						 mSelectListener.onScene(info.res);
					 }
				}
				SelectSceneDampingModeDialog.this.cancel();
			}
		});
		
	}
	private void initDamping(View mode_page_damping){
		RelativeLayout layout_highway = (RelativeLayout) mode_page_damping.findViewById(R.id.layout_highway);
		RelativeLayout layout_runway = (RelativeLayout) mode_page_damping.findViewById(R.id.layout_runway);
		RelativeLayout layout_grass = (RelativeLayout) mode_page_damping.findViewById(R.id.layout_grass);
		RelativeLayout layout_beach = (RelativeLayout) mode_page_damping.findViewById(R.id.layout_beach);
		TextView highway_state = (TextView) mode_page_damping.findViewById(R.id.highway_state);
		TextView runway_state = (TextView) mode_page_damping.findViewById(R.id.runway_state);
		TextView grass_state = (TextView) mode_page_damping.findViewById(R.id.grass_state);
		TextView beach_state = (TextView) mode_page_damping.findViewById(R.id.beach_state);
		layout_highway.setOnClickListener(dampingClickListener);
		layout_runway.setOnClickListener(dampingClickListener);
		layout_grass.setOnClickListener(dampingClickListener);
		layout_beach.setOnClickListener(dampingClickListener);
		// Marks the surface currently in use, read from the shared GVariable.damping: 1 highway, 2
		// runway, 3 grass, 4 beach; any other value marks none.
		if(GVariable.damping==1){
			highway_state.setText(activity.getString(R.string.used));
		}else if(GVariable.damping==2){
			runway_state.setText(activity.getString(R.string.used));
		}else if(GVariable.damping==3){
			grass_state.setText(activity.getString(R.string.used));
		}else if(GVariable.damping==4){
			beach_state.setText(activity.getString(R.string.used));
		}
	}
	
	private View.OnClickListener dampingClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.layout_highway:
					// onDamping carries no argument, so the chosen code is only available through
					// GVariable.damping.
					GVariable.damping = 1;
					break;
				case R.id.layout_runway:
					GVariable.damping = 2;
					break;
				case R.id.layout_grass:
					GVariable.damping = 3;
					break;
				case R.id.layout_beach:
					GVariable.damping = 4;
					break;
			}
			// The dialog is cancelled before onDamping runs.
			SelectSceneDampingModeDialog.this.cancel();
			if(mSelectListener!=null){
				mSelectListener.onDamping();
			}
		}
	};
	public void setListener(SelectListener mSelectListener){
		   this.mSelectListener = mSelectListener;
	}
	/**
	 * onScene gets the raw resource id of the chosen scene; onDamping signals a new value in
	 * GVariable.damping.
	 */
	public interface SelectListener{
		  void onScene(int res);
		  void onDamping();
	}
}
