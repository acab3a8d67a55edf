/*
 * Stand-in for ics-openvpn's VpnProfile (no registry serves ics-openvpn, and the VPN engine is a
 * device-level part that is not rebuilt). Only the members the app uses; options holds the
 * directives ConfigParser read.
 */
package de.blinkt.openvpn;

import java.util.LinkedHashMap;
import java.util.Map;

public class VpnProfile {
    public final Map<String, String> options = new LinkedHashMap<>();
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mDNS1;
    public String mDNS2;
    public boolean mOverrideDNS;
}
