/*
 * Drives the help, feedback, crash-report, system-message, device and web-page screens under
 * Robolectric and checks what each one shows, sends and starts. Each test builds its activity with
 * Robolectric.buildActivity(...).setup(), acts on it through Accounts.click and Accounts.type, and
 * lets background work finish with Wait.idle or Wait.until. It then reads views, toasts and
 * started intents through shadows. Tests that need a UserSession and its token call
 * Accounts.loggedIn first, and server state is seeded or read back directly with Accounts.result.
 * The row helper reads list rows as maps, which is the item shape these list adapters hand out.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.click;
import static com.zalvavex.phone.run.activity.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.ContentDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {

    @Test
    public void aCrashOpensTheBugReportWhichIsSent() {
        Accounts.loggedIn();
        // Calls the default uncaught-exception handler directly, as the runtime would on a crash.
        // The assertions below require that handler to start BugReportActivity rather than end the
        // test process.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), crash.getComponent().getClassName());
        // The report is read from the application's shadow, not from an activity, so its intent
        // must carry FLAG_ACTIVITY_NEW_TASK to get a task of its own.
        assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        BugReportActivity screen = Robolectric.buildActivity(BugReportActivity.class, crash).setup().get();
        // The text must hold the exception line followed at once by its first frame, which is this
        // test method. So the shown trace starts at the top rather than being cut.
        assertTrue(((TextView) screen.findViewById(R.id.text_bug)).getText().toString()
                .contains("java.lang.IllegalStateException: boom\n\tat " + getClass().getName() + ".aCrashOpensTheBugReportWhichIsSent("));
        click(screen, R.id.btn_submit);
        Wait.idle();
        assertEquals(screen.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void feedbackIsSentListedAndAnswered() {
        Accounts.loggedIn();
        SuggestionsListNewActivity screen = Robolectric.buildActivity(SuggestionsListNewActivity.class).setup().get();
        Wait.idle();   // the first load, which replaces the list, comes back before the message is sent
        click(screen, R.id.send_btn);
        // An empty suggestion is refused with the prompt toast, and the send is only retried after
        // text is typed.
        assertEquals(screen.getString(R.string.please_enter_your_suggestion), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edit_problem, "The belt squeaks");
        click(screen, R.id.send_btn);
        Wait.idle();
        ListView list = screen.findViewById(R.id.listview);
        // The sent message is appended as the last row, and the edit box is emptied afterwards.
        assertEquals("The belt squeaks", row(list, list.getAdapter().getCount() - 1).get("content"));
        assertEquals("", ((TextView) screen.findViewById(R.id.edit_problem)).getText().toString());

        SuggestionsListNewActivity again = Robolectric.buildActivity(SuggestionsListNewActivity.class).setup().get();
        ListView rows = again.findViewById(R.id.listview);
        // A freshly built screen loads the list by itself. Wait.until polls until that load has
        // replaced the adapter's items with exactly the one message sent above.
        Wait.until(() -> rows.getAdapter().getCount() == 1 && "The belt squeaks".equals(row(rows, 0).get("content")));
        rows.performItemClick(null, 0, 0);
        // Tapping a message that has no reply only raises the not_reply_your_question_sorry toast.
        assertEquals(again.getString(R.string.not_reply_your_question_sorry), ShadowToast.getTextOfLatestToast());

        // Takes the message id from the server's own list for this token, so that a reply can be
        // posted against that message directly.
        String id = Accounts.result("method", "myguestbook", "msgToken", UserSession.getSession().getHkToken())
                .optJSONArray("listGuestBook").optJSONObject(0).optString("id");
        Accounts.result("method", "replyGuestbook", "id", id, "reply", "Oil the deck");
        ListView replied = Robolectric.buildActivity(SuggestionsListNewActivity.class).setup().get().findViewById(R.id.listview);
        // Once answered, the message shows as two rows: the question at 0 and the reply at 1. Row
        // 1's map carries from=true, and the question's map holds the reply text under the key
        // replay.
        Wait.until(() -> replied.getAdapter().getCount() == 2 && "Oil the deck".equals(row(replied, 1).get("content")));
        assertEquals(true, row(replied, 1).get("from"));
        assertEquals("Oil the deck", row(replied, 0).get("replay"));
        replied.performItemClick(null, 1, 1);
        // Tapping the reply row opens a ContentDialog instead of the toast seen for an unanswered
        // message.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ContentDialog);
    }

    @Test
    @Config(qualifiers = "zh")
    public void helpCenterShowsHelpAndLeadsToFeedback() {
        HelpCenterActivity screen = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        // The loaded page must be help_center_url as resolved under the zh qualifier set on this
        // test.
        assertEquals(screen.getString(R.string.help_center_url), shadowOf(page).getLastLoadedUrl());
        // The right button starts the feedback list and also finishes the help screen.
        click(screen, R.id.right_btn);
        assertEquals(SuggestionsListNewActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void systemMessagesAreListed() throws Exception {
        Accounts.loggedIn();
        // The expected list comes straight from the server for page 1, using the same token the
        // screen uses.
        JSONArray messages = Accounts.result("method", "listSysMsg", "page", "1", "msgToken",
                UserSession.getSession().getHkToken()).optJSONArray("messages");
        SystemActivity screen = Robolectric.buildActivity(SystemActivity.class).setup().get();
        Wait.idle();
        ListView list = screen.findViewById(R.id.listview);
        // The adapter count includes footer views, so they are subtracted before comparing with
        // the server's message count.
        assertEquals(messages.length(), list.getAdapter().getCount() - list.getFooterViewsCount());
        JSONObject first = messages.optJSONObject(0);
        // Each row's txt is the message title and content joined by a colon.
        assertEquals(first.optString("title") + ":" + first.optString("content"), row(list, 0).get("txt"));
        screen.onLoad();   // page 2 is empty: the next load asks for it again
        Wait.idle();
        // page is private, so it is read by reflection; it must still be 1 after the empty load.
        Field page = SystemActivity.class.getDeclaredField("page");
        page.setAccessible(true);
        assertEquals(1, page.getInt(screen));
    }

    @Test
    public void myDeviceShowsTheBoundTreadmill() {
        Accounts.loggedIn();
        Intent bound = new Intent().putExtra("address", "C8:FD:19:00:11:22");
        MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class, bound).setup().get();
        // The MAC from the address extra is shown after a prefix, and with an address present the
        // detail layout is visible.
        assertEquals("MAC\uff1aC8:FD:19:00:11:22", ((TextView) screen.findViewById(R.id.tv_mac)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_detail).getVisibility());
        // An empty address counts as no treadmill: the unbound notice is shown and the details are
        // hidden.
        MyDeviceActivity none = Robolectric.buildActivity(MyDeviceActivity.class, new Intent().putExtra("address", "")).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.unbind_treadmill).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.layout_detail).getVisibility());
    }

    @Test
    public void webPageOpensWithItsUrlAndTitle() {
        Intent intent = new Intent().putExtra("url", "http://www.treadmill-app.example/a.html").putExtra("title", "A page");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("A page", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // The url and title extras feed the title bar and the WebView unchanged.
        assertEquals("http://www.treadmill-app.example/a.html", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void deviceWebPageNeedsTheTreadmillBoundToThisUser() {
        Accounts.loggedIn();
        // With this title, the screen shows the unbound notice until the preference written below
        // holds a treadmill address.
        Intent intent = new Intent().putExtra("url", "http://www.treadmill-app.example/d.html").putExtra("title", "我的设备");
        WebViewActivity unbound = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, unbound.findViewById(R.id.unbind_treadmill).getVisibility());
        // The bound treadmill is stored per user under "treadmill" plus the user id. Only a screen
        // built after this write sees it, which is why a second activity is built.
        PreferenceUtil.setString(unbound, "treadmill" + UserSession.getSession().getUserId(), "C8:FD:19:00:11:22");
        WebViewActivity bound = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(View.GONE, bound.findViewById(R.id.unbind_treadmill).getVisibility());
        assertEquals("http://www.treadmill-app.example/d.html", shadowOf((WebView) bound.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void webPagesHandOnlyAFollowedLinkToAnotherApp() {
        Intent intent = new Intent().putExtra("url", "http://www.treadmill-app.example/a.html").putExtra("title", "A page");
        Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        Activity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        // The same checks run on both screens, so both WebViewClients must behave alike.
        for (Activity screen : new Activity[]{web, help}) {
            WebView page = screen.findViewById(R.id.webview);
            WebViewClient client = shadowOf(page).getWebViewClient();
            // Sub-resource requests such as data: and about:blank URLs must neither start another
            // activity nor finish the screen.
            client.shouldInterceptRequest(page, "data:image/png;base64,iVBORw0KGgo=");
            client.shouldInterceptRequest(page, "about:blank");
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
            // A followed tel: link is claimed by the client (true) and started as an intent whose
            // data is the link, after which the web screen finishes.
            assertTrue(client.shouldOverrideUrlLoading(page, "tel:4001234567"));
            assertEquals("tel:4001234567", shadowOf(screen).getNextStartedActivity().getDataString());
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * The cast is unchecked only in its generic types. An adapter item that is not a Map fails
     * here with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(ListView list, int position) {
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }
}
