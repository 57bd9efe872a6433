// Stand-in for the Azure notifications library's GCM push receiver: creates the handler class that
// NotificationsManager registered and hands it the push's extras.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String handler = context.getSharedPreferences(NotificationsManager.PREFERENCES, Context.MODE_PRIVATE)
                .getString(NotificationsManager.HANDLER, null);
        if (handler == null) return;
        try {
            ((NotificationsHandler) Class.forName(handler).getConstructor().newInstance()).onReceive(context, intent.getExtras());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
