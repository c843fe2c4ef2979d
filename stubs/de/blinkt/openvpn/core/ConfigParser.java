// Stand-in for ics-openvpn's config parser: reads the remote, proto and dev lines of an .ovpn file.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import vpn.VpnProfile;

public class ConfigParser {

    /** A config that can't give a profile. */
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private String server;
    private int port = 1194;
    private String remoteProto;
    private String proto = "udp";
    private String dev = "tun";

    /**
     * Reads the config. The first remote line is the server ("remote host [port] [proto]"); its
     * proto wins over a proto line. Comments, other options and inline blocks such as
     * &lt;ca&gt; are passed over.
     */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        boolean inBlock = false;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("<")) {
                inBlock = !line.startsWith("</");
                continue;
            }
            if (inBlock) continue;
            String[] args = line.split("\\s+");
            // Only the first remote line counts in this stub, where ics-openvpn keeps each remote
            // as a connection to try; a separate port line is also passed over, though OpenVPN
            // takes it as the default remote port, so only a remote line's port replaces 1194.
            if (args[0].equals("remote") && server == null) {
                if (args.length < 2) throw new ConfigParseError("remote without a host");
                server = args[1];
                if (args.length > 2) port = port(args[2]);
                if (args.length > 3) remoteProto = proto(args[3]);
            } else if (args[0].equals("proto")) {
                proto = proto(args.length > 1 ? args[1] : "");
            } else if (args[0].equals("dev")) {
                String type = args.length > 1 ? args[1] : "";
                if (!type.matches("(tun|tap)\\d*")) throw new ConfigParseError("unknown dev " + type);
                dev = type.substring(0, 3);
            }
        }
        if (server == null) throw new ConfigParseError("no remote in config");
    }

    /** The profile of the config read by parseConfig, under the default name "converted Profile". */
    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.title = server;
        profile.server = server;
        profile.port = port;
        profile.proto = remoteProto != null ? remoteProto : proto;
        profile.dev = dev;
        return profile;
    }

    private static int port(String value) throws ConfigParseError {
        int port = value.matches("\\d{1,5}") ? Integer.parseInt(value) : 0;
        if (port < 1 || port > 65535) throw new ConfigParseError("bad port " + value);
        return port;
    }

    private static String proto(String value) throws ConfigParseError {
        if (!value.matches("(udp|tcp)[46]?|tcp[46]?-client")) throw new ConfigParseError("unknown proto " + value);
        return value.substring(0, 3);
    }
}
