/*
 * Keeps the VPN profiles in a process-wide singleton loaded once from the private VPNList
 * preferences, plus a static record of the profile last marked connected. The preferences hold
 * each profile as Gson JSON under its UUID, and a vpnlist string set names those UUIDs;
 * getInstance reads both on first use. addProfile only changes memory, while saveProfile and
 * saveProfileList each write one part, so a caller needs both writes for a new profile to be
 * loaded again by a fresh process.
 */
package com.galrorel.hostvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrorel.hostvpn.VpnProfile;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile mLastConnectedVpn;
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();
    private final Gson gson = new Gson();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            SharedPreferences prefs = prefs(context);
            // A UUID listed in vpnlist that has no stored JSON is skipped rather than mapped to
            // null.
            for (String uuid : prefs.getStringSet("vpnlist", new HashSet<>())) {
                String json = prefs.getString(uuid, null);
                if (json != null) instance.profiles.put(uuid, instance.gson.fromJson(json, VpnProfile.class));
            }
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    public static VpnProfile get(Context context, String profileUUID) {
        // An unknown or null UUID returns null, which the callers shown treat as a missing
        // profile.
        return getInstance(context).profiles.get(profileUUID);
    }

    public static VpnProfile getLastConnectedVpn() {
        return mLastConnectedVpn;
    }

    public static void setConnectedVpnProfile(VpnProfile profile) {
        mLastConnectedVpn = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mLastConnectedVpn = null;
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(profile.getUUID().toString(), gson.toJson(profile)).apply();
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUUID().toString();
        profiles.remove(uuid);
        prefs(context).edit().remove(uuid).apply();
        saveProfileList(context);
        // Compared by reference, so the connected record is cleared only when it holds this very
        // object.
        if (mLastConnectedVpn == profile) mLastConnectedVpn = null;
    }
}
