/*
 * Robolectric tests of MyDiscoveryActivity opened with fromMine, where one screen holds a list of
 * posts and a grid of their photos. Three helpers drive it. touch sends a synthetic finger gesture
 * to the RefreshLayout around a view. counted wraps that layout's load listener so every load it
 * triggers bumps the loads field before reaching the fragment. unanswered points Urls.address at a
 * local socket that never replies. JUnit makes a new instance for each test, so loads starts at
 * zero in each one.
 */
package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.view.RefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.HashMap;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MyPostsTest {

    /**
     * Number of times a RefreshLayout wrapped by counted called onLoad; pulls the layout stops
     * before calling its listener are not counted.
     */
    private int loads;

    /** A finger on the RefreshLayout around a list: down at the first y, moved through the others, lifted at the last. */
    private static RefreshLayout touch(View list, int... ys) {
        // Walks up the parents to the nearest RefreshLayout. The view must have one above it, or
        // the walk runs out of View parents and throws.
        while (!(list instanceof RefreshLayout)) {
            list = (View) list.getParent();
        }
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // The first event is always DOWN, so a single y gives a press with no lift. With ys
            // 100, 300, 500 the finger goes down at y 100, moves to 300 and lifts at 500: a 400 px
            // downward drag. x stays at 100 and each event time is 1 ms after the one before,
            // starting from t.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 100, ys[i], 0));
        }
        // Lets anything the gesture posted run before the layout is returned for asserts.
        Wait.idle();
        return (RefreshLayout) list;
    }

    /** Runs the steps while the app's requests go to a server that never answers; they fail when it closes. */
    private static void unanswered(Runnable steps) throws IOException {
        String address = Urls.address;
        // Port 0 takes a free port, bound to loopback with a backlog of 50. accept is never
        // called, so connections wait in the backlog with no answer until the socket closes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Urls.address = "http://127.0.0.1:" + silent.getLocalPort() + "/app.do?";
            steps.run();
        } finally {
            // Restored in finally so a throwing step can't leave later requests aimed at the
            // closed port.
            Urls.address = address;
        }
    }

    /** Counts the loads that the RefreshLayout around a list asks its page for. */
    private void counted(MyDiscoveryActivity screen, int list, int page) {
        View view = screen.findViewById(list);
        while (!(view instanceof RefreshLayout)) {
            view = (View) view.getParent();
        }
        // page picks the fragment by its place in the fragment manager: 0 for the list and 1 for
        // the grid in these tests. That fragment must implement OnLoadListener or the cast throws.
        final RefreshLayout.OnLoadListener fragment = (RefreshLayout.OnLoadListener)
                screen.getSupportFragmentManager().getFragments().get(page);
        ((RefreshLayout) view).setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Counted before the call, then passed on so the fragment still does its real
                // load.
                loads++;
                fragment.onLoad();
            }
        });
    }

    @Test
    public void myPostsAndPhotosComePageByPageAndStopAtTheLast() {
        JSONObject me = Feed.me();
        // 25 posts: a full first page of 20 and a second page of 5.
        for (int i = 0; i < 25; i++) {
            Feed.post(me, "post " + i);
        }
        Intent intent = new Intent().putExtra("fromMine", true);
        MyDiscoveryActivity screen = Robolectric.buildActivity(MyDiscoveryActivity.class, intent).setup().get();
        Wait.idle();
        assertEquals(20, Feed.rows(screen, R.id.listview));
        assertEquals(20, Feed.rows(screen, R.id.photo_gridview));
        counted(screen, R.id.listview, 0);
        AbsListView list = (AbsListView) screen.findViewById(R.id.listview);
        Feed.pullUp(list);
        assertEquals(25, Feed.rows(screen, R.id.listview));
        // Three more pulls come after the last page, yet loads only reaches 2. So exactly one of
        // them reaches onLoad, and the other two are stopped by the layout itself, since the
        // counter sits in its listener.
        Feed.pullUp(list);
        Feed.pullUp(list);
        Feed.pullUp(list);
        assertEquals(2, loads);
        assertEquals(25, Feed.rows(screen, R.id.listview));
        GridView grid = (GridView) screen.findViewById(R.id.photo_gridview);
        counted(screen, R.id.photo_gridview, 1);
        // A tap, then a 400 px downward drag on the grid. The drag starts a refresh, and loads
        // stays at 2 because a refresh does not go through onLoad.
        touch(grid, 300, 300);
        assertTrue(touch(grid, 100, 300, 500).isRefreshing());
        assertEquals(2, loads);
        Feed.pullUp(grid);
        assertEquals(25, Feed.rows(screen, R.id.photo_gridview));
        Feed.pullUp(grid);
        Feed.pullUp(grid);
        // The grid adds two loads, one for its second page and one from the two extra pulls,
        // taking the count from 2 to 4.
        assertEquals(4, loads);
        // Position 24 is the 25th photo, which the pager's indicator shows as 25/25.
        grid.performItemClick(grid.getChildAt(grid.getChildCount() - 1), 24, 24);
        ImagePagerActivity pager = Feed.open(ImagePagerActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("25/25", Feed.text(pager, R.id.indicator));
    }

    @Test
    public void deletingAPostFromMyListDropsItsPhoto() {
        JSONObject me = Feed.me();
        Feed.post(me, "keep");
        Feed.post(me, "drop");
        Feed.textPost(me, "words");
        MyDiscoveryActivity screen = Feed.open(MyDiscoveryActivity.class, new Intent().putExtra("fromMine", true));
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Finds the index of the text-only post, the first adapter item whose imgPath is null.
        // getView then builds a fresh row view for it, not the one on screen, and that row's
        // delete button is used.
        int words = 0;
        while (((HashMap) list.getAdapter().getItem(words)).get("imgPath") != null) words++;
        // a post without a picture keeps every photo
        list.getAdapter().getView(words, null, list).findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.idle();
        assertEquals(2, Feed.rows(screen, R.id.photo_gridview));
        // The test doesn't fix the post order in the list, so the name to keep is whichever of
        // keep and drop is not in row 0.
        String kept = "drop".equals(Feed.text(list.getChildAt(0), R.id.content)) ? "keep" : "drop";
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.idle();
        assertEquals(1, Feed.rows(screen, R.id.listview));
        assertEquals(1, Feed.rows(screen, R.id.photo_gridview));
        // The first post the server lists on page 1 of my must be the one not deleted.
        assertEquals(kept, Feed.call(me, "method", "my", "page", "1").optJSONArray("appUserInfoResults")
                .optJSONObject(0).optJSONArray("listArticle").optJSONObject(0).optString("txt"));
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

        // The detail page's content image starts an activity whose url extra must be the
        // highImgPath of the post's first content picture from detailDiscover.
        DiscoveryDynamicInfoActivity detail = Feed.open(DiscoveryDynamicInfoActivity.class, new Intent().putExtra("id", post));
        detail.findViewById(R.id.content_image).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(Feed.call(me, "method", "detailDiscover", "id", post).optJSONObject("article")
                .optJSONArray("contentPictures").optJSONObject(0).optString("highImgPath"), started.getStringExtra("url"));
        final ShowImageActivity photo = Feed.open(ShowImageActivity.class, started);
        Wait.until(() -> photo.findViewById(R.id.show_layout).getVisibility() == View.GONE);
    }

    @Test
    public void leavingMyPostsBeforeTheirLoadFailsIsNoCrash() throws IOException {
        Feed.me();
        // The activity is created, paused, stopped and destroyed while its first load is still
        // hanging. That load fails when the socket closes, and Wait.idle then runs whatever the
        // failure posted against the destroyed activity. The test passes if nothing throws.
        unanswered(() -> Robolectric.buildActivity(MyDiscoveryActivity.class, new Intent().putExtra("fromMine", true))
                .setup().pause().stop().destroy());
        Wait.idle();
    }
}
