/*
 * Adds the date-run fragment to an activity and checks that its web view loaded the bundled page.
 * It then calls each named handler through the JavaScript bridge object the fragment registered.
 * Each call must come back as a _handleResponse script carrying the same callback id. Each handler
 * name is also looked up in the page source, so the test drives only names the page itself uses.
 * Finally, the back button must push a message to the page.
 */
package com.zalvavex.phone.run.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

/** The date-run page: its asset calls the fragment's handlers, and each answers the page. */
@RunWith(RobolectricTestRunner.class)
public class MenuDateRunFragmentTest {

    @Test
    public void theHandlersAnswerThePage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MenuDateRunFragment()).commitNow();
        WebView web = (WebView) activity.findViewById(R.id.wv_date_run);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/yuepao/hook_mainPage.html", shadow.getLastLoadedUrl());

        InputStream in = activity.getAssets().open("yuepao/hook_mainPage.html");
        // The \A delimiter makes next() return the whole stream as one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        Object bridge = shadow.getJavascriptInterface("WebViewJavascriptBridgeAndroid");
        Method send = bridge.getClass().getMethod("send", String.class, String.class, String.class);
        // Lets reflection invoke send even when the bridge's class is not public.
        send.setAccessible(true);
        String[] handlers = {"HK_runSport_detailRunning_addRunnInfo", "HK_runSport_detailRunning_userId",
                "HK_runSport_addRunning_User_SetSuccess", "HK_runSport_addRunning_addRunnInfo",
                "HK_runSport_listRunning_User_magToken", "DiviceHeight"};
        for (String name : handlers) {
            assertTrue(name, page.contains("'" + name + "'"));
            // Arguments are the handler name, empty data and a callback id built from the name, so
            // each response can be matched to its call.
            send.invoke(bridge, name, "", "js_cb_" + name);
            Wait.idle();
            assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith(
                    "javascript:window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handleResponse(\"js_cb_" + name + "\""));
        }

        activity.findViewById(R.id.button_back).performClick();
        // Back must send SetSuccess to the page with 300 as its data.
        assertTrue(shadow.getLastLoadedUrl().contains("_handleMessageFromNative(\"HK_runSport_addRunning_User_SetSuccess\",\"300\""));
        assertTrue(page.contains("'HK_runSport_addRunning_User_SetSuccess'"));
    }
}
