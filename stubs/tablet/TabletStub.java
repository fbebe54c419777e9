/*
 * Stand-in for the child's tablet, which is another program that this repo can't hold. It speaks
 * the protocol of com.rensalor.parent.ws.NetworkSyncClient on a loopback port: the children come
 * from a small data file (stubs/children.csv), a bonus adds its duration to every child's
 * allowance, a lock sets the locked state with its reason, each change is printed, and a request
 * whose token is wrong is refused with 401.
 *
 * Run: java stubs/tablet/TabletStub.java PORT TOKEN [DATA_FILE]
 */
package tablet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a small HTTP API on a loopback port for tests and manual runs. The constructor reads
 * children from a comma-separated file, skipping blank and # lines and keeping the allowance,
 * given in minutes, as milliseconds. handle answers /api/ requests one at a time under the
 * object's lock. A request without the matching Bearer token gets 401. GET /api/dashboard returns
 * the locked flag and the children as JSON. POST /api/bonus adds durationMs to each allowance and
 * to bonusTotalMs, and POST /api/lock with a reason sets locked. Other requests get 400 for POST
 * and 404 otherwise.
 */
public class TabletStub {
    private static final class Child {
        String name;
        String mainCategory;
        int todayMinutes, weekMinutes, appsUsed, readingMinutes, creativeMinutes;
        long allowanceMs;
    }

    private final HttpServer server;
    private final String token;
    private final List<Child> children = new ArrayList<>();
    /** What the tablet has been sent so far, read by the app's tests. */
    public volatile long bonusTotalMs = 0;
    public volatile boolean locked = false;
    public volatile String lockReason = null;

    public static void main(String[] args) throws IOException {
        TabletStub tablet = start(Integer.parseInt(args[0]), args[1],
            Path.of(args.length > 2 ? args[2] : "stubs/children.csv"));
        System.out.println("Tablet stand-in: piko://pair?ip=127.0.0.1&port=" + tablet.port()
            + "&token=" + args[1]);
    }

    /** Listens on the loopback port given (0: a free one) until stop(). */
    public static TabletStub start(int port, String token, Path data) throws IOException {
        TabletStub tablet = new TabletStub(port, token, data);
        tablet.server.start();
        return tablet;
    }

    private TabletStub(int port, String token, Path data) throws IOException {
        this.token = token;
        for (String line : Files.readAllLines(data)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            Child c = new Child();
            c.name = f[0];
            c.todayMinutes = Integer.parseInt(f[1]);
            c.weekMinutes = Integer.parseInt(f[2]);
            c.appsUsed = Integer.parseInt(f[3]);
            c.mainCategory = f[4];
            c.readingMinutes = Integer.parseInt(f[5]);
            c.creativeMinutes = Integer.parseInt(f[6]);
            c.allowanceMs = Long.parseLong(f[7]) * 60_000;
            children.add(c);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String duration = field(body, "durationMs");
        String reason = field(body, "reason");
        int status = 200;
        String answer = "{}";
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            System.out.println("Tablet: refused " + route + ", wrong token");
            status = 401;
            answer = "{\"error\":\"wrong token\"}";
        } else if (route.equals("GET /api/dashboard")) {
            answer = dashboard();
        } else if (route.equals("POST /api/bonus") && duration != null) {
            long ms = Long.parseLong(duration);
            bonusTotalMs += ms;
            for (Child c : children) {
                c.allowanceMs += ms;
                System.out.println("Tablet: bonus " + ms + " ms, " + c.name + "'s allowance now "
                    + c.allowanceMs / 60_000 + " min");
            }
        } else if (route.equals("POST /api/lock") && reason != null) {
            locked = true;
            lockReason = reason;
            System.out.println("Tablet: locked, reason " + lockReason);
        } else {
            status = route.startsWith("POST") ? 400 : 404;
            answer = "{\"error\":\"unknown request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String dashboard() {
        StringJoiner json = new StringJoiner(",", "{\"locked\":" + locked + ",\"children\":[", "]}");
        for (Child c : children) {
            json.add(new StringBuilder("{\"name\":\"").append(c.name.replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\",\"todayMinutes\":").append(c.todayMinutes)
                .append(",\"weekMinutes\":").append(c.weekMinutes)
                .append(",\"appsUsed\":").append(c.appsUsed)
                .append(",\"mainCategory\":\"").append(c.mainCategory)
                .append("\",\"readingMinutes\":").append(c.readingMinutes)
                .append(",\"creativeMinutes\":").append(c.creativeMinutes)
                .append(",\"allowanceMinutes\":").append(c.allowanceMs / 60_000).append('}'));
        }
        return json.toString();
    }

    /** The value of a top-level number or plain string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }
}
