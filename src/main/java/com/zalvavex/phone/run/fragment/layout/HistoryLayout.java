/*
 * Drives a four-tab history screen whose tabs select day, week, month or all statistics. Clicking
 * a tab highlights it through checkTop, then sets the matching type, 0 to 3, on a shared
 * MotionStatisticsLayout before calling its initView, the same order initView uses for type 0.
 * listRecordByType asks that layout to load its data again. Two inner classes support a ViewPager:
 * the page listener highlights the tab for the selected page, and the adapter can swap in a fresh
 * fragment for any page whose update flag is set.
 */
package com.zalvavex.phone.run.fragment.layout;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

import java.util.ArrayList;

public class HistoryLayout implements View.OnClickListener {
    private View mView;
    private FragmentActivity activity;
    private Resources res;
    private final String TAG = this.getClass().getSimpleName();
    private RelativeLayout mRelativeLayout;
    private TextView day_radio_btn, week_radio_btn, month_radio_btn, all_radio_btn;
    /**
     * Created in initView and shared by every tab; each click only changes its type and reruns its
     * initView.
     */
    private MotionStatisticsLayout motionStatisticsLayout;

    // 各页 Fragment 是否需要重新加载的标志
    boolean[] fragmentsUpdateFlag = {false, false, false, false};

    public HistoryLayout(FragmentActivity activity, View mView) {
        this.activity = activity;
        this.mView = mView;
        this.res = this.activity.getResources();
        // 建立控制项
        initView();
    }

    public void initView() {
        mRelativeLayout = (RelativeLayout) mView.findViewById(R.id.l_history);
        day_radio_btn = (TextView) mView.findViewById(R.id.day_radio_btn);
        week_radio_btn = (TextView) mView.findViewById(R.id.week_radio_btn);
        month_radio_btn = (TextView) mView.findViewById(R.id.month_radio_btn);
        all_radio_btn = (TextView) mView.findViewById(R.id.all_radio_btn);
        day_radio_btn.setOnClickListener(this);
        week_radio_btn.setOnClickListener(this);
        month_radio_btn.setOnClickListener(this);
        all_radio_btn.setOnClickListener(this);

        // Each call to this public method builds a new MotionStatisticsLayout on the same view and
        // replaces the field.
        motionStatisticsLayout = new MotionStatisticsLayout(activity, mView);
        // Type 0 matches index 0 in checkTop, the day tab.
        motionStatisticsLayout.setType(0);
        motionStatisticsLayout.initView();

    }

    public View getView() {
        return mRelativeLayout;
    }

    /**
     * 主动调用获取
     */
    public void listRecordByType() {
        // Reloads the period of the highlighted tab.
        if (motionStatisticsLayout != null) {
            // The null check matters only if initView never completed.
            motionStatisticsLayout.initData();
        }
    }

    /**
     * ViewPager 页面切换监听
     */

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        //当页面发生了滑动事件时的事件
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        //当新的页面被选中时调用
        @Override
        public void onPageSelected(int position) {
            // Page positions use the same 0–3 indices as checkTop, so pages must be ordered day,
            // week, month, all; any other position changes nothing.
            checkTop(position);
        }

        //当滑动状态改变时调用
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * 给ViewPager设置适配器
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept so instantiateItem can start its own transaction to swap fragments.
         */
        private FragmentManager fm;
        ArrayList<Fragment> list;//存放Fragment的集合

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
            super(fm);
            this.fm = fm;
            this.list = list;
        }

        @Override    //获取下表index位置的Fragment
        public Fragment getItem(int index) {
            // Throws IndexOutOfBoundsException for an index outside the list; getCount keeps the
            // pager within it.
            return list.get(index);
        }

        /**
         * Because super.destroyItem is not called, the base class never detaches pages that move
         * out of the offscreen range.
         */
        @Override    //不销毁 Fragment
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override //Fragment的总数
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment already in place or adds one from getItem; its
            // tag is captured so the replacement can be added under the same tag.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            String fragmentTag = fragment.getTag();

            // Both arrays are indexed modulo their sizes; with four flags, position 5 would read
            // flag 1.
            if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
                // 如果这个fragment需要更新

                FragmentTransaction ft = fm.beginTransaction();
                // Remove, add and attach go in one transaction, so the swap lands in a single
                // commit; list.get returns whatever fragment the list now holds, which may differ
                // from the one removed.
                ft.remove(fragment);
                fragment = list.get(position % list.size());
                ft.add(container.getId(), fragment, fragmentTag);
                ft.attach(fragment);
                ft.commit();

                // 复位更新标志
                fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
            }

            return fragment;
        }
    }

    /**
     * Gives the chosen tab white text and a checked shape, and the other three gray text and
     * unchecked shapes; the outer tabs use their left and right rounded shapes. An unknown index
     * changes nothing.
     */
    private void checkTop(int index) {
        try {
            switch (index) {
                case 0:
                    day_radio_btn.setTextColor(res.getColor(R.color.white));
                    week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    all_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    day_radio_btn.setBackgroundResource(R.drawable.left_round_checked_shape);
                    week_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    month_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    all_radio_btn.setBackgroundResource(R.drawable.right_round_uncheck_shape);
                    break;
                case 1:
                    day_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    week_radio_btn.setTextColor(res.getColor(R.color.white));
                    month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    all_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    day_radio_btn.setBackgroundResource(R.drawable.left_round_uncheck_shape);
                    week_radio_btn.setBackgroundResource(R.drawable.middle_round_checked_shape);
                    month_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    all_radio_btn.setBackgroundResource(R.drawable.right_round_uncheck_shape);
                    break;
                case 2:
                    day_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    month_radio_btn.setTextColor(res.getColor(R.color.white));
                    all_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    day_radio_btn.setBackgroundResource(R.drawable.left_round_uncheck_shape);
                    week_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    month_radio_btn.setBackgroundResource(R.drawable.middle_round_checked_shape);
                    all_radio_btn.setBackgroundResource(R.drawable.right_round_uncheck_shape);
                    break;
                case 3:
                    day_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    all_radio_btn.setTextColor(res.getColor(R.color.white));
                    day_radio_btn.setBackgroundResource(R.drawable.left_round_uncheck_shape);
                    week_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    month_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    all_radio_btn.setBackgroundResource(R.drawable.right_round_checked_shape);

                    break;
                default:
                    break;
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Cases are not in index order; for each tab, the index passed to checkTop must match the
        // type passed to setType.
        switch (v.getId()) {
            case R.id.all_radio_btn:
                checkTop(3);
                motionStatisticsLayout.setType(3);
                motionStatisticsLayout.initView();
                break;
            case R.id.day_radio_btn:
                checkTop(0);
                motionStatisticsLayout.setType(0);
                motionStatisticsLayout.initView();
                break;
            case R.id.month_radio_btn:
                checkTop(2);
                motionStatisticsLayout.setType(2);
                motionStatisticsLayout.initView();
                break;
            case R.id.week_radio_btn:
                checkTop(1);
                motionStatisticsLayout.setType(1);
                motionStatisticsLayout.initView();
                break;
            default:
                break;
        }
    }

}
