// Stand-in for an Azure notification hub: logs (tag "NotificationHub") each registration; contacts no server.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class NotificationHub {
    private final String hubPath;

    public NotificationHub(String hubPath, String connectionString, Context context) { this.hubPath = hubPath; }

    public void register(String registrationId, String... tags) {
        Log.i("NotificationHub", "register " + hubPath + " " + registrationId + " " + Arrays.toString(tags));
    }
}
