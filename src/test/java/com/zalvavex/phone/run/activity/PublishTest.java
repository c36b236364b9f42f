/*
 * Publishes a post from the feed tab. MenuDiscoveryFragment's web page calls addDiscover on its
 * "mobile" JavaScript interface, which starts DiscoveryPublishActivity for a result. That screen
 * takes text and a picked picture and uploads them. The post is then read back from the server's
 * list of the user's own posts.
 */
package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.fragment.MenuDiscoveryFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    @Test
    public void aPostIsPublishedFromTheFeedPage() {
        JSONObject me = Feed.me();
        // The fragment needs a host activity, and commitNow attaches it at once so that its view
        // exists on the next line.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MenuDiscoveryFragment feed = new MenuDiscoveryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        WebView page = (WebView) feed.getView().findViewById(R.id.wv_discover);
        ((MenuDiscoveryFragment.JSHook) shadowOf(page).getJavascriptInterface("mobile")).addDiscover();
        // Running the queued main-thread work lets addDiscover start the publish screen before
        // that intent is read.
        ShadowLooper.idleMainLooper();
        Intent publishing = shadowOf(host).getNextStartedActivityForResult().intent;

        DiscoveryPublishActivity screen = Feed.open(DiscoveryPublishActivity.class, publishing);
        Feed.type(screen, R.id.publish_text, "my first post");
        screen.findViewById(R.id.publish_image).performClick();
        Intent picking = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picking.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The picked content URI is backed by Feed.PNG's bytes, so the screen can read an image
        // from it when the picker's result arrives.
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(Feed.PNG));
        shadowOf(screen).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(picture));
        screen.findViewById(R.id.publish_btn).performClick();
        Wait.idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The new post is expected at index 0 of listArticle, with the typed text and exactly one
        // picture.
        JSONObject post = Feed.call(me, "method", "my", "page", "1").optJSONArray("appUserInfoResults")
                .optJSONObject(0).optJSONArray("listArticle").optJSONObject(0);
        assertEquals("my first post", post.optString("txt"));
        assertEquals(1, post.optJSONArray("contentPictures").length());
    }
}
