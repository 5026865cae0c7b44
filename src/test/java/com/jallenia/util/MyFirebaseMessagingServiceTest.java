/*
 * Checks the push message service under Robolectric by feeding a data message and a notification
 * message to onMessageReceived, then reading back the posted notification from the shadow
 * NotificationManager and the values kept in shared preferences. checkMessage, setMessage and
 * readMessage are static methods taking a Context that read, set and clear the haveMessage flag. A
 * last test checks that JSBridge stores the current messaging token where getToken reads it.
 */
package com.jallenia.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.dcloud.PandoraEntry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.changhua.CHLApp.R;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void dataMessagePostsNotificationAndFlagsMessage() throws Exception {
        // the service that Firebase delivers MESSAGING_EVENT to, found as the host finds it
        Context context = RuntimeEnvironment.getApplication();
        // The service class is resolved from the manifest by the MESSAGING_EVENT action limited to
        // this package and built by reflection, so the test follows whichever service is
        // registered for that action.
        ResolveInfo info = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        FirebaseMessagingService service = Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("message", "新書到館");

        // The RemoteMessage is built straight from the bundle, with from and message as plain
        // extras.
        service.onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is found under id 0, and notify_id reads 1 afterwards, where 0 is
        // the default passed to the read.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新書到館", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_1", notification.getChannelId());
        // The content intent opens PandoraEntry, and this data message sets haveMessage to 1 in
        // the default preferences.
        assertEquals(PandoraEntry.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(service).getString("haveMessage", ""));
        assertEquals(1, service.getSharedPreferences("notify", Context.MODE_PRIVATE).getInt("notify_id", 0));
    }

    @Test
    public void notificationPartIsPostedAndMessageFlagIsKept() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top running task is made to show PandoraEntry before the message arrives.
        task.topActivity = new ComponentName(service, PandoraEntry.class);
        shadowOf(activityManager).setTasks(List.of(task));
        Bundle bundle = new Bundle();
        bundle.putString("notification", "閉館通知");

        // This bundle carries only a notification key; it is still posted, and the haveMessage
        // flag stays empty after it.
        service.onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("閉館通知", shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("", MyFirebaseMessagingService.checkMessage(service));
        // setMessage sets the flag to 1 and readMessage clears it back to the empty string, which
        // is also what an unset flag reads as.
        MyFirebaseMessagingService.setMessage(service);
        assertEquals("1", MyFirebaseMessagingService.checkMessage(service));
        MyFirebaseMessagingService.readMessage(service);
        assertEquals("", MyFirebaseMessagingService.checkMessage(service));
    }

    @Test
    public void tokensAreSavedForThePage() {
        Context context = RuntimeEnvironment.getApplication();
        JSBridge.initPushService(context);
        // getResult needs the token task to be complete already, since a Task that is still
        // pending throws on getResult.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), JSBridge.getToken(context));
    }
}
