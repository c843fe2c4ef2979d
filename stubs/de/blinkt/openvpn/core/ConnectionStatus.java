// Stand-in for ics-openvpn's connection levels (de.blinkt.openvpn.core.ConnectionStatus): the ones the app reads.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
