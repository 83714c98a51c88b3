/*
 * Stand-in for the remote list API (https://api.bhcesh.me/list) that the section screens call, for
 * the tests and for tries on this machine, which can't reach that server. An HTTPS server on the
 * JDK's own com.sun.net.httpserver, bound to the loopback address: GET /list answers from
 * stubs/catalogue.json, and GET /posters/... serves the placeholder stubs/poster.png. The app's code
 * is unchanged; settings point the JVM here (jdk.net.hosts.file, javax.net.ssl.trustStore: pom.xml).
 */
package listapi;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ListApiServer {

    /** The token that the app's code sends. */
    public static final String APP_TOKEN = "YOUR_API_TOKEN";

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final JsonArray catalogue;
    private final byte[] poster;
    private final String token;

    /** Paths are the project's: run from its folder, after the build has made target/stub. */
    public ListApiServer(int port, String token) throws IOException, GeneralSecurityException {
        this.token = token;
        catalogue = JsonParser.parseString(Files.readString(Path.of("stubs/catalogue.json"))).getAsJsonArray();
        poster = Files.readAllBytes(Path.of("stubs/poster.png"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/stub/api.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/list", this::list);
        server.createContext("/posters/", exchange -> send(exchange, 200, "image/png", poster));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Filters the catalogue by type (none: every title) and by a case-insensitive part of the name,
     * and answers the number of matches with at most limit of them.
     */
    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            query.put(URLDecoder.decode(key, UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        if (!token.equals(query.get("token"))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid token\"}".getBytes(UTF_8));
            return;
        }
        String type = query.get("type");
        String name = query.getOrDefault("name", "").toLowerCase(Locale.ROOT);
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;

        int total = 0;
        JsonArray results = new JsonArray();
        for (JsonElement element : catalogue) {
            JsonObject title = element.getAsJsonObject();
            if ((type == null || type.equals(title.get("type").getAsString()))
                    && title.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name)) {
                total++;
                if (results.size() < limit) {
                    results.add(title);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("total", total);
        body.add("results", results);
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: [port, 443 by default] [expected token, the app's by default]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new ListApiServer(port, args.length > 1 ? args[1] : APP_TOKEN).start();
        System.out.println("List API stand-in on https://api.bhcesh.me:" + port + "/list (127.0.0.1)");
    }
}
