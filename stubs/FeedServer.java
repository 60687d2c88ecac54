/*
 * Stand-in for the servers that the update helper reads and which cannot be had here: the release
 * feed and APK hosts (apps-feed.example, studio-cdn.example, updates-worker.example) and the
 * notice endpoint (notices.example). One HTTPS server answers for all four names, which a hosts
 * file points at this machine. It serves <folder>/<host>/<path>, and answers
 * /functions/v1/future-code-updates?app=A&since=N from <folder>/notices.jsonl, one notice object a
 * line, with {"notices":[...]} holding the notices of app A whose id is greater than N. Anything
 * else is 404. Each request is printed and kept in REQUESTS.
 *
 * On its own (port 443 needs root):
 *   java stubs/FeedServer.java <folder> <keystore.p12> <password>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
    public static final String NOTICES = "/functions/v1/future-code-updates";
    /** "host/path?query" of every request, in order. */
    public static final Queue<String> REQUESTS = new ConcurrentLinkedQueue<>();
    private static final Pattern APP = Pattern.compile("\"app\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), args[2].toCharArray());
    }

    public static HttpsServer start(Path folder, Path keyStore, char[] password) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return server;
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String request = host + path + (query == null ? "" : "?" + query);
        REQUESTS.add(request);
        System.out.println("stub: " + exchange.getRequestMethod() + " " + request);
        byte[] body = null;
        if (host.equals("notices.example") && path.equals(NOTICES)) {
            body = notices(folder.resolve("notices.jsonl"), param(query, "app"),
                    Long.parseLong(param(query, "since")));
        } else {
            Path file = folder.resolve(host + path).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) out.write(body);
        }
    }

    private static byte[] notices(Path file, String app, long since) throws IOException {
        List<String> kept = new ArrayList<>();
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file)) {
                Matcher a = APP.matcher(line);
                Matcher id = ID.matcher(line);
                if (a.find() && a.group(1).equals(app) && id.find()
                        && Long.parseLong(id.group(1)) > since) kept.add(line.trim());
            }
        }
        return ("{\"notices\":[" + String.join(",", kept) + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "0";
    }
}
