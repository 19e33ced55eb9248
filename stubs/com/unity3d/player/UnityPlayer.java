// Stand-in for the Unity engine's player: the game's messages are logged under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String obj, String method, String arg) {
		Log.i("Unity", obj + " " + method + " " + arg);
	}
}
