/*
 * Sets up the simulated device for the tests and also runs as a hand-driven launcher. device()
 * stores the ANDROID_ID and wires MarketBillingService to the billing BIND intent, idle() runs
 * queued main-looper work and count() tallies log lines. noActivity() clears UnityMagmaActivity's
 * static act field. The start test builds the activity, calls each static method named in the
 * calls property, and prints its result plus any activity starts, toast or dialog it caused.
 */
package com.jalreto.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.MarketBillingService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the device's and the game's part. mvn -q test -Dtest=Launch -Dcalls="showAds; kryp hello"
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	static final String ANDROID_ID = "9774d56d682e549c";

	/**
	 * The device: an ANDROID_ID, and the market's billing service bound to its BIND intent.
	 */
	static Application device() {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// Registered before the service's creation runs the main looper, where App's first bind waits.
		ServiceController<MarketBillingService> market = Robolectric.buildService(MarketBillingService.class);
		// Binding an intent with the BIND action and the com.android.vending package now connects
		// to MarketBillingService's binder under that component name.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()), market.get().onBind(null));
		// By the time device() returns, App's first start has therefore reached
		// MarketBillingService, which the tests count on without calling idle().
		market.create();
		return app;
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as posted game calls and pending
		// broadcasts, so their effects are in place before a check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * How many messages logged under the tag hold every one of the parts.
	 */
	static long count(String tag, String... parts) {
		// A message counts once however many parts it holds, and with no parts every message under
		// the tag counts, since allMatch on nothing is true.
		return ShadowLog.getLogsForTag(tag).stream().filter(log -> Arrays.stream(parts).allMatch(log.msg::contains)).count();
	}

	/**
	 * The game's calls before any activity has started.
	 */
	static void noActivity() throws Exception {
		// Clears the static act field by reflection, so game calls see no activity until another
		// one is built.
		Field act = UnityMagmaActivity.class.getDeclaredField("act");
		act.setAccessible(true);
		act.set(null, null);
	}

	@Test
	public void start() throws Exception {
		// Sends the log to standard output so that the game's and the library's lines show among
		// the printed results.
		ShadowLog.stream = System.out;
		device();
		UnityMagmaActivity activity = Robolectric.buildActivity(UnityMagmaActivity.class).setup().get();
		// Calls are split on semicolons. Each call is a method name plus at most one argument, the
		// rest of the text, so "kryp hello" calls kryp with hello.
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split(" ", 2);
			// An empty entry, from a trailing semicolon or an unset property, is skipped.
			if (words[0].isEmpty()) {
				continue;
			}
			for (Method method : UnityMagmaActivity.class.getMethods()) {
				// Every public static method with that name and that parameter count is invoked,
				// so same-count overloads all run.
				if (method.getName().equals(words[0]) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == words.length - 1) {
					// The single argument is passed as bytes when the first parameter is byte[],
					// otherwise as a String.
					Object arg = words.length == 1 ? null : method.getParameterTypes()[0] == byte[].class ? words[1].getBytes() : words[1];
					Object result = words.length == 1 ? method.invoke(null) : method.invoke(null, arg);
					idle();
					// byte[] results are printed as text, so base64Decode shows the decoded
					// string.
					System.out.println("> " + call.trim() + " returned " + (result instanceof byte[] ? new String((byte[]) result) : result));
				}
			}
			// Drains every start recorded for result, then clears the list, so each call's output
			// shows only the starts it caused.
			for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
				System.out.println("> activity started: " + started.intent + " for result " + started.requestCode);
			}
			shadowOf(activity).clearNextStartedActivities();
			// The toast and the dialog are reset after printing so a later call doesn't report
			// them again.
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("> toast: " + ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("> dialog: " + ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle());
				ShadowAlertDialog.reset();
			}
		}
	}
}
