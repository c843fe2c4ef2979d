/*
 * Checks product identifiers against one pattern, and matches() needs the whole string to fit. So
 * "com.example.app" passes as a package and "abc" as hex, while "app" fails both.
 */
package util;

import java.util.regex.Pattern;

public final class ProductIds {

    /**
     * A product identifier in package form ("com.example.app") or a device's Android ID (hex).
     */
    private static final Pattern VALID = Pattern.compile(
            "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+|[0-9A-Fa-f]{1,16}");

    private ProductIds() {
    }

    public static boolean isValid(final String productId) {
        return VALID.matcher(productId).matches();
    }
}
