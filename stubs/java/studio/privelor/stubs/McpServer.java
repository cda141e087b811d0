/*
 * Answers MCP JSON-RPC on the /mcp path over HTTP. handle sorts requests by path, authorization
 * and method. post checks Accept and parses the body, then answers initialize by adding a session
 * to sessions and its version to negotiated. Every later request must carry that session and
 * version before tools/list or tools/call is dispatched. answer sends the message as JSON or as an
 * SSE stream.
 */
package studio.privelor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for a remote MCP server over streamable HTTP (JSON-RPC 2.0 on POST /mcp): initialize
 * (negotiates a protocol version, assigns an Mcp-Session-Id, offers capabilities.tools),
 * notifications/initialized (202), tools/list (two real tools, one per page, so the cursor is
 * used), tools/call (text content; isError for bad arguments), DELETE to end the session, and an
 * optional bearer token. tools/call answers as an SSE stream led by a progress notification; the
 * other requests answer as JSON unless sse is set.
 */
public final class McpServer extends StandIn {
    /** Versions this server speaks, newest first; a client asking another gets the first. */
    public volatile List<String> versions = List.of("2025-11-25", "2025-06-18", "2025-03-26");
    /** When false, initialize offers no tools capability. */
    public volatile boolean offerTools = true;
    /** When true, every answer comes as an SSE stream. */
    public volatile boolean sse;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<String, String> negotiated = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = receive(exchange);
            String method = exchange.getRequestMethod();
            String session = exchange.getRequestHeaders().getFirst("Mcp-Session-Id");
            if (!exchange.getRequestURI().getPath().equals("/mcp")) {
                send(exchange, 404, "text/plain", "Not found");
            } else if (!authorized(exchange)) {
                // The 401 names only the Bearer scheme, with no resource_metadata parameter, so a
                // client cannot find an OAuth authorization server from it, as the MCP
                // authorization spec lets it do with a real server.
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                send(exchange, 401, "text/plain", "Unauthorized");
            } else if (method.equals("DELETE")) {
                send(exchange, session != null && sessions.remove(session) ? 200 : 404,
                        "text/plain", "");
            } else if (!method.equals("POST")) {
                send(exchange, 405, "text/plain", "Method not allowed");
            } else {
                post(exchange, body, session);
            }
        } catch (Exception exception) {
            send(exchange, 500, "text/plain", "Stand-in failure: " + exception);
        } finally {
            exchange.close();
        }
    }

    private void post(HttpExchange exchange, String body, String session) throws Exception {
        String accept = String.valueOf(exchange.getRequestHeaders().getFirst("Accept"));
        if (!accept.contains("application/json") || !accept.contains("text/event-stream")) {
            send(exchange, 406, "text/plain", "Accept must list application/json and text/event-stream");
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (Exception exception) {
            json(exchange, 400, rpcError(null, -32700, "Parse error"));
            return;
        }
        String method = request.optString("method");
        Object id = request.opt("id");
        if (method.equals("initialize")) {
            JSONObject params = request.optJSONObject("params");
            String asked = params == null ? "" : params.optString("protocolVersion");
            String version = versions.contains(asked) ? asked : versions.get(0);
            String assigned = UUID.randomUUID().toString();
            sessions.add(assigned);
            negotiated.put(assigned, version);
            exchange.getResponseHeaders().set("Mcp-Session-Id", assigned);
            JSONObject capabilities = new JSONObject();
            if (offerTools) capabilities.put("tools", new JSONObject().put("listChanged", false));
            answer(exchange, id, false, new JSONObject().put("protocolVersion", version)
                    .put("capabilities", capabilities)
                    .put("serverInfo", new JSONObject().put("name", "stub-mcp").put("version", "1.0")));
            return;
        }
        // After initialize, requests must carry the session and the negotiated version.
        if (session == null) {
            send(exchange, 400, "text/plain", "Missing Mcp-Session-Id");
            return;
        }
        if (!sessions.contains(session)) {
            send(exchange, 404, "text/plain", "Unknown session");
            return;
        }
        // Under the MCP spec, a server that gets no MCP-Protocol-Version header assumes
        // 2025-03-26; this stub answers 400 to a missing header just as to a wrong one.
        String version = exchange.getRequestHeaders().getFirst("MCP-Protocol-Version");
        if (!negotiated.get(session).equals(version)) {
            send(exchange, 400, "text/plain", "Bad MCP-Protocol-Version: " + version);
            return;
        }
        if (method.startsWith("notifications/")) {
            send(exchange, 202, "text/plain", "");
            return;
        }
        JSONObject params = request.optJSONObject("params");
        if (params == null) params = new JSONObject();
        switch (method) {
            case "tools/list": {
                String cursor = params.optString("cursor");
                JSONArray tools = tools();
                int page = cursor.isEmpty() ? 0 : cursor.matches("[0-9]+") ? Integer.parseInt(cursor) : -1;
                if (page < 0 || page >= tools.length()) {
                    answer(exchange, id, false, null, rpcError(id, -32602, "Invalid cursor"));
                    return;
                }
                JSONObject result = new JSONObject().put("tools", new JSONArray().put(tools.get(page)));
                if (page + 1 < tools.length()) result.put("nextCursor", String.valueOf(page + 1));
                answer(exchange, id, false, result);
                return;
            }
            case "tools/call":
                answer(exchange, id, true, call(params.optString("name"),
                        params.optJSONObject("arguments")), null);
                return;
            default:
                answer(exchange, id, false, null, rpcError(id, -32601, "Method not found: " + method));
        }
    }

    private static JSONArray tools() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("name", "add").put("description", "Add two numbers a and b.")
                        .put("inputSchema", new JSONObject().put("type", "object")
                                .put("properties", new JSONObject()
                                        .put("a", new JSONObject().put("type", "number"))
                                        .put("b", new JSONObject().put("type", "number")))
                                .put("required", new JSONArray().put("a").put("b"))))
                .put(new JSONObject().put("name", "count_words")
                        .put("description", "Count the words in a text.")
                        .put("inputSchema", new JSONObject().put("type", "object")
                                .put("properties", new JSONObject()
                                        .put("text", new JSONObject().put("type", "string")))
                                .put("required", new JSONArray().put("text"))));
    }

    /** A tools/call result, or null with the error to send. */
    private static Object call(String name, JSONObject arguments) throws Exception {
        if (arguments == null) arguments = new JSONObject();
        switch (name) {
            case "add": {
                Object a = arguments.opt("a"), b = arguments.opt("b");
                if (!(a instanceof Number) || !(b instanceof Number))
                    return result("a and b must be numbers", true);
                double sum = ((Number) a).doubleValue() + ((Number) b).doubleValue();
                return result(sum == Math.rint(sum) && Math.abs(sum) < 1e15
                        ? String.valueOf((long) sum) : String.valueOf(sum), false);
            }
            case "count_words": {
                if (!(arguments.opt("text") instanceof String text))
                    return result("text must be a string", true);
                String trimmed = text.trim();
                return result(String.valueOf(trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length), false);
            }
            default:
                return rpcError(null, -32602, "Unknown tool: " + name);
        }
    }

    private static JSONObject result(String text, boolean error) throws Exception {
        return new JSONObject().put("content", new JSONArray().put(new JSONObject()
                .put("type", "text").put("text", text))).put("isError", error);
    }

    private static JSONObject rpcError(Object id, int code, String message) throws Exception {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                .put("error", new JSONObject().put("code", code).put("message", message));
    }

    private void answer(HttpExchange exchange, Object id, boolean stream, JSONObject result)
            throws Exception {
        answer(exchange, id, stream, result, null);
    }

    /** Sends a result (or an error object, or a call() outcome) as JSON or as an SSE stream. */
    private void answer(HttpExchange exchange, Object id, boolean stream, Object result,
                        JSONObject error) throws Exception {
        JSONObject message;
        if (error != null) message = error;
        else if (result instanceof JSONObject object && object.has("error") && !object.has("content"))
            message = object.put("id", id);
        else message = new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result);
        if (!stream && !sse) {
            json(exchange, 200, message);
            return;
        }
        // A real MCP server sends notifications/progress only when the request's _meta carries a
        // progressToken, and it echoes that token. This stub always sends one, with the request id
        // as the token.
        try (OutputStream out = events(exchange)) {
            // A progress notification comes first; it carries no id, so the client skips it.
            event(out, "message", new JSONObject().put("jsonrpc", "2.0")
                    .put("method", "notifications/progress").put("params", new JSONObject()
                            .put("progressToken", String.valueOf(id)).put("progress", 1)).toString());
            event(out, "message", message.toString());
        }
    }
}
