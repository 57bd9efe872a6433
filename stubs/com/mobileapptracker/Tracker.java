// Stand-in for the MAT SDK's install-referrer receiver: logs (tag "MAT") the referrer it gets.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { Log.i("MAT", "referrer " + intent.getStringExtra("referrer")); }
}
