// Stand-in for the Azure notifications library's push handler type: the app's handler extends it.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public abstract class NotificationsHandler {
    public abstract void onReceive(Context context, Bundle bundle);
}
