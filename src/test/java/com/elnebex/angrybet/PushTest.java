/*
 * Tests the push path under Robolectric, from GCM registration to messages shown to the user. The
 * registration id and the app version it was made for are kept in the "MainActivity" preferences.
 * The test reads them back there. deliver is the shared helper for the message tests. It
 * broadcasts a message as GCM would, idles the main looper so the receiver starts
 * GCMIntentService, runs that service's intent by hand and returns whatever notification it
 * posted.
 */
package com.elnebex.angrybet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends AppTest {

    /**
     * The preferences file named "MainActivity" is where the registration id and "appVersion" are
     * stored, so tests check state there rather than in the activity.
     */
    static SharedPreferences gcmPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void registrationStoredReusedAndRenewedOnNewVersion() throws Exception {
        installPlayServices();
        MainActivity activity = launch();
        // Registration finishes after launch returns, so the test waits until the id has been
        // written.
        waitFor(() -> gcmPrefs().contains(MainActivity.PROPERTY_REG_ID));
        String id = activity.GetNotificationID();
        // The stub GoogleCloudMessaging builds ids as package, sender and random part, so the
        // middle part is the sender id MainActivity registers with.
        assertTrue(id.startsWith("com.elnebex.angrybet:0:"));
        assertEquals(id, gcmPrefs().getString(MainActivity.PROPERTY_REG_ID, null));

        // Clearing the static id makes the next launch read it from preferences. Getting the same
        // id back shows it was reused, since a new registration would carry a new random part.
        MainActivity.regId = null;
        assertEquals(id, launch().GetNotificationID());

        Application app = RuntimeEnvironment.getApplication();
        // Raising the installed versionCode to 2 makes the stored id stale, so the next launch
        // registers again and stores version 2 with a different id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        MainActivity.regId = null;
        launch();
        waitFor(() -> gcmPrefs().getInt("appVersion", 0) == 2);
        assertNotEquals(id, gcmPrefs().getString(MainActivity.PROPERTY_REG_ID, null));
    }

    @Test
    public void noRegistrationWithoutPlayServices() {
        assertNull(launch().GetNotificationID());
        // Idling the looper lets pending work run before checking that nothing was stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gcmPrefs().contains(MainActivity.PROPERTY_REG_ID));
    }

    /** Sends the message as GCM does and runs the service it reaches; the notification posted, if any. */
    static Notification deliver(Intent message) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services instead of running them, so the service is built
        // and its intent handled directly.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when the service posted nothing.
        return shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID);
    }

    @Test
    public void messageNotificationOpensAppWithDialogOnce() {
        // Two messages are sent so the second replaces the first under the same notification id,
        // and the checks see the latest content.
        deliver(new Intent().putExtra("msg", "Earlier").putExtra("contentTitle", "Angrybet"));
        Notification n = deliver(new Intent().putExtra("msg", "Table is open").putExtra("contentTitle", "Angrybet"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Angrybet", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Table is open", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());

        // The notification's pending intent carries the text under "Message", and starting
        // MainActivity with it shows the dialog.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Table is open", open.getStringExtra("Message"));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Angrybet", shadowOf(dialog).getTitle());
        assertEquals("Table is open", shadowOf(dialog).getMessage());
        // The screen is kept on while the dialog shows, and let go when it closes.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A later launch must not show the dialog again, so the latest dialog is still the same
        // object.
        launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noticesPostTheirTextAndOthersNothing() {
        // An intent with neither "msg" nor a type posts nothing, while send_error and
        // deleted_messages notices post their text after a fixed prefix.
        assertNull(deliver(new Intent().putExtra("other", "x")));
        Notification n = deliver(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Send error : "));
        n = deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted Messages on Server : "));
    }

    @Test
    public void noNotificationWhileAppRuns() {
        launch();
        // While the activity runs, an incoming message posts no notification.
        assertNull(deliver(new Intent().putExtra("msg", "Table is open").putExtra("contentTitle", "Angrybet")));
    }
}
