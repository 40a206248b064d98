/*
 * Lists the four states a connection can be in.
 */
package app.vpn;

public enum ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED;
}
