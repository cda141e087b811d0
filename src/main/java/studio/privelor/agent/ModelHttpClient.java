/*
 * Sends requests to OpenAI-style chat-completion and model-listing HTTP endpoints and turns their
 * replies into JSON objects. Each request is prepared by open, which validates the endpoint, sets
 * timeouts, authorization and extra headers, and hands the connection to the Cancellation. POST
 * bodies then go through send, and a non-2xx status is turned into an exception by error. complete
 * either parses one JSON reply or passes an event stream to stream, which forwards text and
 * reasoning to Tokens as it arrives. The extra-header map is fixed at construction and is used
 * both by open, to send the values, and by sanitize, to scrub them from error text.
 */
package studio.privelor.agent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ModelHttpClient {

    /**
     * Receives output as it is produced: answer content goes to text, and reasoning gets a flag
     * that is true for summary text and false for raw reasoning; the default reasoning does
     * nothing, so implementers may ignore it.
     */
    public interface Tokens {
        void text(String token);
        default void reasoning(String text, boolean summary) {}
    }

    /**
     * Polled through check before connecting, before sending and on every stream line; connection
     * receives each connection right after open configures it.
     */
    public interface Cancellation {
        boolean cancelled();
        void connection(HttpURLConnection connection);
    }

    /**
     * Keeps the HTTP status so callers can branch on it; routeUnavailable is true only for 404,
     * 405 and 501, the statuses meaning the path or method is not served.
     */
    static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status, String message) {
            super(message); this.status = status;
        }
        boolean routeUnavailable() {
            return status == 404 || status == 405 || status == 501;
        }
    }

    private final boolean allowLan;
    private final Map<String, String> headers;

    public ModelHttpClient() { this(Collections.emptyMap()); }

    ModelHttpClient(Map<String, String> headers) { this(headers, false); }

    /**
     * Copies the headers into a case-insensitive map, so names differing only in case share one
     * entry.
     */
    ModelHttpClient(Map<String, String> headers, boolean allowLan) {
        this.allowLan = allowLan;
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(headers);
    }

    /**
     * Parses one "Name: value" header per line; the total text is at most 8192 characters, each
     * value at most 4096 printable ASCII characters or tabs, and duplicates are refused by
     * case-insensitive name, so "X-Org: a" followed by "x-org: b" throws.
     */
    static Map<String, String> parseHeaders(String text) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (text.length() > 8192)
            throw new IllegalArgumentException("请求头合计最多 8192 个字符。");
        // The -1 limit keeps trailing empty pieces, which the blank-line check then skips, and the
        // optional \r accepts both line-ending styles.
        for (String raw : text.split("\\r?\\n", -1)) {
            if (raw.trim().isEmpty()) continue;
            int separator = raw.indexOf(':');
            // A result below 1 covers both a line with no colon (-1) and a line that starts with a
            // colon (0).
            if (separator < 1)
                throw new IllegalArgumentException("每行请求头请使用「名称: 值」。");
            String name = raw.substring(0, separator).trim();
            String value = raw.substring(separator + 1).trim();
            String lowerName = name.toLowerCase(Locale.ROOT);
            // The name list refuses Accept and Content-Type, which open and send set themselves,
            // plus transport and cookie headers; Authorization is not in the list.
            if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                    || value.isEmpty() || !value.matches("[\\x20-\\x7e\\t]+")
                    || value.length() > 4096
                    || lowerName.matches("host|connection|proxy-.*|content-(length|type|encoding)"
                            + "|transfer-encoding|accept(-encoding)?|expect|upgrade|te|trailer"
                            + "|cookie|set-cookie"))
                throw new IllegalArgumentException("存在无效或由应用管理的请求头。");
            if (result.put(name, value) != null)
                throw new IllegalArgumentException("请求头名称重复。");
            // The size is checked after the insert, so the 21st distinct header is the one that
            // throws.
            if (result.size() > 20)
                throw new IllegalArgumentException("最多可填写 20 个请求头。");
        }
        return result;
    }

    /**
     * Proxy.NO_PROXY bypasses any system proxy; GET requests get a 20 s read timeout and other
     * methods 120 s, after a 15 s connect timeout.
     */
    HttpURLConnection open(String base, String operation, String apiKey, String method,
                           String accept, Cancellation cancellation) throws Exception {
        check(cancellation);
        String endpoint = endpoint(base, operation, allowLan);
        HttpURLConnection connection = (HttpURLConnection)
                new URL(endpoint).openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout("GET".equals(method) ? 20_000 : 120_000);
        // With redirects off, a 3xx reply comes back as its own status and fails the callers' 2xx
        // check instead of being followed with the Authorization header attached.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", accept);
        if (!apiKey.isEmpty())
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
        // Extra headers are applied last, so an entry with the same name as Accept or
        // Authorization replaces the value set above.
        for (Map.Entry<String, String> header : headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        // HttpURLConnection connects lazily, so the Cancellation gets the connection before any
        // bytes are exchanged.
        cancellation.connection(connection);
        return connection;
    }

    /**
     * Must run before getResponseCode; fixed-length mode sends the exact Content-Length and must
     * be set before getOutputStream is called.
     */
    void send(HttpURLConnection connection, JSONObject body, Cancellation cancellation)
            throws Exception {
        check(cancellation);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
    }

    /**
     * Reads up to 16 KiB of the error body and uses error.message when the body is JSON with that
     * field. A body that is not JSON, is too large or is missing makes parsing throw, which gives
     * the generic configuration hint. For example, {"error":{"message":"bad model"}} with 400
     * gives "HTTP 400 · bad model".
     */
    IOException error(HttpURLConnection connection, int code, String apiKey) {
        String message;
        try {
            message = read(connection.getErrorStream(), 16 * 1024);
            JSONObject error = new JSONObject(message).optJSONObject("error");
            if (error != null) message = error.optString("message", message);
        } catch (Exception ignored) {
            message = "请检查服务商配置。";
        }
        return new HttpFailure(code, "HTTP " + code + " · " + sanitize(message, apiKey));
    }

    /**
     * Every non-empty configured header value is masked first; redact then masks the key and any
     * Bearer token and cuts the text to 500 characters.
     */
    String sanitize(String value, String apiKey) {
        String result = value == null ? "请求失败" : value;
        for (String header : headers.values())
            if (!header.isEmpty()) result = result.replace(header, "[已隐藏]");
        return redact(result, apiKey);
    }

    JSONArray listModels(String base, String apiKey, Cancellation cancellation)
            throws Exception {
        return listModels(base, "models", apiKey, cancellation);
    }

    /**
     * The path is resolved against the normalized base, and the body is capped at 1 MiB;
     * disconnect in finally runs on success and on failure.
     */
    JSONArray listModels(String base, String path, String apiKey,
                         Cancellation cancellation) throws Exception {
        var connection = open(base, path, apiKey, "GET", "application/json", cancellation);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw error(connection, code, apiKey);
            Object json = new JSONTokener(read(connection.getInputStream(), 1024 * 1024))
                    .nextValue();
            return modelIds(json);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts a top-level array, or an object whose first non-null array among data, models and
     * items wins; if none exists but data is an object, it recurses, so {"data":{"models":[...]}}
     * works.
     */
    static JSONArray modelIds(Object json) throws Exception {
        JSONArray items = json instanceof JSONArray array ? array : null;
        if (json instanceof JSONObject object) {
            for (String key : new String[]{"data", "models", "items"}) {
                items = object.optJSONArray(key);
                if (items != null) break;
            }
            JSONObject nested = object.optJSONObject("data");
            if (items == null && nested != null) return modelIds(nested);
        }
        if (items == null)
            throw new IOException("模型列表格式无法识别，可手动填写模型 ID。");

        // The TreeSet sorts and removes duplicates, and scanning stops once 400 ids are kept.
        TreeSet<String> ids = new TreeSet<>();
        for (int index = 0; index < items.length() && ids.size() < 400; index++) {
            JSONObject object = items.optJSONObject(index);
            // An item may be a bare string, or an object whose id falls back to model and then to
            // name.
            String id = object == null ? items.optString(index, "")
                    : object.optString("id", object.optString("model", object.optString("name")));
            // Seven characters is the length of the "models/" prefix, so "models/abc" becomes
            // "abc".
            if (id.startsWith("models/")) id = id.substring(7);
            // Drops ids that are empty, longer than 200 characters or contain control characters.
            if (!id.isEmpty() && id.length() <= 200
                    && !id.matches("(?s).*\\p{Cntrl}.*")) ids.add(id);
        }
        return new JSONArray(ids);
    }

    public static String endpoint(String base, String operation) throws Exception {
        return endpoint(base, operation, false);
    }

    static String endpoint(String base, String operation, boolean allowLan) throws Exception {
        String normalized = normalizeBase(base);
        URI uri = new URI(normalized);
        // java.net.URI returns IPv6 hosts with their brackets, which is why the loopback check
        // compares against "[::1]".
        String host = uri.getHost();
        // Plain HTTP is only accepted for loopback hosts, or private IPv4 hosts when LAN access is allowed.
        boolean localOrLan = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)
                || "[::1]".equals(host) || (allowLan && privateV4(host));
        if (host == null || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null
                || !("https".equalsIgnoreCase(uri.getScheme())
                || (localOrLan && "http".equalsIgnoreCase(uri.getScheme()))))
            throw new IOException(allowLan
                    ? "请填写 Ollama 的本机或局域网 IP 地址，也可填写 HTTPS 地址。"
                    : "请填写 HTTPS API 地址。本机测试可使用 localhost HTTP。");
        // A base ending in "/v1/chat/completions/" is reduced to "/v1" by normalizeBase, and the
        // operation is then appended after a single slash.
        return normalized + "/" + operation;
    }

    /**
     * Trailing slashes are removed first, then at most one known operation suffix, so a pasted
     * full endpoint reduces to its base.
     */
    static String normalizeBase(String base) {
        return base.trim().replaceAll("/+$", "")
                .replaceFirst("/(?:chat/completions|responses|models)$", "");
    }

    private static boolean privateV4(String host) {
        if (host == null
                || !host.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}"))
            return false;
        String[] parts = host.split("\\.");
        for (String part : parts)
            if (Integer.parseInt(part) > 255) return false;
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        return first == 10
                || (first == 192 && second == 168)
                || (first == 172 && second >= 16 && second <= 31);
    }

    /**
     * The stream flag is written into the caller's payload object, and both content types are
     * accepted when streaming is requested.
     */
    public JSONObject complete(String rawBase, String apiKey, JSONObject payload,
                               Tokens tokens, Cancellation cancellation) throws Exception {
        payload.put("stream", tokens != null);
        var connection = open(rawBase, "chat/completions", apiKey, "POST",
                tokens == null ? "application/json" : "text/event-stream, application/json",
                cancellation);
        try {
            send(connection, payload, cancellation);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw error(connection, code, apiKey);

            String contentType = connection.getContentType();
            // If streaming was requested but the server answered with plain JSON, the reply is
            // parsed below and then replayed to Tokens once.
            if (tokens != null && contentType != null
                    && contentType.toLowerCase().contains("text/event-stream"))
                return stream(connection.getInputStream(), tokens, cancellation);

            // The non-streamed body is capped at 4 MiB.
            JSONObject response = new JSONObject(read(connection.getInputStream(), 4 * 1024 * 1024));
            JSONArray choices = response.optJSONArray("choices");
            if (choices == null || choices.length() == 0)
                throw new IOException("服务未返回 choices，请确认 API 接口格式与模型 ID。");
            JSONObject message = choices.getJSONObject(0).optJSONObject("message");
            if (message == null)
                throw new IOException("模型响应缺少 message。");
            JSONArray images = new JSONArray();
            // Content is replaced by its flattened text, and any images found along the way go
            // under _nya_images.
            message.put("content", responseText(message, images));
            if (images.length() > 0) message.put("_nya_images", images);
            if (response.optJSONObject("usage") != null)
                message.put("_nya_usage", response.optJSONObject("usage"));
            if (tokens != null) {
                // Only one reasoning callback is made: the summary if it is non-empty, otherwise
                // the raw reasoning.
                String summary = ReasoningText.summary(message);
                if (!summary.isEmpty()) tokens.reasoning(summary, true);
                else if (!ReasoningText.raw(message).isEmpty())
                    tokens.reasoning(ReasoningText.raw(message), false);
                tokens.text(message.optString("content", ""));
            }
            return message;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses server-sent events: only "data:" lines count, "[DONE]" ends the loop, and a chunk
     * carrying error throws. Usage and extra_content keep the last value seen. Text and reasoning
     * are appended and forwarded to Tokens per delta, and the total of content and both reasoning
     * buffers is capped at 1 MiB characters.
     */
    private JSONObject stream(InputStream input, Tokens tokens, Cancellation cancellation)
            throws Exception {
        StringBuilder content = new StringBuilder();
        StringBuilder reasoningRaw = new StringBuilder();
        StringBuilder reasoningSummary = new StringBuilder();
        JSONArray toolCalls = new JSONArray();
        JSONArray images = new JSONArray();
        JSONObject extraContent = null;
        JSONObject usage = null;
        boolean sawChunk = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                check(cancellation);
                if (!line.startsWith("data:")) continue;
                String data = line.substring(5).trim();
                if (data.isEmpty()) continue;
                if ("[DONE]".equals(data)) break;
                JSONObject chunk = new JSONObject(data);
                if (chunk.has("error"))
                    throw new IOException("流式响应错误：" + chunk.get("error"));
                if (chunk.optJSONObject("usage") != null)
                    usage = chunk.optJSONObject("usage");
                JSONArray choices = chunk.optJSONArray("choices");
                if (choices == null || choices.length() == 0) continue;
                JSONObject delta = choices.getJSONObject(0).optJSONObject("delta");
                // Any chunk with a non-empty choices array counts as a response, even when its
                // delta is missing.
                sawChunk = true;
                if (delta == null) continue;

                String text = responseText(delta, images);
                if (!text.isEmpty()) {
                    content.append(text);
                    tokens.text(text);
                }
                String raw = ReasoningText.raw(delta);
                String summary = ReasoningText.summary(delta);
                if (!raw.isEmpty()) {
                    reasoningRaw.append(raw);
                    tokens.reasoning(raw, false);
                }
                if (!summary.isEmpty()) {
                    reasoningSummary.append(summary);
                    tokens.reasoning(summary, true);
                }
                if (delta.optJSONObject("extra_content") != null)
                    extraContent = delta.optJSONObject("extra_content");
                if (content.length() + reasoningRaw.length() + reasoningSummary.length()
                        > 1024 * 1024)
                    throw new IOException("模型流式响应超出大小限制。");

                JSONArray calls = delta.optJSONArray("tool_calls");
                if (calls == null) continue;
                // Tool calls arrive in fragments keyed by index; name and arguments are concatenated.
                for (int i = 0; i < calls.length(); i++) {
                    JSONObject call = calls.getJSONObject(i);
                    // The index defaults to 0 and must be 0–30. The list is padded with empty
                    // function entries, so a fragment for index 2 arriving first creates entries
                    // 0–2. Name fragments "get_" then "time" for index 0 yield "get_time".
                    int index = call.optInt("index", 0);
                    if (index < 0 || index > 30)
                        throw new IOException("工具调用数量异常。");
                    while (toolCalls.length() <= index)
                        toolCalls.put(new JSONObject()
                                .put("type", "function")
                                .put("function", new JSONObject()
                                        .put("name", "").put("arguments", "")));
                    JSONObject partial = toolCalls.getJSONObject(index);
                    // A later id for the same index replaces the earlier one.
                    if (call.has("id")) partial.put("id", call.getString("id"));
                    if (call.optJSONObject("extra_content") != null)
                        partial.put("extra_content", call.optJSONObject("extra_content"));
                    JSONObject fragment = call.optJSONObject("function");
                    JSONObject function = partial.getJSONObject("function");
                    if (fragment != null) {
                        for (String field : new String[]{"name", "arguments"})
                            if (fragment.has(field))
                                function.put(field, function.optString(field)
                                        + fragment.getString(field));
                    }
                }
            }
        }
        // Reaching the end with no choice chunk, including an immediate "[DONE]", is treated as an
        // empty reply.
        if (!sawChunk)
            throw new IOException("连接已结束，但模型没有返回内容。");
        JSONObject message = new JSONObject()
                .put("role", "assistant").put("content", content.toString());
        if (toolCalls.length() > 0) message.put("tool_calls", toolCalls);
        if (images.length() > 0) message.put("_nya_images", images);
        if (reasoningRaw.length() > 0)
            message.put("reasoning_content", reasoningRaw.toString());
        if (reasoningSummary.length() > 0)
            message.put("reasoning_summary", reasoningSummary.toString());
        if (extraContent != null)
            message.put("extra_content", extraContent);
        if (usage != null) message.put("_nya_usage", usage);
        return message;
    }

    /**
     * Handles content given either as a string or as an array of parts: text parts are
     * concatenated, image parts are captured, and a separate images array is also scanned while
     * fewer than four images are held.
     */
    static String responseText(JSONObject object, JSONArray images) throws Exception {
        StringBuilder text = new StringBuilder();
        Object content = object.opt("content");
        if (content instanceof String string) {
            text.append(string);
        } else if (content instanceof JSONArray parts) {
            for (int index = 0; index < parts.length(); index++) {
                JSONObject part = parts.optJSONObject(index);
                if (part == null) continue;
                if (part.opt("text") instanceof String) {
                    text.append(part.optString("text"));
                }
                captureImage(part, images);
            }
        }
        JSONArray rawImages = object.optJSONArray("images");
        if (rawImages != null) {
            for (int index = 0; index < rawImages.length() && images.length() < 4; index++) {
                JSONObject image = rawImages.optJSONObject(index);
                if (image != null) captureImage(image, images);
            }
        }
        return text.toString();
    }

    /**
     * Takes image_url as an object with a url field or as a string, and skips anything longer than
     * 7 MiB, anything that is neither data:image/ nor https, and exact duplicates; at most four
     * images are kept.
     */
    static void captureImage(JSONObject object, JSONArray images) {
        if (images.length() >= 4) return;
        Object value = object.opt("image_url");
        String url = value instanceof JSONObject nested
                ? nested.optString("url") : value instanceof String text ? text : "";
        if (url.length() > 7 * 1024 * 1024) return;
        if (!url.startsWith("data:image/") && !url.startsWith("https://")) return;
        for (int index = 0; index < images.length(); index++)
            if (url.equals(images.optString(index))) return;
        images.put(url);
    }

    /**
     * Also stops when the current thread has been interrupted, not only when the Cancellation
     * reports it.
     */
    static void check(Cancellation cancellation) throws IOException {
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
            throw new IOException("任务已停止。");
    }

    /**
     * A null stream returns a fixed notice instead of throwing. The limit counts raw bytes before
     * each write, the stream is closed by try-with-resources, and UTF-8 decoding happens once at
     * the end, so multibyte characters are never split across buffers.
     */
    static String read(InputStream input, int limit) throws IOException {
        if (input == null) return "服务未返回错误详情";
        try (input; var output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit)
                    throw new IOException("响应超过允许大小。");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String redact(String message, String apiKey) {
        return redact(message, apiKey, 500);
    }

    /**
     * Masks the literal key, then any "Bearer <token>" in any case, so "bearer abc123 failed"
     * becomes "Bearer" followed by the placeholder and "failed". The result is then cut to limit
     * characters.
     */
    public static String redact(String message, String apiKey, int limit) {
        String result = message == null ? "请求失败" : message;
        if (apiKey != null && !apiKey.isEmpty())
            result = result.replace(apiKey, "[已隐藏]");
        result = result.replaceAll("(?i)Bearer\\s+[^\\s\"<>]+", "Bearer [已隐藏]");
        return result.length() > limit ? result.substring(0, limit) : result;
    }
}
