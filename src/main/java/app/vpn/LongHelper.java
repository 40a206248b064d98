/*
 * Folds a 64-bit long into an int hash by XORing its halves.
 */
package app.vpn;

public final class LongHelper {

    public static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }
}
