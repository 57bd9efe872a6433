/*
 * Forwards each received broadcast to three referrer receivers in turn: PartyTrack,
 * MobileAppTracker and AdFresca. Each receiver is a fresh instance, so one registered receiver
 * serves all three SDKs.
 */
package com.ixterio.global.wrathofbelial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adfresca.sdk.referer.AFRefererReciever;
import com.mobileapptracker.Tracker;

import it.partytrack.sdk.ReferrerReceiver;

public class PartyTrackBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ReferrerReceiver partyReceiver = new ReferrerReceiver();
		partyReceiver.onReceive(context, intent);	
		
		Tracker matRecv = new Tracker();
		matRecv.onReceive(context, intent);

		AFRefererReciever AdFrescaRecv = new AFRefererReciever();
		AdFrescaRecv.onReceive(context, intent);
	}

}
