/*
 * Stand-in for ics-openvpn's ConfigParser: reads an OpenVPN config, one directive a line, and makes
 * a VpnProfile of it. No VPN is brought up.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    private final Map<String, String> options = new LinkedHashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            options.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        profile.options.putAll(options);
        return profile;
    }
}
