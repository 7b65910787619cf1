/*
 * Keeps the one activity it was built with, so that is the activity finished when any thread
 * throws an uncaught exception. The stack trace goes through LogHelper under the tag ErrorHandler
 * rather than the library tag.
 */
package com.galdatro.utils;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

/**
 * Process-wide handler for uncaught exceptions: logs the exception, finishes the activity that it
 * was given and ends the process.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public ErrorHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogHelper.e("ErrorHandler", Log.getStackTraceString(throwable));
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
