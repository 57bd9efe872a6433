/*
 * Turns incoming push bundles into status-bar notifications. Bundles that AdFresca recognises are
 * handed to its SDK, which builds and shows a notification that launches
 * UnityPlayerNativeActivity. Other bundles post a notification from their "message" and "title"
 * keys, plus a toast when the game is not in front. onReceive stores the context in ctx and
 * sendNotification stores the text in strMessage; the handler reads both later, so a newer push
 * changes what a pending toast shows.
 */
package com.ixterio.global.wrathofbelial;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.adfresca.sdk.AdFresca;
import com.adfresca.sdk.push.AFPushNotification;
import com.adfresca.unity.AdFrescaPlugin;
import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.util.List;

/***
 * 푸시 수신 처리를 가진다.
 */
public class GlobalPushHandler extends NotificationsHandler {
	/**
	 * Because the ID is fixed, each plain push replaces the previous one in the status bar instead
	 * of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	Context ctx;

	@Override
	public void onReceive(Context context, Bundle bundle) {
		ctx = context;
        if (!bundle.isEmpty()) {
            // The bundle is wrapped in an intent so AdFresca can test it and build the launch
            // intent from it.
            Intent pushIntent = new Intent(ctx, UnityPlayerNativeActivity.class);
            pushIntent.putExtras(bundle);

            if (AdFresca.isFrescaNotification(pushIntent)) {
                Log.v("gcm", "AdFresca.isFrescaNotification");


                String title = AdFrescaPlugin.getAppName(context);
                long when = System.currentTimeMillis();
                AFPushNotification notification = AdFresca.generateAFPushNotification(context, pushIntent, UnityPlayerNativeActivity.class, title, R.drawable.ic_stat_notify_msg, when);
                notification.setDefaults(Notification.DEFAULT_ALL);
                AdFresca.showNotification(notification);
            } else {
                sendNotification(bundle.getString("message"),bundle.getString("title"));
            }
        }
	}


	private void sendNotification(String msg, String title) {
		
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(ctx, UnityPlayerNativeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				intent, 0);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		strMessage = msg;
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.ic_stat_notify_msg)
				.setContentTitle(title)
				.setContentText(strMessage).setAutoCancel(true)
				.setVibrate(new long[] { 0L, 500L })
				.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
				.setSound(alarmSound);
				
		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);  
		// The first entry is the foreground task; a top activity whose class name contains this
		// package name counts as the game.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(10);
		ComponentName topActivity = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
		
		// The toast appears only when the game is not the top activity, or has no running task.
		if(topActivity == null || !topActivity.getClassName().contains(ctx.getPackageName()))
		{
			GCM_Toast();
		}
	}
	
	/**
	 * handleMessage builds the toast from the shared ctx and strMessage fields rather than from
	 * the message it receives.
	 */
	private Handler handler = new Handler(){
		  public void handleMessage(Message msg){

		        Toast toast = Toast.makeText(ctx, strMessage, Toast.LENGTH_LONG);
		        toast.show();
		  }
		};
	
	private void GCM_Toast()
	{
		// The worker thread only posts an empty message; the toast itself is shown when the
		// handler processes it.
		Thread t = new Thread(new Runnable() {
			public void run() {
			handler.sendEmptyMessage(0);
			}
		});
		t.start();
	}
	String strMessage = "";		

}
