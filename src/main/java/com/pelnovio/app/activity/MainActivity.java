/*
 * Hosts the home screen of a malware-scanning app: a feature grid, a quick-scan control, a
 * navigation drawer and, for free users, paid-upgrade entry points and a rewarded video ad.
 * onCreate registers for database-update callbacks and does first-run setup, and onPostCreate
 * builds the drawer. onResume re-reads the pro state, rewires the scan buttons, loads the rewarded
 * ad and rebuilds the grid, so entitlement changes show up whenever the screen returns. The isPro
 * field is shared by many click handlers and decides between starting scans and opening the
 * purchase screen with an origin tag. Scan, tutorial and consent flags persist in
 * SharedPreferences, so later resumes read what earlier taps wrote.
 */
package com.pelnovio.app.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import b2.FeatureItem;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.UpdateCheckResult;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.telnolin.android.malwaredetection.WebFilteringMode;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Timer;

import device.DeviceIdProvider;

import h2.ItemClickAction;
import app.util.AppUtils;
import database.UpdateInfo;
import database.UpdateListener;
import s3.RatingListener;

/**
 * Implements UpdateListener so the database updater can report check results to
 * onUpdateCheckResult, and RatingListener so the rating dialog can ask for a feedback mail through
 * onFeedbackRequested.
 */
public class MainActivity extends AppCompatActivity implements UpdateListener, RatingListener {

    /**
     * Looked up in onPostCreate; the action_drawer icon and drawer row clicks use it to open and
     * close the start-edge drawer.
     */
    public DrawerLayout drawerLayout;

    /**
     * Stays null until onPostCreate creates it once; onOptionsItemSelected dereferences it, so
     * menu handling relies on onPostCreate having run.
     */
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Reads the features array on every call, so features must be set by setupFeatureGrid before
     * the grid asks for its count.
     */
    public FeatureGridAdapter featureGridAdapter = new FeatureGridAdapter();
    public GridView gridView;
    /**
     * Null until setupFeatureGrid fills it; the grid click listener indexes it by position, so its
     * order is the order of the grid cells.
     */
    public FeatureItem[] features;
    /**
     * Refreshed from the application in onCreate, onPostCreate and onResume; click handlers read
     * it at click time, so a purchase is picked up after the next resume.
     */
    public boolean isPro = false;
    /**
     * Created with the daemon flag so its thread does not keep the process alive; onDestroy
     * cancels it.
     */
    public Timer timer = new Timer(true);
    /**
     * Assigned in onResume and made visible only once a rewarded ad has loaded; null checks guard
     * layouts that lack the view.
     */
    public ImageView rewardIcon;

    /**
     * hideAds looks the view up again on each call, so it does not depend on the value assigned in
     * onCreate.
     */
    public FrameLayout adsLayout;

    /**
     * Holds a loaded ad from onAdLoaded until it is dismissed or a load fails; null means nothing
     * is ready, which showRewardedAd checks.
     */
    public RewardedAd rewardedAd;
    /**
     * Released in onDestroy only when it is not null.
     */
    public NativeAd nativeAd;

    /**
     * Animates both scale axes of the scan view toward 1.0 over 1.3 s, repeating forever (-1 is
     * ValueAnimator.INFINITE) and reversing direction each cycle (2 is REVERSE). With a single
     * value per property, the start value is taken from the view's current scale. onResume calls
     * this on every resume, so each resume starts a new animator.
     */
    public final void animateScan() {
        ObjectAnimator scaleY;
        scaleY = ObjectAnimator.ofPropertyValuesHolder(this.findViewById(R.id.scan), PropertyValuesHolder.ofFloat("scaleX", 1.0f), PropertyValuesHolder.ofFloat("scaleY", 1.0f));
        scaleY.setDuration(1300L);
        scaleY.setRepeatCount(-1);
        scaleY.setRepeatMode(2);
        scaleY.start();
    }

    public void showRatingDialog() {
        // Builds the rating dialog from the feedback address, subject and body strings and passes
        // this activity as its RatingListener, whose onFeedbackRequested below sends the feedback
        // mail.
        new rating.RatingDialogBuilder(this, this.getString(R.string.app_feedback_email)).setSubject(this.getString(R.string.feedback_email_subject)).setBody(this.getString(R.string.feedback_email_body)).setForced(false).setThreshold(5).setRatingListener(this).showAfter(1);
    }

    /**
     * Only logs when no ad has loaded or the last one was dismissed. Otherwise it shows the ad
     * and, once the reward is earned, stores a grace period of the reward amount in days and hides
     * the ad container.
     */
    public final void showRewardedAd() {
        if (this.rewardedAd != null) {
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Log.d("MEX",  "The user earned the reward.");
                    // The amount counts days: applyGracePeriod turns it into milliseconds and
                    // showGraceRewardDialog turns it into hours.
                    int rewardAmount = rewardItem.getAmount();
                    rewardItem.getType();
                    applyGracePeriod(rewardAmount);
                    hideAds();

                }
            });
        } else {
            Log.d("MEX",  "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * Reached from the reward icon, which prepareRewardedVideo makes clickable only after an ad
     * has loaded. Confirming dismisses the dialog first and then shows the ad; cancelling only
     * dismisses.
     */
    public final void showWatchAdDialog() {
        SweetAlertDialog sweetAlertDialog;
        sweetAlertDialog  = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                showRewardedAd();
            }
        });

        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        sweetAlertDialog.setConfirmText(this.getString(R.string.watch_now));
        sweetAlertDialog.setCancelText(this.getString(R.string.later));
        sweetAlertDialog.setTitleText(this.getString(R.string.grace_expired_title));
        sweetAlertDialog.setContentText(getString(R.string.grace_expired_content));
        sweetAlertDialog.show();
    }

    /**
     * Reports the reward in hours, so an amount of 2 days shows "48" between the two text
     * resources. The Integer is unboxed for the multiplication, so it must not be null.
     */
    public final void showGraceRewardDialog(Integer rewardAmount) {
        SweetAlertDialog sweetAlertDialog;
        sweetAlertDialog  = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        sweetAlertDialog.setTitleText(this.getString(R.string.grace_reward_title));
        sweetAlertDialog.setContentText(getString(R.string.you_enjoy_xxx) + " " + String.valueOf(rewardAmount * 24)+ " "+ getString(R.string.hours_of));
        sweetAlertDialog.show();
    }

    public final void openAboutUs() {
        this.startActivity(new Intent(this, AboutUsActivity.class));
    }

    /**
     * Plays the click sound on each call, but only pro users go on to a scan. When the scan engine
     * reports progress with a positive maximum, SCAN_TYPE picks the screen: 1 opens ScanActivity,
     * 2 opens FullScanActivity and any other value opens nothing. Without such progress it opens
     * FullScanActivity.
     */
    public void startScan() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.selfie);
        // Releases each player when its playback ends, so no reference needs to be kept.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        if (this.isPro) {
            ScanProgress currentScanProgress = IkarusMalwareDetection.getCurrentScanProgress();
            if (currentScanProgress != null && currentScanProgress.getMax() > 0) {
                // With no stored SCAN_TYPE this defaults to 2, so a pro user's full-scan tap opens
                // FullScanActivity.
                int defaultInt = PreferenceManager.getDefaultSharedPreferences(this).getInt("SCAN_TYPE", 2);
                Log.d("MainActivity", "scan type: " + defaultInt);
                if (defaultInt != 1) {
                    if (defaultInt == 2) {
                        this.startActivity(new Intent(this, FullScanActivity.class));
                    }
                } else {
                    this.startActivity(new Intent(this, ScanActivity.class));
                }
            } else {
                this.startActivity(new Intent(this, FullScanActivity.class));
            }
        }
    }

    /**
     * The origin extra tags where the purchase screen was opened from; callers here pass
     * remove_ads_menu, upgrade_to_pro_menu, full_scan, remove_ads and app_lock.
     */
    public void openIap(String target) {
        Intent intent = new Intent(this, IapActivity.class);
        intent.putExtra("origin", target);
        this.startActivity(intent);
    }

    @Override
    public void onUpdateCheckResult(final UpdateCheckResult updateCheckResult, final UpdateInfo updateInfo) {
        // Only a new version reported to a pro user gives feedback, a short toast (duration 0 is
        // Toast.LENGTH_SHORT). Every other result ends here with no visible effect.
        if (updateCheckResult == UpdateCheckResult.NEW_VERSION_AVAILABLE && this.isPro) {
            Toast.makeText(this, this.getString(R.string.application_has_been_updated), 0).show();
            return;
        }
        if (updateCheckResult == UpdateCheckResult.NO_NEW_VERSION_AVAILABLE) {
            return;
        }
        final UpdateCheckResult permissionNotAvailable = UpdateCheckResult.PERMISSION_NOT_AVAILABLE;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        ((application) this.getApplication()).initialize();

        adsLayout = findViewById(R.id.ads_layout);

        // Registered before the layout is set; the matching removeCheckListener call is in
        // onDestroy.
        IkarusDatabaseUpdater.addCheckListener(this);
        this.setContentView(R.layout.activity_main);
        this.gridView = this.findViewById(R.id.home_features_gv);

        // These preferences are private to this activity. The tutorial and scan keys here must
        // match the ones written in markTutorialCompleted and startQuickScan.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        final boolean tutorialCompleted = preferences.getBoolean("PREF_COMPLETED_TUTORIAL", false);


        // get apk list when coming in the first time
        final boolean setupInstalledAppsDb = preferences.getBoolean("PREF_SETUP_INSTALLED_APPS_DB", true);
        if (setupInstalledAppsDb) {
            AppUtils.loadInstalledApps(this);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("PREF_SETUP_INSTALLED_APPS_DB", false);
            editor.apply();
        }

        this.isPro = ((application)this.getApplication()).isPro();
        // Ads stay hidden for pro or ad-free users and also until the tutorial is completed, the
        // same test onResume uses to decide on the free version.
        if (this.isPro || AppUtils.isAdFree(this) || !tutorialCompleted) {
            hideAds();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, releases a held native ad and cancels the
        // timer after the superclass call.
        IkarusDatabaseUpdater.removeCheckListener(this);

        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
        this.timer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The toggle consumes the home/up item, so the toolbar button opens and closes the drawer;
        // any other item falls through to the superclass.
        if (this.drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }
        menuItem.getItemId();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPermissionNotAvailable(final String s) {
        // Forwards the permission named by the updater to requestPermission, which asks the system
        // for it.
        this.requestPermission(s);
    }

    @Override
    public void onPostCreate(final Bundle bundle) {
        // Builds the toolbar, drawer toggle and drawer list after onCreate has set the layout, so
        // the views looked up here exist.
        super.onPostCreate(bundle);

        this.drawerLayout = this.findViewById(R.id.drawer_layout);
        final ImageView imageView = this.findViewById(R.id.action_drawer);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // open the drawer from the start edge
                MainActivity.this.drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // customize toolbar appearance
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.logo_white);
        }


        // The null check keeps a single toggle across repeated calls; syncState below still runs
        // each time so the indicator matches the drawer's open or closed state.
        if (this.drawerToggle == null) {
            this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerStateChanged(final int newState) {
                }

                @Override
                public void onDrawerSlide(final View view, final float slideOffset) {
                }

                @Override
                public void onDrawerClosed(final View view) {
                }

                @Override
                public void onDrawerOpened(final View view) {
                }
            };
            this.drawerLayout.setDrawerListener(this.drawerToggle);
        }
        this.drawerToggle.syncState();

        final ListView listView = this.findViewById(R.id.drawer_list_view);

        // Drawer order is: trial, upgrade (free only), feedback, website, about, the screens below,
        // version entry (free only).
        final ArrayList<DrawerItem> elements = new ArrayList<DrawerItem>();
        elements.add(new DrawerItem(this.getResources().getString(R.string.free_trial_title), R.drawable.ic_free_trial, R.layout.drawer_list_view_item, new h2.ItemClickAction() {
            @Override
            public void onClick(final Context context) {
                MainActivity.this.showTrialDialog();
            }
        }));

        // Read again here because the drawer's upgrade entries depend on it: a pro user gets
        // neither the upgrade item nor the version item.
        this.isPro = ((application)this.getApplication()).isPro();

        if (!this.isPro) {
            elements.add(new DrawerItem(this.getResources().getString(R.string.upgrade_to_premium), R.drawable.ic_upgrade_premium, R.layout.drawer_list_view_item, new h2.ItemClickAction() {
                @Override
                public void onClick(final Context context) {
                    MainActivity.this.openIap("remove_ads_menu");
                }

            }));
        }
        elements.add(new DrawerItem(this.getResources().getString(R.string.drawer_give_feedback), R.drawable.feedback, R.layout.drawer_list_view_item, new h2.ItemClickAction() {
            @Override
            public void onClick(final Context context) {
                MainActivity.this.showRatingDialog();
            }
        }));
        elements.add(new DrawerItem(this.getResources().getString(R.string.visite_ikarus_info), R.drawable.browser, R.layout.drawer_list_view_item, new h2.ItemClickAction() {
            @Override
            public void onClick(final Context context) {
                MainActivity.this.openBrowser();
            }
        }));
        elements.add(new DrawerItem(this.getResources().getString(R.string.about_us_title), R.drawable.about, R.layout.drawer_list_view_item, new h2.ItemClickAction() {
            @Override
            public void onClick(final Context context) {
                MainActivity.this.openAboutUs();
            }
        }));
        // The screens that only the drawer opens, beside About us.
        final Class<?>[] screens = {SettingActivity.class, AdvancedToolsActivity.class, MsgSafeActivity.class, ContactActivity.class, CertifiedEngineActivity.class};
        // screens, titles and icons are parallel arrays read at the same index. The loop runs over
        // screens.length, so titles and icons need at least as many entries or the lookup throws
        // ArrayIndexOutOfBoundsException.
        final int[] titles = {R.string.title_settings, R.string.advanced_tools_title, R.string.title_blacklist, R.string.title_contact, R.string.title_certified_engine};
        final int[] icons = {R.drawable.ic_dashboard_black_24dp, R.drawable.ic_backup_black_24dp, R.drawable.prevent, R.drawable.feedback, R.drawable.full_scan_icon};
        for (int i = 0; i < screens.length; i++) {
            // Copied into a final local so each anonymous action captures its own class rather
            // than the loop counter.
            final Class<?> screen = screens[i];
            elements.add(new DrawerItem(this.getResources().getString(titles[i]), icons[i], R.layout.drawer_list_view_item, new h2.ItemClickAction() {
                @Override
                public void onClick(final Context context) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, screen));
                }
            }));
        }

        // upgrade item only for free users
        if (!this.isPro) {
            elements.add(new DrawerItem(this.getResources().getString(R.string.version_number), R.drawable.bug_feed_back, R.layout.v_drawer_list_view_item, new h2.ItemClickAction() {
                @Override
                public void onClick(final Context context) {
                    MainActivity.this.openIap("upgrade_to_pro_menu");
                }
            }));
        }

        // The layout passed here is only the adapter's default; getView inflates each item's own
        // layoutResId.
        listView.setAdapter(new DrawerItemAdapter(this, R.layout.drawer_list_view_item, elements));
    }

    @Override
    public void onResume() {
        // Re-evaluated on each return to the screen, so purchases, tutorial completion and scans
        // made elsewhere take effect.
        super.onResume();

        final String version = Build.VERSION.RELEASE;
        final Bundle bundle = new Bundle();
        bundle.putString("screen", "screen_main_activity");
        bundle.putString("android_version", version);

        final Button scan_button = findViewById(R.id.quick_scan_btn);

        final ImageView home_pro_icon = findViewById(R.id.home_pro_icon);
        rewardIcon = findViewById(R.id.reward_icon);


        SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
        // Both values are written by startQuickScan; lastTimeScan stays 0 until the first quick
        // scan.
        boolean firstTimeScan = mPrefs.getBoolean("PREF_FIRST_TIME_SCAN", false);
        boolean tutorialCompleted = mPrefs.getBoolean("PREF_COMPLETED_TUTORIAL", false);
        long lastTimeScan = mPrefs.getLong("PREF_LAST_TIME_SCAN", 0);

        this.isPro = ((application) this.getApplication()).isPro();
        // Free means not pro, not ad-free and tutorial completed. A fresh install before the
        // tutorial takes the else branch, where the scan button calls startScan, which for a
        // non-pro user only plays the sound.
        boolean isFreeVersion = !this.isPro && !AppUtils.isAdFree(this) && tutorialCompleted;
        if (isFreeVersion) {
            // Free users are sent to the purchase screen instead of scanning, tagged with the
            // control that was tapped.
            scan_button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.this.openIap("full_scan");
                        }
                    });
            home_pro_icon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.this.openIap("remove_ads");
                        }
                    });


            // Kept hidden until onAdLoaded in prepareRewardedVideo shows it, so the icon appears
            // only when an ad can be shown.
            if (rewardIcon != null) {
                rewardIcon.setVisibility(View.GONE);
            }

            if (!AppUtils.isAdFree(this)) {
                  // Each resume starts a new load, and a loaded ad replaces rewardedAd when its
                  // callback runs.
                  prepareRewardedVideo();
            }
        } else {
            // we have full access, allow full scan
            scan_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.startScan();
                    }
            });
            if (home_pro_icon != null) {
                home_pro_icon.setVisibility(View.GONE);
            }

            if (rewardIcon != null) {
                rewardIcon.setVisibility(View.GONE);
            }

            hideAds();
        }

        // databases should be updated only for pro users
        if (this.isPro) {
            this.updateVirusDatabase();
        }

        // quick scan oval image
        ImageView scan = findViewById(R.id.scan);
        // The oval always runs a quick scan whatever the pro state; startQuickScan itself chooses
        // the screen.
        scan.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.startQuickScan();
                    }
                }
        );


        // animate the logo picture
        animateScan();
        // The overlay reappears on every resume until markTutorialCompleted stores the flag.
        if (!tutorialCompleted) {
            showTutorialOverlay();
        }

        this.getApplicationContext().getSharedPreferences("VULNERABILITY", Context.MODE_PRIVATE).getBoolean("PREF_FIX_VULNERABILITIES", false);
        // 1000*60*60*24*3 is 259,200,000 ms (three days) and still fits in an int before the long
        // comparison. A last-scan time of 0 never counts as expired, so a user who never scanned
        // reaches the else branch only because firstTimeScan is false.
        final boolean expired = lastTimeScan != 0 && (System.currentTimeMillis() - lastTimeScan) > (1000 * 60 * 60 * 24 * 3);

        // show progress while a scan is running
        if (AppUtils.isScanInProgress()) {
            final View viewById = this.findViewById(R.id.checkbox);
            final ImageView imageView = this.findViewById(R.id.logo);
            viewById.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.GONE);
            this.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }

        // hide scan checkbox after a recent scan
        else if (firstTimeScan && !expired) {
            final View viewById = this.findViewById(R.id.checkbox);
            final ImageView imageView = this.findViewById(R.id.logo);
            viewById.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.GONE);
        } else {
            // show scan checkbox the first time (just installed, or not scanned for a long time)
            final View viewById = this.findViewById(R.id.checkbox);
            final ImageView imageView = this.findViewById(R.id.logo);
            viewById.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            this.findViewById(R.id.scan_status).setVisibility(View.GONE);
        }

        // Rebuilt on every resume so the grid's icons and actions follow the current isPro.
        setupFeatureGrid();

    }
    /**
     * Writes the same key that onCreate and onResume read from this activity's private
     * preferences, so the overlay and its ad hiding stop from the next resume on.
     */
    public final void markTutorialCompleted() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_COMPLETED_TUTORIAL", true);
        edit.apply();

    }

    /**
     * Hides ads, shows the overlay and wires two touch targets: any touch on the overlay marks the
     * tutorial done and hides it, and a touch on the ring marks it done and starts a quick scan.
     */
    public final void showTutorialOverlay() {
        hideAds();
        final RelativeLayout relativeLayout = findViewById(R.id.rect_tutor_mode);
        final ImageView fullScreenRing = findViewById(R.id.tutorial_ring);
        relativeLayout.setVisibility(View.VISIBLE);

        // handles tap on the entire screen to close the tutorial
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                markTutorialCompleted();
                v.setVisibility(View.GONE);
                // Returning false leaves the touch unconsumed, so the view's own handling still
                // receives the event.
                return false;
            }
        });

        fullScreenRing.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                markTutorialCompleted();
                startQuickScan();
                return false;
            }
        });

        // run animation on full screen ring
        ObjectAnimator scaleY = ObjectAnimator.ofPropertyValuesHolder(fullScreenRing, PropertyValuesHolder.ofFloat("scaleX", 1.0f), PropertyValuesHolder.ofFloat("scaleY", 1.0f));
        (scaleY).setDuration(1300L);
        // The same endless, reversing 1.3 s scale animation as animateScan, applied to the
        // tutorial ring.
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        (scaleY).start();


    }

    /**
     * Stores the scan flag and the current time before choosing a screen, so onResume hides the
     * scan checkbox for the next three days. Non-pro users always get ScanActivity. Pro users
     * whose scan progress has a positive maximum follow SCAN_TYPE: 1 opens ScanActivity, 2 opens
     * FullScanActivity and any other value opens nothing. Pro users without such progress get
     * ScanActivity.
     */
    public void startQuickScan() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.selfie);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();

        // do not show it again
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

        long lastTimeScan = System.currentTimeMillis();

        final SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("PREF_FIRST_TIME_SCAN", true);
        edit.putLong("PREF_LAST_TIME_SCAN", lastTimeScan);
        edit.apply();

        // default behaviour, just start a scan for one single app
        if (this.isPro) {
            ScanProgress currentScanProgress = IkarusMalwareDetection.getCurrentScanProgress();
            if (currentScanProgress != null && currentScanProgress.getMax() > 0) {
                // Defaults to 1 here, unlike the 2 in startScan, so with no stored SCAN_TYPE the
                // quick-scan path opens ScanActivity.
                int defaultInt = PreferenceManager.getDefaultSharedPreferences(this).getInt("SCAN_TYPE", 1);
                Log.d("MainActivity", "scan type: " + defaultInt);
                if (defaultInt != 1) {
                    if (defaultInt == 2) {
                        this.startActivity(new Intent(this, FullScanActivity.class));
                    }
                } else {
                    this.startActivity(new Intent(this, ScanActivity.class));
                }
            } else {
                this.startActivity(new Intent(this, ScanActivity.class));
            }
        } else {
            this.startActivity(new Intent(this, ScanActivity.class));
        }
    }

    /**
     * Opens a feedback mail for the given rating.
     */
    @Override
    public void onFeedbackRequested(int mFeedbackRating) {
        // The rating value is ignored; every request sends the same mail.
        sendFeedbackEmail();
    }

    /**
     * request a update vor virus database
     */
    public void updateVirusDatabase() {
        // Starts a check only when a device id is available; a null id skips it without any
        // message. onResume calls this only for pro users.
        final String deviceId = DeviceIdProvider.getAndroidId();
        if (deviceId != null) {
            IkarusDatabaseUpdater.startCheck(this.getBaseContext(), deviceId, null);
        }
    }

    /**
     * Opened from the drawer's first entry. The text ends with the quick-scan label in upper case,
     * and confirming only dismisses the dialog.
     */
    public final void showTrialDialog() {
        SweetAlertDialog sweetAlertDialog;
        sweetAlertDialog  = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        sweetAlertDialog.setTitleText(this.getString(R.string.free_trial_title) );
        sweetAlertDialog.setContentText(getString(R.string.free_trial_text) + " " + getString(R.string.start_quick_scan).toUpperCase());
        sweetAlertDialog.show();

    }

    /**
     * Builds the ad request, asking for non-personalized ads when the application says so by
     * putting npa=1 into the AdMob adapter's extras. It then loads the video unit asynchronously:
     * success stores the ad and reveals the reward icon, and failure clears rewardedAd.
     */
    public final void prepareRewardedVideo() {

        boolean isNonPersonalizedAds = ((application)this.getApplication()).isNonPersonalized();
        AdRequest adRequest;
        if (isNonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        // load an ad unit id
        String unitId = getString(R.string.ad_mob_video_ad_unit_id);
        Log.d("MEX", "prepareRewardedVideo");
        RewardedAd.load(this, unitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // Ad was successfully loaded. The ad manager can now show the loaded ad.
                        rewardedAd = ad;
                        Log.d("MEX", "rewarded Ad was loaded.");
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                Log.d("MEX", "rewarded Ad was dismissed.");
                                // Clearing the reference after dismissal makes showRewardedAd
                                // refuse to show this ad again; a new ad comes only from the next
                                // prepareRewardedVideo call in onResume.
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d("MEX", "rewarded Ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("MEX", "rewarded Ad was shown.");

                            }
                        });
                        // Wired here rather than in onResume, so the icon is clickable only while
                        // a loaded ad exists.
                        if (rewardIcon != null) {
                            rewardIcon.setVisibility(View.VISIBLE);
                            rewardIcon.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showWatchAdDialog();
                                        }
                                    });
                        }



                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("MEX", "rewarded onAdFailedToLoad" + loadAdError.getMessage());
                        rewardedAd = null;
                    }
                });
    }

    public final void applyGracePeriod(Integer rewardAmount) {
        // Stores an absolute expiry time in the app-wide USER_SETTINGS file, not this activity's
        // private preferences, then tells the user. An amount of 0 changes nothing and shows no
        // dialog.
        if (rewardAmount == 0) {
            return;
        }

        // 24L forces long arithmetic: 1 day adds 86,400,000 ms, while 30 days (2,592,000,000 ms)
        // would overflow an int. A new reward overwrites any earlier expiry instead of extending
        // it.
        long rewardedTime = System.currentTimeMillis() + rewardAmount * 24L * 3600 * 1000;
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putLong("GRACE_PERIOD_EXPIRATION", rewardedTime);
        edit.apply();
        showGraceRewardDialog(rewardAmount);

    }

    public final void openBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.url)));
        // The chooser asks the user to pick an app even when a default browser is set.
        Intent chooser = Intent.createChooser(browserIntent, "Browser");
        startActivity(chooser);
    }

    public final void sendFeedbackEmail() {
        // Sends the address as a one-element array in EXTRA_EMAIL, with subject and body from
        // resources; the chooser lets the user pick the mail app.
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { this.getString(R.string.app_feedback_email) });
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.feedback_mail_subject));
        mailIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.feedback_mail_text));
        startActivity(Intent.createChooser(mailIntent, "Send mail..."));
    }

    public final void hideAds() {
        // Looked up on every call, so this works from any point after setContentView. Removing the
        // children drops any ad views, and INVISIBLE keeps the container's space in the layout. If
        // the view is absent, only a log line results.
        adsLayout = this.findViewById(R.id.ads_layout);
        Log.d("DEBUGX", "hideAds");

        if (adsLayout != null) {
            Log.d("DEBUGX", "mAdMobAdvancedAdView not null");
            adsLayout.removeAllViews();
            adsLayout.setVisibility(View.INVISIBLE);
        } else {
            Log.d("DEBUGX", "mAdMobAdvancedAdView   null");
        }
    }

    public final void requestPermission(String permission) {
        // Asks the system for one permission under request code 2.
        ActivityCompat.requestPermissions(this, new String[] { permission }, 2);
    }

    /**
     * Holds one drawer row: its title text, icon and row layout resources, and the action run when
     * the row is clicked.
     */
    public class DrawerItem
    {
        public h2.ItemClickAction action;
        public int iconResId;
        public int layoutResId;
        public String title;
        public DrawerItem(String title, int iconResId, int layoutResId, h2.ItemClickAction action) {
            this.title = title;
            this.iconResId = iconResId;
            this.layoutResId = layoutResId;
            this.action = action;
        }
    }

    /**
     * Binds DrawerItem rows with the view-holder pattern; clicking a row closes the drawer and
     * runs the item's action with the activity as context.
     */
    public class DrawerItemAdapter extends ArrayAdapter<MainActivity.DrawerItem>
    {
        public final Context context;

        public DrawerItemAdapter(Context context, int drawer_list_view_item, ArrayList<MainActivity.DrawerItem> mDrawerListItems) {
            super(context, drawer_list_view_item, mDrawerListItems);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final DrawerItem drawerItem = this.getItem(position);
            ViewHolder tag;
            // A new row is inflated from the item's own layout and its child views are cached in
            // the tag; a recycled row reuses the cached views.
            if (view == null) {
                tag = new ViewHolder();
                final View inflate = LayoutInflater.from(this.getContext()).inflate(drawerItem.layoutResId, viewGroup, false);
                tag.rowLayout = inflate.findViewById(R.id.row_layout);
                tag.titleView = inflate.findViewById(R.id.drawer_item_title);
                tag.iconView = inflate.findViewById(R.id.drawer_item_image_view);
                inflate.setTag(tag);
                view = inflate;
            }
            else {
                tag = (ViewHolder)view.getTag();
            }
            tag.iconView.setImageResource(drawerItem.iconResId);
            tag.titleView.setText(drawerItem.title);
            // Replaced on every bind, so a recycled row runs the action of the item it now shows.
            tag.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // close the drawer at the start edge
                    MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
                    drawerItem.action.onClick(DrawerItemAdapter.this.context);
                }
            });
            return view;
        }

        public class ViewHolder
        {
            public RelativeLayout rowLayout;
            public ImageView iconView;
            public TextView titleView;
        }
    }

    /**
     * Serves the features array to the grid. getItem and getItemId return placeholders, so the
     * click listener in setupFeatureGrid reads features by position instead.
     */
    public class FeatureGridAdapter extends BaseAdapter {

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            // Throws NullPointerException if the grid asks before setupFeatureGrid has assigned
            // features.
            return features.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final FeatureItem item = features[i];

            // Inflates a fresh cell on every call, without reusing the recycled view or attaching
            // the cell to the parent.
            final View junk_view = View.inflate(MainActivity.this, R.layout.feature_item, null);
            final ImageView imgView = junk_view.findViewById(R.id.feature_icon);
            final TextView txtView = junk_view.findViewById(R.id.icon_text);
            imgView.setImageResource(item.getIconResId());
            txtView.setText(item.getTitleResId());
            return junk_view;
        }
    }

    /**
     * Chooses the app-lock and full-scan icons and actions by isPro, builds the feature list for
     * the running Android version, then attaches the adapter and click listener. From API 29 on
     * the grid has six cells; below that it has seven, with app lock fourth.
     */
    public final void setupFeatureGrid() {
        // always disabled
        IkarusMalwareDetection.setWebFilteringMode(WebFilteringMode.DISABLED);

        int appLockIconResId;
        int scanIconResId;
        ItemClickAction appLockAction;

        if (this.isPro) {
            appLockIconResId = R.drawable.app_lock;
            scanIconResId = R.drawable.full_scan_icon;
            appLockAction = new j2.AppLockAction();
         }  else {
            appLockIconResId = R.drawable.app_lock_off;
            // Exists only in the free branch, so a tap opens the purchase screen tagged app_lock
            // unless isPro has become true by click time.
            appLockAction = new ItemClickAction() {
                @Override
                public void onClick(Context context) {
                    if (!MainActivity.this.isPro) {
                        openIap("app_lock");
                    }
                }
            };
            scanIconResId = R.drawable.full_scan_off;
        }

        // the app lock item is left out from API 29 (Q) on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.features = new FeatureItem[] {
                    new FeatureItem(R.drawable.quick_scan, R.string.quick_scan, new ItemClickAction() {
                        @Override
                        public void onClick(Context context) {
                            MainActivity.this.startQuickScan();
                        }
                    }),
                    new FeatureItem(R.drawable.connect_vpn, R.string.connect_vpn, new ItemClickAction() {
                        @Override
                        public void onClick(Context context) {
                            MainActivity.this.showVpnConsentDialog();
                        }
                    }),
                    new FeatureItem(R.drawable.clean, R.string.clean, new j2.CleanAction()),
                    new FeatureItem(R.drawable.prevent, R.string.prevent, new j2.PrivacyAction()),
                    new FeatureItem(R.drawable.browser_protection, R.string.browser_protection, new j2.BrowserProtectionAction()),
                    new FeatureItem(scanIconResId, R.string.full_scan, new ItemClickAction() {
                        @Override
                        public void onClick(Context context) {
                            // Checked at click time rather than when the grid was built, so this
                            // action follows isPro as it stands when tapped.
                            if (!MainActivity.this.isPro) {
                                openIap("full_scan");
                            } else {
                                startScan();
                            }
                        }
                    }),
            };

        } else {
            this.features = new FeatureItem[] {
                    new FeatureItem(R.drawable.quick_scan, R.string.quick_scan, new ItemClickAction() {
                        @Override
                        public void onClick(Context context) {
                            MainActivity.this.startQuickScan();
                        }
                    }),
                    new FeatureItem(R.drawable.connect_vpn, R.string.connect_vpn, new ItemClickAction() {
                        @Override
                        public void onClick(Context context) {
                            MainActivity.this.showVpnConsentDialog();
                        }
                    }),
                    new FeatureItem(R.drawable.clean, R.string.clean, new j2.CleanAction()),
                    new FeatureItem(appLockIconResId, R.string.app_lock_title, appLockAction),
                    new FeatureItem(R.drawable.prevent, R.string.prevent, new j2.PrivacyAction()),
                    new FeatureItem(R.drawable.browser_protection, R.string.browser_protection, new j2.BrowserProtectionAction()),
                    new FeatureItem(scanIconResId, R.string.full_scan, new ItemClickAction() {
                        @Override
                        public void onClick(Context context) {
                            if (!MainActivity.this.isPro) {
                                openIap("full_scan");
                            } else {
                                startScan();
                            }
                        }
                    }),
            };

        }

        gridView.setAdapter(featureGridAdapter);
        // Position maps straight into features, so tapping cell 0 always runs the quick scan.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                features[position].getAction().onClick(MainActivity.this);

            }
        });

    }

    public void showVpnConsentDialog() {
        // Consent lives in the default shared preferences, so once it is given the dialog is
        // skipped and the VPN screen opens directly. Accepting stores the flag and opens the
        // screen; cancelling or dismissing leaves the flag false, so the dialog appears again next
        // time.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean consentGiven = preferences.getBoolean("VPN_CONSENT", false);
        if (consentGiven) {
            this.openConnectVpn();
            return;
        }
        new AlertDialog.Builder(this).setTitle(this.getString(R.string.vpn_consent_title)).setCancelable(true).setPositiveButton(this.getString(R.string.consent_dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                final SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("VPN_CONSENT", true);
                edit.apply();
                MainActivity.this.openConnectVpn();
            }
        }).setNegativeButton(this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.cancel();
            }
        }).setMessage(this.getString(R.string.vpn_consent_message)).create().show();
    }

    public void openConnectVpn() {
        this.startActivity(new Intent(this, ConnectVPNActivity.class));
    }

    /**
     * Update start and progress reports need no reaction on this screen, so both callbacks are
     * empty.
     */
    @Override
    public void onUpdateStarted(UpdateInfo updateInfo) {
    }

    @Override
    public void onUpdateInfo(UpdateInfo updateInfo) {
    }

}
