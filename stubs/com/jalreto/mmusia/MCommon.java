// Stand-in for the cross-promotion SDK's common helpers (its server can't be had).
package com.jalreto.mmusia;

import android.content.Context;
import android.provider.Settings;

public class MCommon {

	public static String iconFileName;

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
