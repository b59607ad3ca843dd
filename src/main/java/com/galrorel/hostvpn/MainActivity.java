/*
 * Runs a login-gated VPN screen that reads the stored account JSON to show subscription dates, a
 * notice and a server list grouped by type, and on connect picks a random server of the selected
 * type. Connecting happens in stages: one SSLDroid tunnel row is written and the SSLDroid service
 * restarted, then a second later an OpenVPN config is downloaded with OkHttp, parsed, its
 * referenced files inlined, saved through ProfileManager and launched via LaunchVPN. State and
 * traffic updates arrive through the VpnStatus listeners registered in onResume and removed in
 * onPause, beside a binding to OpenVPNService that is used to stop the VPN. The isConnecting flag
 * blocks repeated button taps until a stage either fails or finishes.
 */
package com.galrorel.hostvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.galrorel.hostvpn.activities.DisconnectVPN;
import com.galrorel.hostvpn.core.ConfigParser;
import com.galrorel.hostvpn.core.ConnectionStatus;
import com.galrorel.hostvpn.core.IOpenVPNServiceInternal;
import com.galrorel.hostvpn.core.OpenVPNService;
import com.galrorel.hostvpn.core.ProfileManager;
import com.galrorel.hostvpn.core.VpnStatus;
import com.galrorel.hostvpn.fragments.Utils;
import com.galrorel.hostvpn.views.FileSelectLayout;

import hu.blint.ssldroid.SSLDroid;
import hu.blint.ssldroid.db.SSLDroidDbAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements VpnStatus.StateListener, VpnStatus.ByteCountListener {

    /**
     * Request code that saveProfile passes straight to onActivityResult to start the freshly
     * imported profile; it does not come from a launched activity.
     */
    private static final int IMPORT_PROFILE = 231;
    private static final int DISCONNECT_VPN = 232;
    /**
     * Imported profiles waiting to be started; removeAllProfiles clears it before each download,
     * so index 0 is the profile imported in this attempt.
     */
    private ArrayList<VpnProfile> mArrayList = new ArrayList<>();
    private String mAliasName = null;
    // Profile parsed from the downloaded config
    private VpnProfile mResult;
    private transient List<String> mPathsegments;
    /**
     * Written by findFile with a null value for every file type it looks up; nothing in this class
     * reads it back.
     */
    private Map<Utils.FileType, FileSelectLayout> fileSelectMap = new HashMap<>();
    /**
     * Set by embedFiles to the inlined auth-user-pass file, or its plain name if the file is not
     * found; saveProfile applies it to mResult when non-empty.
     */
    private String mEmbeddedPwFile;

    /**
     * Set and cleared by mConnection; it is null while unbound, so disconnectVPN checks it before
     * calling stopVPN.
     */
    private IOpenVPNServiceInternal mService;

    private TextView txtEndLabel, txtEndDate, txtStartLabel, txtStartDate, txtDownload, txtUpload, txtCompany,
            txtUserId, txtVersion, txtNotice, txtStatus, txtHost;
    private RadioGroup groupType;
    private RadioButton radioDu, radioEtisalat, radioWifi;
    private Button btnConnect;
    private ImageView imageBack, imageLogo;
    private ProgressBar progBar;
    private SSLDroidDbAdapter dbHelper;
    /**
     * Set when the connect button starts work and cleared on every failure path, after the profile
     * download finishes, and in stopSSLDroid; while true, further taps are ignored.
     */
    private boolean isConnecting;
    private String mLastStatusMessage = "";
    /**
     * Last level reported to updateState; it stays null until the first callback, so the connect
     * button then takes the disconnect branch and logout is refused.
     */
    private ConnectionStatus mVpnStatus;
    /**
     * Servers from DATA_JSON grouped by their "type" string; built once in updateUI and read by
     * connectVPN.
     */
    private HashMap<String, ArrayList<OpenVPNObject>> serverObjMap;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without the IS_LOGGED_IN flag the screen clears session keys and goes to LoginActivity;
        // the return skips all view setup, so no field below is initialised.
        if (!prefs.getBoolean("IS_LOGGED_IN", false)) {
            logout();
            return;
        }

        dbHelper = new SSLDroidDbAdapter(MainActivity.this);
        dbHelper.open();
        imageBack = findViewById(R.id.image_back);
        imageLogo = findViewById(R.id.image_logo);
        progBar = findViewById(R.id.progressBar);
        txtCompany = findViewById(R.id.txt_company);
        txtStatus = findViewById(R.id.txtStatus);
        txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText(String.format("%s %s", getString(R.string.text_version), "1.1"));
        txtStartLabel = findViewById(R.id.txt_startlabel);
        txtStartDate = findViewById(R.id.startDate);
        txtEndLabel = findViewById(R.id.txt_endlabel);
        txtEndDate = findViewById(R.id.endDate);
        txtDownload = findViewById(R.id.txt_download);
        txtUpload = findViewById(R.id.txt_upload);
        txtNotice = findViewById(R.id.text_notice);
        txtUserId = findViewById(R.id.txt_userid);
        txtHost = findViewById(R.id.txtHost);
        groupType = findViewById(R.id.groupType);
        radioDu = findViewById(R.id.radioDu);
        radioEtisalat = findViewById(R.id.radioEtisalat);
        radioWifi = findViewById(R.id.radioWifi);

        btnConnect = findViewById(R.id.button_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is checked again on each tap because logout elsewhere may have removed
                // it while this screen stayed open.
                if (!prefs.getBoolean("IS_LOGGED_IN", false)) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                    return;
                }
                if (isConnecting) return;
                isConnecting = true;
                // Only an explicit LEVEL_NOTCONNECTED starts a connection; every other level,
                // including the null before any state arrives, is treated as a request to
                // disconnect.
                if (mVpnStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    connectVPN();
                } else {
                    disconnectVPN();
                }
            }

        });

        findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVpnStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    showLogoutDialog();
                } else {
                    Toast.makeText(MainActivity.this, "You need to disconnect before logout.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The checked radio button id is stored as the api_type preference and restored here, so
        // the Du or other choice survives restarts until logout removes it.
        int type = prefs.getInt("api_type", -1);
        if (type != -1) groupType.check(type);
        groupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                prefs.edit().putInt("api_type", i).apply();
            }
        });
    }

    /**
     * Picks a server list by type key, "4" when the Du radio button is checked and "2" otherwise,
     * chooses one entry at random and hands it to startSSLDroid. For a list of three servers,
     * nextInt(3) gives an index from 0 to 2. If the map is empty, the key has no list, or anything
     * throws, it falls through to reset isConnecting and report failure.
     */
    private void connectVPN() {
        try {
            txtStatus.setText(String.format("%s %s",
                    getString(R.string.text_status), getString(R.string.state_connecting)));
            if (serverObjMap != null && !serverObjMap.isEmpty()) {
                String selServer = "2";
                if (groupType.getCheckedRadioButtonId() == R.id.radioDu) { //du
                    selServer = "4";
                }
                ArrayList<OpenVPNObject> list = serverObjMap.get(selServer);
                if (list != null && list.size() > 0) {
                    // With a single server the index stays 0 and Random is not created.
                    int random = 0;
                    if (list.size() > 1) {
                        random = new Random().nextInt(list.size());
                    }
                    OpenVPNObject ovpnObj = list.get(random);
                    Log.e("SERVER<->IP", selServer + " -> " + ovpnObj.toString() + " -> " + random);
                    startSSLDroid(ovpnObj.service, ovpnObj.localPort, ovpnObj.hostName, ovpnObj.onlinePort, ovpnObj.url);
                    // Success leaves isConnecting true; startSSLDroid and the download stage are
                    // responsible for clearing it.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isConnecting = false;
        txtStatus.setText(String.format("%s %s",
                getString(R.string.text_status), getString(R.string.state_disconnected)));
        Toast.makeText(MainActivity.this, "Connect Failed. Please try again later.", Toast.LENGTH_SHORT).show();
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.title_logout_dialog);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.title_logout_message);
        builder.setPositiveButton(R.string.title_logout, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the server type, the login flag and the cached account JSON, so the next launch of
     * this screen is sent back to login by onCreate.
     */
    private void logout() {
        prefs.edit().remove("api_type").apply();
        prefs.edit().remove("IS_LOGGED_IN").apply();
        prefs.edit().remove("DATA_JSON").apply();
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        finish();
    }

    /**
     * Marks the connected profile as disconnected in ProfileManager, asks the bound OpenVPN
     * service to stop, and only one second later stops the SSLDroid tunnel, so the VPN is torn
     * down before the tunnel under it. A RemoteException is logged and the tunnel is still
     * stopped.
     */
    private void disconnectVPN() {
        Toast.makeText(MainActivity.this, "Please wait for a few seconds while disconnecting.", Toast.LENGTH_SHORT).show();
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        new Handler().postDelayed(() -> stopSSLDroid(), 1000);
    }

    /**
     * Records the stop status in the tunnel database before stopping the service, then clears
     * isConnecting and the shown and stored server IP.
     */
    private void stopSSLDroid() {
        dbHelper.setStopStatus();
        Intent intent = new Intent(MainActivity.this, SSLDroid.class);
        stopService(intent);
        isConnecting = false;
        txtHost.setText("");
        prefs.edit().remove("HOST_IP").apply();
    }

    /**
     * Fills the screen from the DATA_JSON preference. An empty value blanks the notice and dates
     * and leaves serverObjMap alone. Any missing key outside the notice colour block aborts the
     * rest, so a failure before the server list is reached leaves serverObjMap unbuilt and
     * connectVPN then reports failure.
     */
    private void updateUI() {
        try {
            String dataJson = prefs.getString("DATA_JSON", "");
            if (TextUtils.isEmpty(dataJson)) {
                txtNotice.setText("");
                txtNotice.setBackgroundColor(Color.TRANSPARENT);
                txtStartDate.setText("");
                txtEndDate.setText("");
                return;
            }
            JSONObject root = new JSONObject(dataJson);
            String userEndDate = root.getString("user_end_date");
            txtEndDate.setText(userEndDate);
            // The e-mail is looked up under a key suffixed with the auth type, for example
            // USER_EMAIL100 when AUTH_TYPE is unset.
            int authType = prefs.getInt("AUTH_TYPE", 100);
            String userEmail = prefs.getString("USER_EMAIL" + authType, "");
            txtUserId.setText("Your ID:\n" + userEmail);
            String notice_text = root.getString("notice_text");
            txtNotice.setText(notice_text.trim());
            // Colours are parsed in their own try so a missing or invalid colour only leaves the
            // notice unstyled instead of skipping the dates and servers below.
            try {
                String notice_color = root.getString("notice_color");
                txtNotice.setTextColor(Color.parseColor(notice_color));
                String notice_bg = root.getString("notice_bg");
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.parseColor(notice_bg));
                shape.setCornerRadius(8);
                txtNotice.setBackground(shape);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String userStartDate = root.getString("user_start_date");
            txtStartDate.setText(userStartDate);
            // The server map is built only when empty, so later onResume calls reuse it even if
            // DATA_JSON changed; for entries typed "2", "4", "2" it becomes {"2": [first, third],
            // "4": [second]}.
            if (serverObjMap == null || serverObjMap.isEmpty()) {
                JSONArray serverArr = root.getJSONObject("serverlist").getJSONArray("server_name");
                serverObjMap = new HashMap<>();
                for (int i = 0; i < serverArr.length(); i++) {
                    JSONObject serverObj = serverArr.getJSONObject(i);
                    String type = serverObj.getString("type");
                    ArrayList<OpenVPNObject> ovpnList = serverObjMap.get(type);
                    if (ovpnList == null) {
                        ovpnList = new ArrayList<>();
                    }
                    Gson gson = new Gson();
                    // Each entry is mapped onto OpenVPNObject by Gson from its JSON text; an entry
                    // that maps to null is skipped and does not create its type key.
                    OpenVPNObject ovpnObj = gson.fromJson(serverObj.toString(), OpenVPNObject.class);
                    if (ovpnObj != null) {
                        ovpnList.add(ovpnObj);
                        serverObjMap.put(type, ovpnList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all tunnel rows with one for the chosen server, clears the stop status, and
     * restarts the SSLDroid service, in the foreground on Android O and later. When a config URL
     * is present it stores the host as HOST_IP and downloads the OpenVPN profile one second later.
     * A failed insert (row id -1), an empty URL or an exception ends in the shared failure message
     * with isConnecting cleared.
     */
    private void startSSLDroid(String service, int localPort, String hostName, int port, String url) {
        try {
            dbHelper.deleteAllTunnels();
            long rowId = dbHelper.createTunnel(service, localPort, hostName, port, "", "", "", 1);
            Log.e("SSLDroid", "createTunnel --> " + rowId + " " + service + " " + localPort + " " + hostName + " " + port + " " + url);
            if (rowId != -1) {
                dbHelper.delStopStatus();
                Intent i = new Intent(MainActivity.this, SSLDroid.class);
                // The service is stopped before starting so it starts again and reads the single
                // new tunnel row.
                stopService(i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else startService(i);
                if (!TextUtils.isEmpty(url)) {
                    prefs.edit().putString("HOST_IP", hostName).apply();
                    txtHost.setText("Server IP: " + hostName);
                    new Handler().postDelayed(() -> connectOpenVPN(url), 1000);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isConnecting = false;
        txtStatus.setText(String.format("%s %s",
                getString(R.string.text_status), getString(R.string.state_disconnected)));
        Toast.makeText(MainActivity.this, "Connect Failed. Please try again later.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers for state and byte count callbacks and binds OpenVPNService on every resume;
     * onPause undoes all three, so the two must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        VpnStatus.addStateListener(MainActivity.this);
        VpnStatus.addByteCountListener(MainActivity.this);

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // prefs is set in onCreate; this re-reads it only if it is still null.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(MainActivity.this);
        VpnStatus.removeByteCountListener(MainActivity.this);
        unbindService(mConnection);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == Activity.RESULT_OK && request == IMPORT_PROFILE) {
            String profileUUID = data.getStringExtra("com.galrorel.hostvpn.profileUUID");
            VpnProfile profile = ProfileManager.get(this, profileUUID);
            mArrayList.add(profile);
            if (mArrayList.size() == 0) {
                Toast.makeText(MainActivity.this, "There is no OpenVPN profile", Toast.LENGTH_SHORT).show();
                return;
            }
            startOrStopVPN(mArrayList.get(0));
        }
    }

    /**
     * Clears mResult and every stored profile, then fetches the config asynchronously; doImport
     * runs on OkHttp's callback thread and only the UI update and saveProfile go through
     * runOnUiThread. Both callbacks clear isConnecting, so the button works again once the
     * download ends. The client accepts compatible TLS and cleartext connections.
     */
    private void connectOpenVPN(String url) {
        progBar.setVisibility(View.VISIBLE);
        mResult = null;
        removeAllProfiles();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                .build();
        Request request = new Request.Builder().url(url).build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        isConnecting = false;
                        progBar.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, "Getting VPN Profile Failed.", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream profileStream = null;
                    // A response without a body leaves mResult null from the reset above, which
                    // ends in the import failure message.
                    if (response.body() != null) {
                        profileStream = response.body().byteStream();
                        doImport(profileStream);
                    }
                    runOnUiThread(() -> {
                        isConnecting = false;
                        progBar.setVisibility(View.GONE);
                        if (mResult != null) {
                            // Every imported profile is renamed to the app name before saving.
                            mResult.mName = getResources().getString(R.string.app_name);
                            Log.e("Imported mResult->", mResult.toString());
                            saveProfile();
                        } else {
                            Toast.makeText(MainActivity.this, "Importing Profile Failed.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (Exception e) {
            isConnecting = false;
            progBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        final String download = String.format(getString(R.string.value_download),
                OpenVPNService.humanReadableByteCount(in, false, getResources()),
                OpenVPNService.humanReadableByteCount(diffIn / 2, true, getResources()));
        final String upload = String.format(getString(R.string.value_upload),
                OpenVPNService.humanReadableByteCount(out, false, getResources()),
                OpenVPNService.humanReadableByteCount(diffOut / 2, true, getResources()));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String d = "<b>" + getString(R.string.status_download) + "</b><br>" + download;
                txtDownload.setText(Html.fromHtml(d));
                String u = "<b>" + getString(R.string.status_upload) + "</b><br>" + upload;
                txtUpload.setText(Html.fromHtml(u));
            }
        });
    }

    @Override
    public void updateState(final String state, String logmessage, final int localizedResId, final ConnectionStatus level, Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLastStatusMessage = VpnStatus.getLastCleanLogMessage(MainActivity.this);
                mVpnStatus = level;
                if (mLastStatusMessage.startsWith("No Process")) {
                    txtStatus.setText("");
                } else if (mLastStatusMessage.startsWith("No process")) {
                    txtStatus.setText("");
                } else if (mLastStatusMessage.startsWith(getString(R.string.state_connected))) {
                    txtStatus.setText(String.format("%s %s",
                            getString(R.string.text_status), getString(R.string.state_connected)));
                } else {
                    txtStatus.setText(String.format("%s %s", getString(R.string.text_status), mLastStatusMessage));
                }
                switch (level) {
                    case LEVEL_CONNECTED:
                        // The stored HOST_IP restores the server line after the screen is
                        // recreated while still connected.
                        String hostIP = prefs.getString("HOST_IP", "");
                        if (!TextUtils.isEmpty(hostIP)) {
                            txtHost.setText("Server IP: " + hostIP);
                        }
                        btnConnect.setText(R.string.title_disconnect);
                        btnConnect.setBackgroundResource(R.drawable.selector_disconnect_btn);
                        findViewById(R.id.layout_speed).setVisibility(View.VISIBLE);
                        break;

                    case LEVEL_AUTH_FAILED:
                    case UNKNOWN_LEVEL:
                    case LEVEL_NONETWORK:
                    case LEVEL_VPNPAUSED:
                        btnConnect.setBackgroundResource(R.drawable.selector_connect_btn);
                        btnConnect.setText(R.string.title_connect);
                        txtStatus.setText(String.format("%s %s",
                                getString(R.string.text_status), getString(R.string.state_disconnected)));
                        disconnectVPN();
                        break;
                    case LEVEL_NOTCONNECTED:
                        btnConnect.setBackgroundResource(R.drawable.selector_connect_btn);
                        btnConnect.setText(R.string.title_connect);
                        txtStatus.setText(String.format("%s %s",
                                getString(R.string.text_status), getString(R.string.state_disconnected)));
                        findViewById(R.id.layout_speed).setVisibility(View.GONE);
                        break;
                    // Intermediate levels show Cancel, so a tap at this point goes to
                    // disconnectVPN.
                    default:
                        btnConnect.setText(R.string.cancel);
                        btnConnect.setBackgroundResource(R.drawable.selector_connect_btn);
                        break;
                }
            }
        });
    }

    /**
     * When a VPN is active and the given object is the same instance as the last connected
     * profile, it opens DisconnectVPN instead of starting again; any other case saves and launches
     * the profile.
     */
    private void startOrStopVPN(VpnProfile profile) {
        if (VpnStatus.isVPNActive()) {
            VpnProfile lastConnectedProfile = ProfileManager.getLastConnectedVpn();
            /* Check if the profile is already running, and if the profile is same as for running vpn */
            if (profile == lastConnectedProfile) {
                Intent disconnectVPN = new Intent(this, DisconnectVPN.class);
                startActivity(disconnectVPN);
                return;
            }
        }
        // Start the VPN
        startVPN(profile);
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Copies the profiles into an array first, so removing them does not alter the collection
     * being walked, then clears the pending list.
     */
    private void removeAllProfiles() {
        Collection<VpnProfile> allvpn = getPM().getProfiles();
        // Nothing to remove
        if (allvpn.size() == 0) return;
        int delSize = allvpn.size();
        Object[] arr = allvpn.toArray();
        for (int i = 0; i < delSize; i++) {
            VpnProfile del = (VpnProfile) arr[i];
            getPM().removeProfile(this, del);
        }
        mArrayList.clear();
    }

    /**
     * Saves the profile and starts LaunchVPN with its UUID as the shortcut extra and ACTION_MAIN.
     */
    private void startVPN(VpnProfile profile) {
        getPM().saveProfile(this, profile);
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra("com.galrorel.hostvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Adds and saves the imported profile and the profile list, then starts it by calling
     * onActivityResult directly with IMPORT_PROFILE and the new UUID. The embedded user/password
     * file is applied first so it is saved with the profile.
     */
    private void saveProfile() {
        Intent result = new Intent();
        ProfileManager vpl = ProfileManager.getInstance(MainActivity.this);
        if (!TextUtils.isEmpty(mEmbeddedPwFile)) {
            ConfigParser.useEmbbedUserAuth(mResult, mEmbeddedPwFile);
        }
        vpl.addProfile(mResult);
        vpl.saveProfile(MainActivity.this, mResult);
        vpl.saveProfileList(MainActivity.this);
        result.putExtra("com.galrorel.hostvpn.profileUUID", mResult.getUUID().toString());
        onActivityResult(IMPORT_PROFILE, Activity.RESULT_OK, result);
    }

    /**
     * Parses the downloaded config into mResult and inlines the files it refers to. A parse or
     * read error sets mResult to null, which the caller reports as a failed import; the stream is
     * closed in every case.
     */
    private void doImport(InputStream profileStream) throws IOException {
        // Parse OpenVPN config file
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(new InputStreamReader(profileStream));
            mResult = cp.convertProfile(); // Analysis config file
            embedFiles(cp);
        } catch (IOException | ConfigParser.ConfigParseError ie) {
            ie.printStackTrace();
            mResult = null;
        } finally {
            profileStream.close();
        }
    }

    /**
     * Requires mResult to be non-null. The PKCS12 alias comes from the found file's name without
     * ".p12", for example "client.p12" gives "client", or "Imported PKCS12" when the file is not
     * found. Certificates, keys, TLS auth, PKCS12 and the password file are inlined as content,
     * while the CRL is only resolved to an absolute path.
     */
    void embedFiles(ConfigParser cp) {
        if (mResult.mPKCS12Filename != null) {
            File pkcs12file = findFileRaw(mResult.mPKCS12Filename);
            if (pkcs12file != null) {
                mAliasName = pkcs12file.getName().replace(".p12", "");
            } else {
                mAliasName = "Imported PKCS12";
            }
        }
        mResult.mCaFilename = embedFile(mResult.mCaFilename, Utils.FileType.CA_CERTIFICATE, false);
        mResult.mClientCertFilename = embedFile(mResult.mClientCertFilename, Utils.FileType.CLIENT_CERTIFICATE, false);
        mResult.mClientKeyFilename = embedFile(mResult.mClientKeyFilename, Utils.FileType.KEYFILE, false);
        mResult.mTLSAuthFilename = embedFile(mResult.mTLSAuthFilename, Utils.FileType.TLS_AUTH_FILE, false);
        mResult.mPKCS12Filename = embedFile(mResult.mPKCS12Filename, Utils.FileType.PKCS12, false);
        mResult.mCrlFilename = embedFile(mResult.mCrlFilename, Utils.FileType.CRL_FILE, true);
        if (cp != null) {
            mEmbeddedPwFile = cp.getAuthUserPassFile();
            mEmbeddedPwFile = embedFile(cp.getAuthUserPassFile(), Utils.FileType.USERPW_FILE, false);
        }
    }

    /**
     * Returns null for null input and an already embedded value unchanged. When the file is not
     * found, a path-only lookup gives null and a content lookup keeps the original name. When
     * found, it gives the absolute path or the inlined content, Base64-encoded only for PKCS12,
     * which is null if reading fails.
     */
    private String embedFile(String filename, Utils.FileType fileType, boolean onlyFilename) {
        if (filename == null)
            return null;
        // Already embedded, nothing to do
        if (VpnProfile.isEmbedded(filename))
            return filename;
        File possibleFile = findFile(filename, fileType);
        if (possibleFile == null)
            return onlyFilename ? null : filename;
        if (onlyFilename)
            return possibleFile.getAbsolutePath();
        else
            return readFileContent(possibleFile, fileType == Utils.FileType.PKCS12);
    }

    /**
     * Searches a set of base directories for the longest readable suffix match of the name,
     * shortest suffix first. For "certs/ca.crt" it tries "ca.crt" and then "certs/ca.crt" under
     * each base. With no path segments, only external storage and "/" are searched. HashSet order
     * is unspecified, so when several bases contain a match, which one is returned is not fixed.
     */
    private File findFileRaw(String filename) {
        if (filename == null || filename.equals(""))
            return null;
        // Try diffent path relative to /mnt/sdcard
        File sdcard = Environment.getExternalStorageDirectory();
        File root = new File("/");
        HashSet<File> dirlist = new HashSet<>();
        // Add pathes from the URI path segment
        if (mPathsegments != null) {
            // Adds every prefix of the segments as a directory, longest first. For segments
            // document, primary:foo and bar.ovpn, the full path also adds external storage plus
            // "foo", because the part after ':' is cut back to its last '/'.
            for (int i = mPathsegments.size() - 1; i >= 0; i--) {
                String path = "";
                for (int j = 0; j <= i; j++) path = path + "/" + mPathsegments.get(j);
                // if /document/primary:foo/bar
                if (path.indexOf(':') != -1 && path.lastIndexOf('/') > path.indexOf(':')) {
                    String sdcardPath = path.substring(path.indexOf(':') + 1);
                    sdcardPath = sdcardPath.substring(0, sdcardPath.lastIndexOf('/'));
                    dirlist.add(new File(sdcard, sdcardPath));
                }
                dirlist.add(new File(path));
            }
        }
        dirlist.add(sdcard);
        dirlist.add(root);
        for (File rootdir : dirlist) {
            String suffixmatch = "";
            String[] pathsegments = filename.split("/");
            for (int i = pathsegments.length - 1; i >= 0; i--) {
                if (i == pathsegments.length - 1)
                    suffixmatch = pathsegments[i];
                else suffixmatch = pathsegments[i] + "/" + suffixmatch;
                File testpath = new File(rootdir, suffixmatch);
                if (testpath.canRead()) {
                    return testpath;
                }
            }
        }
        return null;
    }

    /**
     * Looks the file up by name only; the file type is used solely as the key written to
     * fileSelectMap.
     */
    private File findFile(String filename, Utils.FileType fileType) {
        File foundfile = findFileRaw(filename);
        this.fileSelectMap.put(fileType, null);
        return foundfile;
    }

    /**
     * Returns null when the file cannot be read or exceeds the size limit. Otherwise the content
     * is prefixed with "[[NAME]]", the file name and VpnProfile.INLINE_TAG.
     */
    String readFileContent(File possibleFile, boolean base64encode) {
        byte[] filedata;
        try {
            filedata = readBytesFromFile(possibleFile);
        } catch (IOException e) {
            return null;
        }
        String data;
        if (base64encode) {
            data = Base64.encodeToString(filedata, Base64.DEFAULT);
        } else {
            data = new String(filedata);
        }
        // BEGIN and END are not included so mark this file as inline
        return "[[NAME]]" + possibleFile.getName() + VpnProfile.INLINE_TAG + data;
    }

    /**
     * Rejects files above 2 MB, 2097152 bytes, and reads into a buffer sized from file.length().
     * The loop stops at end of stream, so if the file shrinks after its length was taken the
     * remaining bytes stay zero.
     */
    private byte[] readBytesFromFile(File file) throws IOException {
        byte[] buffer;
        // Get the size of the file
        long length = file.length();
        if (length > 1024 * 1024 * 2) {// Max 2MB
            throw new IOException("File size of file to import too large.");
        }
        // Create the byte array to hold the data
        buffer = new byte[(int) length];
        // Read in the bytes
        int offset = 0;
        int numRead;
        try (InputStream input = new FileInputStream(file)) {
            while (offset < buffer.length
                    && (numRead = input.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += numRead;
            }
        }
        return buffer;
    }

    /**
     * Holds the OpenVPNService binder for the bind in onResume and the unbind in onPause.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    @Override
    protected void onDestroy() {
        // dbHelper is null when onCreate returned early for a logged-out user, hence the check.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }
}
