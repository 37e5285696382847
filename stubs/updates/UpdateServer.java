package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the update server (www.updates.example), which can't be had here. It serves the
 * update JSON that Legacy.UpdateChecker asks for at /u/<package>, on loopback: the check intervals
 * and the share-sticker settings, and a notice page (helpUrl) only when the server was started with
 * one (the app then opens that page at its next start instead of its start screen), with an ETag of
 * the content; a request whose If-None-Match carries that ETag gets 304. The older screens' checker
 * (unnamed.UpdateChecker) asks /upd.php?a=<app>&v=<hex version>: it gets the check intervals and,
 * while its version is below LATEST_VERSION, the tip that a newer version is out, with the link to
 * it. The app reaches it through the JVM's standard proxy setting, -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>, so the URL in the code stays as it is.
 * Start it with: java -cp target/classes updates.UpdateServer [port [notice-url]]
 */
public class UpdateServer {
    /** Minutes between checks on Wi-Fi and on a mobile network. */
    public static final int CHECK_WIFI = 24 * 60, CHECK_MOBILE = 3 * 24 * 60;
    /** The share sticker is offered, and only after this many minutes since the last one. */
    public static final int STICKER = 1, STICKER_MINUTES = 60;
    /** The newest version code of the older app; older ones are told about it. */
    public static final int LATEST_VERSION = 0x1030000;

    final HttpServer server;
    final String lastModified;
    /** The notice page sent as helpUrl, or null for none. */
    final String notice;

    public UpdateServer(int port) throws IOException {
        this(port, null);
    }

    public UpdateServer(int port, String notice) throws IOException {
        this.notice = notice;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = http.format(new Date());
        server.createContext("/u/", this::answer);
        server.createContext("/upd.php", this::answerOlder);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The content for the apps that ask /u/: the intervals, the sticker settings and any notice. */
    String content() {
        return "{\"checkW\":" + CHECK_WIFI + ",\"checkM\":" + CHECK_MOBILE
                + ",\"bat\":" + STICKER + ",\"iat\":" + STICKER_MINUTES
                + (notice != null ? ",\"helpUrl\":\"" + notice + "\"" : "") + "}";
    }

    /** The content for the older app: intervals, and the update tip while its version is older. */
    static String olderContentFor(String app, int version) {
        String content = "{\"checkW\":" + CHECK_WIFI + ",\"checkM\":" + CHECK_MOBILE + ",\"clicksMax\":3";
        if (version < LATEST_VERSION)
            content += ",\"text\":\"A new version of " + app + " is out\",\"uri\":\"market://details?id=com.ixrerel." + app + "\"";
        return content + "}";
    }

    void answerOlder(HttpExchange exchange) throws IOException {
        String app = "", version = "0";
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("a=")) app = pair.substring(2);
            if (pair.startsWith("v=")) version = pair.substring(2);
        }
        send(exchange, app, olderContentFor(app, Integer.parseInt(version, 16)));
    }

    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String app = path.substring(path.indexOf("/u/") + 3);
        send(exchange, app, content());
    }

    void send(HttpExchange exchange, String app, String content) throws IOException {
        byte[] body = content.getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if (app.isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println("update server on 127.0.0.1:" + server.getPort());
    }
}
