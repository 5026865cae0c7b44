/*
 * Wraps Android text-to-speech for one activity: initTTS builds the engine and picks English or
 * Chinese, TTSplay strips a WDDX string wrapper and HTML before speaking, and TTSSTop shuts the
 * engine down. initTTS must run first, because the other methods use the fields it sets.
 */
package com.jallenia.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.util.Locale;

public class TTSutils {
	AudioManager audioManager;
	Activity runtimeActivity;
	private  TextToSpeech tts ;
	
	public void initTTS(final Activity runtimeActivity){
		this.runtimeActivity = runtimeActivity;
		
		audioManager = (AudioManager) this.runtimeActivity.getSystemService(Context.AUDIO_SERVICE); 
		tts = new TextToSpeech(this.runtimeActivity,  
		        new TextToSpeech.OnInitListener() {  
				    
		            public void onInit(int status) {  
		                // 如果装載TTS引擎成功  
		                if (status != TextToSpeech.ERROR) {  
		                    // 依手機語系選擇英文或中文
		                    if(runtimeActivity.getResources().getConfiguration().locale.getDisplayLanguage(Locale.TRADITIONAL_CHINESE).indexOf("英文") > -1){
		                    	tts.setLanguage(Locale.ENGLISH);
		                    }else{
		                    	tts.setLanguage(Locale.CHINESE);
		                    }
		                }
		            }
		            
		        });
	}
	public boolean checkEarPulgin(){
		Log.d("checkEarPulgin","checkEarPulgin");
		return audioManager.isWiredHeadsetOn();  
	}
	/**
	 * Entities are unescaped in order, &amp; first, so "&amp;lt;" turns into "&lt;" and then into
	 * "<" and becomes markup for Html.fromHtml.
	 */
	public void TTSplay(String text){
		String wddxHeader = "<wddxPacket version='1.0'><header></header><data><string>";
		String wddxFooter = "</string></data></wddxPacket>";
		text = text.replace(wddxHeader, "");
		text = text.replace(wddxFooter, "");
		text = text.replace("&amp;","&");
		text = text.replace("&lt;","<");
		text = text.replace("&gt;",">");
		Spanned fromHtml = Html.fromHtml(text);
		// QUEUE_FLUSH discards any speech still queued or playing before speaking this text.
		tts.speak(fromHtml.toString(), TextToSpeech.QUEUE_FLUSH, null);
	}
	public void TTSSTop(){
		// After shutdown the engine cannot speak again; initTTS must run again to create a new
		// one.
		tts.shutdown();
	}
	
}
