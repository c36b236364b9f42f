/*
 * Shows two panels inside one inflated view: a history list and a health report, with two radio
 * buttons that switch between them and a green line that slides half the screen width under the
 * chosen button. onCreateView builds both panels on the same root view and sets screenWidth, so
 * onClick and startAnim depend on it having run. updateUI and initData check for null first, so
 * calling them before the view exists does nothing.
 */
package com.zalvavex.phone.run.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.fragment.layout.HealthyReportLayout;
import com.zalvavex.phone.run.fragment.layout.HistoryLayout;
import com.zalvavex.phone.run.util.HLog;
import com.zalvavex.phone.run.util.OtherUtils;

public class MenuDongTaiFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MenuDongTaiFragment";
    private RadioButton rb_mode_scene, rb_mode_damping;
    private ImageView green_line;
    /**
     * Screen width in pixels, read once in onCreateView; half of it is the distance the green line
     * moves, e.g. 1080 px wide gives a 540 px slide.
     */
    private int screenWidth;
    /**
     * Replaced on every tab switch; only the latest animation is kept.
     */
    private TranslateAnimation pageLineTransAnim;
    private HistoryLayout historyLayout;
    private HealthyReportLayout healthyReportLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_dongtai, container, false);

        screenWidth = OtherUtils.getWidthInPx(getActivity());// 屏幕宽度

        green_line = (ImageView) mView.findViewById(R.id.green_line);
        rb_mode_scene = (RadioButton) mView.findViewById(R.id.rb_mode_scene);
        rb_mode_damping = (RadioButton) mView.findViewById(R.id.rb_mode_damping);
        rb_mode_scene.setOnClickListener(this);
        rb_mode_damping.setOnClickListener(this);

        // 运动记录
        historyLayout = new HistoryLayout(getActivity(), mView);
        // The history panel starts visible and the report hidden, matching the first radio button
        // as the initial choice.
        historyLayout.getView().setVisibility(View.VISIBLE);
        // 健康报告
        healthyReportLayout = new HealthyReportLayout(getActivity(), mView);
        healthyReportLayout.getView().setVisibility(View.GONE);

        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_mode_scene:
                historyLayout.getView().setVisibility(View.VISIBLE);
                healthyReportLayout.getView().setVisibility(View.GONE);
                startAnim(0);
                break;
            case R.id.rb_mode_damping:
                historyLayout.getView().setVisibility(View.GONE);
                healthyReportLayout.getView().setVisibility(View.VISIBLE);
                // The report is asked to refresh every time its tab is clicked, not only the first
                // time it is shown.
                healthyReportLayout.detailWeight(true);
                startAnim(1);
                break;
            default:
                break;
        }
    }

    /**
     * 动画
     *
     * @param position
     */
    private void startAnim(int position) {
        // Position 0 slides the line from x = screenWidth/2 back to 0, and any other value slides
        // it from 0 to screenWidth/2, e.g. 540 to 0 or 0 to 540 on a 1080 px screen. The start
        // point is fixed, so clicking the already chosen tab plays the same slide again.
        if (position == 0) {
            rb_mode_scene.setChecked(true);
            pageLineTransAnim = new TranslateAnimation(screenWidth / 2, 0, 0, 0);
        } else {
            rb_mode_damping.setChecked(true);
            pageLineTransAnim = new TranslateAnimation(0, screenWidth / 2, 0, 0);
        }
        pageLineTransAnim.setDuration(300);
        // Without fillAfter the line would jump back to its layout position once the 300 ms run
        // ends.
        pageLineTransAnim.setFillAfter(true);
        green_line.startAnimation(pageLineTransAnim);
    }

    /**
     * Repeats startAnim's logic for a pager page change and also logs the selected position.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            HLog.e(TAG, "onPageSelected", "position=" + position);
            if (position == 0) {
                rb_mode_scene.setChecked(true);
                pageLineTransAnim = new TranslateAnimation(screenWidth / 2, 0, 0, 0);
            } else {
                rb_mode_damping.setChecked(true);
                pageLineTransAnim = new TranslateAnimation(0, screenWidth / 2, 0, 0);
            }
            pageLineTransAnim.setDuration(300);
            pageLineTransAnim.setFillAfter(true);
            green_line.startAnimation(pageLineTransAnim);
        }
    }

    @Override
    public void updateUI() {
        // The null check covers calls made before onCreateView has built the panels.
        if (historyLayout != null) {
            historyLayout.listRecordByType();
        }
    }

    public void initData() {
        // Refreshes only while the report is showing; a hidden report is refreshed when its tab is
        // clicked.
        if (healthyReportLayout != null && healthyReportLayout.getView() != null) {
            if (healthyReportLayout.getView().getVisibility() == View.VISIBLE) { // 更新体重
                healthyReportLayout.detailWeight(true);
            }
        }
    }
}
