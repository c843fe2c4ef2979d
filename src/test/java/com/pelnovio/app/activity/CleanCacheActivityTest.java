/*
 * Checks that the cache cleaner's list keeps each recycled row bound to its own entry. Twenty
 * installed packages each get a 100-byte cache file, and the test waits for the activity's
 * adapter. It then lays the list out at every scroll position and compares each visible child with
 * the adapter item at the same position. Rows whose item id equals nativeAdType must hold the ad
 * container, and every other row must show its item id as the title.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnovio.app.R;

import java.io.File;
import java.nio.file.Files;

import model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanCacheActivityTest {

    @Test
    public void scrolledRowsShowTheirOwnAppAndTheAdRowStaysAnAd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.app" + i;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
            // The file lives under Android/data/<package>/cache, so every package has a non-empty
            // cache to list; mkdirs below creates the folder chain first.
            File cached = new File(Environment.getExternalStorageDirectory(), "Android/data/" + info.packageName + "/cache/a.bin");
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[100]);
        }
        CleanCacheActivity screen = Robolectric.buildActivity(CleanCacheActivity.class).setup().get();
        // The adapter appears only after loading; idleUntil pumps the main looper for about three
        // seconds at most.
        ContactPickerTest.idleUntil(() -> screen.adapter != null);
        ListView list = screen.listView;
        for (int first = 0; first < list.getCount(); first++) {
            list.setSelection(first);
            // Robolectric runs no layout pass of its own, so a fixed 480 by 400 measure and layout
            // after setSelection is what makes the list create and recycle children.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 400);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child i shows adapter position firstVisible + i, which pairs each view with the
                // item it should display.
                AppInfo item = screen.adapter.getItem(list.getFirstVisiblePosition() + i);
                if (item.getId().equals(screen.nativeAdType)) {
                    assertNotNull(list.getChildAt(i).findViewById(R.id.ad_container));
                } else {
                    assertEquals(item.getId(), ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
                }
            }
        }
    }
}
