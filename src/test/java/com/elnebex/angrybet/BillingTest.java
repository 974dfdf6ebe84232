package com.elnebex.angrybet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class BillingTest extends AppTest {

    /**
     * Bound for the billing intent; its granted purchases are signed with whatever key the test
     * gives it.
     */
    InAppBillingService play;
    KeyPair keys;

    /** Play services and Play's billing service present; MainActivity started and billing set up. */
    MainActivity startWithBilling() throws Exception {
        installPlayServices();
        Application app = RuntimeEnvironment.getApplication();
        play = new InAppBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the intent here means IabHelper's bindService reaches play instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), play);
        keys = rsaKeys();
        final MainActivity activity = launch();
        // The public key goes in as unwrapped base64 in X.509 form, the form verify decodes.
        activity.initPurchase(new String[]{"3"}, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Setup is done once iappProducts is set.
        waitFor(() -> activity.iappProducts != null);
        return activity;
    }

    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** Buys the SKU and hands Play's answer back to the activity as Android does. */
    static String buy(MainActivity activity, String sku) {
        activity.onInAppBuyIn(sku);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 10001 is the request code MainActivity's purchase uses.
        assertEquals(10001, started.requestCode);
        int response = started.intent.getIntExtra("RESPONSE_CODE", -1);
        // The started intent itself serves as the result data; response 0 is reported as
        // RESULT_OK, anything else as a cancel, as the screen would.
        activity.onActivityResult(10001, response == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, started.intent);
        return lastUnity();
    }

    @Test
    public void grantedPurchaseReportsSignatureAndPurchase() throws Exception {
        MainActivity activity = startWithBilling();
        play.grantPurchases(keys.getPrivate());
        // Strips the method wrapper so only the JSON argument, with its Purchase and Signature
        // fields, is left.
        JSONObject sent = new JSONObject(buy(activity, "3").replaceFirst("^AndroidManager\\.didPaymentSuccess\\((.*)\\)$", "$1"));
        assertEquals("3", sent.getJSONObject("Purchase").getString("productId"));
        // A 1024-bit RSA signature is 128 bytes, 172 characters in base64, so a real signature is
        // well over 100.
        assertTrue(sent.getString("Signature").length() > 100);
    }

    @Test
    public void unpaidOrWronglySignedPurchaseReportsFailure() throws Exception {
        MainActivity activity = startWithBilling();
        // Nothing granted, so play answers with a non-zero code and buy reports a cancel.
        assertEquals("AndroidManager.didPaymentSuccess(User canceled.)", buy(activity, "3"));

        // Signed by a key other than the one given at setup, so verify fails.
        play.grantPurchases(rsaKeys().getPrivate());
        assertEquals("AndroidManager.didPaymentSuccess(Signature verification failed.)", buy(activity, "3"));
    }

    @Test
    public void queryReportsOwnedPurchaseAndConsumeRemovesIt() throws Exception {
        MainActivity activity = startWithBilling();
        play.grantPurchases(keys.getPrivate());
        // "5" was not among the SKUs passed at setup, yet it can still be bought.
        String bought = buy(activity, "5");

        activity.queryPurchase();
        // The query adds one message after the purchase's, and it repeats the purchase report.
        waitFor(() -> unity().size() == 2);
        assertEquals(bought, lastUnity());

        activity.consumePurchase();
        waitFor(() -> unity().size() == 3);
        assertEquals("AndroidManager.consumeFinished()", lastUnity());
        // Play lists nothing once the purchase is consumed.
        assertTrue(play.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void noBillingWithoutPlayServicesOrBillingService() throws Exception {
        // Without Play services installed no helper is made, so the buy only logs.
        MainActivity activity = launch();
        activity.initPurchase(new String[]{"3"}, "key");
        activity.onInAppBuyIn("3");
        assertTrue(logged("Angrybet", "onInAppBuyIn mHelper null"));

        installPlayServices();
        activity = launch();
        activity.initPurchase(new String[]{"3"}, "key");
        // Play services are present but no billing service is bound, so bindService fails and
        // setup reports it.
        waitFor(() -> logged("Angrybet", "Problem setting up in-app billing"));
        assertNull(lastUnity());
    }
}
