/*
 * Opens a loopback listener on the local port of each tunnel row in the SSLDroid database and
 * relays every accepted connection to that row's remote host over TLS. onStartCommand first goes
 * foreground with a notification, then starts one accept thread per listener. Each client gets a
 * thread running forward, which opens the TLS socket and spawns one more thread so each direction
 * is copied separately. openSockets tracks every listener, client and server socket, so close and
 * onDestroy can shut them down.
 */
package hu.blint.ssldroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.galrorel.hostvpn.R;

import hu.blint.ssldroid.db.SSLDroidDbAdapter;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Forwards each connection to a tunnel's local port through TLS to its remote host. */
public class SSLDroid extends Service {
    private final Set<Closeable> openSockets = Collections.synchronizedSet(new HashSet<>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this);
        // Notification channels exist from Android O, where a foreground notification needs one;
        // earlier versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("ssldroid", "SSLDroid", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("ssldroid");
        }
        startForeground(1, builder.setSmallIcon(R.drawable.image_logo).setContentTitle(getString(R.string.app_name)).build());
        SSLDroidDbAdapter db = new SSLDroidDbAdapter(this).open();
        try (Cursor tunnels = db.fetchAllTunnels()) {
            while (tunnels.moveToNext()) {
                // Binds only to the loopback address with a backlog of 50, so the port is
                // reachable only from this device; columns are read in fetchAllTunnels' order:
                // localport, remotehost, remoteport, usesni.
                ServerSocket listener = new ServerSocket(tunnels.getInt(0), 50, InetAddress.getLoopbackAddress());
                openSockets.add(listener);
                String remoteHost = tunnels.getString(1);
                int remotePort = tunnels.getInt(2);
                // Any usesni value other than 1 turns SNI off.
                boolean useSni = tunnels.getInt(3) == 1;
                new Thread(() -> {
                    try {
                        while (true) {
                            Socket client = listener.accept();
                            openSockets.add(client);
                            new Thread(() -> forward(client, remoteHost, remotePort, useSni)).start();
                        }
                    } catch (IOException e) {
                        // The accept loop ends only when accept throws, e.g. after onDestroy
                        // closes the listener, and the listener is then dropped from openSockets.
                        close(listener);
                    }
                }).start();
            }
        } catch (IOException e) {
            // An I/O failure such as a port already in use stops setup of the remaining tunnels,
            // while listeners already started keep running.
            Log.e("SSLDroid", "listen", e);
        }
        db.close();
        return START_NOT_STICKY;
    }

    private void forward(Socket client, String remoteHost, int remotePort, boolean useSni) {
        try {
            // No CA file is given: the server's certificate is accepted as it is
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            SSLSocket server = (SSLSocket) context.getSocketFactory().createSocket(remoteHost, remotePort);
            openSockets.add(server);
            // Emptying the server names stops the TLS handshake from sending SNI for this host.
            if (!useSni) {
                SSLParameters parameters = server.getSSLParameters();
                parameters.setServerNames(Collections.emptyList());
                server.setSSLParameters(parameters);
            }
            // The reverse direction runs on its own thread while this thread copies client to
            // server, so both streams flow at the same time.
            new Thread(() -> copy(server, client)).start();
            copy(client, server);
        } catch (Exception e) {
            Log.e("SSLDroid", remoteHost, e);
            // On failure the client connection is closed, so the local program sees the tunnel
            // end.
            close(client);
        }
    }

    private void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        // When either direction reaches end of stream or fails, both sockets are closed, which
        // makes the other copy thread fail and end too; closing an already closed socket has no
        // effect.
        close(from);
        close(to);
    }

    private void close(Closeable socket) {
        // Removing the socket before closing it keeps the set limited to sockets still open.
        openSockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Iterates over an array copy because close removes entries from openSockets, which would
        // break iteration over the set itself.
        for (Closeable socket : openSockets.toArray(new Closeable[0])) close(socket);
        super.onDestroy();
    }
}
