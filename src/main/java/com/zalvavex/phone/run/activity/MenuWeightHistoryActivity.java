/*
 * Shows weight history as three swipeable pages (week, month and year scoped WeightHistoryFragment
 * instances) under three tab labels. The field by records which label is highlighted. A tap on a
 * label (onClick) and a swipe (onPageSelected) restyle the labels the same way and update by, and
 * a tap also moves the pager. The pages are built once through setFragment and handed to an
 * adapter that keeps all of them alive.
 */
package com.zalvavex.phone.run.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.fragment.WeightHistoryFragment;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MenuWeightHistoryActivity extends BaseFragmentActivity implements View.OnClickListener {
	private final String TAG=getClass().getSimpleName();
	private TextView this_week_btn, this_month_btn, whole_btn;
	/**
	 * Highlighted tab, one of "week", "month" or "all". Starting at "week" matches page 0, so the
	 * first display needs no restyle. The guards in onPageSelected and onClick compare against it
	 * to skip work when the tab is already current.
	 */
	private String by = "week";
	private Resources res;
	private ViewPager pager_view;
	private ArrayList<Fragment> fragmentList;
	/**
	 * One flag per page, read and cleared in MyFragmentPagerAdapter.instantiateItem. A true entry
	 * makes that page's fragment be swapped for the list's instance the next time the pager
	 * instantiates it.
	 */
	boolean [] fragmentsUpdateFlag = {false, false, false};
	/**
	 * Makes setFragment idempotent, so the pager gets an adapter only once.
	 */
	private boolean initThis=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res=getResources();
		setContentView(R.layout.fragment_weight_history);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		// Must follow setContentView, because initView looks its views up in that layout.
		initView();
		
	}
	
	private void initView() {
		this_week_btn = (TextView) findViewById(R.id.this_week_btn); //this_week
		this_month_btn = (TextView) findViewById(R.id.this_month_btn); //this_month
		whole_btn = (TextView) findViewById(R.id.whole_btn); //all
		this_week_btn.setOnClickListener(this);
		this_month_btn.setOnClickListener(this);
		whole_btn.setOnClickListener(this);
		pager_view = (ViewPager)findViewById(R.id.pager_view);
		 setFragment();
	}
	/**
	 * Builds the pages on the first call; every later call does nothing.
	 */
	public void setFragment() {
		if(!initThis){
			initFragment();
			initThis=true;
		}
	}
	private void initFragment(){
		// The constructor argument picks each fragment's time range. List order fixes the page
		// indexes (0 week, 1 month, 2 whole), which onPageSelected, onClick and
		// removeFragmentHandler all rely on.
		WeightHistoryFragment thisWeek = new WeightHistoryFragment("week");
		WeightHistoryFragment thisMonth = new WeightHistoryFragment("month");
		WeightHistoryFragment thisWhole = new WeightHistoryFragment("year");
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(thisWeek);
		fragmentList.add(thisMonth);
		fragmentList.add(thisWhole);
		FragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList);
		// With only three pages, a limit of 3 keeps every page instantiated, so switching tabs
		// never rebuilds a fragment.
		pager_view.setOffscreenPageLimit(3);
		pager_view.setAdapter(fragmentPagerAdapter);
		pager_view.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	/**
	 * Cancels pending what=0 messages on the delayHandler of each chosen page. It indexes
	 * fragmentList, so initFragment must have run first.
	 */
	private void removeFragmentHandler(boolean thisWeek,boolean thisMonth,boolean thisWhole){
		if(thisWeek){
			WeightHistoryFragment thisWeekCopy = (WeightHistoryFragment) fragmentList.get(0);
			thisWeekCopy.delayHandler.removeMessages(0);
		}
		if(thisMonth){
			WeightHistoryFragment thisMonthCopy = (WeightHistoryFragment) fragmentList.get(1);
			thisMonthCopy.delayHandler.removeMessages(0);
		}
		if(thisWhole){
			WeightHistoryFragment thisWholeCopy = (WeightHistoryFragment) fragmentList.get(2);
			thisWholeCopy.delayHandler.removeMessages(0);
		}
		
		
	}
	/**
	 * Serves pages straight from the shared list. It keeps its own FragmentManager so
	 * instantiateItem can run its own transactions.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;
		private FragmentManager fm;
		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.fm = fm;
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * The base class first finds or creates the page's fragment. If that page's flag is set,
		 * one transaction replaces it with the list's instance under the same tag, and the flag is
		 * cleared so the swap happens once. The modulo keeps the index inside the three-entry
		 * array and list.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,position);
			String fragmentTag = fragment.getTag();
			if (fragmentsUpdateFlag[position% fragmentsUpdateFlag.length]) //如fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] 时刷新Viewpager
				{
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment); //移除旧的fragment
				fragment = list.get(position % list.size()); //换成新的fragment
				ft.add(container.getId(), fragment, fragmentTag);
				ft.attach(fragment);
				ft.commit();
				//修改标志 
				fragmentsUpdateFlag[position% fragmentsUpdateFlag.length] = false;
				}
			
			return fragment;
		}
		/**
		 * Left empty, so pages scrolled out of range are never detached by the adapter and keep
		 * their views.
		 */
		public void destroyItem(ViewGroup container, int position, Object object){
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
			
		}

		/**
		 * Also runs after setCurrentItem from onClick. There by is already set to the new tab, so
		 * the guard skips a second restyle: for example, tapping month sets by to "month" before
		 * the pager reports position 1.
		 */
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				// The values in by are whole words, so endsWith here works as an equality test.
				if (!by.endsWith("week")) {
					this_week_btn.setBackgroundResource(R.drawable.this_week_checked_bg);
					this_week_btn.setTextColor(res.getColor(R.color.theme_bg_color));
					this_month_btn.setBackgroundResource(R.drawable.this_month_uncheck_bg);
					this_month_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
					whole_btn.setBackgroundResource(R.drawable.whole__uncheck_bg);
					whole_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
					by = "week";
				}
				break;

			case 1:
				if (!by.endsWith("month")) {
					this_week_btn.setBackgroundResource(R.drawable.this_week_uncheck_bg);
					this_week_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
					this_month_btn.setBackgroundResource(R.drawable.this_month_checked_bg);
					this_month_btn.setTextColor(res.getColor(R.color.theme_bg_color));
					whole_btn.setBackgroundResource(R.drawable.whole__uncheck_bg);
					whole_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
					by = "month";
				}
				break;

			case 2:
				if (!by.endsWith("all")) {
					this_week_btn.setBackgroundResource(R.drawable.this_week_uncheck_bg);
					this_week_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
					this_month_btn.setBackgroundResource(R.drawable.this_month_uncheck_bg);
					this_month_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
					whole_btn.setBackgroundResource(R.drawable.whole__checked_bg);
					whole_btn.setTextColor(res.getColor(R.color.theme_bg_color));
					by = "all";
				}
				break;


			default:
				break;
			}
		}

	}
	/**
	 * A tab label gives its own button the checked drawable and theme colour, and the other two
	 * the unchecked drawable and analysis colour. It then records by and jumps the pager to the
	 * matching index. Tapping the current tab changes nothing.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_back:
			finish();
			break;
		case R.id.this_month_btn:
			if (!by.endsWith("month")) {
				this_week_btn.setBackgroundResource(R.drawable.this_week_uncheck_bg);
				this_week_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
				this_month_btn.setBackgroundResource(R.drawable.this_month_checked_bg);
				this_month_btn.setTextColor(res.getColor(R.color.theme_bg_color));
				whole_btn.setBackgroundResource(R.drawable.whole__uncheck_bg);
				whole_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
				by = "month";
				pager_view.setCurrentItem(1, false);//false：点击跳转无平滑滑动效果
			}
			break;
		case R.id.this_week_btn:
			if (!by.endsWith("week")) {
				this_week_btn.setBackgroundResource(R.drawable.this_week_checked_bg);
				this_week_btn.setTextColor(res.getColor(R.color.theme_bg_color));
				this_month_btn.setBackgroundResource(R.drawable.this_month_uncheck_bg);
				this_month_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
				whole_btn.setBackgroundResource(R.drawable.whole__uncheck_bg);
				whole_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
				by = "week";
				pager_view.setCurrentItem(0, false);
			}
			break;
		case R.id.whole_btn:
			if (!by.endsWith("all")) {
				this_week_btn.setBackgroundResource(R.drawable.this_week_uncheck_bg);
				this_week_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
				this_month_btn.setBackgroundResource(R.drawable.this_month_uncheck_bg);
				this_month_btn.setTextColor(res.getColor(R.color.btn_analysis_color));
				whole_btn.setBackgroundResource(R.drawable.whole__checked_bg);
				whole_btn.setTextColor(res.getColor(R.color.theme_bg_color));
				by = "all";
				pager_view.setCurrentItem(2, false);
			}
			break;
		default:
			break;
		}
		
	}
}
