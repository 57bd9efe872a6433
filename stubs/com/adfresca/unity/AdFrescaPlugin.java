// Stand-in for AdFresca's Unity plugin: only the app name that the push handler reads.
package com.adfresca.unity;

import android.content.Context;

public class AdFrescaPlugin {
    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
