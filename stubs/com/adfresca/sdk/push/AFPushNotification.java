// Stand-in for the AdFresca SDK's push notification: the notification that AdFresca.showNotification posts.
package com.adfresca.sdk.push;

import android.app.Notification;
import android.content.Context;

public class AFPushNotification {
    public final Context context;
    public final Notification.Builder builder;

    public AFPushNotification(Context context, Notification.Builder builder) {
        this.context = context;
        this.builder = builder;
    }

    public void setDefaults(int defaults) { builder.setDefaults(defaults); }
}
