/*
 * Shows a confirmation screen after an app is uninstalled. It reads the app name and size from the
 * launching intent, plays a success tick animation and fills in the title and freed-size lines.
 * Users who are not pro get a remove-ads button that opens IapActivity, and pro users see a
 * premium badge instead. The OK button closes the screen, and opening the purchase screen closes
 * it too, both through finishCompat.
 */
package com.pelnovio.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.OptAnimationLoader;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SuccessTickView;

import app.util.AppUtils;

public class UninstallAppActivity extends Activity {

    public String appName;
    public Long appSize;
    public boolean adsRemoved;

    public FrameLayout rootLayout;

    /**
     * On Lollipop and later, finishAndRemoveTask also drops the task from recents. On older
     * versions it falls back to finish.
     */
    public void finishCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Called only for users who are neither pro nor ad-free.
     */
    public final void initLayout() {
        rootLayout = findViewById(R.id.frame_layout);

        onLayoutReady();
    }

    public final void onLayoutReady() {
    }

    /**
     * Closes this screen first, then opens IapActivity with the origin tag, for example
     * "remove_ads_uninstall_app".
     */
    public final void openIap(String origin) {
        finishCompat();
        Intent intent = new Intent(this, IapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("origin", origin);
        startActivity(intent);
        System.err.println("start IapActivity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adsRemoved = ((application) getApplication()).isPro();

        setContentView(R.layout.activity_uninstall_app);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        String packageName = intent.getStringExtra("packagename");
        appName = intent.getStringExtra("appname");
        // Defaults to 0 when the extra is missing, and that value hides the detail line below.
        appSize = intent.getLongExtra("appsize", 0);

        FrameLayout animationFrameLayout = findViewById(R.id.animation_frame);

        animationFrameLayout.findViewById(R.id.linear_layout);
        View maskLeft = animationFrameLayout.findViewById(R.id.mask_left);
        SuccessTickView successView = animationFrameLayout.findViewById(R.id.success_tick);
        Animation animation = OptAnimationLoader.loadAnimation(this, R.anim.success_mask_layout);

        // The tick animation and the mask animation both start as soon as the screen is created.
        successView.startTickAnim();
        maskLeft.startAnimation(animation);

        findViewById(R.id.btn_ok_uninstall).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishCompat();
            }
        });

        //ads
        if (!adsRemoved) {
            if (!AppUtils.isAdFree(this)) {
                initLayout();
            }

            ImageView removeAdsImageView = findViewById(R.id.tvRemoveAds);
            removeAdsImageView.setVisibility(View.VISIBLE);
            removeAdsImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openIap("remove_ads_uninstall_app");
                }
            });
        } else {
            ImageView tvRemoveAd = findViewById(R.id.ivPremium);
            tvRemoveAd.setVisibility(View.VISIBLE);
        }

        TextView textTitle = findViewById(R.id.text_title);
        // A null name leaves the title as the layout defines it.
        if (appName != null) {
            textTitle.setText(String.format("%s %s", appName, getString(R.string.success_uninstalled)));
        }

        TextView textDetail = findViewById(R.id.text_detail);

        // For example, a size of 0 hides the detail line, and any positive byte count is shown as
        // a formatted file size.
        if (appSize > 0) {
            textDetail.setText(String.format("%s %s", Formatter.formatFileSize(this, appSize), getString(R.string.residual_file_clean)));
        } else {
            textDetail.setVisibility(View.GONE);
        }

    }
}
