/*
 * Every setting lives in one private preference file. Flag wraps one boolean key in it, reads
 * false when nothing is stored, and writes with apply, which saves asynchronously.
 */
package database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The database updater's own settings.
 */
public final class DatabasePreferences {

    /**
     * A boolean setting of the updater.
     */
    public static final class Flag {
        public final String key;

        public Flag(final String key) {
            this.key = key;
        }

        public boolean get(final Context context) {
            return preferences(context).getBoolean(key, false);
        }

        public void set(final Context context, final boolean value) {
            preferences(context).edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Whether the "udb" variant of the database is downloaded.
     */
    public static final Flag useVariant = new Flag("use_variant");

    private DatabasePreferences() {
    }

    /**
     * Package-private so DatabaseNaming can store its product id in the same file.
     */
    static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences("database_updates", Context.MODE_PRIVATE);
    }
}
