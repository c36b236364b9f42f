/*
 * Holds two fragment pages, posts and photos, in a ViewPager under two tab labels. Tapping a label
 * moves the pager, and each page change recolors the labels through checkTab, so the highlighted
 * label follows swipes as well as taps. The fragments are created once with the activity and kept
 * in fragments, which lets deletePhoto reach the photo page directly.
 */
package com.zalvavex.phone.run.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.fragment.MydiscoveryDynamicsFragment;
import com.zalvavex.phone.run.fragment.MydiscoveryPhotosFragment;

/**
 * A user's posts and photos on two pages: the signed-in user's own when the "fromMine" extra is
 * true, otherwise those of the user whose id arrives in the "id" extra. Both fragments read these
 * extras from this activity's intent.
 */
public class MyDiscoveryActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ViewPager pager;
    private TextView dynamics_tab, photos_tab;
    /**
     * Cached in onCreate before the first checkTab call.
     */
    private Resources res;
    /**
     * Page order is fixed: index 0 is the posts page and index 1 the photo page, and checkTab,
     * onClick and deletePhoto all rely on this.
     */
    private final Fragment[] fragments = {new MydiscoveryDynamicsFragment(), new MydiscoveryPhotosFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_discovery);
        findViewById(R.id.button_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.dynamics);
        dynamics_tab = (TextView) findViewById(R.id.dynamics_tab);
        dynamics_tab.setOnClickListener(this);
        photos_tab = (TextView) findViewById(R.id.photos_tab);
        photos_tab.setOnClickListener(this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The same instances are returned every time, so fragments[1] is the object that
                // deletePhoto casts.
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                checkTab(position);
            }
        });
        // Page 0 is shown first, so its tab is highlighted before any swipe.
        checkTab(0);
    }

    private void checkTab(int position) {
        // The label whose index matches position takes btn_analysis_color and the other takes
        // gray_3; for position 1 the photos label is highlighted and the posts label turns gray.
        dynamics_tab.setTextColor(res.getColor(position == 0 ? R.color.btn_analysis_color : R.color.gray_3));
        photos_tab.setTextColor(res.getColor(position == 1 ? R.color.btn_analysis_color : R.color.gray_3));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.dynamics_tab:
                pager.setCurrentItem(0);
                break;
            case R.id.photos_tab:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Called by the posts page after a post was deleted, so the photo grid drops it too.
     */
    public void deletePhoto(int position) {
        ((MydiscoveryPhotosFragment) fragments[1]).deleteItem(position);
    }
}
