/*
 * Drives the post detail screen, DiscoveryDynamicInfoActivity, against the server that the Feed
 * helper talks to. Each test first signs in a user through Feed.me or Feed.meByWeChat, and
 * Feed.someone supplies a second author. It then opens the screen with the post id as the "id"
 * extra, acts on its views, and checks both the screen and what the server returns for the same
 * post. Waits go through Wait.until or Wait.idle because the screen's requests finish after the
 * click returns.
 */
package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    /**
     * Opens the detail screen for one post, passing the id under the same "id" key that the
     * comment test sends together with "comment".
     */
    private static DiscoveryDynamicInfoActivity detail(String post) {
        return Feed.open(DiscoveryDynamicInfoActivity.class, new Intent().putExtra("id", post));
    }

    /**
     * Asks the server for the post's detail as the given user and returns its "article" object, or
     * null if the reply has none, since optJSONObject is used.
     */
    private static JSONObject article(JSONObject user, String post) {
        return Feed.call(user, "method", "detailDiscover", "id", post).optJSONObject("article");
    }

    @Test
    public void commentAndDeleteOnlyMyOwnComment() {
        Feed.me();
        JSONObject other = Feed.someone();
        String post = Feed.post(other, "race day");
        // The other user's comment is made on the server before the screen opens, so the list
        // starts with one entry.
        Feed.call(other, "method", "comment", "id", post, "txt", "thanks all");
        // The "comment" extra set to true opens the screen for writing a comment, and the send
        // button is expected to be visible once the edit box has focus.
        DiscoveryDynamicInfoActivity screen = Feed.open(DiscoveryDynamicInfoActivity.class,
                new Intent().putExtra("id", post).putExtra("comment", true));
        final ListView comments = (ListView) screen.findViewById(R.id.listview);
        screen.findViewById(R.id.edit_comment).requestFocus();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_btn).getVisibility());
        Feed.type(screen, R.id.edit_comment, "well run");
        screen.findViewById(R.id.send_btn).performClick();
        // The new comment only reaches the list after the server answers, so the test waits for
        // the count to reach two; the emptied box shows the text was taken.
        Wait.until(() -> comments.getAdapter().getCount() == 2);
        assertEquals("", Feed.text(screen, R.id.edit_comment));

        // The order of the two comments in the adapter is not assumed: if item 0 holds "well run",
        // mine is 0 and the other comment is at 1; otherwise mine is 1 and the other is at 0.
        int mine = "well run".equals(((java.util.HashMap) comments.getAdapter().getItem(0)).get("txt")) ? 0 : 1;
        // Tapping the other user's comment opens a dialog whose list has a single entry.
        comments.performItemClick(comments, 1 - mine, 1 - mine);
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).getCount());
        // Tapping one's own comment opens its menu, and Feed.choose(1) picks deletion there; the
        // list drops back to one entry, and the server agrees by keeping only "thanks all".
        comments.performItemClick(comments, mine, mine);
        Feed.choose(1);
        Wait.until(() -> comments.getAdapter().getCount() == 1);
        assertEquals(1, Feed.call(other, "method", "detailDiscover", "id", post).optJSONArray("comments").length());
        assertEquals("thanks all", ((java.util.HashMap) comments.getAdapter().getItem(0)).get("txt"));
    }

    @Test
    public void aCommentIsRefusedEmptyTooSoonOrRepeatedAndTheLastOneDeletedLeavesNone() {
        Feed.me();
        DiscoveryDynamicInfoActivity screen = detail(Feed.post(Feed.someone(), "track"));
        final ListView comments = (ListView) screen.findViewById(R.id.listview);
        // An empty box is refused with the comment_not_null toast before anything is sent.
        screen.findViewById(R.id.send_btn).performClick();
        assertEquals(screen.getString(R.string.comment_not_null), ShadowToast.getTextOfLatestToast());
        Feed.type(screen, R.id.edit_comment, "go");
        screen.findViewById(R.id.send_btn).performClick();
        // The second send follows at once, so it is refused with the five-second toast, and "go"
        // alone reaches the list.
        Feed.type(screen, R.id.edit_comment, "go on");
        screen.findViewById(R.id.send_btn).performClick();
        assertEquals(screen.getString(R.string.you_can_comment_after_5_seconds), ShadowToast.getTextOfLatestToast());
        Wait.until(() -> comments.getAdapter().getCount() == 1);
        // Advancing the main looper five seconds moves past that wait, so the next refusal of "go"
        // can only come from it repeating the last comment.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Feed.type(screen, R.id.edit_comment, "go");
        screen.findViewById(R.id.send_btn).performClick();
        assertEquals(screen.getString(R.string.you_can_not_send_the_same_comment), ShadowToast.getTextOfLatestToast());

        // Deleting the one remaining comment empties the adapter and brings up no_lab_layout, the
        // view for a post without comments.
        comments.performItemClick(comments, 0, 0);
        Feed.choose(1);
        Wait.idle();
        assertEquals(0, comments.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_lab_layout).getVisibility());
    }

    @Test
    public void praiseThenUnpraise() {
        JSONObject me = Feed.me();
        String post = Feed.post(Feed.someone(), "10 km");
        DiscoveryDynamicInfoActivity screen = detail(post);
        screen.findViewById(R.id.likes_click_btn).performClick();
        Wait.idle();
        // The label joins the likes string, a space and the count: 1 after the first click and 0
        // after the second, while the server reports isPraise as the string "true" in between.
        assertEquals(screen.getString(R.string.likes) + " 1", Feed.text(screen, R.id.likes));
        assertEquals("true", article(me, post).optString("isPraise"));
        screen.findViewById(R.id.likes_click_btn).performClick();
        Wait.idle();
        assertEquals(screen.getString(R.string.likes) + " 0", Feed.text(screen, R.id.likes));
    }

    @Test
    public void collectThenUncollect() {
        JSONObject me = Feed.me();
        String post = Feed.post(Feed.someone(), "hills");
        DiscoveryDynamicInfoActivity screen = detail(post);
        // Each click on collect_layout flips the collection state on the server, which is read
        // back as "true" and then "false".
        screen.findViewById(R.id.collect_layout).performClick();
        Wait.idle();
        assertEquals("true", article(me, post).optString("isCollection"));
        screen.findViewById(R.id.collect_layout).performClick();
        Wait.idle();
        assertEquals("false", article(me, post).optString("isCollection"));
    }

    @Test
    public void shareHandsThePostOnToAndroidsShare() {
        Feed.me();
        DiscoveryDynamicInfoActivity screen = detail(Feed.post(Feed.someone(), "sunrise run"));
        // Sharing starts a chooser; the wrapped ACTION_SEND intent sits in EXTRA_INTENT, and its
        // text begins with the post's own text.
        screen.findViewById(R.id.share_click_btn).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("sunrise run"));
    }

    @Test
    public void myPostOffersDeleteAndOthersDoNot() {
        JSONObject me = Feed.me();
        // A post by someone else hides the delete button and shows concern_btn; on one's own post
        // the delete button appears and concern_btn is gone.
        DiscoveryDynamicInfoActivity others = detail(Feed.post(Feed.someone(), "not mine"));
        assertEquals(View.GONE, others.findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.VISIBLE, others.findViewById(R.id.concern_btn).getVisibility());

        String post = Feed.post(me, "mine");
        DiscoveryDynamicInfoActivity screen = detail(post);
        assertEquals(View.GONE, screen.findViewById(R.id.concern_btn).getVisibility());
        // Confirming the delete dialog with btn_ok finishes the screen and leaves the user's own
        // list, from the "my" call for page 1, with no posts.
        screen.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.idle();
        assertTrue(screen.isFinishing());
        assertEquals(0, Feed.call(me, "method", "my", "page", "1").optJSONArray("appUserInfoResults")
                .optJSONObject(0).optJSONArray("listArticle").length());
    }

    @Test
    public void aPostAndCommentFromHoursAgoShowTheirAge() {
        JSONObject me = Feed.me();
        JSONObject runner = Feed.someone();
        String post = Feed.post(runner, "early run");
        Feed.call(me, "method", "comment", "id", post, "txt", "cold");
        // The default time zone is process-wide, so it is saved here and restored in finally to
        // keep later tests on the real zone.
        TimeZone zone = TimeZone.getDefault();
        // the server's times read five hours back on the device
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 5 * 3600000, "east"));
        try {
            DiscoveryDynamicInfoActivity screen = detail(post);
            // The same age text is expected in three places: the post's time_lab, the first
            // comment row, and the first row of MyDiscoveryActivity opened with the author's id.
            String age = "5" + screen.getString(R.string.hours_before);
            assertEquals(age, Feed.text(screen, R.id.time_lab));
            assertEquals(age, Feed.text(((ListView) screen.findViewById(R.id.listview)).getChildAt(0), R.id.time));
            MyDiscoveryActivity posts = Feed.open(MyDiscoveryActivity.class, new Intent().putExtra("id", runner.optString("id")));
            assertEquals(age, Feed.text(((ListView) posts.findViewById(R.id.listview)).getChildAt(0), R.id.time));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void myPostAndCommentAreMineAfterAWeChatSignIn() {
        // After signing in through Feed.meByWeChat, the post and the comment must still count as
        // the user's own: the delete button shows, and the comment's menu lists two entries where
        // another user's comment gives one.
        JSONObject me = Feed.meByWeChat();
        String post = Feed.post(me, "mine");
        Feed.call(me, "method", "comment", "id", post, "txt", "my own");
        DiscoveryDynamicInfoActivity screen = detail(post);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_btn).getVisibility());
        ListView comments = (ListView) screen.findViewById(R.id.listview);
        comments.performItemClick(comments, 0, 0);
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).getCount());
    }
}
