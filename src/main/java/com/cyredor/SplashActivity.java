/*
 * Runs the launch screen: the logo fades in, then the phone-state permission is checked or
 * requested, network connectivity is tested, and the app version and device id are posted to the
 * server's home content endpoint. The server's reply decides whether the web content opens at
 * once, an update dialog appears, or an error toast is shown and the activity closes. Each stage
 * calls the next only when it succeeds. The dialogs along the way offer either a retry that
 * re-enters an earlier stage or a cancel that finishes the activity.
 */
package com.cyredor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.cyredor.config.AppSetting;
import com.cyredor.model.Message;
import com.galdatro.DorfakActivity;
import com.galdatro.network.volley.RequestHelper;
import com.galdatro.network.volley.ResponseListener;
import com.galdatro.ui.materialdialog.MaterialDialog;
import com.galdatro.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends DorfakActivity {
    /**
     * Tags the runtime permission request so that onRequestPermissionsResult reacts only to the
     * answer for this request.
     */
    private static final int PERMISSION_REQUEST_CODE = 6548;
    LinearLayout llLogo;
    /**
     * Filled in loadApp with the request path, parameters and headers joined into one string;
     * empty until the first request is built.
     */
    String logInfo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        llLogo = findViewById(R.id.llLogo);
        // Starting the fade-in is what sets off the launch chain, because the permission step runs
        // only once this animation ends.
        setAnim();
    }

    private void setAnim() {

        Animation animFadein = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in);
        llLogo.startAnimation(animFadein);
        animFadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The permission flow starts only after the logo has fully faded in.
                requestPermission();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    private void requestPermission() {
        // Only READ_PHONE_STATE is checked. If it is already granted, the flow goes straight to
        // the network check without asking for the other four permissions.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            final MaterialDialog materialDialog = new MaterialDialog(this);
            materialDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                    // Below JELLY_BEAN the dialog closes and no request is made, so no result
                    // arrives and the flow goes no further.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                },
                                SplashActivity.PERMISSION_REQUEST_CODE);
                    }
                }
            }).setNegativeButton(R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining the explanation dialog closes the launch screen.
                    SplashActivity.this.finish();
                }
            }).setMessage(R.string.permission_message).show();
        } else {
            nextStep();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // An empty result array runs neither branch, so the splash stays on screen without
                // continuing.
                if (grantResults.length > 0) {
                    boolean validate = true;

                    // Below M, validate stays true and the flow always continues. From M on, a
                    // single denial among the five, for example CAMERA, sets it false and closes
                    // the activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        for (int i = 0; i < permissions.length; i++) {
                            if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                                validate = false;
                            }
                        }
                    }
                    if (!validate) {
                        finish();
                    } else {
                        nextStep();
                    }
                }
            }

        }
    }

    private void nextStep() {
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetwork = conMgr != null ? conMgr.getActiveNetworkInfo() : null;

        if (activeNetwork != null &&
                activeNetwork.isConnected()) {
            loadApp();
        } else {
            final MaterialDialog materialDialog = new MaterialDialog(this);
            // Retry re-runs the whole check, so this dialog comes back for as long as there is no
            // connection.
            materialDialog.setNegativeButton(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                    nextStep();
                }
            });
            materialDialog.setPositiveButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                    SplashActivity.this.finish();
                }
            });
            materialDialog.setMessage(getString(R.string.errorConnection)).show();
        }
    }

    /**
     * Posts the version, platform and device id to /api/home/content. The listener routes the
     * reply to the web view, an update dialog or an error toast. Both unreadable replies and
     * failed requests lead to the retry dialog from getDataError.
     */
    private void loadApp() {
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Success needs the key s and a value that reads as true, ignoring case. For
                    // example, s = true gives "true" and succeeds, while s = "1" or a missing s
                    // fails.
                    boolean success = jsonObject.has("s") && Boolean.parseBoolean(jsonObject.getString("s"));
                    if (success) {

                        if (jsonObject.has("ut")) {
                            final int updateType = jsonObject.getInt("ut");
                            // ul is read before ut is tested, so a reply that has ut but no ul
                            // throws and ends in getDataError instead of opening the web view.
                            final String updateLink = jsonObject.getString("ul");
                            // ut = 0 means no update is offered, so the content opens directly.
                            if (updateType == 0) {
                                openWebView();
                            } else {
                                final MaterialDialog materialDialog = new MaterialDialog(SplashActivity.this);
                                materialDialog.setNegativeButton(R.string.update, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        materialDialog.dismiss();
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(updateLink));
                                        startActivity(intent);
                                        // The splash closes after handing the update link to
                                        // whichever app handles it.
                                        SplashActivity.this.finish();

                                    }
                                });
                                // Cancel's outcome depends on ut. A value other than 1 or 2 leaves
                                // this handler doing nothing.
                                materialDialog.setThirdButton(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 2: update is mandatory, 1: update is optional
                                        if (updateType == 2) {
                                            SplashActivity.this.finish();
                                        } else if (updateType == 1) {
                                            openWebView();
                                        }
                                    }
                                });
                                materialDialog.setMessage(R.string.new_version_message).show();
                                // Returning here skips the finish below, which keeps the activity
                                // alive to host the update dialog.
                                return;
                            }
                        } else {
                            openWebView();
                        }

                    } else if (jsonObject.has("m")) {
                        // The text comes from Message.getMessage. When that is empty, the generic
                        // error is shown instead.
                        Message message = new Message(jsonObject.getString("m"));
                        if (!TextUtils.isEmpty(message.getMessage())) {
                            showErrorMessage(message.getMessage());
                        } else {
                            showErrorMessage(R.string.error_happend);

                        }
                    } else {
                        showErrorMessage(R.string.error_happend);
                    }
                    // Reached after openWebView or after an error toast. In the error cases this
                    // closes the splash, leaving only the toast.
                    SplashActivity.this.finish();
                } catch (Exception e) {
                    // Any parse failure, including a missing key read with getString or getInt, is
                    // handled the same way as a failed request.
                    getDataError();
                    LogHelper.d("/api/home/content :" + e.toString());
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                getDataError();
                LogHelper.d("/api/home/content :" + error.toString());
            }
        };
        // Example: with versionCode 7, params become version=7, app=android, lat=0.0, lng=0.0.
        int versionCode = getAppVersion();
        Map<String, String> params = new HashMap<>();
        params.put("version", versionCode + "");
        params.put("app", "android");
        // The location is always sent as zeros.
        params.put("lat", 0.0 + "");
        params.put("lng", 0.0 + "");
        Map<String, String> headers = new HashMap<>();
        // The device id header is only filled once the phone state permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            headers.put("de", "");

        } else {
            String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            headers.put("de", androidId);
        }

        logInfo = "path:" + "/api/home/content" + " ***** " + params + "++++" + headers;
        RequestHelper requestHelper = new RequestHelper(AppSetting.DOMAIN);
        // The same listener object handles both the reply and the Volley error for this post.
        requestHelper.post(this, "/api/home/content", responseListener, params, headers);


    }

    private void openWebView() {
        // APP_URL already carries a query string, so the device id is appended with & as one more
        // parameter.
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        new MainActivity().openActivity(SplashActivity.this
                , AppSetting.APP_URL + "&deviceId=" + androidId
                , getString(R.string.app_name)
        );
        // Closing the splash after handing off means the user does not come back to it.
        finish();
    }

    /**
     * Only the yes button dismisses the dialog here; the cancel handler does nothing itself.
     */
    private void showMessageDialog(String msg) {
        final MaterialDialog materialDialog = new MaterialDialog(this);
        materialDialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.setThirdButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        materialDialog.setMessage(msg).show();
    }

    private void getDataError() {
        final MaterialDialog materialDialog = new MaterialDialog(this);
        materialDialog.setNegativeButton(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
                // Retry calls loadApp directly, so connectivity is not checked again before the
                // request is resent.
                loadApp();
            }
        });
        materialDialog.setThirdButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashActivity.this.finish();
            }
        });
        materialDialog.setMessage(R.string.errorConnection).show();
    }

    private int getAppVersion() {
        PackageManager manager = this.getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to 1 when the package cannot be found, so the server still receives a
            // version.
            return 1;
        }

        return pInfo.versionCode;

    }
}
