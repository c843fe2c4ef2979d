/*
 * Returns a fixed string; it keeps no state, and the private constructor prevents instances.
 */
package config;

public final class ProductConfig {

    private ProductConfig() {
    }

    /**
     * The product id the database update screen sends to the update server.
     */
    public static String getProductIdentifier() {
        return "com.pelnovio.app";
    }
}
