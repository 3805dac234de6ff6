// Stand-in for the sync server that SyncEndpoint.getProductionEndpoint() names, which cannot be had:
// a small working replacement, in memory, serving HTTPS on this machine with a self-signed
// certificate that it makes itself (through the JDK's keytool). It speaks what SyncClient sends:
// registration and tokens, then each user's log entries, written by one client and queried by
// the others.
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {

    static final String PASSWORD = "syncserver";

    /** One log entry as a client wrote it, with the server's time of receipt. */
    static class Entry {
        final String clientId;
        final long received;
        final JSONObject item;

        Entry(String clientId, long received, JSONObject item) {
            this.clientId = clientId;
            this.received = received;
            this.item = item;
        }
    }

    static class Account {
        final String userId = UUID.randomUUID().toString();
        final String password;
        final List<Entry> entries = new ArrayList<Entry>();
        final Map<String, Long> lastQuery = new HashMap<String, Long>();
        final Map<String, Long> lastWrite = new HashMap<String, Long>();

        Account(String password) {
            this.password = password;
        }
    }

    final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
    final Map<String, Account> accountsById = new HashMap<String, Account>();
    /** Valid session tokens, each with the user id it was given to. */
    final Map<String, String> tokens = new HashMap<String, String>();

    final File keyStore;
    final HttpsServer server;

    public SyncServer(int port) throws Exception {
        keyStore = File.createTempFile("syncserver", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "syncserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(loadKeyStore(), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, new SecureRandom());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** The certificate's key store (PKCS12, password "syncserver"), for clients to trust. */
    public KeyStore loadKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        keyStore.delete();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/auth/register/")) {
                JSONObject credentials = new JSONObject(body);
                String email = credentials.getString("email");
                if (!accountsByEmail.containsKey(email)) {
                    Account account = new Account(credentials.getString("pass"));
                    accountsByEmail.put(email, account);
                    accountsById.put(account.userId, account);
                    answer = session(account);
                }
            } else if (path.equals("/auth/token/")) {
                JSONObject credentials = new JSONObject(body);
                Account account = accountsByEmail.get(credentials.getString("email"));
                if (account != null && account.password.equals(credentials.getString("pass"))) {
                    answer = session(account);
                }
            } else {
                Map<String, String> cookies = cookies(exchange);
                Account account = accountsById.get(tokens.get(cookies.get("token")));
                if (account == null || !account.userId.equals(cookies.get("userid"))) {
                    code = 401;
                } else if (path.startsWith("/tasks/v0/query/")) {
                    answer = items(account, path.substring("/tasks/v0/query/".length()), false);
                } else if (path.startsWith("/tasks/v0/all/")) {
                    answer = items(account, path.substring("/tasks/v0/all/".length()), true);
                } else if (path.equals("/tasks/v0/write")) {
                    write(account, new JSONObject(body));
                } else if (path.equals("/tasks/v0/delete")) {
                    delete(account, new JSONObject(body));
                } else {
                    code = 404;
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        // An error (400 and up) goes out with no body.
        byte[] out = code < 400 ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length > 0 ? out.length : -1);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    JSONObject session(Account account) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.userId);
        return new JSONObject().put("userid", account.userId).put("token", token);
    }

    static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return cookies;
        for (String pair : header.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2) {
                cookies.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return cookies;
    }

    /**
     * The entries that the user's other clients wrote since this client's last query (or all the
     * user's entries), with the time this client last wrote and the time of this query.
     */
    JSONObject items(Account account, String clientId, boolean all) throws JSONException {
        long now = System.currentTimeMillis();
        long since = account.lastQuery.containsKey(clientId) ? account.lastQuery.get(clientId) : -1;
        JSONArray items = new JSONArray();
        for (Entry entry : account.entries) {
            if (all || (!entry.clientId.equals(clientId) && entry.received > since)) items.put(entry.item);
        }
        account.lastQuery.put(clientId, now);
        Long lastWrite = account.lastWrite.get(clientId);
        return new JSONObject().put("items", items)
                .put("lastWriteTimestamp", lastWrite == null ? 0 : lastWrite)
                .put("lastQueryTimestamp", now);
    }

    void write(Account account, JSONObject data) throws JSONException {
        String clientId = data.getString("clientId");
        JSONArray items = data.getJSONArray("items");
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.length(); i++) {
            account.entries.add(new Entry(clientId, now, items.getJSONObject(i)));
        }
        account.lastWrite.put(clientId, data.optLong("timestamp", now));
    }

    /** Removes the user's stored entries that equal one of the given items. */
    void delete(Account account, JSONObject data) throws JSONException {
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            String item = items.getJSONObject(i).toString();
            account.entries.removeIf(entry -> entry.item.toString().equals(item));
        }
    }
}
