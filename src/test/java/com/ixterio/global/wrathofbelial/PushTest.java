/*
 * Tests push handling. The registration id is kept in the PushToken preferences together with the
 * app version. Incoming RECEIVE broadcasts become notifications. Push links reach Unity through
 * the proxy activity whether or not the game is running. The install referrer reaches all three
 * trackers.
 */
package com.ixterio.global.wrathofbelial;

import static com.ixterio.global.wrathofbelial.Host.await;
import static com.ixterio.global.wrathofbelial.Host.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.adfresca.sdk.AdFresca;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers with a tag and returns the stored id, after checking that it was sent to the hub
     * with that tag and handed to AdFresca. The log is cleared first, so the checks see only this
     * registration.
     */
    private static String register(UnityPlayerNativeActivity activity, String tag) throws Exception {
        ShadowLog.clear();
        activity.SendRegisterPush("hub1", "Endpoint=sb://hub1/", tag);
        await(() -> log("NotificationHub").contains("register"));
        String id = activity.getSharedPreferences("PushToken", 0).getString("registration_id", "");
        assertTrue(log("NotificationHub").contains("register hub1 " + id + " [" + tag + "]"));
        assertTrue(log("AdFresca").contains("handlePushRegistration " + id));
        return id;
    }

    @Test
    public void registerStoresTheIdAndReusesItWhileTheVersionStands() throws Exception {
        UnityPlayerNativeActivity activity = Host.launch();
        String id = register(activity, "tagA");
        SharedPreferences prefs = activity.getSharedPreferences("PushToken", 0);
        assertEquals(1, prefs.getInt("appVersion", 0));
        // While the stored appVersion matches, registering again reuses the id even with a new
        // tag. Resetting the version to 0 forces a new id, and version 1 is written back.
        assertEquals(id, register(activity, "tagB"));
        prefs.edit().putInt("appVersion", 0).commit();
        assertNotEquals(id, register(activity, "tagB"));
        assertEquals(1, prefs.getInt("appVersion", 0));
    }

    @Test
    public void pushesReachTheRegisteredHandler() throws Exception {
        UnityPlayerNativeActivity activity = Host.launch();
        activity.SendRegisterPush("hub1", "Endpoint=sb://hub1/", "tagA");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // A plain push with a title and message must give a notification under GlobalPushHandler's
        // id that opens the game, plus a toast with the message. The wait is on the toast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Event").putExtra("message", "Double gold"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        Notification plain = shadowOf(notifications).getNotification(GlobalPushHandler.NOTIFICATION_ID);
        assertEquals("Event", shadowOf(plain).getContentTitle().toString());
        assertEquals("Double gold", shadowOf(plain).getContentText().toString());
        assertEquals(R.drawable.ic_stat_notify_msg, plain.icon);
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Double gold", ShadowToast.getTextOfLatestToast());

        // A push carrying AdFresca's message key is shown under AdFresca's id instead, titled
        // "Game" and with all defaults.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(AdFresca.PUSH_MESSAGE, "Sale today"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification fresca = shadowOf(notifications).getNotification(AdFresca.NOTIFICATION_ID);
        assertEquals("Game", shadowOf(fresca).getContentTitle().toString());
        assertEquals("Sale today", shadowOf(fresca).getContentText().toString());
        assertEquals(Notification.DEFAULT_ALL, fresca.defaults);

        notifications.cancelAll();
        // A push with no extras must give no notification. cancelAll first makes the zero count a
        // real check.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushLinkProxyHandsTheUrlOnAndFinishes() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("wob://gift/3"));
        // While the game is running, the proxy sends the link to Unity itself and starts nothing.
        ActivityController<UnityPlayerNativeActivity> game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        AdFrescaPushProxyActivity proxy = Robolectric.buildActivity(AdFrescaPushProxyActivity.class, view).setup().get();
        assertTrue(proxy.isFinishing());
        assertNull(shadowOf(proxy).getNextStartedActivity());
        assertTrue(log("Unity").contains("UnitySendMessage AdFrescaHandler.OnCustomURL(wob://gift/3)"));

        // Once the game is destroyed, the proxy instead starts the game with the link in
        // fresca_uri and with the clear-top and single-top flags. The game then sends the link on
        // when it is created with that intent.
        game.pause().stop().destroy();
        ShadowLog.clear();
        proxy = Robolectric.buildActivity(AdFrescaPushProxyActivity.class, view).setup().get();
        assertTrue(proxy.isFinishing());
        assertFalse(log("Unity").contains("OnCustomURL"));
        Intent started = shadowOf(proxy).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("wob://gift/3", started.getStringExtra("fresca_uri"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        Robolectric.buildActivity(UnityPlayerNativeActivity.class, started).setup();
        assertTrue(log("Unity").contains("UnitySendMessage AdFrescaHandler.OnCustomURL(wob://gift/3)"));
    }

    @Test
    public void installReferrerReachesEveryTracker() {
        // One referrer broadcast must reach every tracker.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        shadowOf(Looper.getMainLooper()).idle();
        for (String tag : new String[] {"PartyTrack", "MAT", "AdFresca"}) {
            assertTrue(tag, log(tag).contains("referrer utm_source=ad"));
        }
    }
}
