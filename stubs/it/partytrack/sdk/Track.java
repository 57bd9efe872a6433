// Stand-in for the PartyTrack attribution SDK: logs (tag "PartyTrack") each call.
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
    public static void start(Context context, int appId, String appKey) { Log.i("PartyTrack", "start " + appId + " " + appKey); }

    public static void event(int eventId) { Log.i("PartyTrack", "event " + eventId); }

    public static void setOptionalparam(String name, String value) { Log.i("PartyTrack", "optional " + name + "=" + value); }

    /**
     * Only logs the payment, which the PartyTrack SDK sends to its service.
     */
    public static void payment(String item, float price, String currency, int count) {
        Log.i("PartyTrack", "payment " + item + " " + price + " " + currency + " x" + count);
    }
}
