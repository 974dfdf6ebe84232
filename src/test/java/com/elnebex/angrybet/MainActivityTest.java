/*
 * Launches MainActivity in Robolectric and checks what it gives Unity and the system: device
 * details, sharing, version checks and downloads, the web view bridge and the installer intent.
 * Results are read from the messages Unity receives, from started intents and permission requests,
 * and from files on disk. Statics are reset before each test by AppTest.
 */
package com.elnebex.angrybet;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obvalor.fpplugin.NativeActivity;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsUnityPlayerAndAsksForPhoneState() {
        // Streams logs to standard output only while the activity starts, then stops.
        ShadowLog.stream = System.out; // the start prints what the app logs and Unity receives
        MainActivity activity = launch();
        ShadowLog.stream = null;

        assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
        // The player's static current activity must point at the launched activity.
        assertSame(activity, UnityPlayer.currentActivity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 asks for phone state; the device UUID stays empty until it is granted.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, asked.requestedPermissions);
        assertEquals("", activity.GetDeviceUUID());
    }

    @Test
    public void deviceUuidOnlyOnceGranted() {
        MainActivity activity = launch();
        // A denial and an empty result, as when the request is cancelled, both leave the UUID
        // empty.
        activity.onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_DENIED});
        assertEquals("", activity.GetDeviceUUID());
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("", activity.GetDeviceUUID());

        // Granted in the shadow as well as reported in the callback, so the activity's own
        // permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        String uuid = activity.GetDeviceUUID();
        // Parsing and printing back checks that the UUID is in canonical form.
        assertEquals(uuid, UUID.fromString(uuid).toString());

        // Granted before the start: built at once, and the same again.
        MainActivity.szDeviceId = "";
        // The static is reset so the relaunch must build the UUID again, and it must come out the
        // same.
        assertEquals(uuid, launch().GetDeviceUUID());
    }

    @Test
    public void deviceCountry() {
        MainActivity activity = launch();
        // The default test locale is US English.
        assertEquals("{\"display_country\":\"United States\",\"country\":\"US\",\"language\":\"en\"}",
                activity.GetDeviceCountry());
        // Changing qualifiers changes the locale of the running activity; the region decides the
        // simplified or traditional script.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertTrue(activity.GetDeviceCountry().endsWith("\"country\":\"CN\",\"language\":\"zh-Hans\"}"));
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertTrue(activity.GetDeviceCountry().endsWith("\"country\":\"TW\",\"language\":\"zh-Hant\"}"));
    }

    @Test
    public void bundleVersionIsVersionName() {
        // Matches the test manifest's versionName.
        assertEquals("1.0", launch().GetBundleVersion());
    }

    @Test
    public void shareOpensChooserWithText() {
        MainActivity activity = launch();
        activity.onShare("Join my table");
        Intent send = sharedIntent(activity);
        assertEquals("Join my table", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.textShare();
        send = sharedIntent(activity);
        // The default share text carries the app's store listing address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
    }

    private static Intent sharedIntent(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void versionCheckAgainstVersionCode() {
        MainActivity activity = launch();
        // Only a number above the app's version code asks for a download, together with a storage
        // permission request with code 2; equal or lower numbers report equal versions.
        activity.VersionCheck("2");
        assertEquals("LoadingScene.CheckDown()", lastUnity());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        activity.VersionCheck("1");
        assertEquals("LoadingScene.EqualsVersion()", lastUnity());
        activity.VersionCheck("0");
        assertEquals("LoadingScene.EqualsVersion()", lastUnity());
        try {
            // A non-numeric version throws to the caller.
            activity.VersionCheck("v2");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void versionUpdateDownloadsAndDeletesUnsignedFile() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Update.apk", exchange -> {
            // 50000 zero bytes, which is not a signed package, so the signature check must fail.
            byte[] body = new byte[50000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Half, a pause, then the rest: the partial file can be seen where it is written.
                out.write(body, 0, 25000);
                out.flush();
                Thread.sleep(300);
                out.write(body, 25000, 25000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        MainActivity activity = launch();
        // Written where no other app can replace it between the signature check and the install.
        File download = new File(activity.getCacheDir(), "Update.apk");
        // seen records that a partial file was on disk; |= keeps it true after the file is later
        // deleted.
        boolean[] seen = {false};
        try {
            activity.VersionUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/Update.apk");
            // Waits until bytes were seen on disk and the mismatch was logged.
            waitFor(() -> (seen[0] |= download.length() > 0) && logged("Download", "Package signature mismatch"));
        } finally {
            server.stop(0);
        }
        List<String> sent = unity();
        // Progress messages come before the final one at 100.
        assertTrue(sent.size() > 1);
        assertEquals("LoadingScene.SetDown(100)", sent.get(sent.size() - 1));
        // The file that failed the check is removed.
        assertFalse(download.exists());
    }

    @Test
    public void webViewResultsReachUnity() {
        MainActivity activity = launch();
        // Closing sends nothing to Unity; the other two calls send their results.
        assertNull(webViewAnswer(activity, "onClose"));
        assertEquals("AndroidManager.OnWebViewResult()", webViewAnswer(activity, "termsAgree"));
        assertEquals("AndroidManager.OnWebViewResult(ok:1234)", webViewAnswer(activity, "certificationResult", "ok:1234"));
    }

    /** Opens the web view, has the page call the bridge, and hands the result back. */
    private static String webViewAnswer(MainActivity activity, String call, String... args) {
        // Clears earlier logs so lastUnity sees only this call's message.
        ShadowLog.reset();
        activity.showWebView("https://example.test/terms");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 10100 is the web view's request code.
        assertEquals(10100, started.requestCode);
        FPWebView page = Robolectric.buildActivity(FPWebView.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://example.test/terms", shadowOf(web).getLastLoadedUrl());
        // The page's bridge is registered under "fpinterface".
        Object bridge = shadowOf(web).getJavascriptInterface("fpinterface");
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            // Looks up the method by name with one String parameter per argument.
            java.lang.reflect.Method method = bridge.getClass().getMethod(call, types);
            // Lets the call go through even when the bridge's class is not public.
            method.setAccessible(true);
            method.invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The page finishes only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // Hands the page's result back to MainActivity as Android would.
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return lastUnity();
    }

    @Test
    public void appExecuteOpensInstallerThroughFileProvider() throws Exception {
        MainActivity activity = launch();
        // The external files directory lies inside the file provider's roots.
        File apk = new File(activity.getExternalFilesDir(null), "Update.apk");
        new FileOutputStream(apk).close();
        NativeActivity.instance().AppExecute(apk.getPath());

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The content URI uses the package name as authority and the provider's "files" root.
        assertEquals("content://com.elnebex.angrybet/files/Update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The activity finishes after starting the installer, and the file stays in place.
        assertTrue(activity.isFinishing());
        assertTrue(apk.exists());
        shadowOf(activity).clearNextStartedActivities();

        // Outside the provider's roots: nothing opens and the file is deleted.
        File outside = new File(activity.getFilesDir(), "Other.apk");
        new FileOutputStream(outside).close();
        NativeActivity.instance().AppExecute(outside.getPath());
        // Nothing starts for a file outside the roots, and it is deleted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(outside.exists());
    }
}
