/*
 * Lists the connection outcomes, each paired with the integer code carried in the status broadcast
 * extra.
 */
package app.vpn;

public enum ConnectionStatus {
    CONNECTED(0),
    CONNECT_FAIL(1),
    DISCONNECTED(2),
    CONNECT_CANCELED(3);

    private final int code;

    ConnectionStatus(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
