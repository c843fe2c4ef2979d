/*
 * Builds AppInfo entries from the package manager, then finds and deletes the files under each
 * package's internal and external cache folders. load produces the base list. scanCache reuses
 * that list and adds each app's recursive cache byte count. cleanCache walks the packages itself,
 * keeps only the folders that hold bytes, and deletes their contents on a new thread. All sizing
 * and deleting goes through the recursive sizeOf and deleteContents. A folder the process cannot
 * list counts as empty and is left alone.
 */
package loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.AppInfo;

/**
 * Lists the installed apps, and measures and empties their cache folders.
 */
public class InstalledAppsLoader {

    /**
     * Receives the apps that a load or a cache scan found.
     */
    public interface InstalledAppsListener {
        void onAppsLoaded(List<AppInfo> apps);
    }

    /**
     * Tells how a cleaning ended.
     */
    public interface CleanCallback {
        /** Called on the caller's thread when no cache holds anything. */
        void onNothingToClean();

        /** Called on a worker thread once every cache is emptied. */
        void onCleaned();
    }

    /**
     * Lists the installed apps, hands them to the listener when one is given, and returns them.
     */
    public static List<AppInfo> load(Context context, InstalledAppsListener listener) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            // hidden is true when getLaunchIntentForPackage finds no launcher entry. The
            // constructor also sets id to the loaded label.
            apps.add(new AppInfo(info.packageName, String.valueOf(app.loadLabel(pm)), info.versionName,
                    app.loadIcon(pm), pm.getLaunchIntentForPackage(info.packageName) == null));
        }
        if (listener != null) {
            listener.onAppsLoaded(apps);
        }
        return apps;
    }

    /**
     * Loads the installed apps with the bytes that each one's cache folders hold.
     */
    public static void scanCache(Context context, InstalledAppsListener listener) {
        // Passing no listener stops load from reporting the list before it is sized. The listener
        // here is called once, after every size has been summed, and it must not be null.
        List<AppInfo> apps = load(context, null);
        for (AppInfo app : apps) {
            for (File dir : cacheDirs(context, app.getPackageName())) {
                // The sizes of both folders are added together: for example, 4096 bytes inside
                // plus a missing external folder (0) gives 4096.
                app.size += sizeOf(dir);
            }
        }
        listener.onAppsLoaded(apps);
    }

    /**
     * Empties every cache folder that holds something, on a worker thread.
     */
    public static void cleanCache(Context context, final CleanCallback callback) {
        final List<File> dirs = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            for (File dir : cacheDirs(context, info.packageName)) {
                // Sizing first keeps missing, unreadable or empty folders away from the worker.
                // When every folder is empty, the method ends at onNothingToClean without starting
                // a thread.
                if (sizeOf(dir) > 0) {
                    dirs.add(dir);
                }
            }
        }
        if (dirs.isEmpty()) {
            callback.onNothingToClean();
            return;
        }
        // The folder list is collected on the caller's thread and only the deletions run on the
        // new thread. onCleaned therefore arrives off the caller's thread and must not touch views
        // directly.
        new Thread() {
            @Override
            public void run() {
                for (File dir : dirs) {
                    deleteContents(dir);
                }
                callback.onCleaned();
            }
        }.start();
    }

    /**
     * The cache folders of a package: the one in its data folder and the one on external storage.
     * Those that another app keeps private read as empty.
     */
    public static List<File> cacheDirs(Context context, String packageName) {
        List<File> dirs = new ArrayList<>();
        try {
            String dataDir = context.getPackageManager().getApplicationInfo(packageName, 0).dataDir;
            if (dataDir != null) {
                dirs.add(new File(dataDir, "cache"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // uninstalled meanwhile: only its external folder may be left
        }
        // This folder is always added, even for a package that never created it; a missing folder
        // cannot be listed and sizes to 0.
        dirs.add(new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache"));
        return dirs;
    }

    /**
     * Counts bytes recursively. listFiles returns null for a plain file or for a path that is
     * missing or unreadable, so a file yields its length and anything else yields 0, while a
     * folder sums its children. Example: a folder holding files of 100 and 250 bytes plus an empty
     * subfolder gives 350.
     */
    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Deletes depth-first: each child's contents go before the child itself, because File.delete
     * fails on a folder that is not empty. The folder passed in is kept, and failed deletions are
     * ignored.
     */
    public static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
