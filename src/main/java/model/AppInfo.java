/*
 * Mutable holder for one app's package name, label, version, icon, cache size and launcher flag.
 * Its fields are public and are written directly; a cache scan, for instance, adds to size. The
 * five-argument constructor starts id out equal to the label. The empty constructor leaves every
 * field unset, with size 0 and hidden false.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the app lists, the cache cleaner and the app database see it.
 */
public class AppInfo {
    /** The name a list shows for this entry: the app's label, or a marker for a row that is no app. */
    public String id;
    public String packageName;
    public String label;
    public String versionName;
    public Drawable icon;
    /** Bytes of cache the app holds, once scanned. */
    public long size;
    /** True when the app has no launcher entry. */
    public boolean hidden;

    public AppInfo() {
    }

    public AppInfo(String packageName, String label, String versionName, Drawable icon, boolean hidden) {
        this.id = label;
        this.packageName = packageName;
        this.label = label;
        this.versionName = versionName;
        this.icon = icon;
        this.hidden = hidden;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public String getVersionName() {
        return versionName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getSize() {
        return size;
    }

    public boolean isHidden() {
        return hidden;
    }
}
