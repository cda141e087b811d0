package studio.privelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shared part of the stand-ins: a plain HTTP server on a free loopback port, an optional bearer
 * key, and a record of the requests received. The record lives in the system properties, keyed by
 * port, so a second Robolectric sandbox (another class loader) sees the same requests.
 */
public abstract class StandIn implements HttpHandler {
    private HttpServer server;
    private List<String> record = new CopyOnWriteArrayList<>();
    protected volatile String key;
    protected volatile int port;

    /** Starts on 127.0.0.1 at a free port; key null or empty means no key is required. */
    public synchronized int start(String key) throws IOException {
        if (server != null) return port;
        this.key = key == null || key.isEmpty() ? null : key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        attach(server.getAddress().getPort());
        return port;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int port() { return port; }

    /** Joins a stand-in another class loader started on this port (record only, no server). */
    @SuppressWarnings("unchecked")
    synchronized void attach(int port) {
        this.port = port;
        record = (List<String>) System.getProperties().computeIfAbsent(
                "studio.privelor.stubs.record." + getClass().getSimpleName() + ":" + port,
                name -> new CopyOnWriteArrayList<String>());
    }

    /** Every request since clear(): {method, path, host, headers (lower-case names), body}. */
    public List<JSONObject> received() {
        List<JSONObject> result = new ArrayList<>();
        try {
            for (String entry : record) result.add(new JSONObject(entry));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /** The body of the last request that had one, parsed as JSON (null when none). */
    public JSONObject lastBody() {
        List<JSONObject> all = received();
        for (int index = all.size() - 1; index >= 0; index--) {
            String body = all.get(index).optString("body");
            if (!body.isEmpty()) {
                try {
                    return new JSONObject(body);
                } catch (Exception exception) {
                    return new JSONObject(Map.of("raw", body));
                }
            }
        }
        return null;
    }

    /** A header of the last request, by case-insensitive name (null when absent). */
    public String lastHeader(String name) {
        List<JSONObject> all = received();
        if (all.isEmpty()) return null;
        JSONObject headers = all.get(all.size() - 1).optJSONObject("headers");
        return headers == null ? null : headers.optString(name.toLowerCase(Locale.ROOT), null);
    }

    public void clear() { record.clear(); }

    /** Reads and records the request, returning its body text. */
    protected String receive(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join(", ", header.getValue()));
            record.add(new JSONObject().put("method", exchange.getRequestMethod())
                    .put("path", exchange.getRequestURI().getPath())
                    .put("host", headers.optString("host")).put("headers", headers)
                    .put("body", body).toString());
        } catch (Exception exception) {
            throw new IOException(exception);
        }
        return body;
    }

    /** True when no key is set or the request carries "Authorization: Bearer KEY". */
    protected boolean authorized(HttpExchange exchange) {
        return key == null || ("Bearer " + key).equals(
                exchange.getRequestHeaders().getFirst("Authorization"));
    }

    protected static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static void json(HttpExchange exchange, int status, JSONObject body)
            throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    /** An OpenAI-style error body: {"error":{"message":...,"type":...}}. */
    protected static void error(HttpExchange exchange, int status, String message)
            throws IOException {
        try {
            json(exchange, status, new JSONObject().put("error", new JSONObject()
                    .put("message", message).put("type", status == 401
                            ? "authentication_error" : "invalid_request_error")));
        } catch (org.json.JSONException exception) {
            throw new IOException(exception);
        }
    }

    /** Starts a server-sent event stream; write events with event(). */
    protected static OutputStream events(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    /** Writes one event: an optional "event:" line, one "data:" line and a blank line. */
    protected static void event(OutputStream out, String name, String data) throws IOException {
        String text = (name == null ? "" : "event: " + name + "\n") + "data: " + data + "\n\n";
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
