/*
 * Checks a typed URL against a threat-lookup web service and shows one of three result panels:
 * progress, threat warning or safe. A scan tap runs scanUrl, which resets the panels, returns
 * early when offline, and otherwise posts a JSON request built by AppUtils through OkHttp. The
 * response callback runs off the UI thread, so every panel change is posted back with
 * runOnUiThread. A failed or non-2xx reply ends in the no-network dialog. The infinite warning
 * pulse is kept in a field so that onDestroy can cancel it.
 */
package com.pelnovio.app.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.AppUtils;
import app.util.PrefsUtils;

import com.pelnovio.app.R;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.OptAnimationLoader;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SuccessTickView;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UrlScanActivity extends Activity {

    public EditText urlInput;

    public RelativeLayout progressLayout;

    public RelativeLayout warningLayout;

    public RelativeLayout successLayout;

    public ImageView warningIcon;

    /**
     * Holds the running threat-pulse animator so onDestroy can cancel it; it stays null until the
     * first threat result.
     */
    public ObjectAnimator warningAnimator;

    /**
     * Locks the screen to portrait and wires the back button to finish and the scan button to
     * scanUrl.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_scan);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        urlInput = findViewById(R.id.url_input);
        progressLayout = findViewById(R.id.progress_layout);
        warningLayout = findViewById(R.id.warning_layout);
        successLayout = findViewById(R.id.success_layout);
        warningIcon = findViewById(R.id.warning_icon);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                scanUrl();
            }
        });
    }

    /**
     * Hiding all three panels first means a repeated scan never shows a stale result next to the
     * new progress panel.
     */
    public final void scanUrl() {

        progressLayout.setVisibility(View.GONE);

        warningLayout.setVisibility(View.GONE);

        successLayout.setVisibility(View.GONE);

        // The connectivity check runs before the input is read, so an offline tap shows the dialog
        // even when the field is empty.
        if (!AppUtils.isNetworkAvailable(this)) {

            Log.d("UrlScanActivity", "No network available");

            hideKeyboard();
            showNoNetworkDialog();

            return;
        }

        final String url = urlInput.getText().toString();

        Log.d("UrlScanActivity", "Url is: " + url);

        // An empty field does nothing: the panels stay hidden, the keyboard stays open and no
        // request is sent.
        if (!url.equals("")) {

            MediaType JSON = MediaType.get("application/json; charset=utf-8");

            hideKeyboard();
            showProgress();

            JSONObject jsonObject = AppUtils.buildUrlScanRequest(url);
            // A new client is built on each scan, and the request body comes from
            // AppUtils.buildUrlScanRequest(url).
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            // The endpoint is read from the "url_scan_url" preference, falling back to the
            // built-in default, and the key from AppUtils.getApiKey() is appended directly after
            // it.
            Request request = new Request.Builder().header("X-Client-Type", "Android")
                    .url(PrefsUtils.getPref(this, "url_scan_url", "https://safebrowsing.googleapis.com/v4/threatMatches:find?key=")
                            + AppUtils.getApiKey())
                    .post(body)
                    .build();
            Call call = client.newCall(request);
            // enqueue runs the request asynchronously and calls back on an OkHttp worker thread,
            // which is why each view change below goes through runOnUiThread.
            call.enqueue(new Callback() {
                // The progress panel gives way to the no-network dialog.
                public void onFailure(Call call, IOException e) {
                    Log.d("UrlScanActivity", "failure: " + e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            progressLayout.setVisibility(View.GONE);
                            // A screen already left shows no dialog
                            if (!isFinishing()) {
                                showNoNetworkDialog();
                            }
                        }
                    });
                }

                public void onResponse(Call call, Response response) throws IOException {
                    // A response that fails this check is closed and handled as a failed request.
                    if (response.isSuccessful()) {
                        // The whole body is read into memory and decoded with the platform default
                        // charset.
                        String result = new String(response.body().bytes());
                        try {
                            JSONObject object = new JSONObject(result);
                            // Any non-empty JSON object counts as a threat: "{}" has length 0 and
                            // shows the safe panel, while an object with one "matches" key has
                            // length 1 and shows the warning.
                            if (object.length() > 0) {
                                Log.d("UrlScanActivity", "Is a threat ");
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        showThreatWarning();
                                    }
                                });
                            } else {
                                Log.d("UrlScanActivity", "Not a threat ");
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        showSafeResult();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d("UrlScanActivity", "failed request response: " + response.toString());
                        response.close();
                        // Calling onFailure directly reuses its path, which hides the progress
                        // panel and shows the no-network dialog.
                        onFailure(call, new IOException(response.toString()));
                    }
                }
            });
        }
    }

    /**
     * Closes the soft keyboard using the URL field's window token, so the field must already be
     * attached to the window.
     */
    public final void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
    }

    public final void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows an information dialog whose confirm button dismisses it with an animation; it is used
     * both before sending and after a failed request.
     */
    public final void showNoNetworkDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setConfirmClickListener(
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                }).setTitleText(getString(R.string.no_network_available_title)).setContentText(
                getString(R.string.no_network_available_message)).show();
    }

    /**
     * Swaps the progress panel for the success panel, then starts the tick drawing and plays the
     * dialog_right_out animation on the right background view.
     */
    public final void showSafeResult() {
        progressLayout.setVisibility(View.GONE);

        successLayout.setVisibility(View.VISIBLE);

        FrameLayout parent = findViewById(R.id.url_success_frame);
        parent.findViewById(R.id.url_background_left);
        View view = parent.findViewById(R.id.url_background_right);
        SuccessTickView stv = parent.findViewById(R.id.url_success_tick_view);
        Animation trans_in =
                OptAnimationLoader.loadAnimation(this, R.anim.dialog_right_out);
        stv.startTickAnim();
        view.startAnimation(trans_in);
    }

    public final void showThreatWarning() {
        progressLayout.setVisibility(View.GONE);

        warningLayout.setVisibility(View.VISIBLE);

        // With one value per property, the animator scales the icon from its current size to 110%
        // over 500 ms. REVERSE with INFINITE repeats then pulses it back and forth until it is
        // cancelled.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.1f);
        ObjectAnimator objectAnimator =
                ObjectAnimator.ofPropertyValuesHolder(warningIcon, pvhX, pvhY);
        objectAnimator.setDuration(500);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // A later warning replaces this pulse, and leaving the screen stops it.
        objectAnimator.setAutoCancel(true);
        warningAnimator = objectAnimator;
        objectAnimator.start();
    }

    /**
     * The pulse repeats forever, so it must be cancelled here or it keeps running after the screen
     * is gone.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (warningAnimator != null) {
            warningAnimator.cancel();
        }
    }
}
