/*
 * Binds to the billing service and keeps its interface in mService; every later call first checks
 * mService and reports IABHELPER_NOT_SET_UP while it is null. A purchase is split across two
 * calls: launchPurchaseFlow saves the request code and listener in mRequestCode and
 * mPurchaseListener, and handleActivityResult takes them back once the purchase screen returns.
 * Inventory queries and consumes each run on a new thread and post their listener call to the main
 * looper through mHandler. Setup reports its result from the connection callback, or at once from
 * startSetup when the bind itself fails.
 */
package com.fulpotpoker.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing over Google Play's billing service, version 3: binds to the service, buys a SKU
 * through the buy intent that Play gives, checks every purchase's signature against the app's
 * base64 public key, lists owned purchases and consumes them. Listeners are called on the main
 * thread.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are the billing service's own; the negative codes are made only inside this
     * class.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR = -1000;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Sent with every service call; the helper handles only "inapp" items, never subscriptions.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    /**
     * Called once per startSetup, either at once from startSetup when binding fails or later from
     * onServiceConnected.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is null on every failure and set only after the purchase data parsed and its signature
     * checked.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    /**
     * Null before setup, after a failed support check, after a disconnect and after dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so the results of queryInventoryAsync and consumeAsync reach their
     * listeners on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    int mRequestCode;
    /**
     * Non-null only while a purchase screen is open; handleActivityResult uses it to tell whether
     * a result belongs to this helper.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, so the service binding doesn't depend on
        // the activity that made the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so dispose can unbind the same connection.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as "unavailable" so a null interface or a failed remote call reports
                // failure instead of success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    Log.d(TAG, "isBillingSupported: " + e);
                }
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
                } else {
                    // Clearing the interface makes every later call report "not set up" rather
                    // than talk to a service without billing support.
                    mService = null;
                    listener.onIabSetupFinished(new IabResult(response, "Billing service unavailable on device."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which Android requires for bindService.
        serviceIntent.setPackage("com.android.vending");
        // On a failed bind onServiceConnected never runs, so the listener is told here, at once,
        // with code 3.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * A second call skips the unbind because mServiceConn is already null.
     */
    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Starts Play's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            if (mService == null) {
                result = notSetUp();
            } else {
                // Only a response of 0 goes on to start the screen; any other code is reported to
                // the listener with the SKU in the message.
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
                int response = getResponseCode(buyIntentBundle);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Stored before the screen starts, because its result can only be matched to
                    // this purchase through them.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // Returns without calling the listener; the outcome arrives later through
                    // handleActivityResult.
                    return;
                }
                result = new IabResult(response, "Unable to buy item " + sku);
            }
        } catch (Exception e) {
            // Cleared so a later activity result is not taken for a purchase whose screen never
            // opened.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_ERROR, "Failed to launch the purchase flow: " + e);
        }
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the result of the purchase screen. Returns false when the request code is not the
     * purchase's, so the caller handles it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results for other request codes, and a second result after the first has already
        // been handled.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each purchase reports once and the listener may
        // start another purchase.
        mPurchaseListener = null;

        // Missing result data counts as an error, while data without RESPONSE_CODE counts as 0,
        // because getResponseCode treats a missing code as success.
        int response = data == null ? IABHELPER_ERROR : getResponseCode(data.getExtras());
        IabResult result;
        Purchase purchase = null;
        // Both must hold: RESULT_OK with response 3 falls to the last branch and reports code 3.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || !verify(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_ERROR, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(response, "Problem purchasing item.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Filled page by page, so on an error it can still hold purchases from earlier
                // pages; it is posted either way.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = mService == null ? notSetUp() : queryPurchases(inv);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    if (mService == null) {
                        result = notSetUp();
                    } else {
                        // Play identifies the purchase to consume by its token, not its SKU.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Null asks for the first page; each page's continuation token asks for the next.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            // A failing page ends the query with that page's code.
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Each purchase data entry is paired with the signature at the same index.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // A purchase whose signature doesn't match the key is left out of the inventory.
                if (verify(purchaseDataList.get(i), signatureList.get(i)))
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                else
                    Log.w(TAG, "Purchase signature verification failed: " + purchaseDataList.get(i));
            }
            // A null or empty token ends the loop.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** True when signature is the base64 SHA1withRSA signature of signedData under the app's key. */
    boolean verify(String signedData, String signature) {
        // A null or empty signature fails before any key work.
        if (TextUtils.isEmpty(signature))
            return false;
        try {
            // The key is decoded and parsed on every call; bad base64 throws
            // IllegalArgumentException and a bad key GeneralSecurityException, both caught below
            // as a failed check, so a malformed key fails every purchase.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    static IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
    }

    /**
     * A null bundle or a missing code reads as 0, success; the code may come as a Long or an
     * Integer, so Long 3 becomes int 3.
     */
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        return o instanceof Long ? (int) ((Long) o).longValue() : (Integer) o;
    }
}
