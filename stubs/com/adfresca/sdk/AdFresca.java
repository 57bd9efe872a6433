// Stand-in for the AdFresca SDK (ads and marketing): tells its pushes by the PUSH_MESSAGE extra, posts
// their notification, and logs (tag "AdFresca") what else it is handed.
package com.adfresca.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adfresca.sdk.iap.AFPurchase;
import com.adfresca.sdk.push.AFPushNotification;

public class AdFresca {
    public static final String PUSH_MESSAGE = "af_message";
    public static final int NOTIFICATION_ID = 7100;
    private static final AdFresca instance = new AdFresca();

    public static AdFresca getInstance(Context context) { return instance; }

    public static boolean isFrescaNotification(Intent intent) { return intent.hasExtra(PUSH_MESSAGE); }

    public static AFPushNotification generateAFPushNotification(Context context, Intent push, Class<?> activity,
            String title, int icon, long when) {
        Intent open = new Intent(context, activity).putExtras(push);
        Notification.Builder builder = new Notification.Builder(context).setContentTitle(title)
                .setContentText(push.getStringExtra(PUSH_MESSAGE)).setSmallIcon(icon).setWhen(when).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        return new AFPushNotification(context, builder);
    }

    public static void showNotification(AFPushNotification notification) {
        NotificationManager manager = (NotificationManager) notification.context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification.builder.build());
    }

    public static void handlePushRegistration(String registrationId) { Log.i("AdFresca", "handlePushRegistration " + registrationId); }

    public void cancelPromotionPurchase() { Log.i("AdFresca", "cancelPromotionPurchase"); }

    /**
     * Only writes the purchase to the log, where the AdFresca SDK reports logged purchases to its
     * service, which this stub never contacts.
     */
    public void logPurchase(AFPurchase purchase) { Log.i("AdFresca", "logPurchase " + purchase); }
}
