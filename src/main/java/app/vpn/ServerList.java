/*
 * Holds a fixed set of server entries, one ServerRoundTripTime per region with a flag, display
 * name, host name and a starting round-trip time of 0, and exposes them through static getters.
 * Each entry is a single shared instance, so a time set with setMilliSec on one is seen by every
 * caller of its getter and by anything else holding it.
 */
package app.vpn;

public final class ServerList {
    /**
     * Every entry starts at 0 ms, which ServerListAdapter shows as the full four-bar icon until a
     * measured time is set; a time of -1 would show the no-signal icon instead.
     */
    private static final ServerRoundTripTime
            usEastVirginia = new ServerRoundTripTime("🇺🇸", "US East(North Virginia)", "virginia.us.servers.example", 0),
            usEastOhio = new ServerRoundTripTime("🇺🇸", "US East(Ohio)", "ohio.us.servers.example", 0),
            usWestOregon = new ServerRoundTripTime("🇺🇸", "US West(Oregon)", "oregon.us.servers.example", 0),

    indiaMumbai = new ServerRoundTripTime("🇮🇳", "India(Mumbai)", "mumbai.india.servers.example", 0),

    southKoreaSeoul = new ServerRoundTripTime("🇰🇷", "South Korea(Seoul)", "seoul.kr.servers.example", 0),

    singapore = new ServerRoundTripTime("🇸🇬", "Singapore", "singapore.servers.example", 0),

    australiaSydney = new ServerRoundTripTime("🇦🇺", "Australia(Sydney)", "sydney.au.servers.example", 0),

    japanTokyo = new ServerRoundTripTime("🇯🇵", "Japan(Tokyo)", "tokyo.jp.servers.example", 0),

    canadaCentral = new ServerRoundTripTime("🇨🇦", "Canada(Central)", "central.ca.servers.example", 0),

    germanyFrankfurt = new ServerRoundTripTime("🇩🇪", "Germany(Frankfurt)", "frankfurt.de.servers.example", 0),

    ireland = new ServerRoundTripTime("🇮🇪", "Ireland", "ireland.servers.example", 0),

    ukLondon = new ServerRoundTripTime("🇬🇧", "UK(London)", "london.uk.servers.example", 0),

    franceParis = new ServerRoundTripTime("🇫🇷", "France(Paris)", "paris.fr.servers.example", 0),

    //Testing purpose
    testJapanTokyo = new ServerRoundTripTime("🇯🇵", "TEST Japan(Tokyo)", "test.jp.servers.example", 0);


    /**
     * Getters return the stored instance itself rather than a copy.
     */
    public static ServerRoundTripTime getAustraliaSydney() {
        return australiaSydney;
    }

    public static ServerRoundTripTime getCanadaCentral() {
        return canadaCentral;
    }

    public static ServerRoundTripTime getFranceParis() {
        return franceParis;
    }

    public static ServerRoundTripTime getGermanyFrankfurt() {
        return germanyFrankfurt;
    }

    public static ServerRoundTripTime getIndiaMumbai() {
        return indiaMumbai;
    }

    public static ServerRoundTripTime getIreland() {
        return ireland;
    }

    public static ServerRoundTripTime getJapanTokyo() {
        return japanTokyo;
    }

    public static ServerRoundTripTime getSouthKoreaSeoul() {
        return southKoreaSeoul;
    }

    public static ServerRoundTripTime getSingapore() {
        return singapore;
    }

    public static ServerRoundTripTime getUkLondon() {
        return ukLondon;
    }

    public static ServerRoundTripTime getUsEastVirginia() {
        return usEastVirginia;
    }

    public static ServerRoundTripTime getUsEastOhio() {
        return usEastOhio;
    }

    public static ServerRoundTripTime getUsWestOregon() {
        return usWestOregon;
    }

}
