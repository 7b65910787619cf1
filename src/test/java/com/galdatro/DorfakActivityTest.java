/*
 * Each test builds a MainActivity through activity() and calls one DorfakActivity service on it,
 * then checks the visible result with Robolectric shadows. The areas covered are the shared
 * progress dialog, the new-version dialog and its market link, toast text chosen by exception
 * type, the uncaught-exception handler, and the transition animations.
 */
package com.galdatro;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NoConnectionError;
import com.cyredor.MainActivity;
import com.galdatro.domain.Market;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DorfakActivity's services, through MainActivity, which extends it.
 */
@RunWith(RobolectricTestRunner.class)
public class DorfakActivityTest {

    private static DorfakActivity activity() {
        // Only EXTRA_URL is given, and about:blank keeps the web view away from the network; the
        // missing title extra reaches the toolbar as null.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("EXTRA_URL", "about:blank")).setup().get();
    }

    @Test
    public void progressShowsAndHidesOneSharedDialog() {
        DorfakActivity activity = activity();
        activity.showProgress();
        // The dialog fragment is shown through a transaction that runs on the main looper, so the
        // looper is idled before its dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // progressDialogFragment is a static field, so one dialog is shared by every activity; the
        // asserts below show that hideProgress sets it back to null.
        assertTrue(DorfakActivity.progressDialogFragment.getDialog().isShowing());
        activity.hideProgress();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DorfakActivity.progressDialogFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.showProgress("Loading the site");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup view = (ViewGroup) DorfakActivity.progressDialogFragment.getView();
        // Child 1 is the message TextView that ProgressDialogFragment adds after the spinner at
        // child 0.
        assertEquals("Loading the site", ((TextView) view.getChildAt(1)).getText().toString());
        activity.hideProgress();
    }

    @Test
    public void newVersionYesOpensTheMarketsLinkAndNoCloses() {
        // Each row pairs a Market name with the link its update button must open for the package
        // com.cyredor, in the same form Utils.getOpenAppLink builds.
        String[][] cases = {{"BAZAAR", "bazaar://details?id=com.cyredor"},
                {"GOOGLE_PLAY", "https://play.google.com/store/apps/details?id=com.cyredor"}};
        for (String[] c : cases) {
            DorfakActivity activity = activity();
            activity.showNewVersion("Version 2 is out", Market.valueOf(c[0]));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Version 2 is out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(activity.getString(R.string.new_version), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // In this dialog the negative button is Yes: it starts the market link as an intent
            // and finishes the activity.
            dialog.getButton(BUTTON_NEGATIVE).performClick();
            assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(activity.isFinishing());
        }
        // The neutral button is No: it finishes the activity without starting anything.
        DorfakActivity activity = activity();
        activity.showNewVersion("Version 2 is out", Market.BAZAAR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEUTRAL).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void errorMessagesFollowTheExceptionType() {
        DorfakActivity activity = activity();
        // Both IOException and Volley's NoConnectionError map to errorConnection; an exception of
        // any other type, IllegalStateException here, gets the generic error_happend text.
        activity.showErrorMessage(new JSONException("bad"));
        assertEquals(activity.getString(R.string.errorJSONException), ShadowToast.getTextOfLatestToast());
        activity.showErrorMessage(new IOException());
        assertEquals(activity.getString(R.string.errorConnection), ShadowToast.getTextOfLatestToast());
        activity.showErrorMessage(new NoConnectionError());
        assertEquals(activity.getString(R.string.errorConnection), ShadowToast.getTextOfLatestToast());
        activity.showErrorMessage(new IllegalStateException());
        assertEquals(activity.getString(R.string.error_happend), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUncaughtExceptionIsLoggedFinishesTheActivityAndEndsTheProcess() {
        DorfakActivity activity = activity();
        // The test calls only the thread's default handler, so building the activity must have
        // installed ErrorHandler there for the log, finish and kill to appear.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowLog.getLogsForTag("ErrorHandler").get(0).msg.contains("boom"));
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startAndFinishRunTheTransitions() {
        DorfakActivity activity = activity();
        // DorfakActivity gives starting one enter and exit animation pair and finishing another;
        // the shadow keeps only the most recent pair, so each pair is checked right after its
        // call.
        activity.startActivity(new Intent(Intent.ACTION_VIEW));
        assertEquals(R.anim.activity_enter_anim, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.activity_exit_anim, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        activity.finish();
        assertEquals(R.anim.activity_enter_anim2, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.activity_exit_anim2, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
