/*
 * Starts the app as the launcher does and checks MainActivity's start sequence, its tabs, and how
 * it reacts to the network, the back key, Bluetooth devices, updates and permission answers.
 * coldStart adds Bluetooth LE and the bound BluetoothTreadmillService to the Robolectric
 * application. It then builds MainActivity from the launch intent, plays the welcome screen
 * started for request 1000 and hands its result back. Tests needing a user call loggedIn first,
 * which leaves a fresh account only in the preferences. The started controller is shared with the
 * @After method, which tears the activity down and joins GVariable.mTaskThread.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.PWD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.ble.BluetoothTreadmillService;
import com.zalvavex.phone.run.ble.ScaleStandIn;
import com.zalvavex.phone.run.ble.TreadmillStandIn;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.SearchDeviceDialog;
import com.zalvavex.phone.run.dialog.UpdateDialog;
import com.zalvavex.phone.run.fragment.MenuDongTaiFragment;
import com.zalvavex.phone.run.fragment.MenuGoFragment;
import com.zalvavex.phone.run.fragment.MenuKnowledgeFragment;
import com.zalvavex.phone.run.fragment.MenuMineFragment;
import com.zalvavex.phone.run.fragment.WeightDriverFragment;
import com.zalvavex.phone.run.net.Urls;
import com.zalvavex.phone.run.service.DownloadService;
import com.zalvavex.phone.run.view.TouchViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start: the application, then MainActivity as the launcher starts it, against the
 * replacement server and the treadmill stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MainActivityTest {

    /**
     * The controller of the activity built by coldStart. leave() tears it down; a test that tears
     * it down itself sets this to null so leave() skips it.
     */
    private ActivityController<MainActivity> started;

    /** The user leaves the app: MainActivity is destroyed and its task thread ends. */
    @After
    public void leave() throws InterruptedException {
        // Null when the test never reached coldStart or has already left.
        if (started != null) {
            started.pause().stop().destroy();
            // Waits for the task thread to end once the activity is destroyed. If that thread
            // never ends, the test hangs here instead of running on into the next test.
            GVariable.mTaskThread.join();
        }
    }

    /** A cold start of the app; the welcome screen it opens closes after its time. */
    private MainActivity coldStart() {
        // the host's part: a phone with Bluetooth LE, which binds the app's treadmill service
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Any bindService call for BluetoothTreadmillService receives the binder from a service
        // instance that Robolectric created, so the activity talks to that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothTreadmillService.class),
                Robolectric.setupService(BluetoothTreadmillService.class).onBind(null));
        // The launch intent is resolved from the manifest, so this fails if MainActivity stops
        // being the launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        started = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity main = started.get();
        Wait.idle();
        // On creation, MainActivity starts WelcomeActivity for request code 1000.
        Intent welcome = startedFor(main, 1000, WelcomeActivity.class);
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Advances the main looper by two seconds of virtual time, letting the welcome screen's
        // delayed finish run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        // Robolectric does not pass results between activities, so the welcome's RESULT_CANCELED
        // is delivered to MainActivity by hand before it continues its start.
        shadowOf(main).receiveResult(welcome, Activity.RESULT_CANCELED, null);
        Wait.idle();
        return main;
    }

    /** The screen an activity started for the given request code. */
    private static Intent startedFor(Activity activity, int requestCode, Class<?> screen) {
        // Each call takes the next queued start-for-result, so calls must come in the order the
        // activity made its starts. An empty queue fails on the null next.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    /** A new account that logged in on an earlier run: its session is in the preferences only. */
    private static JSONObject loggedIn() {
        String phone = Accounts.newPhone();
        Accounts.result("method", "register", "mobile", phone, "password", PWD);
        JSONObject user = Accounts.result("method", "login", "username", phone, "password", PWD);
        // The login reply goes to user_info and the phone to sessionID, and the in-memory session
        // is then cleared.
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "user_info", user.toString());
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "sessionID", phone);
        UserSession.setSession(null);
        return user;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsTheWelcomeThenTheLoginThenEachTab() {
        // With no session, MainActivity asks for login with request 2000 after the welcome.
        UserSession.setSession(null);
        MainActivity main = coldStart();
        Intent login = startedFor(main, 2000, LoginActivity.class);
        String phone = Accounts.newPhone();
        // The account exists only on the server; the login itself goes through the screen.
        Accounts.result("method", "register", "mobile", phone, "password", PWD);
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Accounts.type(loginScreen, R.id.login_telephone, phone);
        Accounts.type(loginScreen, R.id.login_password, PWD);
        Accounts.click(loginScreen, R.id.login_btn);
        Wait.idle();
        assertTrue(loginScreen.isFinishing());
        // Hands the login screen's own result code and intent to MainActivity, as the system would
        // when the login screen returns.
        shadowOf(main).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        Wait.idle();

        assertFalse(main.isFinishing());
        TouchViewPager pager = (TouchViewPager) main.findViewById(R.id.main_container);
        // After login the pager opens at index 2, the page of go_menu_btn in the tab order below.
        assertEquals(2, pager.getCurrentItem());
        int[] tabs = {R.id.discovery_menu_btn, R.id.knowledge_menu_btn, R.id.go_menu_btn, R.id.message_menu_btn, R.id.mine_menu_btn};
        Class<?>[] pages = {WeightDriverFragment.class, MenuKnowledgeFragment.class, MenuGoFragment.class,
                MenuDongTaiFragment.class, MenuMineFragment.class};
        // Tab button i must select pager page i. The fragment at index i of the fragment manager
        // must have pages[i] as its class and a shown view, so the tab order, the pager order and
        // the fragment order must all match.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Wait.idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment page = main.getSupportFragmentManager().getFragments().get(i);
            assertEquals(pages[i], page.getClass());
            assertTrue(page.getView().isShown());
        }
    }

    @Test
    public void wechatSignInFromTheLoginScreenOpensTheTabs() {
        UserSession.setSession(null);
        String uid = "wx" + Accounts.newPhone();
        // The account given to Wechat.setAccount is what the WeChat sign-in receives: uid,
        // nickname Wei and gender m. The finally block clears it so no later test sees it.
        Wechat.setAccount(new PlatformDb(uid, "Wei", "m", ""));
        try {
            MainActivity main = coldStart();
            Intent login = startedFor(main, 2000, LoginActivity.class);
            LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            Accounts.click(loginScreen, R.id.layout_login_weixin);
            Wait.idle();
            assertTrue(loginScreen.isFinishing());
            shadowOf(main).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
            Wait.idle();
            assertEquals(uid, UserSession.sessionID);
            // The account's gender m reaches the session as the asserted string.
            assertEquals("男", UserSession.getSession().getGender());
            // The server must now list WeChat as bound to the account created by this sign-in.
            assertTrue(Accounts.result("method", "listBindingAccount", "msgToken", UserSession.getSession().getHkToken()).optBoolean("isBindWeixin"));
            main.findViewById(R.id.mine_menu_btn).performClick();
            Wait.idle();
            assertEquals("Wei", text(main, R.id.nickname));
        } finally {
            Wechat.setAccount(null);
        }
    }

    @Test
    public void mineTabShowsTheFiguresFromTheServerAndOpensEachScreen() {
        String token = loggedIn().optString("msgToken");
        // Stores one record of 95 time, 2500 distance and 180 calorie. The tab must show 01:35 (95
        // s is 1 min 35 s), 2.50 (2500 / 1000 with two decimals) and 180.
        Accounts.result("method", "record", "msgToken", token, "time", "95", "distance", "2500", "calorie", "180");
        Accounts.result("method", "editUserInfo", "msgToken", token, "nickName", "Runner", "gender", "男");
        MainActivity main = coldStart();
        main.findViewById(R.id.mine_menu_btn).performClick();
        Wait.idle();
        assertEquals("01:35", text(main, R.id.total_time_lab));
        assertEquals("2.50", text(main, R.id.total_distance_lab));
        assertEquals("180", text(main, R.id.total_calorie_lab));
        assertEquals("Runner", text(main, R.id.nickname));

        // rows[i] must start screens[i], so the two arrays have to stay in the same order and
        // length.
        int[] rows = {R.id.setting_btn, R.id.sign_in_btn, R.id.message_btn, R.id.my_discovery_layout,
                R.id.power_value_layout, R.id.friends_rank_layout, R.id.history_data_layout,
                R.id.health_report_layout, R.id.my_device_layout, R.id.runner_level_lab, R.id.my_concern_layout,
                R.id.my_fans_layout, R.id.hk_market_layout, R.id.edit_btn};
        Class<?>[] screens = {SettingActivityNew.class, CalendarActivity.class, MyMessageNotificationActivity.class,
                MyDiscoveryActivity.class, WebViewActivity.class, RankActivity.class, MotionStatisticsActivity.class,
                HealthyReportActivity.class, MyDeviceActivity.class, MyLevelActivity.class,
                DiscoveryConcernActivity.class, DiscoveryFansListActivity.class, WebViewActivity.class,
                EditPersonalInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // resolveActivity returns null for a screen missing from the manifest, and the simple
            // name then labels the failure.
            assertNotNull(screens[i].getSimpleName(), main.getPackageManager().resolveActivity(opened, 0));
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
            Wait.idle();
            // Each screen, built with the intent it was given, must stay open after its first
            // load.
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void knowledgeTabLoadsItsTwoPages() {
        loggedIn();
        MainActivity main = coldStart();
        main.findViewById(R.id.knowledge_menu_btn).performClick();
        Wait.idle();
        WebView courses = (WebView) main.findViewById(R.id.wv_kecheng);
        WebView encyclopedia = (WebView) main.findViewById(R.id.wv_baike);
        // Both knowledge WebViews load their pages as soon as the tab is shown, not only when
        // their inner page is selected.
        assertEquals("http://www.fitness-vendor.example/jxsp/index.jhtml", shadowOf(courses).getLastLoadedUrl());
        assertEquals("http://www.fitness-vendor.example/bk/index.jhtml", shadowOf(encyclopedia).getLastLoadedUrl());
        // The second radio button moves the inner pager to page 1, where the encyclopedia view is
        // shown.
        main.findViewById(R.id.rb_mode_damping).performClick();
        assertEquals(1, ((TouchViewPager) main.findViewById(R.id.mode_viewpage)).getCurrentItem());
        assertTrue(encyclopedia.isShown());

        // the tab's view made again, as when it comes back from the back stack
        Fragment knowledge = main.getSupportFragmentManager().getFragments().get(1);
        // commitNow applies each transaction at once, so the view is destroyed and recreated
        // before the check. The new inner pager must again hold both pages.
        main.getSupportFragmentManager().beginTransaction().detach(knowledge).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(knowledge).commitNow();
        assertEquals(2, ((TouchViewPager) knowledge.getView().findViewById(R.id.mode_viewpage)).getAdapter().getCount());
    }

    @Test
    public void mineTabShowsMyPostsOnTheFirstFeedOnlyAndOutlivesALateNetworkError() throws InterruptedException {
        loggedIn();
        MainActivity main = coldStart();
        MenuMineFragment mine = (MenuMineFragment) main.getSupportFragmentManager().getFragments().get(4);
        // currentFBPosition picks the feed: the my_discovery row is hidden for position 1 and
        // shown for position 0.
        GVariable.currentFBPosition = 1;
        mine.update_my_discovery_layout();
        assertEquals(View.GONE, main.findViewById(R.id.my_discovery_layout).getVisibility());
        GVariable.currentFBPosition = 0;
        mine.update_my_discovery_layout();
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_discovery_layout).getVisibility());

        // Points the server at a closed local port so the refresh fails. finally restores the
        // previous address so later requests reach the usual server.
        String address = Urls.address;
        try {
            Urls.address = "http://127.0.0.1:1/";
            mine.OnRefresh();
        } finally {
            Urls.address = address;
        }
        leave(); // the user leaves the app before the refresh fails
        // Cleared so the @After method does not tear the activity down a second time.
        started = null;
        // Lets the failed refresh complete after the activity is gone; the test passes as long as
        // nothing throws.
        Wait.idle();
    }

    @Test
    public void networkNoticeShowsWhileTheNetworkIsDown() {
        loggedIn();
        MainActivity main = coldStart();
        View notice = main.findViewById(R.id.network_notice_lab);
        assertFalse(notice.isShown());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks both Wi-Fi and mobile as disconnected before the connectivity broadcast;
        // MainActivity must receive it and show the notice.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.idle();
        assertTrue(notice.isShown());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        loggedIn();
        MainActivity main = coldStart();
        // The first back press only shows the closeapp toast. The second finishes the activity and
        // kills the process, as ShadowProcess records.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.closeapp), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theWeighInTabReadsTheScaleAgainWhenTheAppComesBack() {
        // scale.scanning() tells whether a scan is running. The weigh tab must start one when
        // opened, stop it while the activity is paused and start it again on resume.
        ScaleStandIn scale = new ScaleStandIn("0C:AE:7D:10:20:31");
        loggedIn();
        MainActivity main = coldStart();
        // Sets the Bluetooth status flag before the weigh tab is opened.
        GVariable.bluetooth_status = true;
        main.findViewById(R.id.discovery_menu_btn).performClick();
        Wait.until(scale::scanning);
        started.pause();
        Wait.idle();
        assertFalse(scale.scanning());
        started.resume();
        Wait.until(scale::scanning);
    }

    @Test
    public void aSavedTreadmillIsConnectedAtStart() {
        String mac = "C8:FD:19:00:00:01";
        TreadmillStandIn treadmill = new TreadmillStandIn(mac);
        // The saved key is "treadmill" plus the id from the login reply, the same per-user key
        // that the device web page test writes.
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "treadmill" + loggedIn().optString("id"), mac);
        coldStart();
        Wait.until(treadmill::connected);
        // A connection alone is not enough: the app must also flag the link as up and report speed
        // data received.
        Wait.until(() -> GVariable.isConnected && GVariable.isReceiveSpeed);
    }

    @Test
    public void anOlderBuildIsOfferedTheUpdateAndStartsItsDownload() {
        Application app = RuntimeEnvironment.getApplication();
        // Version code 0 makes the installed build older than the one the server offers, so the
        // update dialog appears at start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        loggedIn();
        MainActivity main = coldStart();
        Dialog offer = null;
        // Keeps the last UpdateDialog still showing among all the dialogs shown. If there is none,
        // offer stays null and the next line fails.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            offer = shown instanceof UpdateDialog && shown.isShowing() ? shown : offer;
        }
        assertEquals("Current release", ((TextView) offer.findViewById(R.id.content_lab)).getText().toString());
        offer.findViewById(R.id.btn_ok).performClick();
        Intent download = shadowOf(main).getNextStartedService();
        // Skips other services MainActivity started until DownloadService. If none is queued,
        // getNextStartedService returns null and the loop fails; the download url must start with
        // Urls.host.
        while (!download.getComponent().getClassName().equals(DownloadService.class.getName())) {
            download = shadowOf(main).getNextStartedService();
        }
        assertTrue(download.getStringExtra("url").startsWith(Urls.host));
    }

    @Test
    public void thePermissionPromptClosesTheAppOnlyWhenTheUserRefuses() {
        loggedIn();
        MainActivity main = coldStart();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        int[] answers = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            // as Android answers from 13 on: storage "denied" without asking, the rest as the user chose
            boolean storage = asked.requestedPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            answers[i] = storage && Build.VERSION.SDK_INT >= 33 ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // That mixed answer keeps the app open. Denying every permission then raises the
        // open_permission toast and finishes MainActivity.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        assertFalse(main.isFinishing());

        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        assertEquals(main.getString(R.string.open_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void mineTabBindsATreadmillOnceThePermissionsAreGranted() {
        loggedIn();
        // Bluetooth is on and the runtime permissions are granted beforehand, so tapping the
        // bound-device row leads straight to a showing SearchDeviceDialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = coldStart();
        main.findViewById(R.id.mine_menu_btn).performClick();
        main.findViewById(R.id.bound_device).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SearchDeviceDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
