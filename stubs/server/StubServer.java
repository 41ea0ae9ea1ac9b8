// Stands in for the maker's servers (consent texts, consent choice, ad settings) and the store listing
// that VersionCheckTask reads: one small HTTP server on 127.0.0.1 (JDK only), serving the JSON and HTML
// kept beside this file in stubs/server/ (a test may replace them at run time through the setters).
// The app is pointed at it by the system property phonecleaner.server = baseUrl().
//   GET  /consent/privacy-policy        consent.json, or 404 once setConsentJson(null)
//   POST /consent/policy-button         records the posted JSON body (postedBodies()), answers {}
//   GET  /app/getAds                    ads.json
//   GET  /store/apps/details?id=<pkg>   listing.html for the known package (setListing), else 404
// Start: java stubs/server/StubServer.java [port]   (default 8089; 0 picks a free port)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
    /** The folder holding consent.json, ads.json and listing.html (system property stubserver.dir). */
    public static final Path DATA_DIR = Paths.get(System.getProperty("stubserver.dir", "stubs/server"));
    public static final String APP_PACKAGE = "com.lorronia.phonecleaner";

    private final HttpServer server;
    private final List<String> postedBodies = new ArrayList<>();
    private final Map<String, String> listings = new HashMap<>();
    private volatile String consentJson;
    private volatile String adsJson;

    /** Binds 127.0.0.1:port (0 = a free port) and serves the files of DATA_DIR; call start(). */
    public StubServer(int port) throws IOException {
        consentJson = read("consent.json");
        adsJson = read("ads.json");
        listings.put(APP_PACKAGE, read("listing.html"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/consent/privacy-policy", ex -> {
            String json = consentJson;
            if (json == null) send(ex, 404, "application/json", "{}");
            else send(ex, 200, "application/json", json);
        });
        server.createContext("/consent/policy-button", ex -> {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (postedBodies) {
                postedBodies.add(body);
            }
            send(ex, 200, "application/json", "{}");
        });
        server.createContext("/app/getAds", ex -> send(ex, 200, "application/json", adsJson));
        server.createContext("/store/apps/details", ex -> {
            String html;
            synchronized (listings) {
                html = listings.get(queryParam(ex, "id"));
            }
            if (html == null) send(ex, 404, "text/html", "<html><body>Not found</body></html>");
            else send(ex, 200, "text/html", html);
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the system property phonecleaner.server, e.g. "http://127.0.0.1:8089/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The consent texts; null removes them (the request then answers 404). */
    public void setConsentJson(String json) {
        consentJson = json;
    }

    public void setAdsJson(String json) {
        adsJson = json;
    }

    /** The store page for packageName; null removes it (the listing then answers 404). */
    public void setListing(String packageName, String html) {
        synchronized (listings) {
            if (html == null) listings.remove(packageName);
            else listings.put(packageName, html);
        }
    }

    /** The JSON bodies posted to /consent/policy-button, oldest first. */
    public List<String> postedBodies() {
        synchronized (postedBodies) {
            return new ArrayList<>(postedBodies);
        }
    }

    public static String read(String fileName) throws IOException {
        return new String(Files.readAllBytes(DATA_DIR.resolve(fileName)), StandardCharsets.UTF_8);
    }

    private static String queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return pair.substring(eq + 1);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stubServer = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        stubServer.start();
        System.out.println("Stand-in server at " + stubServer.baseUrl()
                + " (run the app with -Dphonecleaner.server=" + stubServer.baseUrl() + ")");
    }
}
