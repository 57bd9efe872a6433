// Stand-in for Google Cloud Messaging, whose server can't be had here: each register call gives a new unique id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) { return instance; }

    public String register(String... senderIds) { return "gcm-" + UUID.randomUUID(); }
}
