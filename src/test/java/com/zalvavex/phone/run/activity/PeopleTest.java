/*
 * Robolectric tests of the user profile screen, DiscoveryPersonalActivity, and of the lists
 * reached from it and from a post's detail page. They cover following and unfollowing, reporting,
 * the limits on one's own profile, another user's posts, likers and their paging. Users and posts
 * come from Feed, and list contents are read either from row views or from the adapter's HashMap
 * items. profile opens the screen by the user's id extra.
 */
package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private static DiscoveryPersonalActivity profile(JSONObject user) {
        return Feed.open(DiscoveryPersonalActivity.class, new Intent().putExtra("id", user.optString("id")));
    }

    /**
     * String.valueOf turns a missing nickName key into the text "null" rather than throwing. The
     * items must be HashMaps or the cast fails.
     */
    private static String nameInRow(AdapterView<?> list, int row) {
        return String.valueOf(((HashMap) list.getAdapter().getItem(row)).get("nickName"));
    }

    @Test
    public void aFollowShowsOnBothUsersListsUntilUnfollowed() {
        JSONObject me = Feed.me();
        JSONObject runner = Feed.someone();
        DiscoveryPersonalActivity screen = profile(runner);
        screen.findViewById(R.id.concern_text).performClick();
        Wait.idle();
        // Once the follow request has run, the button reads concerned.
        assertEquals(screen.getString(R.string.concerned), Feed.text(screen, R.id.concern_text));

        // My follows list, opened with fromMine, shows the runner. The runner's fans list, opened
        // from the profile's fan count, shows me.
        DiscoveryConcernActivity follows = Feed.open(DiscoveryConcernActivity.class, new Intent().putExtra("fromMine", true));
        assertEquals(1, Feed.rows(follows, R.id.listview));
        assertEquals(runner.optString("nickName"), nameInRow((AdapterView<?>) follows.findViewById(R.id.listview), 0));
        screen.findViewById(R.id.fans_num_lab).performClick();
        DiscoveryFansListActivity fans = Feed.open(DiscoveryFansListActivity.class, shadowOf(screen).getNextStartedActivity());
        Wait.until(() -> Feed.rows(fans, R.id.listview) == 1);
        assertEquals(me.optString("nickName"), nameInRow((AdapterView<?>) fans.findViewById(R.id.listview), 0));

        // Clicking again unfollows. The follows screen is opened anew because the first one was
        // loaded before the change, and with no rows it shows no_lab_layout.
        screen.findViewById(R.id.concern_text).performClick();
        Wait.idle();
        assertEquals(screen.getString(R.string.add_concern), Feed.text(screen, R.id.concern_text));
        follows = Feed.open(DiscoveryConcernActivity.class, new Intent().putExtra("fromMine", true));
        assertEquals(0, Feed.rows(follows, R.id.listview));
        assertEquals(View.VISIBLE, follows.findViewById(R.id.no_lab_layout).getVisibility());
    }

    @Test
    public void aUserIsReportedOnce() {
        Feed.me();
        DiscoveryPersonalActivity screen = profile(Feed.someone());
        screen.findViewById(R.id.right_btn).performClick();
        Wait.idle();
        // The first report needs Wait.idle for its request. The repeat toast is read with no wait,
        // so the second click must show it at once.
        assertEquals(screen.getString(R.string.report_user_success_wait_to_examine), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.right_btn).performClick();
        assertEquals(screen.getString(R.string.has_report_user_dont_repeat), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myOwnProfileOffersNeitherFollowNorReport() {
        DiscoveryPersonalActivity screen = profile(Feed.me());
        // Both are INVISIBLE, not GONE, so they still take up their place in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.concern_text).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.right_btn).getVisibility());
    }

    @Test
    public void anotherUsersPostsOpenFromTheProfile() {
        Feed.me();
        JSONObject runner = Feed.someone();
        Feed.post(runner, "first");
        Feed.post(runner, "second");
        DiscoveryPersonalActivity screen = profile(runner);
        // his_dynamic_layout starts MyDiscoveryActivity for the runner, and both posts appear in
        // its list and in its grid.
        screen.findViewById(R.id.his_dynamic_layout).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        MyDiscoveryActivity posts = Feed.open(MyDiscoveryActivity.class, started);
        assertEquals(2, Feed.rows(posts, R.id.listview));
        assertEquals(2, Feed.rows(posts, R.id.photo_gridview));
    }

    @Test
    public void whoLikedAPost() {
        JSONObject me = Feed.me();
        JSONObject author = Feed.someone();
        String post = Feed.post(author, "long run");
        JSONObject fan = Feed.someone();
        Feed.call(fan, "method", "praiseDiscover", "id", post);
        Feed.call(author, "method", "praiseDiscover", "id", post);
        DiscoveryDynamicInfoActivity detail = Feed.open(DiscoveryDynamicInfoActivity.class, new Intent().putExtra("id", post));
        // Two likers show the second head icon and hide the third.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.head_icon2).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.head_icon3).getVisibility());
        detail.findViewById(R.id.more_likes_btn).performClick();
        DiscoveryLikesListActivity likes = Feed.open(DiscoveryLikesListActivity.class, shadowOf(detail).getNextStartedActivity());
        Wait.until(() -> Feed.rows(likes, R.id.listview) == 2);
        AdapterView<?> likers = (AdapterView<?>) likes.findViewById(R.id.listview);
        // The test doesn't fix the liker order, so the fan's row is found by matching its userid.
        // Following and then unfollowing from that row takes my listAttentionUser count to 1, then
        // back to 0.
        int row = fan.optString("id").equals(((HashMap) likers.getAdapter().getItem(0)).get("userid")) ? 0 : 1;
        View follow = likers.getChildAt(row).findViewById(R.id.concern_text_view);
        follow.performClick();
        Wait.idle();
        assertEquals(1, Feed.call(me, "method", "listAttentionUser").optJSONArray("appUserInfoResults").length());
        follow.performClick();
        Wait.idle();
        assertEquals(0, Feed.call(me, "method", "listAttentionUser").optJSONArray("appUserInfoResults").length());
    }

    @Test
    public void aRecycledRowOfAPostWithoutPictureOpensNoPicture() {
        JSONObject me = Feed.me();
        JSONObject runner = Feed.someone();
        // Me and the runner each get one post with a picture and one with words only.
        for (JSONObject user : new JSONObject[]{me, runner}) {
            Feed.post(user, "with picture");
            Feed.textPost(user, "words only");
        }
        DiscoveryPersonalActivity screen = profile(runner);
        // Clicking content_image in the row Feed.recycled returns must start no activity. This
        // holds on the profile and on the runner's posts screen, opened once with fromMine false
        // and once with true.
        Feed.recycled((AbsListView) screen.findViewById(R.id.listview)).findViewById(R.id.content_image).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        for (boolean mine : new boolean[]{false, true}) {
            MyDiscoveryActivity posts = Feed.open(MyDiscoveryActivity.class,
                    new Intent().putExtra("id", runner.optString("id")).putExtra("fromMine", mine));
            Feed.recycled((AbsListView) posts.findViewById(R.id.listview)).findViewById(R.id.content_image).performClick();
            assertNull(shadowOf(posts).getNextStartedActivity());
        }
    }

    @Test
    public void theLikersComePageByPageAfterAFailedPull() {
        Feed.me();
        String post = Feed.post(Feed.someone(), "hills");
        // 21 likes from 21 different users: one past the 20-row first page.
        for (int i = 0; i < 21; i++) {
            Feed.call(Feed.someone(), "method", "praiseDiscover", "id", post);
        }
        DiscoveryLikesListActivity likes = Feed.open(DiscoveryLikesListActivity.class, new Intent().putExtra("contentId", post));
        Wait.until(() -> Feed.rows(likes, R.id.listview) == 20);
        // A plain pull after the one through pullUpOffline must still bring row 21.
        Feed.pullUpOffline((AbsListView) likes.findViewById(R.id.listview));
        Feed.pullUp((AbsListView) likes.findViewById(R.id.listview));
        Wait.until(() -> Feed.rows(likes, R.id.listview) == 21);
    }
}
