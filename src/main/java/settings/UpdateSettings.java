/*
 * Fixed switch for update requests; it always returns true, so the local version is always sent.
 */
package settings;

public final class UpdateSettings {

    private UpdateSettings() {
    }

    /**
     * Whether update requests tell the server the local database version ("C" parameter).
     */
    public static boolean isLocalVersionReported() {
        return true;
    }
}
