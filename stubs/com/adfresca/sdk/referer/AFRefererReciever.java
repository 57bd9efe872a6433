// Stand-in for the AdFresca SDK's install-referrer receiver: logs (tag "AdFresca") the referrer it gets.
package com.adfresca.sdk.referer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AFRefererReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { Log.i("AdFresca", "referrer " + intent.getStringExtra("referrer")); }
}
