/*
 * Receives push messages and shows each as a system notification that opens the app's entry
 * activity. Every notification gets a new id from a counter in the "notify" preferences, so
 * earlier ones stay visible, and every notification also wakes the screen briefly. A "haveMessage"
 * flag in default preferences records unread data messages; setMessage, checkMessage and
 * readMessage set, query and clear it.
 */
package com.jallenia.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.dcloud.PandoraEntry;

import java.util.List;

import tw.changhua.CHLApp.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "FBTEST";
	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		Log.d(TAG, "收到推送 From: " + message.getFrom());
		
		// Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "收到推送 Message data payload: " + message.getData());
            
            // Uses only the "message" key of the data map as the notification text; if that key is
            // absent, the text is null.
            sendNotification(message.getData().get("message"));
            
            // Marks an unread message; checkMessage returns "1" until readMessage clears it to "".
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("haveMessage", "1").commit();
        }
        
        // Runs independently of the data branch, so a message carrying both a data payload and a
        // notification posts two notifications.
        if (message.getNotification() != null) {
        	ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        	// Only the first running task's package name is logged; nothing else uses it.
        	List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        	Log.d(TAG, taskInfo.get(0).topActivity.getPackageName());
        	
        	
            Log.d(TAG, "收到通知 Message Notification Body: " + message.getNotification().getBody());
            sendNotification(message.getNotification().getBody());
        }
	
		
		
	}
	/**
	 * Logs every descendant view depth-first; v must be a ViewGroup, or the cast throws
	 * ClassCastException.
	 */
	private void show_children(View v){
		
		ViewGroup group = (ViewGroup) v;
		for (int i = 0; i < group.getChildCount(); i++){
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup){
				show_children(child);
			}
			Log.d("APPNAME",child.toString());
		}
	}
	private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, PandoraEntry.class);
        // SINGLE_TOP reuses the entry activity when it is already on top instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = null;
        // From API 31 a PendingIntent must declare its mutability, and FLAG_IMMUTABLE does so;
        // older versions use FLAG_ONE_SHOT, so that intent fires once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        	pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        			PendingIntent.FLAG_IMMUTABLE);
        }else{
        	pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        			PendingIntent.FLAG_ONE_SHOT);
        }

        
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The counter starts at 0 and is stored as current_id + 1 after posting, so successive
        // messages use ids 0, 1, 2 and none replaces another.
        int current_id = getApplication().getSharedPreferences("notify", MODE_PRIVATE).getInt("notify_id", 0);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            
            // Creating a channel with an existing id leaves that channel as the user configured
            // it, so calling this on every message is harmless.
            NotificationChannel channel = new NotificationChannel("channel_1", "推播通知",NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this,"channel_1")
		                      .setCategory(Notification.CATEGORY_MESSAGE)
                              .setSmallIcon(R.drawable.ic_launcher)
                              .setColor(Color.GRAY)
                              .setContentTitle(getResources().getString(R.string.app_name))
                              .setContentText(messageBody)
                              .setContentIntent(pendingIntent)
                              .setAutoCancel(true)
                              .build();
            
            notificationManager.notify( current_id /* ID of notification */, notification);
            
        }else{
        	// Before API 26, sound, priority and big-text style are set on the notification
        	// itself, since there are no channels.
        	Notification notification = new NotificationCompat.Builder(this)
                				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setPriority(3)
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent)
                                .build();

            notificationManager.notify( current_id /* ID of notification */, notification);
        }
		
		PowerManager powerManager = (PowerManager)getSystemService( Context.POWER_SERVICE );
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		// The 15000 ms timeout releases the wake lock on its own; no release call follows.
		wakeLock.acquire(15000);
		
		//將待發通知notify_id更新
		getApplication().getSharedPreferences("notify", MODE_PRIVATE).edit().putInt("notify_id", (current_id + 1)).commit();
		// Logs the id just used; the stored counter is already one higher.
		Log.d(TAG, "current_id: "+ current_id);
    }
	public static void setMessage(Context context){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("haveMessage", "1").commit();
	}
	public static String checkMessage(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("haveMessage", "");
	}
	public static void readMessage(Context context){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("haveMessage", "").commit();
	}

}
