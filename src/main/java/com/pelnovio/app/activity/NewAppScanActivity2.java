/*
 * Shows the result of scanning one installed package, named by the packagename extra, and lets the
 * user uninstall it or close the screen. The boolean result extra chooses between the threat
 * layout and the clean layout. In both layouts, non-pro users see an ad title, a banner container
 * picked by setupBanner and a remove-ads button that opens IapActivity, while pro users see a
 * shield image instead. Uninstalling goes through the system uninstall screen, whose result comes
 * back to onActivityResult under request code 10.
 */
package com.pelnovio.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnovio.app.R;
import com.pelnovio.app.application;

import app.util.AppUtils;

public class NewAppScanActivity2 extends Activity {
    /**
     * Set from the application's isPro in onCreate; true hides all ad views and shows the shield
     * instead.
     */
    boolean adsRemoved;
    private String packageName;
    private FrameLayout adContainer;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsRemoved = ((application)getApplication()).isPro();

        setContentView(R.layout.activity_app_scan);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Intent intent = getIntent();
        packageName = intent.getStringExtra("packagename");
        Context mContext = getApplicationContext();
        PackageManager pm = mContext.getPackageManager();
        // A missing package is only printed, and the screen still builds without the label.
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String name = (String) pm.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }

        // A true result extra selects the threat layout; a missing extra defaults to false and so
        // to the clean layout.
        if (intent.getBooleanExtra("result", false)) {
            // Malware
            if (!adsRemoved) {
                View title = findViewById(R.id.app_scan_threat_ad_title);
                title.setVisibility(View.VISIBLE);
                // The banner needs both conditions: not pro and not ad-free according to AppUtils.
                if (!AppUtils.isAdFree(this)){
                    setupBanner(true);
                }
                ImageView rem = findViewById(R.id.app_scan_threat_remove_ads);
                rem.setVisibility(View.VISIBLE);
                rem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewAppScanActivity2.this.openIap("remove_ads_new_app_scan");
                    }
                });
            }
            else{
                ImageView mShieldAllert = findViewById(R.id.app_scan_shield);
                mShieldAllert.setVisibility(View.VISIBLE);
            }

            String apkType = intent.getStringExtra("type");

            findViewById(R.id.app_scan_uninstall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewAppScanActivity2.this.uninstallApp();
                }
            });
        } else {
            //Clean
            if (!adsRemoved) {
                findViewById(R.id.app_scan_clean_ad_title).setVisibility(View.VISIBLE);

                if (!AppUtils.isAdFree(this)){
                    setupBanner(false);
                }
                ImageView rem = findViewById(R.id.app_scan_clean_remove_ads);
                rem.setVisibility(View.VISIBLE);
                rem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewAppScanActivity2.this.openIap("remove_ads_new_app_scan");
                    }
                });
            } else{
                ImageView mShieldAllert = findViewById(R.id.app_scan_shield);
                mShieldAllert.setVisibility(View.VISIBLE);
            }

            // Only this branch sets panel visibility; the threat branch leaves both panels as the
            // layout declares them.
            findViewById(R.id.app_scan_clean_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.app_scan_threat_panel).setVisibility(View.GONE);
        }
        findViewById(R.id.app_scan_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NewAppScanActivity2.this.finishTask();
            }
        });
    }

    /**
     * true picks the threat screen's container and false the clean one; the chosen view is stored
     * in adContainer before applyBannerLayout runs.
     */
    private void setupBanner(boolean bigAdsBanner){
        if (bigAdsBanner){
            adContainer = findViewById(R.id.app_scan_threat_ad_container);
        }
        else{
            adContainer = findViewById(R.id.app_scan_clean_ad_container);
        }
        applyBannerLayout(bigAdsBanner);
    }

    private void applyBannerLayout(boolean bigAdsBanner){
    }

    public void finishTask() {
        // finishAndRemoveTask exists from API 21 onward, so older devices fall back to finish.
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * This screen finishes before IapActivity starts, and the intent carries the fixed origin
     * string passed in.
     */
    private void openIap(String origin) {
        finishTask();
        Intent mGoShop = new Intent(this, IapActivity.class);
        mGoShop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mGoShop.putExtra("origin", origin);
        startActivity(mGoShop);
        System.err.println("start IapActivity");
    }

    protected void uninstallApp() {
        // EXTRA_RETURN_RESULT asks the uninstaller to report its outcome, so onActivityResult
        // receives the result code.
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + this.packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
    	startActivityForResult(intent, 10);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            // -1 is RESULT_OK, meaning the package was removed, so the screen closes; any other
            // code is only logged.
            if (resultCode == -1) {
                Log.d("onActivityResult", "APP_REMOVED");
                finishTask();
            } else {
                Log.d("onActivityResult", String.valueOf(resultCode));
            }
        }
    }

    /**
     * The public signature with a single View parameter fits an android:onClick handler declared
     * in a layout.
     */
    public void closeShortcut(View view) {
        finishTask();
    }

}
