/*
 * Talks JSON-RPC 2.0 over HTTP POST to a single MCP endpoint, and reads each reply as either a
 * plain JSON body or a server-sent event stream. initialize must run first. It negotiates the
 * protocol version and captures the session id, and both are then sent as headers by tools, call
 * and close. All requests share one id counter and one cancellation object, which is checked
 * before each connection and between reply lines. close ends the session with an HTTP DELETE.
 */
package studio.privelor.agent;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpClient {
    private static final String PROTOCOL = "2025-11-25";
    /**
     * Reply cap (524288): bytes for the raw body and characters for the reply lines.
     */
    private static final int MAX_RESPONSE = 512 * 1024;
    private final String endpoint;
    private final String token;
    private final ModelHttpClient.Cancellation cancellation;
    /**
     * Last JSON-RPC id used. Every request increments it, so each reply can be matched to its
     * call.
     */
    private int sequence;
    private String protocol = "";
    private String session = "";

    McpClient(String rawEndpoint, String token, ModelHttpClient.Cancellation cancellation)
            throws Exception {
        this.endpoint = validate(rawEndpoint);
        this.token = token;
        this.cancellation = cancellation;
    }

    static String validate(String rawEndpoint) throws Exception {
        URI uri = new URI(rawEndpoint.trim());
        String host = uri.getHost();
        String scheme = uri.getScheme();
        if (host == null || uri.getUserInfo() != null || uri.getFragment() != null
                || uri.getQuery() != null)
            throw new IllegalArgumentException("请填写完整的 MCP 服务地址，凭据单独填写。");
        boolean local = host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                || host.equals("[::1]");
        if (!"https".equalsIgnoreCase(scheme) && !(local
                && "http".equalsIgnoreCase(scheme)))
            throw new IllegalArgumentException("MCP 请使用 HTTPS，本机服务可使用 HTTP。");
        return uri.toASCIIString();
    }

    void initialize() throws Exception {
        // Sent without protocol or session headers, because both fields are still empty.
        JSONObject result = request("initialize", new JSONObject()
                .put("protocolVersion", PROTOCOL)
                .put("capabilities", new JSONObject())
                .put("clientInfo", new JSONObject().put("name", "NyaLLM")
                        .put("version", "0.9.1")));
        // Stored before the check, so the following notification carries the negotiated version
        // header; only three versions are accepted.
        protocol = result.getString("protocolVersion");
        if (!protocol.equals(PROTOCOL) && !protocol.equals("2025-06-18")
                && !protocol.equals("2025-03-26"))
            throw new IOException("服务端选择了暂未支持的 MCP 协议版本。");
        // The initialized notification follows the initialize result and must precede the other
        // requests; no body is read back for it.
        request("notifications/initialized", null);
        JSONObject capabilities = result.optJSONObject("capabilities");
        if (capabilities == null || !capabilities.has("tools"))
            throw new IOException("这个 MCP 服务未提供工具。");
    }

    JSONArray tools() throws Exception {
        JSONArray result = new JSONArray();
        String cursor = "";
        // Stops at 8 pages or 64 tools. With 10 tools per page and cursors, it returns at 64 tools
        // on the seventh page. With 5 per page and endless cursors, it throws after 40 tools.
        for (int page = 0; page < 8; page++) {
            JSONObject params = cursor.isEmpty() ? new JSONObject()
                    : new JSONObject().put("cursor", cursor);
            JSONObject response = request("tools/list", params);
            JSONArray tools = response.getJSONArray("tools");
            for (int index = 0; index < tools.length() && result.length() < 64; index++)
                result.put(tools.getJSONObject(index));
            cursor = response.optString("nextCursor", "");
            if (cursor.isEmpty() || result.length() >= 64) return result;
        }
        throw new IOException("MCP 工具列表分页过多。");
    }

    JSONObject call(String name, JSONObject arguments) throws Exception {
        return request("tools/call", new JSONObject().put("name", name)
                .put("arguments", arguments));
    }

    void close() {
        // With no session there is nothing to end, and a cancelled task makes no network call.
        if (session.isEmpty() || cancellation.cancelled()) return;
        HttpURLConnection connection = null;
        try {
            connection = open("DELETE", 2500);
            // Reading the status is enough to send the DELETE. Any failure is ignored, and the
            // timeout is 2.5 seconds.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private HttpURLConnection open(String method, int timeout) throws Exception {
        // Checked before every connection, so a stopped task sends nothing further.
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
            throw new InterruptedException("任务已停止。");
        HttpURLConnection connection = (HttpURLConnection)
                new URL(endpoint).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so a 3xx reply then fails the status check in request.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Accept",
                "application/json, text/event-stream");
        if (!protocol.isEmpty()) connection.setRequestProperty("MCP-Protocol-Version", protocol);
        if (!session.isEmpty()) connection.setRequestProperty("Mcp-Session-Id", session);
        if (!token.isEmpty())
            connection.setRequestProperty("Authorization", "Bearer " + token);
        // Hands the open connection to the cancellation object before any bytes are sent.
        cancellation.connection(connection);
        return connection;
    }

    private JSONObject request(String method, JSONObject params) throws Exception {
        boolean notification = method.startsWith("notifications/");
        // A notification still uses up a sequence number, but its body has no id, as JSON-RPC
        // specifies for notifications.
        int id = ++sequence;
        JSONObject body = new JSONObject().put("jsonrpc", "2.0").put("method", method);
        if (!notification) body.put("id", id);
        if (params != null) body.put("params", params);
        HttpURLConnection connection = open("POST", 22000);
        try {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("MCP 服务返回 HTTP " + status + "。");
            String assigned = connection.getHeaderField("Mcp-Session-Id");
            // The session id is taken only from the initialize reply, and only when it is 1 to 512
            // visible ASCII characters. Any other value is ignored, and no session header is sent.
            if (method.equals("initialize") && assigned != null
                    && assigned.matches("[!-~]{1,512}")) session = assigned;
            if (notification) return new JSONObject();
            String type = connection.getContentType();
            boolean stream = type != null && type.toLowerCase(Locale.ROOT)
                    .startsWith("text/event-stream");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    bounded(connection.getInputStream()), StandardCharsets.UTF_8))) {
                JSONObject response = readReply(reader, stream, id);
                JSONObject error = response.optJSONObject("error");
                if (error != null) throw new IOException("MCP 请求失败 ("
                        + error.optInt("code") + ")。");
                return response.getJSONObject("result");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Wraps the response stream so that reading more than MAX_RESPONSE bytes raises an IOException
     * partway through.
     */
    private static InputStream bounded(InputStream input) {
        return new FilterInputStream(input) {
            private int remaining = MAX_RESPONSE;

            private void count(int read) throws IOException {
                // End of stream (-1) and empty reads are not counted.
                if (read <= 0) return;
                remaining -= read;
                if (remaining < 0) throw new IOException("MCP 响应超出大小限制。");
            }

            @Override
            public int read() throws IOException {
                int value = in.read();
                if (value >= 0) count(1);
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Reads at most one byte past the limit so an oversized body is detected.
                int read = in.read(buffer, offset, Math.min(length, remaining + 1));
                count(read);
                return read;
            }
        };
    }

    /**
     * A plain JSON body is collected whole and parsed once the stream ends. An event stream is
     * parsed one event at a time, and any event whose id differs is discarded, including server
     * notifications with no id, which read as -1.
     */
    private JSONObject readReply(BufferedReader reader, boolean stream, int id)
            throws Exception {
        StringBuilder event = new StringBuilder();
        String line;
        int read = 0;
        while ((line = reader.readLine()) != null) {
            if (cancellation.cancelled()) throw new InterruptedException("任务已停止。");
            // Counts characters plus one per newline, a second limit alongside the byte cap.
            read += line.length() + 1;
            if (read > MAX_RESPONSE) throw new IOException("MCP 响应超出大小限制。");
            if (!stream) {
                event.append(line).append('\n');
            } else if (line.startsWith("data:")) {
                // The data lines of one event are joined with newlines; event:, id: and comment
                // lines are ignored.
                event.append(line.substring(5).trim()).append('\n');
            } else if (line.isEmpty() && event.length() > 0) {
                JSONObject message = new JSONObject(event.toString());
                if (message.optInt("id", -1) == id) return message;
                event.setLength(0);
            }
        }
        // Handles a plain body, or a final event that no blank line closed.
        if (event.length() > 0) {
            JSONObject message = new JSONObject(event.toString());
            if (message.optInt("id", -1) == id) return message;
        }
        throw new IOException("MCP 服务没有返回匹配的请求结果。");
    }
}
