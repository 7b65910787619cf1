/*
 * Checks SplashActivity's start-up against a local TestServer. Each test queues a reply for the
 * home-content path, runs the splash through its permission prompt with start, and then checks
 * what the server received, which dialog, toast or activity followed, and whether the splash
 * finished. setUp empties and starts the server before every test and fixes the device id that the
 * request and the site link must carry. Several tests call start more than once, and each call
 * gets the reply queued most recently.
 */
package com.cyredor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdatro.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * setUp writes this as ANDROID_ID; the tests expect exactly this text in the recorded request
     * and at the end of the loaded site URL.
     */
    private static final String DEVICE_ID = "9a8b7c6d5e4f3a2b";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Tests read TestServer.requests from index 0 and count its entries, so the server is
        // reset before it starts.
        TestServer.reset();
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    private void reply(String json) throws Exception {
        // All of the splash's traffic in these tests goes to this path; until reply is called the
        // server has nothing to return for it, which retrySendsTheRequestAgain uses to make the
        // first attempt fail.
        TestServer.serve("/api/home/content", json.getBytes(UTF_8), null, 0);
    }

    /**
     * Starts the splash and answers the permission prompt: No (grant null), or Yes with the five
     * permissions granted or the third denied; then waits for the next dialog or the end.
     */
    private SplashActivity start(Boolean grant) throws Exception {
        // Denying READ_PHONE_STATE first leaves the splash missing a permission, so it shows the
        // prompt that is asserted next; noNetworkOffersRetryAndCancel grants it instead to skip
        // the prompt.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_message), message(prompt));
        if (grant == null) {
            prompt.getButton(BUTTON_NEGATIVE).performClick();
            return splash;
        }
        prompt.getButton(BUTTON_POSITIVE).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Dropping the system permission screen keeps it from being the intent that the tests read
        // next.
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        // The new array is all zeros, which is PERMISSION_GRANTED; when grant is false, index 2
        // alone becomes PERMISSION_DENIED (-1).
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting the permissions on the application too keeps the splash's later permission
            // checks consistent with the results passed in.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            results[2] = PackageManager.PERMISSION_DENIED;
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The wait stops when the splash finishes or a dialog other than the prompt appears, such
        // as the update or connection dialog.
        TestServer.idleUntil(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != prompt);
        return splash;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void upToDateOpensTheSiteWithTheDeviceIdInMainActivity() throws Exception {
        reply("{\"s\":true}");
        SplashActivity splash = start(true);
        assertTrue(splash.isFinishing());

        String[] request = TestServer.requests.get(0);
        assertEquals("/api/home/content", request[0]);
        // The form fields arrive as one body joined with '&'; sorting them makes the check
        // independent of the order the fields were written in.
        List<String> form = Arrays.asList(request[1].split("&"));
        form.sort(null);
        assertEquals(Arrays.asList("app=android", "lat=0.0", "lng=0.0", "version=1"), form);
        // Element 0 of the record is the path, element 1 the form body and element 2 the device id
        // sent with the request.
        assertEquals(DEVICE_ID, request[2]);

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) main.findViewById(R.id.txtToolbar)).getText().toString());
        WebView webView = main.findViewById(R.id.webView);
        // start() returns the server's base address, which is also the site's address; the app
        // adds isApp=1 and the device id to it.
        assertEquals(TestServer.start() + "?isApp=1&deviceId=" + DEVICE_ID, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The toolbar's back arrow closes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // The back arrow is the toolbar child that is an ImageButton; clicking every such child
        // reaches it without depending on its index.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateOpensTheLinkAndCancelDependsOnTheUpdateType() throws Exception {
        // ut 1 and ut 2 are checked further down as the optional and the required update; ul is
        // the link the update button opens.
        reply("{\"s\":true,\"ut\":1,\"ul\":\"https://example.org/app.apk\"}");
        SplashActivity splash = start(true);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.new_version_message), message(dialog));
        assertEquals("Cancel", dialog.getButton(BUTTON_NEUTRAL).getText().toString());
        // In this dialog the negative button is the update action: it opens ul as an ACTION_VIEW
        // intent and finishes the splash.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/app.apk", view.getDataString());
        assertTrue(splash.isFinishing());

        // Optional: Cancel goes on to the site.
        splash = start(true);
        latestDialog().getButton(BUTTON_NEUTRAL).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Required: Cancel closes the app.
        reply("{\"s\":true,\"ut\":2,\"ul\":\"https://example.org/app.apk\"}");
        splash = start(true);
        latestDialog().getButton(BUTTON_NEUTRAL).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void repliesWithoutSuccessToastTheMessageOrErrorHappened() throws Exception {
        // The three bodies have no s, or s false with an empty m, or s false with a message; only
        // the one with "Closed today" toasts its own text, and the other two toast error_happend.
        for (String body : new String[]{"{}", "{\"s\":false,\"m\":\"\"}", "{\"s\":false,\"m\":\"Closed today\"}"}) {
            reply(body);
            SplashActivity splash = start(true);
            // body is used as the assertion message, so a failure names the reply that caused it.
            assertTrue(body, splash.isFinishing());
            assertEquals(body, body.contains("Closed") ? "Closed today" : app.getString(R.string.error_happend),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void retrySendsTheRequestAgain() throws Exception {
        SplashActivity splash = start(true); // no reply yet: the server answers 404
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.errorConnection), message(dialog));
        // The reply is queued only after the first failure, so it is the retry that gets it; two
        // recorded requests prove that a second one was sent.
        reply("{\"s\":true}");
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        TestServer.idleUntil(splash::isFinishing);
        assertEquals(2, TestServer.requests.size());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noOnThePromptOrADeniedPermissionClosesTheApp() throws Exception {
        // Both the No path and the denied path finish the splash before any request is made, as
        // the empty request list confirms.
        assertTrue(start(null).isFinishing());
        assertTrue(start(false).isFinishing());
        assertTrue(TestServer.requests.isEmpty());
    }

    @Test
    public void noNetworkOffersRetryAndCancel() throws Exception {
        reply("{\"s\":true}");
        // Granting the permission in advance skips the prompt, so the first dialog the splash
        // shows is the connection one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so the second part can restore it before pressing Retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network means the device has no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.errorConnection), message(dialog));
        assertEquals("Retry", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        // In this dialog the positive button closes the splash, while the negative one is Retry.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The network is restored only after the dialog appears, so the single request the server
        // sees comes from Retry and not from the start-up.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        SplashActivity retried = splash;
        TestServer.idleUntil(retried::isFinishing);
        assertEquals(1, TestServer.requests.size());
        // Retry dismisses the connection dialog rather than leaving it on screen.
        assertFalse(latestDialog().isShowing());
    }
}
