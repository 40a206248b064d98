/*
 * Value holder for a server's flag, location label, host name and last round-trip time in
 * milliseconds; only the time can change after construction. equals and hashCode cover all four
 * fields, so setMilliSec changes both, and an instance kept in a hash-based collection should not
 * be updated while stored there.
 */
package app.vpn;

import java.util.Objects;

public final class ServerRoundTripTime {
    private final String flag, location, serverName;
    private long milliSec;

    public ServerRoundTripTime(String flag, String location, String serverName, long milliSec) {
        this.flag = flag;
        this.location = location;
        this.serverName = serverName;
        this.milliSec = milliSec;
    }

    public void setMilliSec(long milliSec) {
        this.milliSec = milliSec;
    }

    public String getFlag() {
        return flag;
    }

    public String getLocation() {
        return location;
    }

    public long getMilliSec() {
        return milliSec;
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public String toString() {
        return "ServerRoundTripTime(flag=" + flag + ", location=" + location + ", serverName=" + serverName + ", milliSec=" + milliSec + ")";
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31 in declaration order, folding the long time
        // through LongHelper.hashLong; calling hashCode on each String means flag, location and
        // serverName must not be null here.
        int result = this.flag.hashCode() * 31 + this.location.hashCode();
        result = result * 31 + this.serverName.hashCode();
        return result * 31 + LongHelper.hashLong(this.milliSec);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerRoundTripTime)) {
            return false;
        }
        ServerRoundTripTime serverRoundTripTime = (ServerRoundTripTime) other;
        if (!Objects.equals(this.flag, serverRoundTripTime.flag)) {
            return false;
        }
        if (!Objects.equals(this.location, serverRoundTripTime.location)) {
            return false;
        }
        return Objects.equals(this.serverName, serverRoundTripTime.serverName) && this.milliSec == serverRoundTripTime.milliSec;
    }
}
