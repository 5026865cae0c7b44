/*
 * Keeps the Firebase Cloud Messaging registration token in default shared preferences under
 * "reg_id". It stores the token both when the service is told of a new one and when initToken
 * fetches the current one on demand.
 */
package com.jallenia.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
	private static final String TAG = "FBTEST";
	
	@Override
	public void onNewToken(@NonNull String token) {
		super.onNewToken(token);
		Log.d(TAG, "刷新Token Refreshed token: " + token);
	    saveToken(this,token);
	    sendRegistrationToServer(token);
	}
	
	/**
	 * Asynchronous: returns at once, and the listener later saves the token or logs the failure
	 * and saves nothing.
	 */
	public static void initToken(final Context context){
		FirebaseMessaging.getInstance().getToken()
			    .addOnCompleteListener(new OnCompleteListener<String>() {
			        @Override
			        public void onComplete(@NonNull Task<String> task) {
			            if (!task.isSuccessful()) {
			                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
			                return;
			            }

			            // Get new FCM registration token
			            String token = task.getResult();
			            Log.d(TAG, "刷新Token Refreshed token initToken: " + token);
			            // A bare instance is created only to reach the private saveToken, which
			            // uses the passed context rather than the instance's own.
			            new MyFirebaseInstanceIDService().saveToken(context,token);
			        }
			    });
	}
	
    private void saveToken(Context context,String token){
        // commit() writes synchronously, so getToken sees the value as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reg_id", token).commit();
    }
    private void sendRegistrationToServer(String token){
    }


}
