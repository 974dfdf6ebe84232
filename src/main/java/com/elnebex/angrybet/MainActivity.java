/*
 * Bridges a Unity game to Android services: Unity calls the public methods here and gets answers
 * back as UnitySendMessage calls to a named game object, mostly szUnityGameObject and, for version
 * checks and update downloads, "LoadingScene". onCreate builds a device UUID from telephony and
 * secure-settings identifiers, asking for the phone-state permission first where needed, reads the
 * version code, and starts GCM registration, whose id is cached in SharedPreferences together with
 * the app version. In-app billing runs through IabHelper: initPurchase creates it once and queries
 * owned items, onInAppBuyIn starts a purchase, consumePurchase consumes the purchase kept in
 * gasPurchase, and onActivityResult passes billing results back to the helper. The update path
 * compares version codes, downloads an APK into the cache directory on a background thread, and
 * launches the installer only if the archive's package name and signing certificates match the
 * installed app.
 */
package com.elnebex.angrybet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fulpotpoker.util.IabHelper;
import com.fulpotpoker.util.IabResult;
import com.fulpotpoker.util.Inventory;
import com.fulpotpoker.util.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CUnityPlayerActivity {

	/**
	 * Receives billing, consume and web-view callbacks; version and download messages go to
	 * "LoadingScene" instead.
	 */
	private String szUnityGameObject = "AndroidManager";

	/**
	 * Result codes for the web view started with REQUEST_CODE_WEBVIEW. ONCLOSE sends nothing back to
	 * Unity.
	 */
	public static final int WEBVIEW_RESULT_ONCLOSE = 0;
	public static final int WEBVIEW_RESULT_ONTERMS = 1;
	public static final int WEBVIEW_RESULT_CERTIFICATION = 2;

	final String TAG = "Angrybet";
	public static int ONCONNECT = 0;
	/**
	 * Static reference set in onCreate; initDeviceInfo and GetBundleVersion reach system services
	 * and the package manager through it, so they need onCreate to have run.
	 */
	public static Activity mActivity = null;

	Context contextMain;
	// Google Project Number
	String SENDER_ID = "0";
	/**
	 * Version code of the installed package, read in onCreate and again in initGooglePlay;
	 * VersionCheck compares it with the number Unity sends.
	 */
	private static int myVersion = 0;
	private static int updateVersion = 0;

	// Message Key for getting message from intent
	public static final String EXTRA_MESSAGE = "message";
	public Context mContext = null;
	/**
	 * Loaded from preferences in initGooglePlay and overwritten on the worker thread in
	 * registerInBackground; GetNotificationID returns it as is, so Unity may get null or an empty
	 * string until registration finishes.
	 */
	public static String regId = null;
	/**
	 * Stays empty until initDeviceInfo runs, which happens only when the phone-state permission is
	 * already held or is granted.
	 */
	public static String szDeviceId = "";
	public static String strDeviceMCC;
	public static int nOnConnet = 0;
	GoogleCloudMessaging gcm = null;
	AtomicInteger msgId = new AtomicInteger();
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	boolean isGoogleServiceActive = false;

	// In-app billing section
	IabHelper mHelper = null;
	/**
	 * Last purchase seen by the purchase or inventory listener; consumePurchase consumes it, and a
	 * successful consume sets it back to null.
	 */
	Purchase gasPurchase;
	/**
	 * Created at the end of onCreate on the UI thread, so the runnables posted by queryPurchase
	 * and consumePurchase run there, and both methods need onCreate to have finished.
	 */
	Handler mMainHandle;
	/**
	 * When still null at inventory time, the inventory listener fills it with defaultProducts.
	 */
	public String[] iappProducts;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// A failure sends the raw result message through the same didPaymentSuccess method
			// that success uses, so Unity must tell the two apart by the text.
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				UnityPlayer.UnitySendMessage(szUnityGameObject, "didPaymentSuccess",
						result.getMessage());
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// A SKU not listed in iappProducts sends nothing to Unity and leaves gasPurchase
			// unchanged.
			for (int i = 0; i < iappProducts.length; i++) {
				if (purchase.getSku().equals(iappProducts[i])) {
					gasPurchase = purchase;
					// For signature S and purchase JSON {"productId":"3"} the message is
					// {"Signature":"S", "Purchase":{"productId":"3"}}; the purchase JSON is
					// inserted unquoted, as a nested object.
					String szRet = String.format("{\"Signature\":\"%s\", \"Purchase\":%s}", gasPurchase.getSignature(), gasPurchase.getOriginalJson());
					UnityPlayer.UnitySendMessage(szUnityGameObject, "didPaymentSuccess", szRet);
					return;
				}
			}
		}
	};

	public String[] defaultProducts = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
								"11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21"};
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "QueryInventoryFinishedListener Finished");
			if (mHelper == null)
				return;

			// The fallback runs before the failure check, so even a failed query leaves
			// iappProducts set to the 21 default ids.
			if (iappProducts == null) {
				iappProducts = defaultProducts;
			}

			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory:" + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Report the first owned product, if any
			for (int i = 0; i < iappProducts.length; i++) {
				// A null inventory ends the loop without any message.
				if (inventory == null)
					return;
				// gasPurchase is overwritten on each step, so when getPurchase returns null for
				// every SKU it ends as null.
				gasPurchase = inventory.getPurchase(iappProducts[i]);
				if (gasPurchase != null) {
					String szRet = String.format("{\"Signature\":\"%s\", \"Purchase\":%s}",
							gasPurchase.getSignature(), gasPurchase.getOriginalJson());
					UnityPlayer.UnitySendMessage(szUnityGameObject, "didPaymentSuccess", szRet);
					return;
				}
			}
		}
	};

	/**
	 * consumeFinished is sent to Unity whether or not the consume succeeded; only success clears
	 * gasPurchase, so after a failure the same purchase is still there for another
	 * consumePurchase.
	 */
	public IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				// successfully consumed, so the stored purchase is cleared
				Log.d(TAG, "Consumption successful. Provisioning.");
				gasPurchase = null;
			} else {
				Log.d(TAG, "Error while consuming: " + result);
			}

			// notify UI that consume is complete.
			UnityPlayer.UnitySendMessage(szUnityGameObject, "consumeFinished", "");
		}
	};

	// End of in-app billing section
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contextMain = getApplicationContext();
		nOnConnet = 1;
		// Must be set before initCheckPermission, because initDeviceInfo reads the telephony
		// service through mActivity.
		mActivity = this;

		initCheckPermission();

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			myVersion = pInfo.versionCode;
			Log.i(TAG, "VersionCode" + myVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// onNotification clears the flag, so the same check repeated in initGooglePlay does not
		// show a second dialog.
		if (Utils.notificationReceived) {
			onNotification();
		}
		initGooglePlay();

		mMainHandle = new Handler();
	}

	protected void initCheckPermission() {
		// From API 23 the phone-state permission is requested at run time with request code 1 and
		// the device id is built later in onRequestPermissionsResult; older versions build it at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (IsRequestPermission(android.Manifest.permission.READ_PHONE_STATE)) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
			} else {
				initDeviceInfo();
			}
		} else {
			initDeviceInfo();
		}
	}

	/**
	 * Returns true when the permission is not yet granted, meaning a request is needed.
	 */
	protected boolean IsRequestPermission(String permission) {
		boolean isResult = false;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			isResult = true;
		}
		Log.d(TAG, "PermissionsResult::checkItemPermission" + permission + " isResult:" + isResult);
		return isResult;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		String str = "";
		for(int i=0;i<permissions.length;i++)
			str += "per:"+permissions[i]+" result:"+grantResults[i]+" ";
		Log.d(TAG, "PermissionsResult::" + str);
		// Only request code 1, the phone-state request, is handled; code 2 from VersionCheck
		// arrives here but changes nothing, and a refusal leaves szDeviceId empty.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "PermissionsResult::permission Success");
					initDeviceInfo();
				} else {
					Log.d(TAG, "PermissionsResult::permission Fail");
				}
			}
		}
	}

	protected void initDeviceInfo() {
		final TelephonyManager tm = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null identifier into the string "null", so the hashCode
		// calls below never meet null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		strDeviceMCC = tm.getNetworkCountryIso();
		Log.d(TAG, "tmDeviceMCC : " + strDeviceMCC);
		androidId = "" + Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The high 64 bits are the sign-extended hash of the Android id; the low 64 bits put the
		// device id hash in the upper half and OR in the SIM serial hash, which is also
		// sign-extended, so a serial hash of -1 gives 0xFFFFFFFFFFFFFFFF whatever the device id.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		szDeviceId = deviceUuid.toString();
		Log.d(TAG, "UUID : " + szDeviceId);
	}

	protected void initGooglePlay() {
		if (checkPlayService()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getRegistrationId(contextMain);
			// This flag gates initPurchase and consumePurchase, so billing stays off on devices
			// without a usable Play services install.
			isGoogleServiceActive = true;
			// getRegistrationId returns "" when nothing is stored and null when the app version
			// changed. Both cases trigger a new registration.
			if (regId == null || regId.isEmpty()) {
				// Registration runs off the UI thread because gcm.register blocks on the network.
				registerInBackground();
			} else {
				Log.i(TAG, "GCM ID:" + regId);
			}
		} else {
			isGoogleServiceActive = false;
			Log.i(TAG, "No valid Google Play Services Apk Found");
		}

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			myVersion = pInfo.versionCode;
			Log.i(TAG, "VersionCode" + myVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (Utils.notificationReceived) {
			onNotification();
		}

	}

	private void registerInBackground() {
		// execute passes three nulls, which doInBackground ignores; only an IOException is caught,
		// and its message goes to onPostExecute, which discards it.
		new AsyncTask() {
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(contextMain);
					}
					regId = gcm.register(SENDER_ID);
					// Once stored, a later launch reuses this id without registering again, as
					// long as the version code stays the same.
					storeRegistrationId(contextMain, regId);
					Log.i(TAG, "GCM ID" + regId);
					msg = "Device registered, registration Id = " + regId;

					sendRegistrationIdToBackend();

				} catch (IOException ex) {
					msg = "Error : " + ex.getMessage();
				}
				return msg;
			}

			protected void onPostExecute(String msg) {
				// ....Do nothing
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
	}

	/***
	 * storeRegistrationId - Stores registration id obtained from gcm in
	 * sharedPrefrences Also it stores app version since GCM requires a new
	 * registration id whenever new version of app is updated.
	 * 
	 * @param context
	 *            - Running Activity in which the RegistrationId will be stored
	 * @param regId
	 *            - Registration ID received from GCM registration process.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version : " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because this runs on the AsyncTask
		// worker thread.
		editor.commit();
	}

	/***
	 * getRegistrationId - read registration id stored in SharedPreferences of
	 * application context.
	 * 
	 * @param context
	 *            - Current context in which registration id is stored
	 * @return - Registration ID received from GCM process.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			registrationId = "";
		} else {
			// Check if app was updated, if so it must clear the registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				Log.i(TAG, "App Version changed.");
				registrationId = null;
			}
		}
		return registrationId;
	}

	/***
	 * getAppVersion - Get App version used in registration process.
	 * 
	 * @param context
	 *            - Application Context.
	 * @return - Application version code.
	 */
	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Failing to find its own package is treated as unrecoverable and ends in an unchecked
			// exception instead of a fallback value.
			throw new RuntimeException("Could not get package name : " + e);
		}
	}

	/***
	 * getGCMPreferences - Get GCM ID Preferences stored
	 * 
	 * @param context
	 *            - application context
	 * @return - Shared Preferences instance in which GCM ID is stored
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The file is this activity's private preferences named after the class, "MainActivity",
		// so storing and reading always use the same file.
		return getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
	}

	/***
	 * checkPlayService - Check if Google Play Service is installed in Device
	 * play services is needed to handle GCM stuffs.
	 * 
	 * @return - play service availability status.
	 */
	private boolean checkPlayService() {
		// Any status other than SUCCESS, including ones the user could resolve, counts as
		// unavailable, and no error dialog is shown.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}

	/***
	 * onNotification - Shows the received notification in a dialog.
	 */
	@SuppressWarnings("deprecation")
	public void onNotification() {
		Utils.notificationReceived = false;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on so the dialog is visible;
		// the lock has no timeout and is released only by the dismiss listener below.
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wl.acquire();

		AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
		mAlert.setCancelable(true);
		// Title and message come from the static fields in Utils, which must be filled before the
		// flag is set.
		mAlert.setTitle(Utils.notiTitle);
		mAlert.setMessage(Utils.notiMsg);
		// Both buttons only dismiss; neither answer is passed on to Unity.
		mAlert.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Closing the dialog, by either button or by cancelling it, lets the screen turn off again.
		mAlert.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				wl.release();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			mHelper.dispose();
		// With mHelper null, every billing listener returns early if a callback arrives after the
		// activity is destroyed.
		mHelper = null;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		switch (requestCode) {
		// The purchase itself reaches the listener through mHelper below.
		case IEventType.REQUEST_CODE_IAP: { // Google Play IAP
			Log.i(TAG, "onActivityResult REQUEST_CODE_IAP ");
			String strDataPurchase = data.getStringExtra("INAPP_PURCHASE_DATA");
			String strDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.i(TAG, "strDataPurchase:" + strDataPurchase + " strDataSignature:" + strDataSignature);

			// Only a RESULT_OK reply is parsed; malformed purchase JSON is only logged.
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(strDataPurchase);
					String sku = jo.getString("productId");
				} catch (JSONException e) {
					Log.i(TAG, "Failed to parse purchase data.");
				}
			}

			break;
		}
		case IEventType.REQUEST_CODE_WEBVIEW: {
			Log.i(TAG, "onActivityResult REQUEST_CODE_WEBVIEW");
			// ONCLOSE and any unlisted code send nothing; CERTIFICATION forwards the
			// "certification" extra and ONTERMS sends an empty string, both to OnWebViewResult.
			if (resultCode != WEBVIEW_RESULT_ONCLOSE) {
				if (resultCode == WEBVIEW_RESULT_CERTIFICATION) {
					String strValue = data.getExtras().getString("certification");
					UnityPlayer.UnitySendMessage(szUnityGameObject, "OnWebViewResult", strValue);
				} else if (resultCode == WEBVIEW_RESULT_ONTERMS) {
					UnityPlayer.UnitySendMessage(szUnityGameObject, "OnWebViewResult", "");
				}
			}
			break;
		}
		default:
			break;
		}

		// When mHelper is null the superclass never sees the result, and when the helper claims
		// the request code, it handles the result alone.
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Sends the given text as a plain-text ACTION_SEND with a fixed subject through the system
	 * chooser.
	 */
	public void onShare(String strMsg) {
		Log.d("TAG", "OnShare");

		Intent msg = new Intent(Intent.ACTION_SEND);

		msg.addCategory(Intent.CATEGORY_DEFAULT);

		msg.putExtra(Intent.EXTRA_SUBJECT, "Angrybet Poker");

		msg.putExtra(Intent.EXTRA_TEXT, strMsg);

		msg.setType("text/plain");

		startActivity(Intent.createChooser(msg, "Share"));

	}

	public String GetNotificationID() {
		return regId;

	}

	public String GetDeviceUUID() {
		return szDeviceId;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public String GetDeviceCountry() {
		Locale systemLocale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			systemLocale = getResources().getConfiguration().getLocales().get(0);
		} else {
			systemLocale = getResources().getConfiguration().locale;
		}
		String strDisplayCountry = systemLocale.getDisplayCountry();
		String strCountry = systemLocale.getCountry();
		String strLanguage = systemLocale.getLanguage();
		// Locale zh_CN gives zh-Hans, while zh_TW, zh_HK or plain zh gives zh-Hant; other
		// languages keep their code.
		if (strLanguage.startsWith("zh")) {
			if (Locale.SIMPLIFIED_CHINESE.equals(systemLocale) || strLanguage.startsWith("zh_CN"))
				strLanguage = "zh-Hans";
			else
				strLanguage = "zh-Hant";
		}
		// For en_US with an English display locale the result is {"display_country":"United
		// States","country":"US","language":"en"}.
		String szRet = String.format("{\"display_country\":\"%s\",\"country\":\"%s\",\"language\":\"%s\"}",
				strDisplayCountry, strCountry, strLanguage);

		Log.d(TAG, systemLocale.toString());
		return szRet;
	}

	/**
	 * Returns the versionName string, not the numeric code that VersionCheck uses, and an empty
	 * string if the package lookup fails.
	 */
	public String GetBundleVersion() {
		String szRet = "";
		try {
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			szRet = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return szRet;
	}

	/**
	 * Shares a fixed message and store link through the chooser; the subject, title and chooser
	 * label are fixed escaped strings.
	 */
	public void textShare() {
		Intent msg = new Intent(Intent.ACTION_SEND);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(Intent.EXTRA_SUBJECT, "\u6028\ub4ed\uc440\ufffd\ub012\ufffd\ub4aa\ufffd\ub4c3");
		msg.putExtra(Intent.EXTRA_TEXT,
				"\u5bc3\ub6af\uc5eb \uf9cd\uacf9\uac95 https://play.google.com/store/apps/details?id=com.pramod.angrybet");
		msg.putExtra(Intent.EXTRA_TITLE, "\u6028\ub4ed\uc440\ufffd\ub012\ufffd\ub4aa\ufffd\ub4c3");
		msg.setType("text/plain");
		startActivity(Intent.createChooser(msg, "\u6028\ub4ed\uc440"));
	}

	/**
	 * strv must be a decimal integer, or Integer.valueOf throws NumberFormatException; with
	 * installed code 5, "6" sends CheckDown and "5" or "4" sends EqualsVersion, both to
	 * LoadingScene.
	 */
	public void VersionCheck(String strv) {

		updateVersion = Integer.valueOf(strv);
		if (myVersion < updateVersion) {
			Log.i("Download", "Check Version ClientVersion:" + myVersion
					+ " UpdateVersion" + updateVersion);
			// The storage permission is requested with code 2, but CheckDown is sent at once
			// without waiting for the answer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (IsRequestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
				}
			}
			UnityPlayer.UnitySendMessage("LoadingScene", "CheckDown", "");
		} else {
			UnityPlayer.UnitySendMessage("LoadingScene", "EqualsVersion", "");
		}

	}

	/**
	 * Entry point from Unity; the download starts at once on its own thread and this call returns
	 * immediately.
	 */
	public void VersionUpdate(String _sPath) {
		doThreadFileDownload(_sPath);
	}

	public void SetDownload() {
	}

	/**
	 * Downloads on a plain thread into the app's cache folder, then installs only if the signature
	 * check passes.
	 */
	public void doThreadFileDownload(final String strURL) {
		// Progress messages to Unity and the installer's startActivity are both issued from this
		// background thread.
		Thread downloadThread = new Thread(new Runnable() {

			public void run() {
				Log.i("Download", "1 strURL : " + strURL);
				// Private to the app, so the checked file cannot be replaced before it is installed.
				String foldername = getCacheDir().getPath() + "/";
				File folder = new File(foldername);

				if (!folder.exists()) {
					if (!folder.mkdirs()) {
						Log.i("Download", "Folder Create Fail");
					}
				}
				// A fixed file name, so each download overwrites the previous Update.apk.
				String filename = foldername + "Update.apk";

				URL url;
				byte[] buf = new byte[1024];
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					url = new URL(strURL);
					// The length comes from its own connection, separate from the stream read
					// below; it is a float so the division below keeps fractions.
					float maxSize = url.openConnection().getContentLength();
					float totalSize = 0;
					int reportedPercent = 0;
					is = url.openStream();
					fos = new FileOutputStream(filename);
					int n;
					int percent;
					while ((n = is.read(buf)) >= 0) {
						totalSize += n;
						fos.write(buf, 0, n);
						// Report progress in percent only when it changes
						percent = (int) (totalSize / maxSize * 100);
						if (reportedPercent != percent) {
							reportedPercent = percent;
							UnityPlayer.UnitySendMessage("LoadingScene", "SetDown",
									String.valueOf(reportedPercent));

						}
					}

					
					Log.i("Download", "Download Success");
					// Both streams are closed before the signature check, so the package manager
					// reads a complete file.
					fos.close();
					is.close();

					// On a mismatch the file is deleted and the thread ends without telling Unity.
					if (!hasSameSignature(filename)) {
						Log.i("Download", "Package signature mismatch");
						new File(filename).delete();
						return;
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
	
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
					// Before Android 7 the installer reads the file itself; from 7 on, through the FileProvider.
					File apkFile = new File(filename);
					apkFile.setReadable(true, false);
					Uri apkUri = Uri.fromFile(apkFile);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// The package name is used as the provider authority; if no FileProvider
						// with that authority covers the cache directory, getUriForFile throws and
						// the catch below deletes the file.
						apkUri = FileProvider.getUriForFile(MainActivity.this, getPackageName(), apkFile);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive"); 
	
					startActivity(intent);

				} catch (Exception ex) {
					// Any exception closes the streams and deletes the partial file. Unity receives
					// no further progress message.
					try {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
					File f = new File(filename);
					f.delete();
				}

			}
		});
		downloadThread.start();
	}

	void nativeApkDownloadComplete() {

		
	}

	/**
	 * True only when the archive parses, declares this app's package name, has at least one
	 * signature and its signature array equals the installed one element by element, in the same
	 * order.
	 */
	private boolean hasSameSignature(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens FPWebView with the URL in the "url" extra; its result comes back in onActivityResult
	 * under REQUEST_CODE_WEBVIEW.
	 */
	public void showWebView(String urlToWebView) {
		Intent intent = new Intent(this, FPWebView.class);
		intent.putExtra("url", urlToWebView);
		startActivityForResult(intent, IEventType.REQUEST_CODE_WEBVIEW);
	}

	/**
	 * Needs a successful initPurchase first, otherwise the request is only logged; the outcome
	 * reaches mPurchaseFinishedListener by way of onActivityResult.
	 */
	public void onInAppBuyIn(String strProduct) {
		if (mHelper != null)
			mHelper.launchPurchaseFlow(this, strProduct, IEventType.REQUEST_CODE_IAP, mPurchaseFinishedListener);
		else
			Log.e(TAG, "onInAppBuyIn mHelper null");
	}

	/**
	 * Creates the helper at most once and only when Play services were found; setup is
	 * asynchronous, and after success it queries the inventory, which reports any owned product to
	 * Unity.
	 */
	public void initPurchase(String[] products, final String strPublicKey) {
		try {
			Log.d(TAG, "initPurchase isGoogleServiceActive:" + isGoogleServiceActive);
			if (!isGoogleServiceActive || mHelper != null)
				return;
			mHelper = new IabHelper(this, strPublicKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d(TAG, "Problem setting up in-app billing: " + result);
						return;
					}
					if (mHelper != null)
						mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} catch (Exception e) {
			Log.d(TAG, "initPurchase exception ------ " + e.getMessage());
		}
	}

	/**
	 * Posts the inventory query to the UI thread after 10 ms; any exception, such as a null
	 * mHelper before initPurchase, is swallowed, and Unity then gets no answer.
	 */
	public void queryPurchase() {
		try {
			mMainHandle.postDelayed(new Runnable() {
				public void run() {
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (Exception e) {

					}
				}
			}, 10);
		} catch (Exception e) {

		}
	}

	/**
	 * Consumes gasPurchase on the UI thread after 10 ms, and the result arrives in
	 * mConsumeFinishedListener; with no stored purchase nothing is consumed and Unity gets no
	 * consumeFinished.
	 */
	public void consumePurchase() {
		try {
			Log.d(TAG, "consumePurchase isGoogleServiceActive:" + isGoogleServiceActive);
			if (!isGoogleServiceActive)
				return;

			mMainHandle.postDelayed(new Runnable() {
				public void run() {
					try {
						Log.d(TAG, "consumePurchase gasPurchase:" + gasPurchase.toString());
						if (gasPurchase != null)
							mHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
					} catch (Exception e) {
						Log.d(TAG, "mHelper.comsumeAsync calling .... " + e.getMessage());
					}
				}
			}, 10);
		} catch (Exception e) {
			Log.d(TAG, "consumePurchase() excetpion ... " + e.getMessage());
		}
	}

}
