/*
 * Builds an AlertDialog through chained calls and attaches the button listeners only once it is
 * shown. Each set*Button call registers a button on the builder with no click listener and stores
 * the real listener under that button's id. show() then puts each stored listener directly on the
 * dialog's button. Buttons must therefore be set before show().
 */
package com.galdatro.ui.materialdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message dialog with up to three buttons. A button only calls its listener: the dialog stays
 * open until that listener calls dismiss(), and it can't be cancelled with back.
 */
public class MaterialDialog {
    private final AlertDialog.Builder builder;
    /**
     * The keys are DialogInterface button constants; setting the same button twice keeps the last
     * listener.
     */
    private final Map<Integer, View.OnClickListener> listeners = new LinkedHashMap<>();
    private AlertDialog alertDialog;

    public MaterialDialog(Context context) {
        builder = new AlertDialog.Builder(context).setCancelable(false);
    }

    public MaterialDialog setPositiveButton(int text, View.OnClickListener listener) {
        // Passing null as the listener still makes the builder create the button, so show() can
        // find it later with getButton.
        builder.setPositiveButton(text, null);
        listeners.put(DialogInterface.BUTTON_POSITIVE, listener);
        return this;
    }

    public MaterialDialog setNegativeButton(int text, View.OnClickListener listener) {
        builder.setNegativeButton(text, null);
        listeners.put(DialogInterface.BUTTON_NEGATIVE, listener);
        return this;
    }

    public MaterialDialog setThirdButton(int text, View.OnClickListener listener) {
        builder.setNeutralButton(text, null);
        listeners.put(DialogInterface.BUTTON_NEUTRAL, listener);
        return this;
    }

    public MaterialDialog setMessage(int message) {
        builder.setMessage(message);
        return this;
    }

    public MaterialDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public MaterialDialog setTitle(int title) {
        builder.setTitle(title);
        return this;
    }

    public void show() {
        // getButton returns the buttons only after the dialog has been shown, which is why the
        // listeners are attached after builder.show().
        alertDialog = builder.show();
        for (Map.Entry<Integer, View.OnClickListener> entry : listeners.entrySet()) {
            alertDialog.getButton(entry.getKey()).setOnClickListener(entry.getValue());
        }
    }

    public void dismiss() {
        // Calling dismiss before show() does nothing, because alertDialog is still null.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
