/*
 * Immutable pair set once. PackageChangeReceiver passes name on as the "type" extra.
 */
package bean;

/**
 * A known virus: the md5 of its file and the name it is known by.
 */
public class InfectedAppInfo {
    public final String md5;
    public final String name;

    public InfectedAppInfo(String md5, String name) {
        this.md5 = md5;
        this.name = name;
    }
}
