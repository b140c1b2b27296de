/*
 * Checks Carnival's install detection and launch under Robolectric. Without the package,
 * tryToLaunch opens the store listing in a new task. Once the package with a launcher activity is
 * registered, it starts that activity instead.
 */
package com.samsung.carnival.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CarnivalTest {

    @Test
    public void notInstalledOpensTheStore() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is installed on a fresh Robolectric device, so this is the not-installed case.
        assertFalse(Carnival.isInstalled(app));

        Carnival.tryToLaunch(app);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.samsung.carnival", intent.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as the application.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void installedLaunchesTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        installCarnival(app);
        assertTrue(Carnival.isInstalled(app));

        Carnival.tryToLaunch(app);

        Intent intent = shadowOf(app).getNextStartedActivity();
        // Only the package and the launcher category are checked, which identifies the launch
        // intent built for an installed Carnival.
        assertEquals("com.samsung.carnival", intent.getComponent().getPackageName());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Installs a Carnival app with a launcher activity on the Robolectric device. */
    static void installCarnival(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = Carnival.packageName();
        // The package is registered first, then a launcher activity with a MAIN/LAUNCHER filter
        // that tryToLaunch can resolve.
        pm.installPackage(info);
        ComponentName main = new ComponentName(Carnival.packageName(), "com.samsung.carnival.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
