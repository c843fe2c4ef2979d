/*
 * Immutable pair set once by the constructor. The first progress is 0 of 0, so any ratio of value
 * to maximum must guard against a zero maximum.
 */
package database;

/**
 * Bytes read of a database download, out of the expected total.
 */
public final class DatabaseUpdateProgress {

    public final int value;
    public final int maximum;

    public DatabaseUpdateProgress(final int value, final int maximum) {
        this.value = value;
        this.maximum = maximum;
    }

    public int getValue() {
        return value;
    }

    public int getMaximum() {
        return maximum;
    }
}
