package com.jalreto.unity;

import static com.jalreto.unity.Launch.count;
import static com.jalreto.unity.Launch.idle;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

	private App app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (App) Launch.device();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void firstStartRestoresTransactionsAndLaterStartDoesNot() {
		assertEquals(1, count("Market", "RESTORE_TRANSACTIONS", "NONCE="));
		prefs.edit().putBoolean("first", false).putBoolean("restore", false).commit();
		app.onCreate();
		idle();
		assertEquals(1, count("Market", "RESTORE_TRANSACTIONS"));
	}
}
