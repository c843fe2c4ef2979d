/*
 * Both methods go through DatabasePreferences. The name follows the useVariant flag at each call,
 * and the product id is saved in the same preference file.
 */
package database;

import android.content.Context;

/**
 * Names the database the updater keeps and remembers the product it was last updated for.
 */
public final class DatabaseNaming {

    private DatabaseNaming() {
    }

    /**
     * The database's name, as the update main file lists its version.
     */
    public static String getDatabaseName(final Context context) {
        // The flag reads false when unset, so the plain name is used until the variant is switched
        // on.
        return DatabasePreferences.useVariant.get(context) ? "androidvdbudb" : "androidvdb";
    }

    public static void setProductId(final Context context, final String productId) {
        DatabasePreferences.preferences(context).edit().putString("product_id", productId).apply();
    }
}
