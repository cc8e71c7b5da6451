/*
 * Bridges Java and Unity by sending JSON messages to Unity, logging for it and posting ad loading
 * to the UI thread. Ad loading uses the Activity stored by init, which must run first.
 */
package com.unity3d.android;

import android.app.Activity;
import android.util.Log;

import com.m3.sdk.SDKAgent;
import com.unity3d.player.UnityPlayer;

public class CallMethod {  
	private static Activity m_Context;

	public static void init(Activity context){
		m_Context = context;
	}
	
	// java 调用 unity
	public static void CallUnity(String stringJson){
		UnityPlayer.UnitySendMessage("AndroidSDKManager", "OnSDKMessage", stringJson);
	}
	//unity 的日志接口
	public static void UnityLogI(String logMessage){
		Log.i("UnityLog", logMessage);
	}
	
	public static void OnLoadAds(){
		m_Context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SDKAgent.onLoadAds(m_Context);
			}
		});
	}
	
	
	    
}
