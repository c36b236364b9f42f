/*
 * Ranking screen with three pages in a ViewPager, each a RankFragment built with 1, 2 or 3 for the
 * week, month and overall ranking. The three header tabs jump to a page through onClick, and each
 * page change, by swipe or by tab, reaches onPageSelected, which restyles the tabs through
 * checkTop. The pager adapter hands out the fixed fragments from fragmentList and can swap a
 * page's fragment in instantiateItem when that page's fragmentsUpdateFlag entry is set.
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
import com.zalvavex.phone.run.fragment.RankFragment;

import java.util.ArrayList;

// 排名
public class RankActivity extends BaseFragmentActivity implements View.OnClickListener{

    private final String TAG = "RankActivity";

    private Resources res;
    private TextView week_radio_btn;
    private TextView month_radio_btn;
    private TextView all_radio_btn;
    private ViewPager main_container;

    /**
     * Holds the three page fragments in page order; the adapter reads this same list.
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
    // 标记各页的fragment是否需要替换
    boolean[] fragmentsUpdateFlag = {false, false, false};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题(必须在setContentView以前配置)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rank);
        // Cached for the color lookups in checkTop.
        res = getResources();

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        initView();
    }

    private void initView()
    {
        main_container = (ViewPager)findViewById(R.id.main_container);
        week_radio_btn = (TextView)findViewById(R.id.week_radio_btn);
        month_radio_btn = (TextView)findViewById(R.id.month_radio_btn);
        all_radio_btn = (TextView)findViewById(R.id.all_radio_btn);
        week_radio_btn.setOnClickListener(this);
        month_radio_btn.setOnClickListener(this);
        all_radio_btn.setOnClickListener(this);

        initFragment();
    }

    // 切换顶部选中状态
    private void checkTop(int index) {
        // Index 0, 1 or 2 highlights the week, month or overall tab with white text and a checked
        // left, middle or right shape, and grays the other two; any other index changes nothing.
        // It runs only on page changes, so the tab style before the first change comes from the
        // layout.
        switch (index) {
            case 0:
                try {
                    week_radio_btn.setTextColor(res.getColor(R.color.white));
                    month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    all_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    week_radio_btn.setBackgroundResource(R.drawable.left_round_checked_shape);
                    month_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    all_radio_btn.setBackgroundResource(R.drawable.right_round_uncheck_shape);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    month_radio_btn.setTextColor(res.getColor(R.color.white));
                    all_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    week_radio_btn.setBackgroundResource(R.drawable.left_round_uncheck_shape);
                    month_radio_btn.setBackgroundResource(R.drawable.middle_round_checked_shape);
                    all_radio_btn.setBackgroundResource(R.drawable.right_round_uncheck_shape);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    week_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    month_radio_btn.setTextColor(res.getColor(R.color.gray_3));
                    all_radio_btn.setTextColor(res.getColor(R.color.white));
                    week_radio_btn.setBackgroundResource(R.drawable.left_round_uncheck_shape);
                    month_radio_btn.setBackgroundResource(R.drawable.middle_round_uncheck_shape);
                    all_radio_btn.setBackgroundResource(R.drawable.right_round_checked_shape);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void initFragment()
    {
        // 周、月、总排名
        RankFragment fragment1 = new RankFragment(1);
        RankFragment fragment2 = new RankFragment(2);
        RankFragment fragment3 = new RankFragment(3);

        fragmentList.add(fragment1);
        fragmentList.add(fragment2);
        fragmentList.add(fragment3);

        MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);

        // A limit of 4 exceeds the three pages, so every page is kept alive once created rather
        // than rebuilt on swipes.
        main_container.setOffscreenPageLimit(4);
        main_container.setAdapter(fragmentPagerAdapter);
        //注册滑动监听
        main_container.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) { }

        @Override
        public void onPageSelected(int index) {
            checkTop(index);
        }
    }

    /**
     * Serves fragments straight from the shared list and keeps fm so it can run its own
     * transactions when a page is swapped.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> list;

        private FragmentManager fm;

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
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
         * Left empty, so pages leaving the pager are never removed or detached from the fragment
         * manager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        /**
         * super returns the fragment the manager already holds for this page, or gets one through
         * getItem. If the page's update flag is set, that fragment is removed and the list's
         * fragment for the position is added to the pager container under the old tag. The flag is
         * then reset so the swap happens once. With three pages, positions 0 to 2 map to flag
         * indices 0 to 2, unchanged by the modulo.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            String fragmentTag = fragment.getTag();

            if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {

                //如果这个fragment需要更新
                FragmentTransaction ft = fm.beginTransaction();
                //移除旧的fragment
                ft.remove(fragment);
                //换成新的fragment
                fragment = list.get(position % list.size());
                //添加新fragment时用前面获得的tag
                ft.add(container.getId(), fragment, fragmentTag);
                ft.attach(fragment);
                ft.commit();

                //复位更新标志
                fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
            }
            return fragment;

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            // Jumps without animation; a change of page still reaches onPageSelected, which calls
            // checkTop.
            case R.id.week_radio_btn:
                main_container.setCurrentItem(0, false);
                break;
            case R.id.month_radio_btn:
                main_container.setCurrentItem(1, false);
                break;
            case R.id.all_radio_btn:
                main_container.setCurrentItem(2, false);
                break;
        }
    }
}
