/*
 * Static helpers for the app: they record installed apps in the local database, query device,
 * network and service state, manage the android.vdb file in the app's data directory, create
 * notification channels, and build a JSON request for a URL threat lookup. loadInstalledApps
 * starts a worker thread whose loader callback hands the app list to saveInstalledApps, which
 * passes it to saveAppsToDb. The other helpers stand alone and share no state except the hexDigits
 * table.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.ScanProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import database.AppDatabase;
import model.AppInfo;
import loader.InstalledAppsLoader;
import androidx.core.content.ContextCompat;

public class AppUtils {

    // Digits 0-9 followed by the letters a-z
    public static final char hexDigits[] = new char[36];

    static {
        for (int i = 0; i < 10; i++) {
            hexDigits[i] = (char) (i + '0');
        }

        for (int i = 10; i < 36; i++) {
            // For i = 10 this gives 'a' and for i = 35 it gives 'z', continuing straight after '9'
            // at index 9.
            hexDigits[i] = (char) (i - 10 + 'a');
        }
    }

    /**
     * Only forwards to saveAppsToDb, which does all the filtering and writing.
     */
    public static void saveInstalledApps(List appsList, Context context) {
        saveAppsToDb(appsList, context);
    }

    public static void createNotificationChannel2(String channelId,
                                                  String channelName,
                                                  int importance,
                                                  Context context) {
        // Notification channels exist only from API 26 (O), so on older versions this method does
        // nothing.
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, importance);
            chan.setLightColor(Color.BLUE);
            // Private visibility hides the notification's content on a secure lock screen.
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager
                    = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(chan);
        }
    }

    public static boolean deleteVdbFile(Context context) {
        // The file sits at the root of the app's private data directory, and vdbFileExists builds
        // the same path. delete returns false when the file is absent or cannot be removed.
        File vdbFile = new File(context.getApplicationInfo().dataDir + "/android.vdb");
        return vdbFile.delete();
    }

    public static boolean vdbFileExists(Context context) {
        File vdbFile = new File(context.getApplicationInfo().dataDir + "/android.vdb");
        return vdbFile.exists();
    }

    public static boolean hasStoragePermission(Activity activity) {
        // 0 is PackageManager.PERMISSION_GRANTED, so any denied result returns false.
        return (ContextCompat
                .checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) == 0;

    }

    /**
     * Save a list of apps to the local database
     *
     * @param appsList The list of apps to be saved
     */
    public static void saveAppsToDb(List<AppInfo> appsList, Context context) {

        // Assign local variables
        AppDatabase db = new AppDatabase(context);
        db.open();

        // Handle scenario ConcurrentModificationException by iterating a local list copy
        List<AppInfo> localList = new ArrayList<>();

        // Copying first means the insert loop below walks a list that no other thread changes. If
        // reading the source list throws partway through, only the apps copied so far are saved.
        try {
            for (AppInfo app : appsList) {
                // Hidden apps are never written to the database.
                if (!app.isHidden()) {
                    localList.add(app);
                }
            }
        } catch (Exception e) {
            Log.d("Utils", "concurrency exception?");
        }

        // Insert each app, updating it where it already exists
        try {
            // Iterate through all apps in the list
            for (AppInfo app : localList) {

                try {
                    // An insert that returns false or breaks a constraint is taken to mean the
                    // package is already stored, so its version is updated instead.
                    boolean inserted = db.insertApp(
                            context, app.getPackageName(), app.getVersionName());
                    if (!inserted) {
                        Log.d("Utils", "didn't insert, trying to update instead");
                        db.updateApp(app.getPackageName(), app.getVersionName());
                    }
                } catch (SQLiteConstraintException e) {
                    Log.d("Utils", "constraint exception, trying to update instead");
                    db.updateApp(app.getPackageName(), app.getVersionName());
                }
            }
        } catch (Exception e) {
            // Any other exception ends the loop, and the remaining apps are skipped, but the count
            // is still logged and the database closed below.
            e.printStackTrace();
        }

        Log.d("Utils", "rs count: " + db.count());
        db.close();
    }

    /**
     * Check if a service is running
     *
     * @param serviceClass  The class of the service being checked
     * @param context      Application context
     * @return              Whether the service is running
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many running services are checked. The match below
        // compares fully qualified class names.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("Utils", "is " + serviceClass.getName() + " running? " + "Yes");
                return true;
            }
        }
        Log.d("Utils", "is " + serviceClass.getName() + " running? " + "No");
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network, getActiveNetworkInfo returns null, and the result is
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getApiKey() {
        return "YOUR_API_KEY";
    }

    public static boolean isAdFree(Context context) {
        Context appContext = context.getApplicationContext();
        Long gecgExpiration =
                appContext.getSharedPreferences("USER_SETTINGS",
                        Context.MODE_PRIVATE).getLong("GRACE_PERIOD_EXPIRATION", 0);
        long timeNow = System.currentTimeMillis();
        // A stored 0 is also the default when nothing is stored, and it counts as no grace period,
        // so the app is not ad free.
        if (gecgExpiration == 0) {
            return false;
        }
        Log.d("Utils", " isNoAds: " + (timeNow < gecgExpiration));
        // Example: for an expiration one hour ahead, this returns true until that hour has passed.
        return timeNow < gecgExpiration;
    }

    public static boolean isScanInProgress() {
        ScanProgress cp = IkarusMalwareDetection.getCurrentScanProgress();
        // Counts as running only when the library reports progress with a positive maximum.
        return cp != null && cp.getMax() > 0;
    }

    public static boolean isWifiConnected(Context context) {
        Context appContext = context.getApplicationContext();
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.isWifiEnabled()) {
            // getNetworkId returns -1 when Wi-Fi is switched on but not joined to a network.
            return wm.getConnectionInfo().getNetworkId() != -1;
        }

        return false;
    }

    /**
     * Produces {client:{clientId, clientVersion}, threatInfo:{threatTypes:[MALWARE,
     * SOCIAL_ENGINEERING], platformTypes:[ANY_PLATFORM], threatEntryTypes:[URL],
     * threatEntries:[{url}]}}. If a put fails, the stack trace is printed and the partly built
     * object is still returned.
     */
    public static JSONObject buildUrlScanRequest(String url) {
        JSONObject obj = new JSONObject();
        JSONObject client = new JSONObject();
        JSONObject threatInfo = new JSONObject();
        JSONObject threatEntries = new JSONObject();
        JSONArray threatEntries2 = new JSONArray();
        JSONArray threatTypes = new JSONArray();
        JSONArray platformTypes = new JSONArray();
        JSONArray threatEntryTypes = new JSONArray();
        try {
            // build "client" json object
            client.put("clientId", "YOUR_CLIENT_ID");
            client.put("clientVersion", "1.0");

            // build "threatInfo" json object
            threatEntries.put("url", url);
            // Each indexed put fills its array starting at position 0.
            threatEntries2.put(0, threatEntries);
            threatTypes.put(0, "MALWARE");
            threatTypes.put(1, "SOCIAL_ENGINEERING");
            platformTypes.put(0, "ANY_PLATFORM");
            threatEntryTypes.put(0, "URL");
            threatInfo.put("threatTypes", threatTypes);
            threatInfo.put("platformTypes", platformTypes);
            threatInfo.put("threatEntryTypes", threatEntryTypes);
            threatInfo.put("threatEntries", threatEntries2);

            obj.put("client", client);
            obj.put("threatInfo", threatInfo);
            Log.d("UrlScanActivity", "obj: " + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static int randomInt(int low, int high) {
        // The range includes both ends and does not depend on argument order. Example: for (3, 7)
        // or (7, 3), range is 5, Math.random() * 5 truncates to 0 through 4, and adding the
        // smaller bound 3 gives 3 through 7.
        int range = Math.abs(high - low) + 1;
        return (int) (Math.random() * range) + (low > high ? high : low);
    }

    public static void loadInstalledApps(Context context) {
        // The loader runs off the calling thread, so loadInstalledApps returns as soon as the
        // thread starts.
        Thread mThread = new Thread() {

            @Override
            public void run() {
                InstalledAppsLoader.load(context, new InstalledAppsLoader.InstalledAppsListener() {

                    @Override
                    public void onAppsLoaded(List<AppInfo> appsList) {
                        // The list is saved once the loader delivers it.
                        saveInstalledApps(appsList, context);
                    }
                });
            }
        };
        Log.d("Utils", "starting setInstalledAppsInfo()");
        mThread.start();
    }

}
