// Stand-in for the cross-promotion SDK (its server can't be had): it opens the local more-games screen.
package com.jalreto.mmusia;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.jalreto.mmusia.activities.MMUSIAMoreGamesActivity;

public class MMUSIA {

	public void Init(Activity activity, String language, String appName) {
		Log.i("MMUSIA", "Init " + language + " " + appName);
	}

	public static void launch(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, MMUSIAMoreGamesActivity.class), requestCode);
	}

	public static void launchBeforeExitNoResult(Activity activity) {
		activity.startActivity(new Intent(activity, MMUSIAMoreGamesActivity.class));
	}
}
