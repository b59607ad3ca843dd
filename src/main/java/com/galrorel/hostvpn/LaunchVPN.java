/*
 * Looks up the profile whose UUID came in the launching intent, asks for VPN permission, and on
 * consent starts OpenVPNService with that profile's UUID before closing. onCreate either launches
 * the system consent screen and waits for onActivityResult, or calls onActivityResult itself with
 * RESULT_OK when no consent is needed, so both paths reach the same start step. A missing profile
 * or a refused permission goes through fail, which shows a toast, publishes a not-connected state
 * to VpnStatus and finishes.
 */
package com.galrorel.hostvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import com.galrorel.hostvpn.core.ConnectionStatus;
import com.galrorel.hostvpn.core.OpenVPNService;
import com.galrorel.hostvpn.core.ProfileManager;
import com.galrorel.hostvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    /**
     * Request code given to startActivityForResult and checked in onActivityResult, so results for
     * any other request are ignored.
     */
    private static final int START_VPN_PROFILE = 70;
    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedProfile = ProfileManager.get(this, getIntent().getStringExtra("com.galrorel.hostvpn.shortcutProfileUUID"));
        if (mSelectedProfile == null) {
            fail("The VPN profile was not found.");
            return;
        }
        // VpnService.prepare returns null when this app already holds VPN consent, in which case
        // no dialog is shown.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE) return;
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVPNService.class)
                    .putExtra("com.galrorel.hostvpn.profileUUID", mSelectedProfile.getUUID().toString()));
            finish();
        } else {
            fail("The VPN permission was refused.");
        }
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        VpnStatus.updateStateString("NOPROCESS", message, R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED);
        finish();
    }
}
