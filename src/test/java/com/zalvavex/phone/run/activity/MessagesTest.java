/*
 * Robolectric tests of the message centre and the notification lists it opens. Each test builds
 * its scene through Feed calls made as different users (posts, comments, likes, follows). It then
 * opens a screen with Feed.open and uses Wait.until to wait for the asynchronous list to reach a
 * row count before reading views. A screen reached by a click is opened from the intent
 * Robolectric recorded for the centre. So each click must be paired with its own
 * getNextStartedActivity read before the next click.
 */
package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void theMessageCentreCountsAndListsCommentsAndLikesOnMyPosts() {
        JSONObject me = Feed.me();
        String post = Feed.post(me, "tempo");
        JSONObject fan = Feed.someone();
        Feed.call(fan, "method", "comment", "id", post, "txt", "strong pace");
        Feed.call(fan, "method", "praiseDiscover", "id", post);
        Feed.call(fan, "method", "addAttentionUser", "id", me.optString("id"));
        // One comment, one like and one follow from the same fan give each of the three new-count
        // labels the text "1".
        MyMessageNotificationActivity centre = Feed.open(MyMessageNotificationActivity.class, new Intent());
        assertEquals("1", Feed.text(centre, R.id.comment_new_lab));
        assertEquals("1", Feed.text(centre, R.id.praise_new_lab));
        assertEquals("1", Feed.text(centre, R.id.fans_new_lab));

        centre.findViewById(R.id.comment_left_arrow_layout).performClick();
        // getNextStartedActivity takes the next intent from the centre's queue of started
        // activities, so it returns the one this click started.
        final DiscoveryNotiCommentListActivity comments = Feed.open(DiscoveryNotiCommentListActivity.class,
                shadowOf(centre).getNextStartedActivity());
        Wait.until(() -> Feed.rows(comments, R.id.listview) == 1);
        ListView list = (ListView) comments.findViewById(R.id.listview);
        // A comment row's text is the comment_ string resource with the comment's own text
        // appended directly, with no separator.
        assertEquals(comments.getString(R.string.comment_) + "strong pace", Feed.text(list.getChildAt(0), R.id.comment_lab));

        centre.findViewById(R.id.praise_left_arrow_layout).performClick();
        final DiscoveryNotiLikesListActivity likes = Feed.open(DiscoveryNotiLikesListActivity.class,
                shadowOf(centre).getNextStartedActivity());
        Wait.until(() -> Feed.rows(likes, R.id.listview) == 1);
        assertEquals(fan.optString("nickName"),
                Feed.text(((ListView) likes.findViewById(R.id.listview)).getChildAt(0), R.id.nickname));

        centre.findViewById(R.id.fans_left_arrow_layout).performClick();
        final DiscoveryFansListActivity fans = Feed.open(DiscoveryFansListActivity.class,
                shadowOf(centre).getNextStartedActivity());
        Wait.until(() -> Feed.rows(fans, R.id.listview) == 1);
        // The follow button in the fan's row toggles. The first click makes me follow the fan,
        // giving one entry in listAttentionUser, and the second undoes it, so the label returns to
        // the concern string. Wait.idle lets each request finish before the list is read.
        View follow = ((ListView) fans.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.concern_text);
        follow.performClick();
        Wait.idle();
        assertEquals(1, Feed.call(me, "method", "listAttentionUser").optJSONArray("appUserInfoResults").length());
        follow.performClick();
        Wait.idle();
        assertEquals(0, Feed.call(me, "method", "listAttentionUser").optJSONArray("appUserInfoResults").length());
        assertEquals(fans.getString(R.string.concern), ((TextView) follow).getText().toString());
    }

    @Test
    public void theNotificationsComePageByPage() {
        JSONObject me = Feed.me();
        String post = Feed.post(me, "intervals");
        JSONObject fan = Feed.someone();
        // The fan writes 21 comments and 21 different users each like once: one more than the 20
        // rows the first page is expected to hold.
        for (int i = 0; i < 21; i++) {
            Feed.call(fan, "method", "comment", "id", post, "txt", "well done " + i);
            Feed.call(Feed.someone(), "method", "praiseDiscover", "id", post);
        }
        final DiscoveryNotiCommentListActivity comments = Feed.open(DiscoveryNotiCommentListActivity.class, new Intent());
        Wait.until(() -> Feed.rows(comments, R.id.listview) == 20);
        // After the pull made through pullUpOffline, a plain pullUp must still bring row 21. So
        // the page that pull asked for has to be requested again rather than counted as loaded.
        Feed.pullUpOffline((ListView) comments.findViewById(R.id.listview));
        Feed.pullUp((ListView) comments.findViewById(R.id.listview));
        Wait.until(() -> Feed.rows(comments, R.id.listview) == 21);
        final DiscoveryNotiLikesListActivity likes = Feed.open(DiscoveryNotiLikesListActivity.class, new Intent());
        Wait.until(() -> Feed.rows(likes, R.id.listview) == 20);
        Feed.pullUpOffline((ListView) likes.findViewById(R.id.listview));
        Feed.pullUp((ListView) likes.findViewById(R.id.listview));
        Wait.until(() -> Feed.rows(likes, R.id.listview) == 21);
    }

    @Test
    public void aNotificationOnAPostWithoutPicturesShowsNoPicture() {
        JSONObject me = Feed.me();
        JSONObject fan = Feed.someone();
        // One text-only post and one with a picture, each commented on and liked once by the fan,
        // so each list starts with two rows.
        String plain = Feed.textPost(me, "rest day"), pictured = Feed.post(me, "hills");
        for (String post : new String[] {plain, pictured}) {
            Feed.call(fan, "method", "comment", "id", post, "txt", "well done");
            Feed.call(fan, "method", "praiseDiscover", "id", post);
        }
        DiscoveryNotiCommentListActivity comments = Feed.open(DiscoveryNotiCommentListActivity.class, new Intent());
        DiscoveryNotiLikesListActivity likes = Feed.open(DiscoveryNotiLikesListActivity.class, new Intent());
        // This waits until row 0 of each list is laid out and shows a drawable.
        Wait.until(() -> picture(comments, 0) != null && picture(likes, 0) != null);
        // Deleting the pictured post and refreshing leaves only the text-only notification. It
        // then sits in row 0, where a drawable was shown before, and its picture must now be null.
        Feed.call(me, "method", "deleteDiscover", "id", pictured);
        comments.onRefresh();
        likes.onRefresh();
        Wait.until(() -> Feed.rows(comments, R.id.listview) == 1 && Feed.rows(likes, R.id.listview) == 1);
        assertNull(picture(comments, 0));
        assertNull(picture(likes, 0));
    }

    /** The thumbnail in row i of a screen's list. */
    private static Drawable picture(Activity screen, int i) {
        View row = ((ListView) screen.findViewById(R.id.listview)).getChildAt(i);
        return row == null ? null : ((ImageView) row.findViewById(R.id.picture_image)).getDrawable();
    }

    @Test
    public void aRunInvitationIsAccepted() {
        JSONObject me = Feed.me();
        MyMessageNotificationActivity centre = Feed.open(MyMessageNotificationActivity.class, new Intent());
        // The test creates no invitation, so it relies on the logged-in account already having
        // some on page 1 of listEmail. The centre's daterun label must show that count.
        int invitations = Feed.call(me, "method", "listEmail", "page", "1").optJSONArray("listMessage").length();
        assertTrue(invitations > 0);
        assertEquals(String.valueOf(invitations), Feed.text(centre, R.id.daterun_new_lab));
        centre.findViewById(R.id.daterun_left_arrow_layout).performClick();
        final MyChallengeNotifiActivity screen = Feed.open(MyChallengeNotifiActivity.class, shadowOf(centre).getNextStartedActivity());
        Wait.until(() -> Feed.rows(screen, R.id.listview) == invitations);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // A long click on the last row comes first, and the accept on row 0 afterwards must still
        // go through.
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        list.getChildAt(0).findViewById(R.id.accept_btn).performClick();
        Wait.idle();
        // Accepting finishes both the invitation list and the message centre behind it.
        assertTrue(screen.isFinishing());
        assertTrue(centre.isFinishing());
    }
}
