// Stand-in for the cross-promotion SDK's more-games screen: a plain screen with the title from the manifest.
package com.jalreto.mmusia.activities;

import android.app.Activity;

public class MMUSIAMoreGamesActivity extends Activity {
}
