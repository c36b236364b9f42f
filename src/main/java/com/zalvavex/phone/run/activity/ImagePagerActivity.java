/*
 * Shows a list of photo URLs as swipeable full-screen pages, with a "position/total" indicator.
 * Each page is a new ImageDetailFragment built from its URL, a flag telling whether it is the
 * tapped photo, and that cell's screen position and size, all passed as arguments. The pager
 * starts on image_index, and the indicator follows every page change.
 */
package com.zalvavex.phone.run.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.fragment.ImageDetailFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen photos, one ImageDetailFragment a page. Extras: "image_urls" (the photos),
 * "image_index" (the one tapped, shown first and zoomed in from its cell) and "imgLocList" (each
 * cell's locationX, locationY, width and height on screen).
 */
public class ImagePagerActivity extends BaseFragmentActivity {

    private TextView indicator;
    private ArrayList<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_pager);
        urls = getIntent().getStringArrayListExtra("image_urls");
        // A missing list becomes empty, so getCount and the indicator never meet null.
        if (urls == null) {
            urls = new ArrayList<>();
        }
        final int index = getIntent().getIntExtra("image_index", 0);
        final ArrayList<HashMap<String, Object>> locations =
                (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("imgLocList");
        indicator = (TextView) findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle bundle = new Bundle();
                bundle.putString("url", urls.get(position));
                // FragmentStatePagerAdapter may build a page again after it has been swiped away,
                // and the tapped page gets open=true every time it is built.
                bundle.putBoolean("open", position == index);
                if (locations != null && position < locations.size()) {
                    for (String key : new String[]{"locationX", "locationY", "width", "height"}) {
                        Object value = locations.get(position).get(key);
                        // A missing or non-Integer value becomes 0; pages past the end of the
                        // location list get no location keys at all.
                        bundle.putInt(key, value instanceof Integer ? (Integer) value : 0);
                    }
                }
                ImageDetailFragment fragment = new ImageDetailFragment();
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return urls.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        pager.setCurrentItem(index);
        // The indicator is set directly for the first page; with index 2 of 5 photos it reads 3/5.
        showIndicator(index);
    }

    private void showIndicator(int position) {
        indicator.setText((position + 1) + "/" + urls.size());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            // While the activity is finishing, no system exit animation is played.
            overridePendingTransition(0, 0);
        }
    }
}
