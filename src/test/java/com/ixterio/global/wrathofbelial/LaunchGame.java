/*
 * Starts the game the way a launcher does. It resolves the package's MAIN/LAUNCHER activity
 * through the package manager, builds that class with the launcher intent, and sends everything
 * logged to stdout. The test then waits until the tracker logs an AndroidId line. The await result
 * is not asserted, so the test also ends quietly when the wait runs out.
 */
package com.ixterio.global.wrathofbelial;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start (mvn -q test -Dtest=LaunchGame): the launcher intent, as Android handles it, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo game = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(game.activityInfo.packageName, game.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(game.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Launched " + activity.getLocalClassName());
        Host.await(() -> Host.log("MAT").contains("AndroidId"));
    }
}
