/*
 * Stand-in for ics-openvpn's VpnProfile (no registry serves ics-openvpn, and the VPN engine is a
 * device-level part that is not rebuilt). Only the members the app uses, under the names it uses:
 * e is the profile name, C the device id, B the Android id, p and q the two DNS servers, t_3 the
 * custom-DNS switch. options holds the directives ConfigParser read.
 */
package de.blinkt.openvpn;

import java.util.LinkedHashMap;
import java.util.Map;

public class VpnProfile {
    public final Map<String, String> options = new LinkedHashMap<>();
    public String e;
    public String C;
    public String B;
    public String p;
    public String q;
    public boolean t_3;
}
