/*
 * Stand-in for the two servers the app talks to, which can't be had here: the customer's login
 * server (/IFX.php) and the push server (/push/Push.php). HTTPS on port 443 of this machine's
 * loopback, with the certificate that stubs/prepare.sh makes; users, settings, pictures and
 * messages come from the data folder (stubs/data).
 *
 * Run: java stubs/server/StubServer.java stubs/data target/stubs/server.p12
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        char[] pass = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/IFX.php", new Login(data.resolve("login")));
        server.createContext("/push/Push.php", new Push(data.resolve("push/messages.txt")));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stub server on https://localhost:443");
    }

    /** Form or query parameters; values are decoded. */
    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // the app sends some values unencoded (random=...): kept as they are
                }
                map.put(pair.substring(0, eq), value);
            }
        }
        return map;
    }

    static Map<String, String> request(HttpExchange ex) throws IOException {
        Map<String, String> map = params(ex.getRequestURI().getRawQuery());
        map.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        return map;
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        reply(ex, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The login server. Each host name it is called by has its own folder of users: a folder a
     * user, with the password, the settings and the files the user may fetch; servers.txt lists
     * the other servers named when a user is not found there.
     */
    static class Login implements HttpHandler {
        private final Path root;

        Login(Path root) {
            this.root = root;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> q = request(ex);
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path users = root.resolve(host);
            String user = q.getOrDefault("auth_usr", "");
            Path dir = users.resolve(user);
            boolean known = user.matches("\\w+") && Files.isDirectory(dir);
            boolean passwordOk = known
                    && Files.readString(dir.resolve("password")).trim().equals(q.get("auth_pwd"));

            if ("1".equals(q.get("inst"))) {
                if (!known) {
                    Path servers = users.resolve("servers.txt");
                    reply(ex, "UNNOTFOUND\n" + user + "\n"
                            + (Files.exists(servers) ? Files.readString(servers) : ""));
                } else if (!passwordOk) {
                    reply(ex, "WRONGPWD\n");
                } else if (!Files.exists(dir.resolve("settings.txt"))) {
                    reply(ex, "NOFILE\n");
                } else {
                    reply(ex, "OK\n" + user + "\n" + Files.readString(dir.resolve("settings.txt")));
                }
            } else if ("2".equals(q.get("inst"))) {
                String name = q.getOrDefault("fn", "");
                Path file = dir.resolve(name);
                if (passwordOk && name.matches("[\\w.-]+") && !name.equals("password")
                        && !name.equals("settings.txt") && Files.isRegularFile(file)) {
                    reply(ex, 200, Files.readAllBytes(file));
                } else {
                    reply(ex, 404, new byte[0]);
                }
            } else {
                reply(ex, 400, new byte[0]);
            }
        }
    }

    /**
     * The push server. Devices register with their customer; each line of the messages file is
     * "customer;date|subject##text", and a registration gets its customer's messages until it
     * has marked those it was given as read.
     */
    static class Push implements HttpHandler {
        private final Path messages;
        private final Map<String, String> customerOf = new HashMap<>();
        private final Map<String, Set<Integer>> given = new HashMap<>();
        private final Map<String, Set<Integer>> read = new HashMap<>();

        Push(Path messages) {
            this.messages = messages;
        }

        @Override
        public synchronized void handle(HttpExchange ex) throws IOException {
            Map<String, String> q = request(ex);
            String regId = q.getOrDefault("regid", "");
            switch (q.getOrDefault("action", "")) {
                case "register":
                    customerOf.put(regId, q.get("cust"));
                    System.out.println("push: registered user " + q.get("user") + " of " + q.get("cust"));
                    reply(ex, "OK\n");
                    break;
                case "getMessage":
                    StringBuilder out = new StringBuilder();
                    Set<Integer> done = read.computeIfAbsent(regId, k -> new HashSet<>());
                    Set<Integer> sent = given.computeIfAbsent(regId, k -> new HashSet<>());
                    List<String> lines = Files.readAllLines(messages);
                    for (int i = 0; i < lines.size(); i++) {
                        String[] parts = lines.get(i).split(";", 2);
                        if (parts.length == 2 && parts[0].equals(customerOf.get(regId)) && !done.contains(i)) {
                            out.append(URLEncoder.encode(parts[1], StandardCharsets.UTF_8)).append('\n');
                            sent.add(i);
                        }
                    }
                    reply(ex, out.toString());
                    break;
                case "setMessagesRead":
                    read.computeIfAbsent(regId, k -> new HashSet<>()).addAll(given.getOrDefault(regId, Set.of()));
                    reply(ex, "OK\n");
                    break;
                default:
                    reply(ex, 400, new byte[0]);
            }
        }
    }
}
