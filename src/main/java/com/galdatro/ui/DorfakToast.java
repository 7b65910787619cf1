/*
 * Shows plain messages as short toasts and errors as long ones; the int overloads look up the
 * string resource and hand its text to the String versions.
 */
package com.galdatro.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Messages as toasts; errors stay on screen longer.
 */
public class DorfakToast {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int msg) {
        show(context, context.getString(msg));
    }

    public static void showError(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, int msg) {
        showError(context, context.getString(msg));
    }
}
