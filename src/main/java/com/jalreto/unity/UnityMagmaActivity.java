/*
 * Connects the Unity player to Android services: static methods called from Unity post messages to
 * a handler owned by the last created instance, so ads, links, analytics and dialogs run on that
 * handler's thread. Billing results come from App through purchaseResponse and go to the Unity
 * object "Plugin" by UnitySendMessage, while the preference keys restore, first and pr track what
 * is still pending. The static act must be set by onCreate before any static entry point runs.
 * kryp and dkryp XOR a string with the device ID and wrap the result in Base64.
 */
package com.jalreto.unity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.jalreto.lib.InAppBilling.Billing;
import com.jalreto.lib.InAppBilling.Purchase;
import com.jalreto.mmusia.MCommon;
import com.jalreto.mmusia.MMUSIA;
import com.jalreto.mmusia.activities.MMUSIAMoreGamesActivity;
import com.jalreto.mmusia.data.LanguageBase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;

public class UnityMagmaActivity extends UnityPlayerActivity {

	private final static String ADMOB_ANDROID_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	
	/**
	 * Set in onCreate and never cleared, so static calls reach the most recently created instance;
	 * the handler and all preference access go through it.
	 */
	private static UnityMagmaActivity act;
	
	// ADMOB
	private AdView adView;
	
	// PLUGIN
	private final static String DEBUGTAG = "MAGMAUNITY";
	private final static boolean DEBUGLOG = true;
	
	// MENU
	private final static int MENU_ABOUT = 0;
	private final static int MENU_MMUSIA = 1;
	private final static int MENU_QUIT = 2;
	private final static int MENU_SETTINGS = 3;
	
	// HANDLER MESSAGE
	private final static int MESSAGE_SHOW_ADS = 0;
	private final static int MESSAGE_HIDE_ADS = 1;
	private final static int MESSAGE_MMUSIA_MOREGAMES = 2;
	private final static int MESSAGE_MMUSIA_OTHER_GAMES = 3;
	private final static int MESSAGE_OPEN_URL = 4;
	private final static int MESSAGE_OPEN_MARKET = 5;
	private final static int MESSAGE_ANALYTICS = 6;

	private final static int MESSAGE_RESTORE_PURCHASE = 8;
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{	
		// Assigned before super.onCreate, so static calls made while the Unity player starts up
		// already find an instance.
		UnityMagmaActivity.act = this; 
		super.onCreate(savedInstanceState);
		
		MCommon.iconFileName = "app_icon";
		MMUSIA mMusia = new MMUSIA();
		mMusia.Init(this, "en", "-BubbleBlastRescue");
		GoogleAnalytics.start(UnityMagmaActivity.act);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs after act is set, so askRefund's null check passes and any product left in pr is
		// reported as refunded.
		askRefund();
	}
	 
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(android.R.drawable.ic_menu_revert);
        menu.add(0, MENU_MMUSIA, 0, "Magma Mobile News").setIcon(android.R.drawable.ic_menu_revert);
        menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_QUIT, 0, "Quit").setIcon(android.R.drawable.ic_menu_revert);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // Only the news and quit items act; About and Settings fall through and still return true,
        // which consumes the selection.
        switch (item.getItemId()) 
        {
	        case MENU_MMUSIA:
	            // Mobile App News
	        	MMUSIA.launch(this, 999999);
		        break;
		        
	        case MENU_QUIT:
		        finish();
		        break;
        }
        return true;
    }
	
	@Override
	public void onDestroy() 
	{
		// adView exists only after a show-ads message has been handled at least once.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}	
	
 
	/**
	 * Masks the screen-size bits: extra-large screens get a leaderboard, large screens get the IAB
	 * banner, and every other size, including undefined, keeps the standard banner.
	 */
	private AdSize determineAdSize() 
	{
		int screenLayout = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		AdSize ret = AdSize.BANNER;
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			ret = AdSize.IAB_LEADERBOARD;
		else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
			ret = AdSize.IAB_BANNER;
		return ret;
	}
	
	
	// MMUSIA
	public static void MmusiaOpenMoreGames() 
	{
		// Posting the message instead of calling directly moves the work onto the handler's
		// thread, which is the thread that built the activity.
		act.messageHandler.sendMessage(Message.obtain(act.messageHandler, MESSAGE_MMUSIA_MOREGAMES));
	}
	
	public static void MmusiaOpenOtherGames() 
	{
		act.messageHandler.sendMessage(Message.obtain(act.messageHandler, MESSAGE_MMUSIA_OTHER_GAMES));
	}
	
	public void MmusiaOpenMoreGamesMessage() 
	{
		Intent intent = new Intent(this, MMUSIAMoreGamesActivity.class);
        startActivity(intent);
	}
	
	public void MmusiaOpenOtherGamesMessage() 
	{
		MMUSIA.launchBeforeExitNoResult(this);
	}
	
	// ADMOB
	public static void hideAds() 
	{
		act.messageHandler.sendMessage(Message.obtain(act.messageHandler, MESSAGE_HIDE_ADS));
	}
	
	public void hideAdsMessage() 
	{
		if (adView != null)
			adView.setVisibility(View.GONE);
	}
	
	public static void showAds() 
	{
		act.messageHandler.sendMessage(Message.obtain(act.messageHandler, MESSAGE_SHOW_ADS));
	}
	
	public void showAdsMessage() 
	{
		// The first call lays a full-screen vertical LinearLayout over the Unity view and puts the
		// ad at its top with wrap-content height; later calls only make the existing view visible,
		// so no second ad request is loaded.
		if (adView == null)
		{
			ViewGroup.LayoutParams lps;
			lps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			addContentView(layout, lps);
			lps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adView = new AdView(this, determineAdSize(), ADMOB_ANDROID_PUBLISHER_ID);
			layout.addView(adView, lps);
			adView.loadAd(new AdRequest());
		}
		else
		{
			adView.setVisibility(View.VISIBLE);
		}
	}
	
	// OPEN URL
	public static void openUrl(String url) 
	{
		// The URL travels in msg.obj and is cast back to String in handleMessage.
		Message msg = new Message();
		msg.what = MESSAGE_OPEN_URL;
		msg.obj = url;
    	act.messageHandler.sendMessage(msg);
    }
	
	public void openUrlPageMessage(String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(intent, 9998);
		}
		catch (ActivityNotFoundException ex)
		{
			// A missing viewer only prints the stack trace; nothing is reported back to Unity.
			ex.printStackTrace();
		}
	}

	public static void openMarketLink(String link) 
	{
		Message msg = new Message();
		msg.what = MESSAGE_OPEN_MARKET;
		msg.obj = link;
    	act.messageHandler.sendMessage(msg);
	}
	
	// ANALYTICS
	public static void AnalyticsTrackAndDispatch(String quid) 
	{
		Message msg = new Message();
		msg.what = MESSAGE_ANALYTICS;
		msg.obj = quid;
    	act.messageHandler.sendMessage(msg);
	}
	
	// HANDLERS
	private Handler messageHandler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
	            case MESSAGE_SHOW_ADS:
	            	showAdsMessage();
	                break;
	                
	            case MESSAGE_HIDE_ADS:
	            	hideAdsMessage();
	                break;
	                
	            case MESSAGE_OPEN_URL:
	            	openUrlPageMessage((String)msg.obj);
	            	break;
	            	
	            case MESSAGE_OPEN_MARKET:
	            	openMarketLinkMessage((String)msg.obj);
	            	break;
	            	
	            case MESSAGE_ANALYTICS:
	            	AnalyticsTrackAndDispatchMessage((String)msg.obj);
	            	break;
	            	
	            case MESSAGE_MMUSIA_MOREGAMES:
	            	MmusiaOpenMoreGamesMessage();
	            	break;
	            	
	            case MESSAGE_MMUSIA_OTHER_GAMES:
	            	MmusiaOpenOtherGamesMessage();
	            	break;
	            	
	            case MESSAGE_RESTORE_PURCHASE:
	            	restorePurchaseDialogMessage();
	            	break;
            }
        }
	};
	
	public void openMarketLinkMessage(String link)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)); 
			startActivityForResult(intent, 2000);
		}
		catch (Exception ex)
		{
			 // Any failure, not only a missing activity, shows the localized message; 2000 is
			 // passed as the duration argument.
			 Toast.makeText(this, LanguageBase.MARKET_NOT_FOUND, 2000).show();
		}
	}
	
	public void AnalyticsTrackAndDispatchMessage(String quid) 
	{
		try 
		{
			GoogleAnalytics.trackAndDispatch(quid, this);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	public static String getPName()
	{
		// Returns a fixed marker text instead of throwing when no instance exists yet.
		return ((act != null) ? act.getPackageName() : "act IS NULL");
	}
	
	public static String getDeviceID() 
	{
		return MCommon.getDeviceID(act);
	}
	
	public static String kryp(String text)
	{
		// dkryp(kryp(t)) returns t on the same device, because the XOR uses the same key bytes
		// both ways and Base64 is reversed exactly.
		return base64Encode(XorEncrypt(text, getDeviceID()));
	}
	
	public static String dkryp(String text)
	{
		return XorDecrypt(base64Decode(text), getDeviceID());
	}
	
	private final static char[] charTab = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	public static String base64Encode(byte[] b)
	{
		// Each 3-byte group becomes 4 characters, and after every 15 groups (60 characters) a CRLF
		// is added, which base64Decode skips as whitespace.
		StringBuffer buf = new StringBuffer(b.length * 3 / 2);
		int i, len = b.length, d;
		int start = 0, end = len - 3, n;
		n = 0;
		for (i = start; i <= end; )
		{
			d = (((int) b[i] & 0xff) << 16) | (((int) b[i + 1] & 0xff) << 8) | ((int) b[i + 2] & 0xff);
			buf.append(charTab[(d >> 18) & 0x3f]);
			buf.append(charTab[(d >> 12) & 0x3f]);
			buf.append(charTab[(d >> 6) & 0x3f]);
			buf.append(charTab[d & 0x3f]);
			i += 3;
			if (n++ >= 14)
			{
				n = 0;
				buf.append("\r\n");
			}
		}
		// i stops at len-2 when two bytes remain and at len-1 when one remains. With 4 bytes, the
		// loop handles bytes 0-2, i becomes 3 = len-1, and the last byte yields two characters
		// plus "==". An empty array gives an empty string.
		if (i == start + len - 2)
		{
			d = (((int) b[i] & 0xff) << 16) | (((int) b[i + 1] & 0xff) << 8);
			buf.append(charTab[(d >> 18) & 0x3f]);
			buf.append(charTab[(d >> 12) & 0x3f]);
			buf.append(charTab[(d >> 6) & 0x3f]);
			buf.append("=");
		}
		else if (i == start + len - 1)
		{
			d = (((int) b[i]) & 0xff) << 16;
			buf.append(charTab[(d >> 18) & 0x3f]);
			buf.append(charTab[(d >> 12) & 0x3f]);
			buf.append("==");
		}
		return buf.toString();
	}
	
	public static byte[] base64Decode(String s)
	{
		// whitespace and control characters are skipped
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i = 0, len = s.length();
		while (true)
		{
			// Characters at or below space are skipped between groups, and four characters are
			// then read from i. A '=' in third place stops after one byte and in fourth place
			// after two, so "QQ==" yields the single byte 0x41.
			while (i < len && s.charAt(i) <= ' ')
				i++;
			if (i == len)
				break;
			int tri = (decode(s.charAt(i)) << 18) + (decode(s.charAt(i + 1)) << 12) + (decode(s.charAt(i + 2)) << 6) + (decode(s.charAt(i + 3)));
			bos.write((tri >> 16) & 255);
			if (s.charAt(i + 2) == '=')
				break;
			bos.write((tri >> 8) & 255);
			if (s.charAt(i + 3) == '=')
				break;
			bos.write(tri & 255);
			i += 4;
		}
		return bos.toByteArray();
	}
	
	/**
	 * Maps the charTab alphabet back to 0-63. '=' and every other character count as 0, and
	 * padding relies on this because its bits are never written.
	 */
	static int decode(char c) 
	{
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		else if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		else if (c >= '0' && c <= '9')
			return c - '0' + 26 + 26;
		else
			switch (c) {
			case '+':
				return 62;
			case '/':
				return 63;
			case '=':
				return 0;
			default:
				return 0;
			}
	}

	/**
	 * XORs each byte of s, in the platform-default encoding, with the key bytes, cycling through
	 * the key: with a 3-byte key, byte 3 reuses key byte 0. An empty key throws as soon as s has a
	 * byte.
	 */
	public static byte[] XorEncrypt(String s,String k)
	{
		byte[] b = s.getBytes();
		byte[] c = k.getBytes();
		int j = 0;
		for (int i =0 ; i < b.length; i++)
		{
			b[i] = (byte)(b[i] ^ c[j]);
			j = (j+1) % c.length; 
		}
		return b;
	}
	
	/**
	 * Applies the same cycling XOR in place, so the passed array is overwritten, then builds the
	 * string with the default charset; XOR twice with the same key restores the input.
	 */
	public static String XorDecrypt(byte[] b,String k)
	{
		byte[] c = k.getBytes();
		int j = 0;
		for (int i =0 ; i < b.length; i++)
		{
			b[i] = (byte)(b[i] ^ c[j]);
			j = (j+1) % c.length; 
		}
		return new String(b);
	}
		
	public static void OpenInApp(String productID)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnityMagmaActivity.act);
		SharedPreferences.Editor editor = settings.edit();
	
		// restore is committed before the request, so if no response is accepted before the
		// process ends, App.onCreate asks for a restore on the next start.
		editor.putBoolean("restore", true);
		editor.commit();
		
		Billing.requestPurchase(productID);	
	}
	
	public static void OpenRestoreInApp()
	{
		Billing.requestRestoreTransactions();
	}

	/**
	 * Returns true only when an instance exists and the state is 0, 1 or 2; then restore and first
	 * are cleared, so App stops requesting restores at launch. Any other state returns false and
	 * sends nothing.
	 */
	public static boolean purchaseResponse(Purchase item) 
	{
		boolean ret = false;
		if (UnityMagmaActivity.act != null)
		{
			switch (item.purchaseState)
			{
				case 0:
					UnityPlayer.UnitySendMessage("Plugin","transactionOk", item.productId);
					break;
				case 1:
					UnityPlayer.UnitySendMessage("Plugin","transactionNok", item.productId);
					break;
				case 2:
					UnityPlayer.UnitySendMessage("Plugin","transactionRefunded", item.productId);
					break;
				default:
					return ret;
			}
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnityMagmaActivity.act);
			SharedPreferences.Editor editor = settings.edit();
		
			editor.putBoolean("restore", false);
			editor.putBoolean("first", false);
			editor.commit();
			
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Reports a product left in pr as refunded to Unity and clears it; forceRefund's result does
	 * not affect the clearing.
	 */
	private static void askRefund()
	{
		if (UnityMagmaActivity.act != null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnityMagmaActivity.act);
			if (!settings.getString("pr", "").equals(""))
			{
				if(forceRefund(settings.getString("pr", ""))){};
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("pr", "");
				editor.commit();
			}
		}
	}
	
	public static boolean forceRefund(String productID)
	{
		if (UnityMagmaActivity.act == null)
		{
			return false; 
		}
		UnityPlayer.UnitySendMessage("Plugin","transactionRefunded", productID);
		return true;
	}
	
	public static void purchaseNotSupported()
	{
		// The method name must match the receiver on the Unity object exactly as written.
		UnityPlayer.UnitySendMessage("Plugin","androidPurcahseNotSupported", "");
	}
	
	
	public static void restorePurchaseDialog()
	{
		// Posts to the handler so the dialog is built on the handler's thread.
		UnityMagmaActivity.act.messageHandler.sendMessage(Message.obtain(UnityMagmaActivity.act.messageHandler, MESSAGE_RESTORE_PURCHASE));
	}
	
	private final static String dialogTitle = "Restore Purchase";
	private final static String dialogMessage = "Click restore to restore your purchases or cancel";
	private final static String dialogYes = "Restore";
	private final static String dialogNo = "Cancel";
	
	/**
	 * Restore asks billing again for past transactions, whose results return through
	 * App.purchaseResponse; cancel and a missing instance do nothing.
	 */
	public static void restorePurchaseDialogMessage()
	{
		if (UnityMagmaActivity.act != null)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(UnityMagmaActivity.act);
			// Back dismisses the dialog without calling either listener.
			ad.setCancelable(true);
			ad.setTitle(dialogTitle);
			ad.setMessage(dialogMessage);
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			ad.setPositiveButton(dialogYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int btn) 
			{
				onRestoreDialogClickRestore();
			}
			});
			
			ad.setNegativeButton(dialogNo, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int btn) 
			{
				onRestoreDialogClickCancel();
			}
			});
			ad.show();
		}
		else
		{
			onRestoreDialogClickNullActivity();
		}
	}
	
	public static void onRestoreDialogClickRestore()
	{
		Billing.requestRestoreTransactions();
	}
	
	public static void onRestoreDialogClickCancel()
	{
	}
	
	public static void onRestoreDialogClickNullActivity()
	{
		
	}
}
