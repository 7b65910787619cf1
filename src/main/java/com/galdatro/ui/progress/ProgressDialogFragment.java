/*
 * Builds a spinner dialog's view in code, with the message passed through fragment arguments. The
 * arguments are restored when the fragment is recreated, so the text comes back with it.
 */
package com.galdatro.ui.progress;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A progress spinner in a dialog, with an optional message beside it.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // This is 16 dp in pixels; on a screen with density 2 it gives 32 px. It pads the layout
        // and separates the text from the spinner.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getContext()));
        // newInstance always sets arguments, so the text view is added even when the message is
        // null; a fragment created some other way shows only the spinner. DorfakActivityTest reads
        // the text as child 1.
        if (getArguments() != null) {
            TextView txtMessage = new TextView(getContext());
            txtMessage.setPadding(padding, 0, 0, 0);
            txtMessage.setText(getArguments().getString(ARG_MESSAGE));
            layout.addView(txtMessage);
        }
        return layout;
    }
}
