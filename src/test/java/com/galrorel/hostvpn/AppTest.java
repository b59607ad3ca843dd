/*
 * Drives the app end to end under Robolectric: sign-in, account display, network choice,
 * connecting, traffic, disconnecting and logout, and failure messages. setUp calls
 * ProviderStandIn.start with the account URL, makes VpnService.prepare report that no consent is
 * needed, creates OpenVPNService and registers its control binder for bind calls. Every test
 * depends on waitFor, which advances the main looper and hands started services and LaunchVPN
 * launches to Robolectric controllers, because the shadow application only records those intents.
 */
package com.galrorel.hostvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.preference.PreferenceManager;

import com.galrorel.hostvpn.activities.DisconnectVPN;
import com.galrorel.hostvpn.core.*;

import hu.blint.ssldroid.SSLDroid;
import hu.blint.ssldroid.db.SSLDroidDbAdapter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import provider.ProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication android = shadowOf(app);
    private ServiceController<OpenVPNService> vpn;
    private ServiceController<SSLDroid> tunnel;

    @Before
    public void setUp() throws Exception {
        ProviderStandIn.start(app.getString(R.string.account_url));
        // A null prepare result makes LaunchVPN skip the consent activity and go straight to
        // starting the service.
        ShadowVpnService.setPrepareResult(null);
        vpn = Robolectric.buildService(OpenVPNService.class).create();
        // Robolectric does not bind real services, so a bindService from DisconnectVPN is answered
        // with the binder OpenVPNService returns for the START_SERVICE action.
        android.setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                vpn.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    @After
    public void tearDown() {
        vpn.destroy();
        // tunnel is set only while waitFor has an SSLDroid running, so it may be null here.
        if (tunnel != null) tunnel.destroy();
    }

    /** Runs the main thread, and starts and stops services and LaunchVPN as Android would. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows at most 300 rounds of 100 ms looper time, i.e. 30 seconds of simulated time,
        // before the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Any recorded stop request is treated as stopping SSLDroid, and the running one is
            // destroyed.
            if (android.getNextStoppedService() != null && tunnel != null) {
                tunnel.destroy();
                tunnel = null;
            }
            Intent service = android.getNextStartedService();
            // Services are told apart by class name: SSLDroid gets a fresh controller, and each
            // other started intent goes to the single OpenVPNService controller.
            if (service != null && service.getComponent().getClassName().endsWith("SSLDroid")) {
                tunnel = Robolectric.buildService(SSLDroid.class, service).create().startCommand(0, 1);
            } else if (service != null) {
                vpn.withIntent(service).startCommand(0, 1);
            }
            // getNextStartedActivity consumes the recorded intent, so each LaunchVPN launch is
            // built and run once.
            if (started(LaunchVPN.class)) {
                Robolectric.buildActivity(LaunchVPN.class, android.getNextStartedActivity()).setup();
            }
            // The real sleep gives background threads, such as OkHttp callbacks and tunnel relays,
            // time to make progress between looper rounds.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean started(Class<?> activity) {
        Intent intent = android.peekNextStartedActivity();
        // Peeks without consuming, so a later getNextStartedActivity still returns the same
        // intent.
        return intent != null && intent.getComponent().getClassName().equals(activity.getName());
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private LoginActivity login(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.<TextView>findViewById(R.id.edit_email).setText("user@example.com");
        login.<TextView>findViewById(R.id.edit_password).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    private MainActivity signedIn() throws InterruptedException {
        LoginActivity login = login("secret");
        // The login finishes only after a successful response, and MainActivity is then built from
        // the intent it started.
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(MainActivity.class, android.getNextStartedActivity()).setup().get();
    }

    private void connect(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.button_connect).performClick();
        // Connected status alone is not enough; the wait also requires the download text to
        // appear, which shows that byte counts have arrived.
        waitFor(() -> text(main, R.id.txtStatus).equals("Status: Connected") && !text(main, R.id.txt_download).isEmpty());
    }

    @Test
    public void signInShowsTheAccount() throws Exception {
        login("");
        assertEquals("Please enter your e-mail and password.", ShadowToast.getTextOfLatestToast());
        LoginActivity refused = login("wrong");
        // The refused sign-in leaves the activity open and shows the server's response body as the
        // toast.
        waitFor(() -> "Wrong e-mail or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());

        MainActivity main = signedIn();
        assertEquals("2027-12-31", text(main, R.id.endDate));
        assertEquals("Your ID:\nuser@example.com", text(main, R.id.txt_userid));
        assertEquals("Welcome to HostVPN.", text(main, R.id.text_notice));
        assertEquals(Color.WHITE, main.<TextView>findViewById(R.id.text_notice).getCurrentTextColor());
    }

    @Test
    public void accountViewWithoutSignInOpensLogin() {
        Robolectric.buildActivity(MainActivity.class).create();
        // No sign-in is stored in this test, so merely creating MainActivity should start
        // LoginActivity.
        assertTrue(started(LoginActivity.class));
    }

    @Test
    public void networkChoiceIsKeptAndPicksTheServerType() throws Exception {
        signedIn().findViewById(R.id.radioDu).performClick();
        // A second MainActivity is built to check that the radio choice was persisted, not just
        // held by the first view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.<RadioButton>findViewById(R.id.radioDu).isChecked());
        main.findViewById(R.id.button_connect).performClick();
        Cursor tunnel = new SSLDroidDbAdapter(app).open().fetchAllTunnels();
        // Column 2 of fetchAllTunnels is remoteport, so this checks the remote port the Du choice
        // wrote into the tunnel row.
        assertTrue(tunnel.moveToFirst() && tunnel.getInt(2) == 18504);
    }

    @Test
    public void connectTrafficDisconnectLogout() throws Exception {
        MainActivity main = signedIn();
        connect(main);
        assertEquals("Server IP: 127.0.0.1", text(main, R.id.txtHost));
        assertEquals("Disconnect", text(main, R.id.button_connect));
        // The speed part matches humanReadableByteCount with speed set for 2 bytes: 2 × 8 = 16,
        // below 1000, so "16 bit/s".
        assertTrue(text(main, R.id.txt_download).matches("Download\n\\d+ B, 16 bit/s"));

        main.findViewById(R.id.logoutButton).performClick();
        // Logout is refused while the VPN is connected.
        assertEquals("You need to disconnect before logout.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.button_connect).performClick();
        // Disconnecting must also stop SSLDroid; waitFor destroys it on the stop request and sets
        // tunnel to null.
        waitFor(() -> tunnel == null && text(main, R.id.button_connect).equals("Connect"));
        assertEquals("Status: Disconnected", text(main, R.id.txtStatus));
        assertEquals(View.GONE, main.findViewById(R.id.layout_speed).getVisibility());
        // With the tunnel service destroyed, its local listener is closed, so a connection to that
        // port must fail.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", 18443));

        // Logout now shows a confirmation dialog, whose positive button is pressed next.
        main.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(LoginActivity.class));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IS_LOGGED_IN", false));
    }

    @Test
    public void disconnectPromptStopsTheRunningVpn() throws Exception {
        connect(signedIn());
        // The dialog's bind is answered with the binder registered in setUp, so pressing the
        // positive button reaches stopVPN.
        Robolectric.buildActivity(DisconnectVPN.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !VpnStatus.isVPNActive());
        // DisconnectVPN clears the connected profile before it calls stopVPN.
        assertNull(ProfileManager.getLastConnectedVpn());
    }

    private void connectTo(String url, int network) {
        // Stores a signed-in account directly, with one server entry whose url is the given
        // address, so each failure case can vary only the url and the network.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IS_LOGGED_IN", true).putString("DATA_JSON",
                "{user_start_date:0,user_end_date:0,notice_text:0,serverlist:{server_name:[{type:'4',service:'du',localPort:18443,hostName:'127.0.0.1',onlinePort:18504,url:'" + url + "'}]}}").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(network).performClick();
        main.findViewById(R.id.button_connect).performClick();
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        // Three setups, each checked by its latest toast: the Etisalat choice, an unreachable url
        // on port 1 with Du, and the account URL used as the server url with Du.
        connectTo(app.getString(R.string.account_url), R.id.radioEtisalat);
        assertEquals("Connect Failed. Please try again later.", ShadowToast.getTextOfLatestToast());
        connectTo("http://127.0.0.1:1/", R.id.radioDu);
        waitFor(() -> "Getting VPN Profile Failed.".equals(ShadowToast.getTextOfLatestToast()));
        connectTo(app.getString(R.string.account_url), R.id.radioDu);
        waitFor(() -> "Importing Profile Failed.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
