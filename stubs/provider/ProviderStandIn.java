/*
 * Stand-in for the VPN provider's servers, which cannot be had here: the account (sign-in) service and
 * the profile download on one HTTP server on loopback, with the accounts of stubs/accounts.json, and
 * each VPN server of those accounts as a TLS echo server on its onlinePort (key store stubs/servers.p12).
 */
package provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderStandIn {
    private static boolean started;

    public static synchronized void start(String accountUrl) throws Exception {
        if (started) return;
        JsonObject accounts = JsonParser.parseString(Files.readString(Path.of("stubs/accounts.json"))).getAsJsonObject();
        URI uri = URI.create(accountUrl);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, uri.getPort()), 0);
        http.createContext(uri.getPath(), exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[kv.length - 1], StandardCharsets.UTF_8));
            }
            JsonElement account = accounts.get(String.valueOf(form.get("email")));
            if (account != null && account.getAsJsonObject().get("password").getAsString().equals(form.get("password"))) {
                reply(exchange, 200, account.getAsJsonObject().get("data").toString());
            } else {
                reply(exchange, 401, "Wrong e-mail or password.");
            }
        });
        http.createContext("/profile.ovpn", exchange -> reply(exchange, 200, Files.readString(Path.of("stubs/profile.ovpn"))));
        http.start();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/servers.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        for (String email : accounts.keySet()) {
            JsonObject data = accounts.getAsJsonObject(email).getAsJsonObject("data");
            for (JsonElement server : data.getAsJsonObject("serverlist").getAsJsonArray("server_name")) {
                int port = server.getAsJsonObject().get("onlinePort").getAsInt();
                ServerSocket listener = tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
                new Thread(() -> {
                    try {
                        while (true) {
                            Socket socket = listener.accept();
                            new Thread(() -> echo(socket)).start();
                        }
                    } catch (IOException ignored) {
                    }
                }).start();
            }
        }
        started = true;
    }

    private static void echo(Socket socket) {
        try (Socket s = socket) {
            s.getInputStream().transferTo(s.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
