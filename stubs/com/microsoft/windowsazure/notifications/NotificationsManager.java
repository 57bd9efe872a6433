// Stand-in for the Azure notifications library: keeps the handler class for NotificationsBroadcastReceiver.
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public class NotificationsManager {
    static final String PREFERENCES = "NotificationsManager", HANDLER = "handler";

    public static void handleNotifications(Context context, String senderId, Class<? extends NotificationsHandler> handler) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(HANDLER, handler.getName()).apply();
    }
}
