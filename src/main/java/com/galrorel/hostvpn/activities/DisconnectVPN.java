/*
 * Asks the user to confirm ending the VPN and, if they confirm, stops it through the service's
 * in-process binder. onCreate binds OpenVPNService with the START_SERVICE action, which is the
 * only action for which onBind returns the control binder, then shows the dialog; the connection
 * callback fills mService asynchronously. Each dialog outcome, whether cancel, back or disconnect,
 * finishes the activity, and onDestroy releases the binding.
 */
package com.galrorel.hostvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.galrorel.hostvpn.R;
import com.galrorel.hostvpn.core.IOpenVPNServiceInternal;
import com.galrorel.hostvpn.core.OpenVPNService;
import com.galrorel.hostvpn.core.ProfileManager;
import com.galrorel.hostvpn.core.VpnStatus;

public class DisconnectVPN extends Activity {
    private IOpenVPNServiceInternal mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running, so the bind can succeed even
        // when no VPN is up.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        new AlertDialog.Builder(this)
                .setMessage(R.string.cancel_connection_query)
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.title_disconnect, (dialog, which) -> disconnect())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    private void disconnect() {
        // The profile is marked disconnected first, even when the binder has not yet arrived and
        // stopVPN is skipped.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        finish();
    }
}
