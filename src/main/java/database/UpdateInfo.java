/*
 * Created by UpdateCheckManager.createEvent; tag is set once and returned unchanged.
 */
package database;

/**
 * An update check's event; carries the client's extra object.
 */
public final class UpdateInfo {

    public final Object tag;

    public UpdateInfo(final Object tag) {
        this.tag = tag;
    }
}
