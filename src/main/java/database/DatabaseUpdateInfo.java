/*
 * Built by DatabaseUpdateManager.createEvent; tag is set once and passed back unchanged.
 */
package database;

/**
 * A database update's event; carries the client's extra object.
 */
public final class DatabaseUpdateInfo {

    public final Object tag;

    public DatabaseUpdateInfo(final Object tag) {
        this.tag = tag;
    }
}
