/*
 * Same shape as DatabaseUpdateProgress but with no getters; callers read the final fields
 * directly.
 */
package database;

/**
 * Bytes read of an update check's download, out of the expected total.
 */
public final class UpdateCheckProgress {

    public final int value;
    public final int maximum;

    public UpdateCheckProgress(final int value, final int maximum) {
        this.value = value;
        this.maximum = maximum;
    }
}
