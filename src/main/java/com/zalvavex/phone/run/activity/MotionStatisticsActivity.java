/*
 * Shows exercise statistics on four pages (day, week, month and all) held in a ViewPager whose
 * swiping is turned off, so the four top text buttons are the only way to change page. A tap moves
 * the pager to that page, sets the page's type on its fragment again and asks the fragment to
 * reload its records. The pager's page-change listener then restyles the buttons so that the
 * chosen one looks selected. The same index, 0 to 3, serves as the position in fragmentList, the
 * pager page, the fragment's type and the case in checkTop. res must be set before initView runs,
 * because the fragments and checkTop both use it.
 */
package com.zalvavex.phone.run.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.fragment.MotionStatisticsFragment;
import com.zalvavex.phone.run.view.TouchViewPager;

import java.util.ArrayList;

public class MotionStatisticsActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * log TAG
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * 运动统计主控件
	 */
	private TouchViewPager main_container;

	/**
	 * 运动统计Fragment集合
	 */
	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	/**
	 * 日
	 */
	private TextView day_radio_btn;
	/**
	 * 周
	 */
	private TextView week_radio_btn;
	/**
	 * 月
	 */
	private TextView month_radio_btn;
	/**
	 * 全部
	 */
	private TextView all_radio_btn;

	/**
	 * 标记是否需要更新fragment
	 */
	boolean fragmentsUpdateFlag[] = { false, false, false, false };

	/**
	 * Resources
	 */
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws when it
		// adds the feature afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_motionstatistics);
		// Cache Resources here, since initFragment passes it to each fragment and checkTop reads
		// colours from it on every page change.
		res = getResources();
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		initView();

	}

	/**
	 * 初始化操作
	 */
	private void initView() {

		// The layout must hold a TouchViewPager under this id, because the cast fails for a plain
		// ViewPager.
		main_container = (TouchViewPager) findViewById(R.id.main_container);
		// 禁止左右滑动
		main_container.setCanScroll(false);
		// Each of these views gets this activity as its click listener, and onClick tells them
		// apart by view id.
		day_radio_btn = (TextView) findViewById(R.id.day_radio_btn);
		week_radio_btn = (TextView) findViewById(R.id.week_radio_btn);
		month_radio_btn = (TextView) findViewById(R.id.month_radio_btn);
		all_radio_btn = (TextView) findViewById(R.id.all_radio_btn);

		day_radio_btn.setOnClickListener(this);
		week_radio_btn.setOnClickListener(this);
		month_radio_btn.setOnClickListener(this);
		all_radio_btn.setOnClickListener(this);
		initFragment();
	}

	/**
	 * 修改顶部按钮的文字颜色和背景，标出选中的一项
	 * 
	 * @param type
	 */
	private void checkTop(int type) {

		// type is the selected page index. Only the matching button gets white text and a checked
		// background. The others get gray text and unchecked shapes that keep their left, middle
		// or right rounding. A value outside 0 to 3 changes nothing.
		switch (type) {
		case 0:
			try {
				day_radio_btn.setTextColor(res.getColor(R.color.white));
				week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				all_radio_btn.setTextColor(res.getColor(R.color.gray_3));

				day_radio_btn
						.setBackgroundResource(R.drawable.left_round_checked_shape);
				week_radio_btn
						.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
				month_radio_btn
						.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
				all_radio_btn
						.setBackgroundResource(R.drawable.right_round_uncheck_shape);
			} catch (Resources.NotFoundException e) {
				// A missing colour or drawable is only logged, so the buttons can be left half
				// restyled.
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				day_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				week_radio_btn.setTextColor(res.getColor(R.color.white));
				month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				all_radio_btn.setTextColor(res.getColor(R.color.gray_3));

				day_radio_btn
						.setBackgroundResource(R.drawable.left_round_uncheck_shape);
				week_radio_btn
						.setBackgroundResource(R.drawable.middle_round_checked_shape);
				month_radio_btn
						.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
				all_radio_btn
						.setBackgroundResource(R.drawable.right_round_uncheck_shape);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				day_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				month_radio_btn.setTextColor(res.getColor(R.color.white));
				all_radio_btn.setTextColor(res.getColor(R.color.gray_3));

				day_radio_btn
						.setBackgroundResource(R.drawable.left_round_uncheck_shape);
				week_radio_btn
						.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
				month_radio_btn
						.setBackgroundResource(R.drawable.middle_round_checked_shape);
				all_radio_btn
						.setBackgroundResource(R.drawable.right_round_uncheck_shape);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				day_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
				all_radio_btn.setTextColor(res.getColor(R.color.white));

				day_radio_btn
						.setBackgroundResource(R.drawable.left_round_uncheck_shape);
				week_radio_btn
						.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
				month_radio_btn
						.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
				all_radio_btn
						.setBackgroundResource(R.drawable.right_round_checked_shape);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化Fragment
	 */
	private void initFragment() {

		// The first constructor argument is the page's type, which matches its position in
		// fragmentList and the index checkTop receives.
		MotionStatisticsFragment dayFragment = new MotionStatisticsFragment(0,
				this, res);
		MotionStatisticsFragment weekFragment = new MotionStatisticsFragment(1,
				this, res);
		MotionStatisticsFragment monthFragment = new MotionStatisticsFragment(2,
				this, res);
		MotionStatisticsFragment allFragment = new MotionStatisticsFragment(3,
				this, res);

		fragmentList.add(dayFragment);
		fragmentList.add(weekFragment);
		fragmentList.add(monthFragment);
		fragmentList.add(allFragment);

		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList);
		// A limit of 4 is more than the three pages that can ever be off-screen, so the pager
		// keeps all four fragments alive and none are rebuilt on switching.
		main_container.setOffscreenPageLimit(4);
		main_container.setAdapter(fragmentPagerAdapter);
		// The listener is added after the adapter, so restyling happens only through
		// onPageSelected.
		main_container.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.day_radio_btn:
			// Passing false jumps to the page without the slide animation. When the page really
			// changes, this fires onPageSelected, which restyles the buttons.
			main_container.setCurrentItem(0, false);
			try {
				// Any failure here, such as a cast error, is printed and ignored, and the page
				// switch above has already happened.
				MotionStatisticsFragment dayFragment = (MotionStatisticsFragment) fragmentList
						.get(0);
				// The type is set again before reloading. For example, tapping week sets type 1 on
				// the fragment at index 1 and then reloads it.
				dayFragment.setType(0);
				dayFragment.listRecordByType(false);
			} catch (Exception e) {
				// 出现异常，只打印异常信息
				e.printStackTrace();
			}
			break;
		case R.id.week_radio_btn:
			main_container.setCurrentItem(1, false);
			try {
				MotionStatisticsFragment weekFragment = (MotionStatisticsFragment) fragmentList
						.get(1);
				weekFragment.setType(1);
				weekFragment.listRecordByType(false);
			} catch (Exception e) {
				// 出现异常，只打印异常信息
				e.printStackTrace();
			}
			break;
		case R.id.month_radio_btn:
			main_container.setCurrentItem(2, false);
			try {
				MotionStatisticsFragment monthFragment = (MotionStatisticsFragment) fragmentList
						.get(2);
				monthFragment.setType(2);
				monthFragment.listRecordByType(false);
			} catch (Exception e) {
				// 出现异常，只打印异常信息
				e.printStackTrace();
			}
			break;
		case R.id.all_radio_btn:
			main_container.setCurrentItem(3, false);
			try {
				MotionStatisticsFragment allFragment = (MotionStatisticsFragment) fragmentList
						.get(3);
				allFragment.setType(3);
				allFragment.listRecordByType(false);
			} catch (Exception e) {
				// 出现异常，只打印异常信息
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fragment的适配器
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The manager is kept so that instantiateItem can start its own transaction to swap a
		 * fragment.
		 */
		private FragmentManager fm;
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.fm = fm;
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			// Fragments come from the shared list built in initFragment, so the adapter and
			// onClick work on the same instances.
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The superclass reuses a fragment already added under this position's tag, or adds
			// the one from getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			String fragmentTag = fragment.getTag();

			// 需要更新时，用列表中的Fragment替换已有的Fragment
			if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {

				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				fragment = list.get(position % list.size());
				ft.add(container.getId(), fragment, fragmentTag);
				ft.attach(fragment);
				ft.commit();

				// Clearing the flag limits the swap to one time for each request.
				fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
			}

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// The page position is passed straight through as the button index.
			checkTop(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
