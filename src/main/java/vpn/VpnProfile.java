/*
 * A plain mutable holder: callers fill the public fields directly, and the constructor sets only
 * name.
 */
package vpn;

import java.util.UUID;

/**
 * A VPN server profile imported from an .ovpn file, with the country and score that the server
 * list gives it.
 */
public class VpnProfile {

    public String name;
    /** The server the profile connects to, so repeated imports of one server show once. */
    public String title;
    public String id;
    public String country;
    public String score;

    /** From the config's remote, proto and dev lines. */
    public String server;
    public int port;
    public String proto;
    public String dev;

    /**
     * A random UUID is drawn per instance, so two profiles built from the same file still get
     * different ids.
     */
    private UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getCountry() {
        return country;
    }
}
