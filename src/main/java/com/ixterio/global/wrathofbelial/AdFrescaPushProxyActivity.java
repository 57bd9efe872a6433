/*
 * Proxy activity opened by an AdFresca push click that shows no visible window. It reads the
 * notification's URI and, if the Unity player is running, sends the URI to it as an OnCustomURL
 * message. Otherwise it launches UnityPlayerNativeActivity with the URI in the "fresca_uri" extra,
 * then closes itself.
 */
package com.ixterio.global.wrathofbelial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/***
 * AdFresca 푸시 알림을 처리하기 위한 프록시 액티비티
 */
public class AdFrescaPushProxyActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content is set; the fullscreen flag and
		// transparent background keep this brief activity from flashing on screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		Uri uri = getIntent().getData();
		if (UnityPlayer.currentActivity != null) {
			// 실행중일 때 클릭한 상태
			Log.d("AdFrescaUnity", "PushProxyActivity.onCreate() with currentActivity : uri = " + uri.toString());
			UnityPlayer.UnitySendMessage("AdFrescaHandler", "OnCustomURL", uri.toString());
		} else {
			// 미실행중일 때 클릭한 상태
			Log.d("AdFrescaUnity", "PushProxyActivity.onCreate() without currentActivity : uri = " + uri.toString());
			try {
				Intent i = new Intent(this, UnityPlayerNativeActivity.class);				
				i.putExtra("fresca_uri", uri.toString());
                // With both flags, an existing player activity in the task is brought forward and
                // given the intent instead of a second instance being created.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs on both paths, so the proxy never stays in the back stack.
		finish();
	}
	
}
