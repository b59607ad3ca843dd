/*
 * Stand-in for the native OpenVPN engine and its tun device, which cannot run here. It connects over
 * TCP to the profile's remote (the local end of the SSL tunnel), sends a few bytes every 2 seconds,
 * reads the reply, and reports the state and the byte totals through VpnStatus.
 */
package com.galrorel.hostvpn.core;

import com.galrorel.hostvpn.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class VpnEngine extends Thread {
    private static final byte[] PACKET = "ping".getBytes();
    private final String host;
    private final int port;
    private volatile boolean stopped;

    public VpnEngine(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        long in = 0, out = 0;
        try (Socket s = new Socket(host, port)) {
            DataInputStream input = new DataInputStream(s.getInputStream());
            byte[] reply = new byte[PACKET.length];
            while (!stopped) {
                s.getOutputStream().write(PACKET);
                out += PACKET.length;
                input.readFully(reply);
                in += reply.length;
                if (in == reply.length) {
                    VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
                }
                VpnStatus.updateByteCount(in, out);
                Thread.sleep(2000);
            }
        } catch (IOException | InterruptedException e) {
            if (!stopped) VpnStatus.logException(e);
        }
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    public void disconnect() {
        stopped = true;
        interrupt();
    }
}
