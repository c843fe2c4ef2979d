/*
 * Runs a malware scan through IkarusMalwareDetection and shows the infections it reports,
 * refreshing the list every three seconds. When launched with scan_complete, onCreate shows the
 * completed-scan tick with the current list. Otherwise it checks storage permission and calls
 * startScan, which starts a background scan of the type in scanType unless one is already running.
 * If the engine is not ready, a dialog offers DatabaseUpdateActivity, which reopens a scan screen
 * after the download. Each list row carries a listener that removes the infected app or deletes
 * the infected file and then rebuilds the list.
 */
package com.pelnovio.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.Infection;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.OptAnimationLoader;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SuccessTickView;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.util.List;

import app.form.BaseActivity;
import app.util.AppUtils;

public class FullScanActivity extends BaseActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
     * request.
     */
    static final int STORAGE_PERMISSION_RESULT = 54321;
    /**
     * The scan this screen runs and shows: 1 for the quick scan, 2 for the full scan.
     */
    public int scanType = 2;
    public ListView listView;
    /**
     * Rows index into this list by position. refreshInfections replaces it as a whole, and it
     * stays null until the first refresh.
     */
    public List<Infection> infections;
    public FrameLayout completeFrame;
    public View completeRing;
    public View completeView;
    public SuccessTickView completeTick;
    public View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getPositionForView maps the clicked row child back to its list position.
            // INVALID_POSITION means the view is no longer in the list, and the click is then
            // ignored.
            int position = listView.getPositionForView(view);
            if (position != ListView.INVALID_POSITION) {
                IkarusMalwareDetection.removeSingleInfection(infections.get(position));
                refreshInfections();
            }
        }
    };
    public View.OnClickListener deleteFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = listView.getPositionForView(view);
            if (position != ListView.INVALID_POSITION) {
                Infection infection = infections.get(position);
                File file = infection.getFilePath();
                // A file already gone from storage is not passed to removal, but the list is
                // refreshed in every case.
                if (file.exists()) {
                    boolean removed = IkarusMalwareDetection.removeSingleInfection(infection);
                    // A false result shows a dialog naming the file's absolute path.
                    if (removed == true) {
                        Log.d("FullScanActivity", " file removed");
                    } else {
                        Log.d("FullScanActivity", " file didn't remove, SD card file?");
                        showFileRemoveError(file.getAbsolutePath());
                    }
                }
                refreshInfections();
            }
        }
    };

    public FullScanActivity() {
        super(R.string.title_full_scan);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_scan);
        ((application) getApplication()).initialize();
        // Keeps the display on while this screen is in front, so the device does not sleep during
        // the scan and its polling.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        listView = findViewById(R.id.listView);
        // scan_complete selects the result view; without it, this instance starts a scan or
        // follows one that is already running.
        final boolean scanComplete = getIntent().getBooleanExtra("scan_complete", false);
        if (scanComplete) {
            View progressLayout = findViewById(R.id.layout_progress);
            progressLayout.setVisibility(View.GONE);
            View completeLayout = findViewById(R.id.layout_complete);
            completeLayout.setVisibility(View.VISIBLE);

            completeFrame = findViewById(R.id.success_frame);
            completeRing = completeFrame.findViewById(R.id.mask_left);
            completeView = completeFrame.findViewById(R.id.success_bow);
            completeTick = completeFrame.findViewById(R.id.success_tick);

            Animation modalInAnim = OptAnimationLoader.loadAnimation(this, R.anim.modal_in);

            completeTick.startTickAnim();
            completeView.startAnimation(modalInAnim);

            // A single refresh only; the three-second polling is set up by startScan alone.
            refreshInfections();
        } else {
            // Without storage permission the scan waits for onRequestPermissionsResult, which
            // either starts it or returns to MainActivity.
            if (AppUtils.hasStoragePermission(this)) {
                startScan();
            } else {
                requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up button goes to MainActivity with FLAG_ACTIVITY_CLEAR_TOP instead of
                // finishing, the same as back.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish this screen by itself. With
        // FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task clears the activities
        // above it, this one included.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RESULT: {
                // An empty result array counts as refusal and leads to MainActivity, as a denial
                // does.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    startMainActivity();
                }
            }
        }
    }

    public final void requestStoragePermission(String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, STORAGE_PERMISSION_RESULT);
    }

    public final void startScan() {
        ScanProgress scanProgress = IkarusMalwareDetection.getCurrentScanProgress();
        // A missing progress or a non-positive maximum means no scan is running. Otherwise the
        // running scan is left alone and only the polling below is set up. Example: reopening the
        // screen mid-scan with a maximum of 500 goes straight to polling.
        if (scanProgress == null || scanProgress.getMax() <= 0) {
            if (IkarusMalwareDetection.isReadyToScan()) {
                ((application) getApplication()).restartBackgroundService(this, scanType);
                long timeStamp = SystemClock.elapsedRealtime();
            } else {
                // Below Lollipop the plain warning dialog is used instead of the one with the
                // launcher image.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    showUpdatePrompt();
                } else {
                    showUpdatePromptWithImage();
                }
            }
        }
        // Must stay effectively final, since the anonymous runnable reads it.
        long updateTime = 3000;
        final Handler handler = new Handler();
        // The first refresh runs at once. The runnable then reposts itself every 3000 ms through
        // handler, which is bound to the thread that called startScan, until the screen is destroyed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                refreshInfections();
                handler.postDelayed(this, updateTime);
            }
        });
    }

    public void refreshInfections() {
        // Rebuilds the adapter only when the fetched list differs from the shown one, so the
        // three-second poll does not reset the list view each time. On the first call infections
        // is null, so the adapter is always built.
        List<Infection> allInfections = IkarusMalwareDetection.getAllInfections();
        if (infections != null && isSameInfections(allInfections)) return;
        allInfections.clear();
        // The field is set before the adapter is built because InfectionAdapter reads infections
        // directly and ignores its list argument.
        infections = IkarusMalwareDetection.getAllInfections();

        BaseAdapter listViewAdapter = new InfectionAdapter(this, infections);
        listViewAdapter.notifyDataSetChanged();
        listView.setAdapter(listViewAdapter);
    }

    /**
     * Compares without regard to order. An app infection matches on package name, a file infection
     * with no package name matches on file path, and an app entry never matches a file entry.
     * Returns true only when the sizes agree and every shown infection finds a match. Example:
     * shown [app a.b, file /x] against new [file /x, app a.b] gives 2 of 2, so true; against [app
     * a.b, file /y] it gives 1, so false. Expects infections to be non-null, which
     * refreshInfections checks.
     */
    public boolean isSameInfections(List<Infection> otherInfections) {
        if (otherInfections.size() != infections.size()) {
            return false;
        } else {
            int size = infections.size();
            int sameInfections = 0;
            for (Infection infection : infections) {
                for (Infection otherInfection : otherInfections) {
                    if (infection.getAppPackageName() != null && otherInfection.getAppPackageName() != null) {
                        if (infection.getAppPackageName().equals(otherInfection.getAppPackageName())) {
                            sameInfections++;
                            break;
                        }
                    } else if (infection.getAppPackageName() == null && otherInfection.getAppPackageName() == null) {
                        if (infection.getFilePath().equals(otherInfection.getFilePath())) {
                            sameInfections++;
                            break;
                        }
                    }
                }
            }
            return sameInfections == size;
        }
    }

    /**
     * Shown from startScan when the engine is not ready to scan. Confirming goes to the database
     * download with the auto-start extra for scanType, and declining goes to MainActivity.
     */
    public final void showUpdatePromptWithImage() {
        new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.ic_launcher)
                .setTitleText(getString(R.string.virus_database_is_missing))
                .setContentText(getString(R.string.would_like_to_download_an_up_to_date_database))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.no))
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // startDatabaseUpdate finishes this activity; the dialog is cancelled
                        // after the new screen has been requested.
                        startDatabaseUpdate();
                        sDialog.cancel();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Declining the download leaves the scan screen for MainActivity, and no
                        // scan is started.
                        startMainActivity();
                        sDialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Offers the same choices as showUpdatePromptWithImage but with the warning icon. Confirming
     * closes it with the dismiss animation instead of cancel.
     */
    public final void showUpdatePrompt() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.virus_database_is_missing))
                .setContentText(getString(R.string.would_like_to_download_an_up_to_date_database))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.no))
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        startDatabaseUpdate();
                        sDialog.dismissWithAnimation();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        startMainActivity();
                        sDialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Informs only: its one confirm button just closes the dialog, and the list refresh is left to
     * deleteFileListener.
     */
    public final void showFileRemoveError(String filePath) {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.file_in_sd_card))
                .setContentText(getString(R.string.the_file) + "\n" + getString(R.string.could_not_be_deleted) + ": " + filePath)
                .setConfirmText(getString(R.string.yes))
                .showCancelButton(false)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * auto_start (quick scan) or auto_start_full makes DatabaseUpdateActivity start the download
     * as soon as an update is found. When it completes, that screen opens a new ScanActivity or
     * FullScanActivity. finish closes this instance.
     */
    public void startDatabaseUpdate() {
        final Intent intent = new Intent(this, DatabaseUpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Example: scanType 1 puts auto_start=true, so the quick ScanActivity opens after the
        // download; the default 2, or any other value, puts auto_start_full=true.
        intent.putExtra(scanType == 1 ? "auto_start" : "auto_start_full", true);
        startActivity(intent);
        Log.d("FullScanActivity", "Starting DatabaseUpdateActivity");
        finish();
    }

    /**
     * Used when storage permission or the database download is declined. finish closes this
     * screen, so back does not reopen it.
     */
    public final void startMainActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Log.d("FullScanActivity", "Starting MainActivity");
        finish();
    }

    /**
     * Adapter over the outer infections field rather than its constructor list, so it shows
     * whatever list refreshInfections stored last. Row clicks are mapped back to positions by the
     * outer listeners.
     */
    public class InfectionAdapter extends BaseAdapter {

        public final Context context;

        public InfectionAdapter(Context context, List<Infection> objects) {
            this.context = context;
        }

        /**
         * Caches child lookups per row in a SparseArray kept as the row's tag and keyed by view
         * id, so a recycled row looks up each id only once. The tag must hold nothing else, since
         * it is cast to SparseArray. The result is cast to TextView, so only TextView ids may be
         * passed.
         */
        public final TextView findCachedView(View view, int id) {
            @SuppressWarnings("unchecked")
            SparseArray<View> holder1 = (SparseArray<View>) view.getTag();

            if (holder1 == null) {
                holder1 = new SparseArray<View>();
                view.setTag(holder1);
            }

            View childView = holder1.get(id);

            if (childView == null) {
                childView = view.findViewById(id);
                holder1.put(id, childView);
            }

            return (TextView) childView;
        }

        @Override
        public int getCount() {
            return infections.size();
        }

        @Override
        public Infection getItem(int i) {
            return infections.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click listeners work from positions, not ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            // A recycled convertView is reused as it is, so the text, icon and both listeners
            // below must be set on every call; both branches do so.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.infection_row, viewGroup, false);
            }

            TextView tv = findCachedView(view, R.id.title);
            Infection item = getItem(position);

            // app icon
            ImageView deleteBtn = view.findViewById(R.id.delete_btn);
            final LinearLayout textLayout = view.findViewById(R.id.text_layout);
            boolean appExists = item.getAppPackageName() != null;
            Drawable drawable = null;

            ImageView imageView = view.findViewById(R.id.app_icon);
            if (appExists) {
                // The label comes from PackageManager, and a package that is not found falls back
                // to its package name. Example: an uninstalled app shows as its package name
                // followed by the infection type in brackets.
                String appName = null;
                try {
                    final PackageManager packageManager = getApplicationContext().getPackageManager();
                    final ApplicationInfo ai = packageManager.getApplicationInfo(item.getAppPackageName(), PackageManager.GET_META_DATA);
                    appName = (String) packageManager.getApplicationLabel(ai);
                } catch (final PackageManager.NameNotFoundException e) {
                    appName = item.getAppPackageName();
                }

                tv.setText(appName + " (" + item.getInfectionType() + ")");

                // The icon lookup is separate from the label lookup and falls back to a bundled
                // drawable when the package is not found.
                try {
                    drawable = getPackageManager().getApplicationIcon(item.getAppPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("FullScanActivity", "Error getting infected app icon");
                    drawable = getResources().getDrawable(R.mipmap.blue_petersburg);
                }

            } else {
                // File infections have no package name, so the row shows only the file's name,
                // without its directory.
                String fileName = item.getFilePath().getName();
                tv.setText(fileName + " (" + item.getInfectionType() + ")");
                drawable = getResources().getDrawable(R.drawable.ic_file_letter_f_black_18dp);
            }

            // Set in both cases, which replaces any icon left by a recycled row.
            imageView.setImageDrawable(drawable);

            if (appExists) {
                // app was infected
                // add remove listener
                textLayout.setOnClickListener(removeListener);
                deleteBtn.setOnClickListener(removeListener);
            } else {
                // file was infected
                // add delete listener
                textLayout.setOnClickListener(deleteFileListener);
                deleteBtn.setOnClickListener(deleteFileListener);
            }
            return view;
        }
    }
}
