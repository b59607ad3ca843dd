/*
 * Runs the VPN engine for the profile named in a start intent and exposes a binder whose stopVPN
 * tears the engine down. Each onStartCommand stops any existing engine, records the profile as
 * connected, publishes a connecting state, then builds and starts a new VpnEngine for the
 * profile's server. stopEngine holds the same monitor as that creation block, so a stop and a
 * start never interleave on mEngine.
 */
package com.galrorel.hostvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import com.galrorel.hostvpn.R;
import com.galrorel.hostvpn.VpnProfile;

import java.util.Locale;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "com.galrorel.hostvpn.START_SERVICE";
    private VpnEngine mEngine;

    private final IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            stopEngine();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra("com.galrorel.hostvpn.profileUUID"));
        // An intent without a known profile UUID is ignored, leaving any running engine untouched.
        if (profile == null) return START_NOT_STICKY;
        stopEngine();
        ProfileManager.setConnectedVpnProfile(profile);
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING);
        synchronized (this) {
            mEngine = new VpnEngine(profile.mServerName, profile.mServerPort);
            mEngine.start();
        }
        return START_NOT_STICKY;
    }

    private synchronized void stopEngine() {
        if (mEngine != null) mEngine.disconnect();
        mEngine = null;
    }

    @Override
    public void onDestroy() {
        stopEngine();
        super.onDestroy();
    }

    /**
     * Uses unit 1024 with suffix B, or for speed converts bytes to bits and uses unit 1000 with
     * bit/s, stopping at G; e.g. 1536 bytes gives "1.5 kB", and 2 bytes as speed gives "16 bit/s".
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        int unit = speed ? 1000 : 1024;
        double value = speed ? bytes * 8 : bytes;
        int exp = 0;
        for (; value >= unit && exp < 3; exp++) value /= unit;
        String name = (exp == 0 ? "" : "kMG".substring(exp - 1, exp)) + (speed ? "bit/s" : "B");
        return String.format(Locale.US, exp == 0 ? "%.0f %s" : "%.1f %s", value, name);
    }
}
