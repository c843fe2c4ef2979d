/*
 * Shows the state of the virus-database download and drives it through IkarusDatabaseUpdater.
 * onCreate registers the activity as check and update listener, binds the views, and then either
 * shows the no-network row or starts a check. The check result shows either the download offer or
 * the up-to-date tick, and can start the download at once when the launching intent asked for it.
 * Progress, completion and cancellation arrive through the listener methods. A successful download
 * stores the date as text in shared preferences and, for an automatic start, hands over to a scan
 * screen.
 */
package com.pelnovio.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.UpdateCheckResult;
import com.telnolin.android.databaseupdates.UpdateResult;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.OptAnimationLoader;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SuccessTickView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

import app.form.BaseActivity;
import config.ProductConfig;
import database.DatabaseUpdateInfo;
import database.DatabaseUpdateListener;
import database.UpdateInfo;
import database.UpdateListener;
import app.util.AppUtils;

/**
 * The view fields below are set in bindUpdateViews and stay null until it runs, so every listener
 * method relies on onCreate having bound them first.
 */
public class DatabaseUpdateActivity extends BaseActivity implements DatabaseUpdateListener, UpdateListener {

    public RelativeLayout noNetworkLayout;
    public RelativeLayout upToDateLayout;
    public RelativeLayout lastUpdateLayout;
    public RelativeLayout updateAvailableLayout;
    public RelativeLayout progressLayout;
    public FrameLayout tickFrame;
    public View tickRing;
    public View tickCircle;
    public SuccessTickView successTick;
    public TextView noUpdateText;
    public TextView completedText;
    public ProgressBar checkingProgress;
    public ProgressBar downloadProgress;

    /**
     * Copied from the intent extras auto_start and auto_start_full only when a check finds a new
     * version. After a successful download autoStart opens the quick scan and autoStartFull the
     * full scan; autoStart wins if both are set.
     */
    public boolean autoStart = false;
    public boolean autoStartFull = false;

    public DatabaseUpdateActivity() {
        super(R.string.title_database_update);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so that later check or update events no longer call
        // into this finished screen.
        IkarusDatabaseUpdater.removeUpdateListener(this);
        IkarusDatabaseUpdater.removeCheckListener(this);
        super.onDestroy();
    }

    @Override
    public void onUpdateInfo(UpdateInfo updateInfo) {

    }

    /**
     * Called with the result of the update check.
     *
     * @param updateCheckResult the result of the check for update call
     * @param updateInfo        the update info
     */
    @Override
    public void onUpdateCheckResult(UpdateCheckResult updateCheckResult, UpdateInfo updateInfo) {
        Log.d("DatabaseUpdateActivity", "Event " + updateInfo.toString());
        // The checking spinner is hidden on every result, including one that matches no branch
        // below; such a result leaves only the last-update row visible.
        checkingProgress.setVisibility(View.GONE);
        hideAllLayouts();

        if (updateCheckResult == UpdateCheckResult.NEW_VERSION_AVAILABLE) {
            updateAvailableLayout.setVisibility(View.VISIBLE);
            Log.d("DatabaseUpdateActivity", "Update available");

            // The extras are read here rather than in onCreate, so they matter only when there is
            // something to download. For example, a FullScanActivity launch with
            // auto_start_full=true goes straight to startUpdate.
            final Intent intent = getIntent();
            autoStart = intent.getBooleanExtra("auto_start", false);
            autoStartFull = intent.getBooleanExtra("auto_start_full", false);
            if (autoStart || autoStartFull) {
                startUpdate();
            }
        } else if (updateCheckResult == UpdateCheckResult.NO_NEW_VERSION_AVAILABLE) {
            upToDateLayout.setVisibility(View.VISIBLE);
            noUpdateText.setVisibility(View.VISIBLE);
            completedText.setVisibility(View.GONE);
            // The tick frame is not touched by hideAllLayouts, so once shown it stays visible
            // through later results.
            tickFrame.setVisibility(View.VISIBLE);
            Animation modalInAnim = OptAnimationLoader.loadAnimation(this, R.anim.modal_in);
            successTick.startTickAnim();
            tickCircle.startAnimation(modalInAnim);

            Log.d("DatabaseUpdateActivity", "No update available");
        } else {
            Log.d("DatabaseUpdateActivity", "Other update status: " + updateCheckResult.toString());
        }
        // Runs after all three branches, so the last-update row appears under whatever result
        // arrived.
        refreshLastUpdate();
    }

    @Override
    public void onDatabaseUpdateCompleted(UpdateResult updateResult, DatabaseUpdateInfo updateProgress) {
        Log.d("DatabaseUpdateActivity", updateResult.toString());
        hideAllLayouts();
        if (updateResult == UpdateResult.CANCELLED) {
            // The cancelled update has ended and removed its temp files, so the check can start now.
            checkForUpdate();
            return;
        } else if (!updateResult.isSuccess()) {
            // A failed update shows only the last-update row, as a failed check does.
            refreshLastUpdate();
            return;
        }
        Log.i("DatabaseUpdateActivity", "Database version: " + IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDatabaseFile(this)).getVersion());
        // A successful download reuses the up-to-date layout shown for no update, with the
        // completed text in place of the no-update text.
        completedText.setVisibility(View.VISIBLE);
        upToDateLayout.setVisibility(View.VISIBLE);
        noUpdateText.setVisibility(View.GONE);
        Animation modalInAnim = OptAnimationLoader.loadAnimation(this, R.anim.modal_in);
        successTick.startTickAnim();
        tickCircle.startAnimation(modalInAnim);

        // The date is saved before refreshLastUpdate reads it back. SharedPreferences.apply
        // updates the in-memory value at once, so the new date shows even though the disk write is
        // asynchronous.
        saveLastUpdateDate();
        refreshLastUpdate();

        // Both branches call finish, so the success layout is left at once when an automatic scan
        // follows.
        if (autoStart) {
            startScanActivity();
        } else if (autoStartFull) {
            startFullScanActivity();
        }
    }

    @Override
    public void onDatabaseUpdateProgress(DatabaseUpdateInfo updateProgress) {
        Log.d("DatabaseUpdateActivity onDatabaseUpdateProgress", IkarusDatabaseUpdater.getLastResult().getValue() + " / " + IkarusDatabaseUpdater.getLastResult().getMaximum());

        // Percentage of value over maximum, rounded half up to a whole number. Example: 37 of 40
        // gives 92.5, which rounds to 93. The BigDecimal constructor only accepts a finite string,
        // so this relies on a non-zero maximum.
        double finalPercentage = ((float) IkarusDatabaseUpdater.getLastResult().getValue() / (float) IkarusDatabaseUpdater.getLastResult().getMaximum()) * 100;
        BigDecimal bigDecimal_percent = new BigDecimal(String.valueOf(finalPercentage));
        bigDecimal_percent = bigDecimal_percent.setScale(0, BigDecimal.ROUND_HALF_UP);
        Log.d("Download Percentage", String.valueOf(bigDecimal_percent));

        // The bar is capped at 98 while progress events arrive, and the completed layout comes
        // only from onDatabaseUpdateCompleted. Example: 40 of 40 gives 100, which is shown as 98.
        if (bigDecimal_percent.intValue() >= 100) {
            downloadProgress.setProgress(98);
        } else {
            downloadProgress.setProgress(bigDecimal_percent.intValue());
        }
    }

    @Override
    public void onDatabaseUpdateStarted(DatabaseUpdateInfo updateProgress) {
        // Sets the 0 to 100 scale that the rounded percentages from onDatabaseUpdateProgress fill.
        downloadProgress.setMax(100);
    }

    @Override
    public void onUpdateStarted(UpdateInfo updateInfo) {
    }

    @Override
    public void onPermissionNotAvailable(String permission) {
        Log.d("DatabaseUpdateActivity onPermissionNotAvailable", "Permission not available!: " + permission);
        // Requests the missing permission with request code 2.
        requestPermission(permission);
    }

    public void onUpdateCancelClicked(View view) {
        Log.d("MEX", "onUpdateCancelClicked");
        IkarusDatabaseUpdater.cancelUpdates();
        // The bar is reset so a later download starts empty. Nothing is visible after this; the
        // check that onDatabaseUpdateCompleted starts on the CANCELLED result brings a layout back.
        progressLayout.setVisibility(View.GONE);
        downloadProgress.setProgress(0);
    }

    public void onUpdateClicked(View view) {
        startUpdate();
    }

    /**
     * Only starts the check; the result comes back through onUpdateCheckResult. With no product
     * identifier a toast is shown and no check runs, so no result callback arrives and the layouts
     * stay as they are.
     */
    public void checkForUpdate() {
        String packageName = ProductConfig.getProductIdentifier();
        Log.d("DatabaseUpdateActivity", "Checking for update");
        if (packageName == null) {
            Toast.makeText(this, "yourUpdateProductIdentifier is null", Toast.LENGTH_SHORT).show();
        } else {
            IkarusDatabaseUpdater.startCheck(getBaseContext(), packageName, null);
        }
    }

    /**
     * Shows the progress layout before handing the request to the updater; progress and the final
     * result come back through onDatabaseUpdateProgress and onDatabaseUpdateCompleted. Unlike
     * checkForUpdate, it passes the identifier on without a null check.
     */
    public final void startUpdate() {
        hideAllLayouts();
        progressLayout.setVisibility(View.VISIBLE);
        String packageName = ProductConfig.getProductIdentifier();
        Log.d("DatabaseUpdateActivity", "Starting update");
        IkarusDatabaseUpdater.startUpdate(this, packageName, null);
    }

    public final void requestPermission(String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
    }

    public final void saveLastUpdateDate() {
        Date currentDate = new Date();
        // getDateInstance uses the default style and locale. The stored text is already formatted
        // for display and is shown exactly as saved, even if the locale changes later.
        DateFormat dateFormat = DateFormat.getDateInstance();
        String lastUpdate = dateFormat.format(currentDate);

        // Uses the same app-private file and key that refreshLastUpdate reads.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("DB_UPDATE_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LAST_UPDATE", lastUpdate);
        editor.apply();
    }

    public final void refreshLastUpdate() {
        lastUpdateLayout.setVisibility(View.VISIBLE);

        TextView textView = findViewById(R.id.last_update_text);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("DB_UPDATE_PREF", MODE_PRIVATE);
        // Before the first successful download nothing is stored, so "Never" is shown.
        String lastUpdate = prefs.getString("LAST_UPDATE", "Never");
        textView.setText(lastUpdate);
    }

    /**
     * Hides only the five content layouts; the tick frame and both progress bars keep their
     * visibility.
     */
    public final void hideAllLayouts() {
        noNetworkLayout.setVisibility(View.GONE);
        upToDateLayout.setVisibility(View.GONE);
        lastUpdateLayout.setVisibility(View.GONE);
        updateAvailableLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    public final void startScanActivity() {
        Intent intent = new Intent(this, ScanActivity.class);
        // if already running, but in other activity will stop, else restart
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        System.err.println("startScanActivity");
        // Finishing removes this screen from the back stack, so back from the scan does not return
        // to the update screen.
        finish();
    }

    public final void startFullScanActivity() {
        Intent intent = new Intent(this, FullScanActivity.class);
        // if already running, but in other activity will stop, else restart
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        System.err.println("startFullScanActivity");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_update);
        IkarusDatabaseUpdater.addUpdateListener(this);
        IkarusDatabaseUpdater.addCheckListener(this);
        ((application) getApplication()).initialize();

        // Views are bound before checkForUpdate or showNoNetworkDelayed runs, because both they
        // and the check callbacks use these fields.
        bindUpdateViews();
        hideAllLayouts();

        // Without a network no check is started, and only the no-network row is shown.
        if (!AppUtils.isNetworkAvailable(this)) {
            Log.d("DatabaseUpdateActivity", "No network available");
            showNoNetworkDelayed();
        } else {
            checkForUpdate();
        }
    }

    public final void bindUpdateViews() {
        noNetworkLayout = findViewById(R.id.layout_no_network);
        upToDateLayout = findViewById(R.id.layout_up_to_date);
        lastUpdateLayout = findViewById(R.id.layout_last_update);
        updateAvailableLayout = findViewById(R.id.layout_update_available);
        progressLayout = findViewById(R.id.layout_update_in_progress);
        tickFrame = findViewById(R.id.database_tick_frame);
        tickRing = tickFrame.findViewById(R.id.database_tick_ring);
        tickCircle = tickFrame.findViewById(R.id.database_tick_circle);
        successTick = tickFrame.findViewById(R.id.database_success_tick);
        noUpdateText = findViewById(R.id.no_updates_needed);
        TextView noUpdateDetailText = findViewById(R.id.database_no_update_detail);
        completedText = findViewById(R.id.completed);
        checkingProgress = findViewById(R.id.progress_bar_update);
        downloadProgress = findViewById(R.id.progress_bar_download);
    }

    public final void showNoNetworkDelayed() {
        hideAllLayouts();
        // Sleeps one second on the calling thread, here onCreate's, before the no-network row
        // appears. An interruption is only logged, and the row is then shown at once.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        checkingProgress.setVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.VISIBLE);
    }
}
