package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.view.RefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPostsTest {

    private int loads;

    /** The RefreshLayout around a list, counting the loads it asks its page for. */
    private RefreshLayout counted(MyDiscoveryActivity screen, int list, int page) {
        View view = screen.findViewById(list);
        while (!(view instanceof RefreshLayout)) {
            view = (View) view.getParent();
        }
        final RefreshLayout.OnLoadListener fragment = (RefreshLayout.OnLoadListener)
                screen.getSupportFragmentManager().getFragments().get(page);
        ((RefreshLayout) view).setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loads++;
                fragment.onLoad();
            }
        });
        return (RefreshLayout) view;
    }

    /** Pulls a list up at its end, as a finger does. */
    private static void pullUp(RefreshLayout refresh, AbsListView list) {
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.setSelection(list.getCount() - 1);
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 600, 0));
        Wait.idle();
    }

    @Test
    public void myPostsAndPhotosComePageByPageAndStopAtTheLast() {
        JSONObject me = Feed.me();
        for (int i = 0; i < 25; i++) {
            Feed.post(me, "post " + i);
        }
        Intent intent = new Intent().putExtra("fromMine", true);
        MyDiscoveryActivity screen = Robolectric.buildActivity(MyDiscoveryActivity.class, intent).setup().get();
        Wait.idle();
        assertEquals(20, Feed.rows(screen, R.id.listview));
        assertEquals(20, Feed.rows(screen, R.id.photo_gridview));
        RefreshLayout posts = counted(screen, R.id.listview, 0);
        AbsListView list = (AbsListView) screen.findViewById(R.id.listview);
        pullUp(posts, list);
        assertEquals(25, Feed.rows(screen, R.id.listview));
        pullUp(posts, list);
        pullUp(posts, list);
        pullUp(posts, list);
        assertEquals(2, loads);
        assertEquals(25, Feed.rows(screen, R.id.listview));
        GridView grid = (GridView) screen.findViewById(R.id.photo_gridview);
        pullUp(counted(screen, R.id.photo_gridview, 1), grid);
        assertEquals(25, Feed.rows(screen, R.id.photo_gridview));
        grid.performItemClick(grid.getChildAt(grid.getChildCount() - 1), 24, 24);
        ImagePagerActivity pager = Feed.open(ImagePagerActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("25/25", Feed.text(pager, R.id.indicator));
    }

    @Test
    public void aPhotoOpensFullScreen() {
        JSONObject me = Feed.me();
        Feed.post(me, "one");
        String post = Feed.post(me, "two");
        MyDiscoveryActivity screen = Feed.open(MyDiscoveryActivity.class, new Intent().putExtra("fromMine", true));
        GridView grid = (GridView) screen.findViewById(R.id.photo_gridview);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ImagePagerActivity pager = Feed.open(ImagePagerActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("2/2", Feed.text(pager, R.id.indicator));

        DiscoveryDynamicInfoActivity detail = Feed.open(DiscoveryDynamicInfoActivity.class, new Intent().putExtra("id", post));
        detail.findViewById(R.id.content_image).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(Feed.call(me, "method", "detailDiscover", "id", post).optJSONObject("article")
                .optJSONArray("contentPictures").optJSONObject(0).optString("highImgPath"), started.getStringExtra("url"));
        final ShowImageActivity photo = Feed.open(ShowImageActivity.class, started);
        Wait.until(() -> photo.findViewById(R.id.show_layout).getVisibility() == View.GONE);
    }
}
