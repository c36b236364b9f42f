/*
 * Drives DownloadService end to end against the server. Each test reads the download URL from the
 * server's start call, starts the service with it, and waits until the service's static isRunning
 * flag clears and no notification remains. The @Before hook must run first so the storage root
 * matches the paths GVariable holds. Whether an installer is launched depends on the signatures
 * Robolectric's package manager reports for the app and for the downloaded archive: with matching
 * ones the test expects a view intent for the APK, and without them no activity and no file. A
 * further test checks that the service asks the system to redeliver its start intent.
 */
package com.zalvavex.phone.run.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.zalvavex.phone.run.RunFixture;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.config.GVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The update's download, started as MainActivity starts it, from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Path where the service is expected to write the update; the tests check its length or its
     * absence after each download.
     */
    private static final String APK = GVariable.appPath + "rowingmachine.apk";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's storage as the app found it when it started (GVariable keeps its paths). */
    @Before
    public void sameStorage() {
        // Points the shadowed external storage at the parent of GVariable.rootPath, so the paths
        // GVariable builds from it fall inside the storage the service sees.
        ShadowEnvironment.setExternalStorageDirectory(new File(GVariable.rootPath).getParentFile().toPath());
    }

    /** Runs DownloadService on the update the server offers until it has handed the file on or dropped it. */
    private Intent download() {
        // The URL is the downloadUrl the server's start call reports under versionCheck, passed as
        // the "url" extra.
        Intent start = new Intent(app, DownloadService.class).putExtra("url", RunFixture.call("start").optJSONObject("versionCheck").optString("downloadUrl"));
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1; Robolectric
        // runs no service on its own, so this call is what begins the download.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Done means the static isRunning flag is down and the shadowed NotificationManager holds
        // no notification at all.
        Wait.until(() -> !DownloadService.isRunning && shadowOf(notices).size() == 0);
        // Null when the service started no activity, which is how a dropped download shows.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aDownloadSignedLikeTheAppGoesToTheInstaller() {
        Signature signer = new Signature("3082010a0282010100");
        // The installed app and the archive at APK are both given this one signature, so the two
        // report the same signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        PackageInfo release = new PackageInfo();
        release.packageName = app.getPackageName();
        release.signatures = new Signature[]{signer};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(APK, release);

        Intent install = download();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.zalvavex.phone.run.provider", install.getData().getAuthority());
        // NEW_TASK is needed to start an activity from a service context, and the read grant lets
        // the installer open the file through the content provider.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(APK).length() > 0);
    }

    @Test
    public void aDownloadTheSystemRestartsGetsItsUrlAgain() {
        Intent start = new Intent(app, DownloadService.class).putExtra("url", RunFixture.call("start").optJSONObject("versionCheck").optString("downloadUrl"));
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().get();
        // onStartCommand is called directly, not through the controller, so that its return value
        // can be checked.
        int restart = service.onStartCommand(start, 0, 1);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting for the download to end keeps it from running on into the next test.
        Wait.until(() -> !DownloadService.isRunning && shadowOf(notices).size() == 0);
        assertEquals(Service.START_REDELIVER_INTENT, restart);
    }

    @Test
    public void aDownloadNotSignedLikeTheAppIsDropped() {
        // No archive info is registered for APK here, so there is no signature to match the app's;
        // no installer may start and the file must be gone.
        assertNull(download());
        assertFalse(new File(APK).exists());
    }
}
