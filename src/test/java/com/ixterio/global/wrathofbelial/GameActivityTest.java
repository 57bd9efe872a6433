/*
 * Robolectric tests for the game's host activity. Each test launches the activity, drives it
 * through lifecycle calls, input, links, device queries, the hack alert and tracker calls, and
 * checks the result through what is logged under each tag (read with Host.log) and through
 * Robolectric's shadows.
 */
package com.ixterio.global.wrathofbelial;

import static com.ixterio.global.wrathofbelial.Host.await;
import static com.ixterio.global.wrathofbelial.Host.launch;
import static com.ixterio.global.wrathofbelial.Host.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void launchHandsTheLifecycleAndEventsToThePlayer() {
        // Runs the same checks for both activity classes. ShadowLog is cleared each round, so the
        // log checks cover only that round's activity.
        for (Class<? extends UnityPlayerNativeActivity> type : Arrays.asList(UnityPlayerNativeActivity.class, UnityPlayerActivity.class)) {
            ShadowLog.clear();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the activity through create, start and resume, so by now the player's
            // view is the content view and a wake lock is held.
            ActivityController<? extends UnityPlayerNativeActivity> controller = Robolectric.buildActivity(type, launcher).setup();
            UnityPlayerNativeActivity activity = controller.get();
            assertSame(activity.mUnityPlayer.getView(), shadowOf(activity).getContentView());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            activity.onWindowFocusChanged(true);
            activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
            // The five input calls from here on are expected to produce exactly five injectEvent
            // log lines, as asserted at the end.
            activity.dispatchKeyEvent(new KeyEvent(0, "x", 0, 0));
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
            activity.onTouchEvent(touch);
            activity.onGenericMotionEvent(touch);
            controller.pause();
            // Pausing must release the wake lock taken at resume.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

            // A dialog is showing after launch. Canceling it and running the main looper must
            // finish the activity.
            Dialog playServices = ShadowDialog.getLatestDialog();
            assertTrue(playServices.isShowing());
            playServices.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            controller.stop().destroy();

            String unity = log("Unity");
            for (String call : new String[] {"init", "resume", "windowFocusChanged true", "configurationChanged", "pause", "quit"}) {
                assertTrue(call, unity.contains(call));
            }
            // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
            // counts every occurrence, even one at the very end of the log.
            assertEquals(5, unity.split("injectEvent", -1).length - 1);
        }
    }

    @Test
    public void wobLinksGoToUnityInsteadOfStarting() {
        UnityPlayerNativeActivity activity = launch();
        // A wob: link passed to startActivity must reach Unity as OnCustomURL and start nothing.
        // The https intent is started unchanged, and it is the only one.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("wob://shop/5")));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        activity.startActivity(web);
        assertTrue(log("Unity").contains("UnitySendMessage AdFrescaHandler.OnCustomURL(wob://shop/5)"));
        assertSame(web, shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceInfoForTheGame() {
        UnityPlayerNativeActivity activity = launch();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // The values set on the telephony shadow must come back from GetUsimInfo and be passed to
        // the tracker's setDeviceId.
        shadowOf(telephony).setSimOperator("45005");
        shadowOf(telephony).setDeviceId("358240051111110");
        assertEquals("45005", activity.GetUsimInfo());
        assertTrue(log("MAT").contains("setDeviceId 358240051111110"));

        // Changes the JVM default locale for the rest of the run.
        Locale.setDefault(Locale.KOREA);
        assertEquals("KR", activity.GetLocaleInfo());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // IsExistPackage must be true only for a package installed on the shadow package manager.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(activity.IsExistPackage("com.example.other"));
        assertFalse(activity.IsExistPackage("com.example.missing"));

        assertEquals("com.ixterio.global.wrathofbelial", activity.GetBundleIdentifier());
        assertEquals("1.0", activity.GetBundleVersion());
        activity.PrintLog("from script");
        assertTrue(log("Unity").contains("from script"));
    }

    @Test
    public void rootCheckAndHackAlert() {
        UnityPlayerNativeActivity activity = launch();
        // The expected root result comes from this machine's PATH: true when any PATH directory
        // holds an executable su.
        boolean suOnPath = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).anyMatch(dir -> new File(dir, "su").canExecute());
        assertEquals(suOnPath, activity.IsRoot());

        activity.OnHackDetected(3, "speed");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("This illegal program has been detected.", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void matTracksTheSessionAndTheGamesActions() throws Exception {
        UnityPlayerNativeActivity activity = launch();
        // Tracker setup finishes asynchronously, so the test waits for setAndroidId in the log
        // before reading it.
        await(() -> log("MAT").contains("setAndroidId"));
        String mat = log("MAT");
        assertTrue(mat.contains("init YOUR_MAT_ADVERTISER_ID YOUR_MAT_CONVERSION_KEY"));
        assertTrue(mat.contains("setReferralSources") && mat.contains("measureSession"));

        activity.MATLogin("u1", "hero", "fb1", "1");
        activity.MATEventAttribute("u1", "fb1", "level", "12");
        // The non-numeric level must add no second level_achieved line, hence the count of one.
        activity.MATEventAttribute("u1", "fb1", "level", "twelve");
        activity.MATCompleteTutorial("u2", "");
        mat = log("MAT");
        assertTrue(mat.contains("measureAction login user=u1 name=hero fb=fb1 level=0 existing=true"));
        assertTrue(mat.contains("measureAction level_achieved user=u1 name=hero fb=fb1 level=12"));
        assertEquals(1, mat.split("level_achieved", -1).length - 1);
        assertTrue(mat.contains("measureAction tutorial_complete user=u2"));
    }

    @Test
    public void partyTrackStartsAndTakesEvents() {
        UnityPlayerNativeActivity activity = launch();
        activity.SetEvent_PartyTrack("7");
        activity.SetOptionalParam_PartyTrack("server", "asia");
        // The whole PartyTrack log is compared, so start, event and the optional parameter must be
        // logged in this order and nothing else.
        assertEquals("start 0 YOUR_PARTYTRACK_APP_KEY\nevent 7\noptional server=asia\n", log("PartyTrack"));
    }
}
