/*
 * Static helpers for Firebase push registration and a debug log, plus an instance method that
 * reaches into private WebView internals by reflection. initPushService starts an asynchronous
 * token fetch in MyFirebaseInstanceIDService, which stores the token under the "reg_id" preference
 * that getToken reads back.
 */
package com.jallenia.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JSBridge {
	final private static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	public static String getToken(Context context){
		// Returns the empty string until a token has been saved under "reg_id" by
		// MyFirebaseInstanceIDService.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("reg_id", "");
	}
	
	public static void debugTest(String text){
		/*
		 * this is for debug test
		 */
		Log.d("getURL",text);
	}
	/**
	 * checkPlayServices returns true, so the token fetch always starts; the result arrives later
	 * through the task listener, not here.
	 */
	public static void initPushService(Context context){
		if (checkPlayServices(context)) {
			MyFirebaseInstanceIDService.initToken(context);
		}
	}
	/**
	 * Reads the private fields mProvider, then mWebViewCore and mNativeClass, and invokes
	 * nativeRegisterURLSchemeAsLocal for "http" and "https". Any missing field or method, or a
	 * failed invoke, ends in the catch block, which only logs.
	 */
	public void enablecrossdomain41(){
        try {
        	Field webViewCoreField = WebView.class.getDeclaredField("mProvider");
            webViewCoreField.setAccessible(true);
            
            Object webViewCore = webViewCoreField.get(this);

            Field sBrowserFrameField = webViewCore.getClass().getDeclaredField("mWebViewCore");
            sBrowserFrameField.setAccessible(true);
            Object sBrowserFrame = sBrowserFrameField.get(webViewCore);
            

            Field m_nativeClassField= webViewCore.getClass().getDeclaredField("mNativeClass");
            m_nativeClassField.setAccessible(true);
            Object m_nativeClass = m_nativeClassField.get(webViewCore);
            
            Method mURLUtilMethod = sBrowserFrame.getClass().getDeclaredMethod("nativeRegisterURLSchemeAsLocal", int.class,String.class);
            mURLUtilMethod.setAccessible(true);
            
            mURLUtilMethod.invoke(sBrowserFrame, m_nativeClass, "http");
            mURLUtilMethod.invoke(sBrowserFrame, m_nativeClass, "https");
            
        } catch (Exception e) {
        	Log.d("wokao", "enablecrossdomain error");
        	e.printStackTrace();
        	
		}
	}
	
	/**
	 * Always reports Google Play Services as available.
	 */
	private static boolean checkPlayServices(Context context) {
	        return true;
	}
}
