/*
 * Drives the three start screens in order by hand, since Robolectric records started activities
 * instead of launching them. Each next screen is built from the intent its predecessor started,
 * and results go back through receiveResult. A private helper renders the current window to a
 * fixed 1080 by 1920 bitmap before each step moves on.
 */
package com.pelnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import com.pelnovio.app.activity.MainActivity;
import com.pelnovio.app.activity.NewPermissionActivity;
import com.pelnovio.app.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric, as a first launch on a device: the splash copies the bundled
 * vdb and sets its alarms, the permission screen is answered, the timeout passes, and the main
 * screen opens. Each screen shown is saved as a PNG under target/screens/. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions, as a device grants them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.FOREGROUND_SERVICE);
        // The device's own id, and its decoder for the scan sound the main screen plays.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
        // MediaInfo(200, 0) gives every data source a 200 ms duration and no preparation delay, so
        // the player can prepare any source it is handed.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "1-splash");
        // Advances the main looper clock by five seconds, so the splash's delayed work runs and it
        // starts the permission screen for a result.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        Intent permissionIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        NewPermissionActivity permissions = Robolectric.buildActivity(NewPermissionActivity.class, permissionIntent).setup().get();
        save(permissions, "2-permissions");
        // The click makes the screen request the permissions; the grant and callback below then
        // play the user's answer.
        permissions.findViewById(R.id.permission_grant_button).performClick();
        // The user grants both permissions the screen asks for.
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(asked);
        // A 0 in each result slot is PackageManager.PERMISSION_GRANTED.
        permissions.onRequestPermissionsResult(15, asked, new int[] {0, 0});
        // The splash gets RESULT_OK for its permission request and then starts the main screen,
        // which the next line reads back.
        shadowOf(splash).receiveResult(permissionIntent, Activity.RESULT_OK, null);

        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Runs work the main screen posted during setup before it is drawn.
        ShadowLooper.idleMainLooper();
        save(main, "3-main");
        System.out.println("Reached " + main.getClass().getSimpleName() + "; screens in target/screens/");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full bitmap size, whatever its own layout
        // params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
