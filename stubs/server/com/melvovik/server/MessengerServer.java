// Stand-in for the messenger server's device API (the real server can't be had here): a small
// HTTPS server on localhost, with a self-signed certificate (stubs/server/localhost.p12), serving
// only what MobileCallPush calls. Its users and their pending calls are given in code.
package com.melvovik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MessengerServer {
    private static final char[] PASSWORD = "localhost".toCharArray();

    /** Access token to user id. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** Capability to the registered device: user, token, messagesEnabled. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** User id to that user's pending call. */
    private final Map<String, JSONObject> calls = new ConcurrentHashMap<>();
    /** The ids of the declined calls, in order. */
    public final List<String> declines = new CopyOnWriteArrayList<>();
    private final HttpsServer http;

    public MessengerServer() throws Exception {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    /** Holds the certificate and its key: the server's identity, and what a client trusts. */
    public static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    public String url() {
        return "https://localhost:" + http.getAddress().getPort();
    }

    public void addUser(String accessToken, String userId) {
        users.put(accessToken, userId);
    }

    /** The call needs callId; its other fields (channelId, callerId, ..., expiresAt) go out as given. */
    public void placeCall(String userId, JSONObject call) {
        calls.put(userId, call);
    }

    public void stop() {
        http.stop(0);
    }

    protected void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String bearer = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        JSONObject answer = new JSONObject();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject device = devices.get(bearer);
            String user = route.equals("POST /api/push/android") ? users.get(bearer) : device == null ? null : device.getString("user");
            if (user == null) {
                status = 401;
            } else if (route.equals("POST /api/push/android")) {
                String capability = UUID.randomUUID().toString();
                devices.put(capability, new JSONObject().put("user", user).put("token", body.getString("token"))
                        .put("messagesEnabled", body.optBoolean("messagesEnabled")));
                answer.put("capability", capability);
            } else if (route.equals("DELETE /api/mobile-calls/device")) {
                devices.remove(bearer);
            } else if (route.equals("GET /api/mobile-calls/pending")) {
                answer.putOpt("call", calls.get(user));
            } else if (route.equals("POST /api/mobile-calls/decline")) {
                JSONObject call = calls.get(user);
                if (call != null && call.getString("callId").equals(body.getString("callId"))) {
                    calls.remove(user);
                    declines.add(body.getString("callId"));
                }
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
