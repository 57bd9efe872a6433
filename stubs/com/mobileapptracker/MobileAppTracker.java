// Stand-in for the MobileAppTracker (MAT) attribution SDK: logs (tag "MAT") each call, and each measured
// action with the user values set before it.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class MobileAppTracker {
    private static MobileAppTracker instance;
    private String userId, userName, facebookUserId;
    private int eventLevel;
    private boolean existingUser;

    public static void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
        Log.i("MAT", "init " + advertiserId + " " + conversionKey);
    }

    public static MobileAppTracker getInstance() { return instance; }

    public void setReferralSources(Activity activity) {
        Log.i("MAT", "setReferralSources " + activity.getCallingPackage() + " " + activity.getIntent().getData());
    }

    public void measureSession() { Log.i("MAT", "measureSession"); }

    public void setDeviceId(String id) { Log.i("MAT", "setDeviceId " + id); }

    public void setGoogleAdvertisingId(String id, boolean limitAdTracking) { Log.i("MAT", "setGoogleAdvertisingId " + id + " " + limitAdTracking); }

    public void setAndroidId(String id) { Log.i("MAT", "setAndroidId " + id); }

    public void setExistingUser(boolean existing) { existingUser = existing; }

    public void setUserName(String name) { userName = name; }

    public void setUserId(String id) { userId = id; }

    public void setFacebookUserId(String id) { facebookUserId = id; }

    public void setEventLevel(int level) { eventLevel = level; }

    /**
     * Only writes the action and the kept user values to the log, where the MAT SDK sends each
     * measured action to its attribution server.
     */
    public void measureAction(String event) {
        Log.i("MAT", "measureAction " + event + " user=" + userId + " name=" + userName + " fb=" + facebookUserId
                + " level=" + eventLevel + " existing=" + existingUser);
    }

    public void measureAction(String event, List<?> items, double revenue, String currency, String refId,
            String receiptData, String receiptSignature) {
        measureAction(event);
        Log.i("MAT", "revenue " + revenue + " " + currency + " order=" + refId + " receipt=" + receiptData + " signature=" + receiptSignature);
    }
}
