/*
 * Checks the floating running window and the usage reminder through Robolectric shadows. The first
 * test opens the run screen, taps its small-window button, builds RunningService from the intent
 * that tap started, then finds the service's view as the last one added to the shadowed
 * WindowManager. Tapping the layout hides it, the switch broadcast shows it again, and destroying
 * the service removes the view. The second test sends the notify broadcast and reads the title of
 * the posted notification. Broadcasts reach their receivers only once the main looper is idled.
 */
package com.zalvavex.phone.run.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.RunFixture;
import com.zalvavex.phone.run.activity.RunningActivity;
import com.zalvavex.phone.run.receiver.NotifyUserReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The small running window and the usage reminder, as their broadcasts reach them. */
@RunWith(RobolectricTestRunner.class)
public class RunningServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theRunsSmallWindowButtonShowsTheWindowATapHidesAndTheSwitchBroadcastShowsItAgainUntilTheRunEnds() {
        RunFixture.reset();
        ActivityController<RunningActivity> run = Robolectric.buildActivity(RunningActivity.class).setup();
        run.get().findViewById(R.id.button_small_window).performClick();
        // Robolectric only records startService calls, so the intent is taken from the shadow and
        // the service is built from it by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RunningService.class.getName(), started.getComponent().getClassName());
        ServiceController<RunningService> service = Robolectric.buildService(RunningService.class, started).create();
        // Ending the run screen here is what stops the service, which is checked further down.
        run.pause().stop().destroy();
        RunFixture.release();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        View window = windows.get(windows.size() - 1); // the service's, over the run screen's
        View layout = window.findViewById(R.id.layout_running_service);
        layout.performClick();
        assertEquals(View.GONE, layout.getVisibility());
        // The action string must match the one the service's receiver listens for; idling the main
        // looper lets the queued broadcast run.
        app.sendBroadcast(new Intent("com.hk.phone.run.switch.running.win.state"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // the run screen's end stopped the service, which takes its window away
        assertEquals(RunningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must remove the view it added to the WindowManager.
        service.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(window));
    }

    @Test
    public void theNotifyBroadcastShowsTheReminder() {
        // The reminder is posted from the broadcast, so the main looper is idled before the
        // notification list is read; the check takes the first notification.
        app.sendBroadcast(new Intent(NotifyUserReceiver.NOTIFY));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notify_use_title),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
    }
}
