/*
 * Stand-in for ics-openvpn's ProfileManager: keeps the imported profiles, and saveProfileList stores
 * their names and directives in the app's preferences. No VPN is brought up.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static ProfileManager instance;
    private final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public List<VpnProfile> getProfiles() {
        return profiles;
    }

    public void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    public void saveProfileList(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit().clear();
        for (int i = 0; i < profiles.size(); i++) {
            VpnProfile profile = profiles.get(i);
            editor.putString(i + ".name", profile.mName);
            for (Map.Entry<String, String> option : profile.options.entrySet()) {
                editor.putString(i + "." + option.getKey(), option.getValue());
            }
        }
        editor.apply();
    }
}
