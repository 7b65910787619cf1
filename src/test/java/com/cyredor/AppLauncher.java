/*
 * launch runs the whole start-up on Robolectric's simulated main looper and then hands the splash,
 * together with the dialog seen before the wait, to report. report checks in turn for a toast, a
 * new dialog and a started activity, and when the splash has started MainActivity it opens that
 * screen to show its title and URL. message and buttons turn an AlertDialog into printable text.
 * Nothing here serves the request, so it goes to whatever address the app itself uses.
 */
package com.cyredor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part in starting the app, as Android's launcher and system would: it gives the
 * device an id, starts SplashActivity, answers the permission prompt with Yes, grants the
 * permissions, waits for the server's reply and prints where the app went. Not part of the test
 * run; start it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * launch writes this value to Settings.Secure before the splash is built, so the app reads it
     * as ANDROID_ID.
     */
    static final String DEVICE_ID = "4f1c2a9b7e3d5a60";

    @Test
    public void launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        System.out.println("Device id: " + DEVICE_ID);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash shows its permission prompt during setup(), so the latest dialog at this
        // point is that prompt.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Permission prompt: " + message(prompt) + " " + buttons(prompt));
        System.out.println("Answering " + prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Requesting permissions starts the system permission activity; taking it off the queue
        // here stops report's getNextStartedActivity from returning it instead of the screen the
        // app moved to.
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        // Robolectric does not answer a permission request by itself, so the permissions are
        // granted on the application and the result is delivered by hand with every entry
        // PERMISSION_GRANTED (0).
        shadowOf(application).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        System.out.println("Granted " + Arrays.toString(request.requestedPermissions));
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // The wait ends as soon as the splash finishes, a dialog other than this one appears or
        // any toast is shown, and gives up after 20 seconds.
        Dialog before = ShadowDialog.getLatestDialog();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && !splash.isFinishing()
                && ShadowDialog.getLatestDialog() == before && ShadowToast.getLatestToast() == null) {
            // Idling the main looper runs whatever the reply has posted to it; the 50 ms sleep
            // gives the network thread time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Where the app went:");
        report(splash, before);
    }

    static void report(Activity splash, Dialog before) {
        // The cases are not exclusive, so a toast, a dialog and a started activity can all be
        // printed for one run.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only if it differs from the one seen before the wait and is still
        // showing, so a dismissed prompt is not reported again.
        if (dialog != before && dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + message((AlertDialog) dialog) + " " + buttons((AlertDialog) dialog));
        }
        Intent started = shadowOf(splash).getNextStartedActivity();
        // An intent without a component is implicit, such as an ACTION_VIEW for a link, so its
        // action and data are printed instead of a class name.
        if (started != null && started.getComponent() == null) {
            System.out.println("  started: " + started.getAction() + " " + started.getData());
        } else if (started != null) {
            System.out.println("  started: " + started.getComponent().getClassName());
            if (MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                // MainActivity is built from the same intent the splash sent, so its toolbar title
                // and loaded URL show what the extras carried.
                MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
                System.out.println("  MainActivity title: " + ((TextView) main.findViewById(R.id.txtToolbar)).getText());
                System.out.println("  MainActivity loaded: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
            }
        }
        System.out.println("  splash finished: " + splash.isFinishing());
    }

    static String message(AlertDialog dialog) {
        // The text is wrapped in quotes so that an empty message still shows in the output.
        return "\"" + ((TextView) dialog.findViewById(android.R.id.message)).getText() + "\"";
    }

    static String buttons(AlertDialog dialog) {
        StringBuilder labels = new StringBuilder("[");
        // Labels are listed in positive, negative, neutral order, and absent or hidden buttons are
        // skipped. A length above 1 means a label follows the "[", so a comma goes before every
        // label but the first, as in "[Yes, No]".
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                labels.append(labels.length() > 1 ? ", " : "").append(button.getText());
            }
        }
        return labels.append("]").toString();
    }
}
