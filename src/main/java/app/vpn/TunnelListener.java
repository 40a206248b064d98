package app.vpn;

/**
 * Told when a tunnel direction (PacketForwarder or TunnelReadTask) ends with an error.
 */
public interface TunnelListener {
    void onError(Exception e);
}
