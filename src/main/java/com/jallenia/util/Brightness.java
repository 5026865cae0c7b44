/*
 * Sets a window-level screen brightness for an activity and keeps its screen on, and reverts both;
 * passing -1.0f hands brightness back to the system setting.
 */
package com.jallenia.util;

import android.app.Activity;
import android.view.WindowManager;

public class Brightness {
	public void setBrightness(Activity activity,float value){
		WindowManager.LayoutParams ly = activity.getWindow().getAttributes();
		ly.screenBrightness = value;
		activity.getWindow().setAttributes(ly);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void resetBrightness(Activity activity){
		setBrightness(activity,-1.0f);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
