/*
 * Acts as the shared base for the app's activities. On creation it installs a process-wide crash
 * handler, and it sets up a custom toolbar whose title sits in its own TextView. It also offers
 * progress dialogs, toast messages and a store update prompt. Overriding finish, startActivity and
 * startActivityForResult applies the app's transition animations to every switch made through
 * those calls. The progress dialog is kept in a static field, so all instances share it and these
 * methods show at most one at a time.
 */
package com.galdatro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.galdatro.domain.Market;
import com.galdatro.ui.DorfakToast;
import com.galdatro.ui.materialdialog.MaterialDialog;
import com.galdatro.ui.progress.ProgressDialogFragment;
import com.galdatro.utils.ErrorHandler;
import com.galdatro.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

public class DorfakActivity extends AppCompatActivity {
    /**
     * Set by initToolbar or looked up lazily by setTitle.
     */
    private TextView txtToolbar;

    public Toolbar toolbar;

    /**
     * Static, so a dialog shown by one activity can be dismissed by another; null means none is
     * held.
     */
    public static ProgressDialogFragment progressDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new activity replaces the default handler for all threads with an ErrorHandler
        // bound to itself, so the most recently created activity receives uncaught crashes.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(this));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Needs toolbar to have been set by initToolbar first; before that, toolbar is null and
        // this lookup cannot run.
        if (txtToolbar == null) {
            txtToolbar = toolbar.findViewById(R.id.txtToolbar);
        }
        txtToolbar.setText(title);
    }

    public void initToolbar(String title, int idToolbar) {
        toolbar = findViewById(idToolbar);
        // A layout without that id leaves toolbar null and skips all setup.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            txtToolbar = toolbar.findViewById(R.id.txtToolbar);
            txtToolbar.setText(title);
            // The framework title and the toolbar's own title are blanked so the text appears only
            // in txtToolbar.
            super.setTitle("");
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_24dp);
        }
    }

    public void initToolbar(int title, int idToolbar) {
        initToolbar(getString(title), idToolbar);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation arrow set in initToolbar arrives as android.R.id.home and closes the
        // screen; super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideProgress() {
        try {
            if (progressDialogFragment != null) {
                progressDialogFragment.dismiss();
                progressDialogFragment = null;
            }
        } catch (Exception e) {
            // The field is cleared even when dismiss throws, so the next showProgress can create a
            // fresh dialog.
            progressDialogFragment = null;
        }
    }

    public void showProgress() {
        // A call made while a dialog is already held does nothing. If show throws, the field stays
        // set and later calls are skipped until hideProgress clears it.
        if (progressDialogFragment == null) {
            progressDialogFragment = new ProgressDialogFragment();
            try {
                progressDialogFragment.show(getSupportFragmentManager(), null);
            } catch (Exception e) {
            }
        }
    }

    public void showProgress(String message) {
        if (progressDialogFragment == null) {
            // Same guard and failure handling as the version without a message, but the dialog
            // shows the given text.
            progressDialogFragment = ProgressDialogFragment.newInstance(message);
            try {
                progressDialogFragment.show(getSupportFragmentManager(), null);
            } catch (Exception e) {
            }
        }
    }


    public void showMessage(String msg) {
        DorfakToast.show(this, msg);
    }


    public void showMessage(int msg) {
        DorfakToast.show(this, msg);
    }

    public void showNewVersion(String version, final Market market) {
        MaterialDialog materialDialog = new MaterialDialog(this);
        materialDialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = getPackageName();
                try {
                    // Tries the store link that Utils builds for the chosen market first, then a
                    // generic market details link. An error toast appears only when neither can be
                    // opened.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getOpenAppLink(appPackageName, market))));
                } catch (ActivityNotFoundException anfe) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e) {
                        showErrorMessage(R.string.error_happend);
                    }
                }
                // The activity closes whichever link opened, and also when neither did.
                finish();
            }
        });
        materialDialog.setThirdButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        materialDialog.setMessage(version)
                .setTitle(R.string.new_version)
                .show();
    }

    public void showErrorMessage(String msg) {
        DorfakToast.showError(this, msg);
    }

    public void showErrorMessage(Exception exception) {
        // Maps the exception type to a message. For example, a TimeoutError shows errorConnection,
        // and an IllegalStateException falls through to error_happend.
        if (exception instanceof JSONException) {
            showErrorMessage(R.string.errorJSONException);
        } else if (exception instanceof IOException ||
                exception instanceof NoConnectionError ||
                exception instanceof TimeoutError) {
            showErrorMessage(R.string.errorConnection);
        } else {
            showErrorMessage(R.string.error_happend);
        }
    }

    public void showErrorMessage(int msg) {
        DorfakToast.showError(this, msg);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition has to be set right after finish or startActivity for it to apply to that
        // switch.
        overridePendingTransitionExit();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransitionEnter();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransitionEnter();
    }

    protected void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.activity_enter_anim, R.anim.activity_exit_anim);
    }

    protected void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.activity_enter_anim2, R.anim.activity_exit_anim2);
    }
}
