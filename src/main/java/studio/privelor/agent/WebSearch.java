/*
 * Sends web-search queries to either a default search endpoint or Tavily, picked by provider name,
 * and, for Tavily only, fetches page text through its extract API. Constructors clamp the result
 * count to 1–10 and reduce depth to "basic" or "advanced". query() builds the provider-specific
 * JSON body and passes it to post(), which sends it with a bearer key and a cancellation hook. It
 * then keeps only http(s) results, trimmed to title, URL and snippet. readPage() applies the
 * stricter readableUrl() check before extracting.
 */
package studio.privelor.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebSearch {
    static final String ENDPOINT = "https://api.deepseek.com/v1/tools/search";
    static final String TAVILY = "https://api.tavily.com/search";
    private final URL endpoint; private final String provider, depth; private final int count;
    WebSearch() throws Exception { this(new URL(ENDPOINT)); }
    WebSearch(URL endpoint) { this(endpoint, "deepseek", 5, "basic"); }
    /**
     * Any provider other than "tavily" goes to ENDPOINT.
     */
    WebSearch(String provider, int count, String depth) throws Exception { this(new URL("tavily".equals(provider) ? TAVILY : ENDPOINT), provider, count, depth); }
    /**
     * A count of 0 becomes 1 and 25 becomes 10; any depth but "advanced" becomes "basic".
     */
    WebSearch(URL endpoint, String provider, int count, String depth) { this.endpoint = endpoint; this.provider = provider; this.count = Math.max(1, Math.min(10, count)); this.depth = "advanced".equals(depth) ? "advanced" : "basic"; }

    JSONArray query(String query, String key, ModelHttpClient.Cancellation cancellation) throws Exception {
        query = query.trim();
        // A blank query throws before any request is built.
        if (query.isEmpty()) throw new IOException("请在消息中填写要搜索的问题。");
        // The provider choice sets both the length cap and the field names; a 200-code-point query
        // is cut to 128 for the default provider but kept whole for Tavily.
        boolean tavily = "tavily".equals(provider);
        // Cap the query length in code points per provider.
        query = query.substring(0, query.offsetByCodePoints(0,
                Math.min(tavily ? 380 : 128, query.codePointCount(0, query.length()))));
        JSONObject request = new JSONObject().put("query", query);
        // Tavily takes max_results and search_depth; the default endpoint takes count and
        // need_content.
        if (tavily) request.put("max_results", count).put("search_depth", depth).put("include_answer", false);
        else request.put("count", count).put("need_content", false);
        // getJSONArray throws if the response has no results array.
        JSONArray results = post(endpoint, request, key, cancellation).getJSONArray("results");
        JSONArray out = new JSONArray();
        // Stops once count items are kept; results dropped by publicLink do not count toward it.
        for (int i = 0; i < results.length() && out.length() < count; i++) {
            JSONObject item = results.optJSONObject(i);
            if (item != null && publicLink(item.optString("url")))
                out.put(new JSONObject()
                        .put("title", trim(item.optString("title"), 160))
                        .put("url", item.optString("url"))
                        .put("snippet", trim(item.optString("summary", item.optString("snippet", item.optString("content"))), 1100)));
        }
        return out;
    }

    boolean supportsReading() { return "tavily".equals(provider); }

    String readPage(String url, String key, ModelHttpClient.Cancellation cancellation) throws Exception {
        if (!supportsReading() || !readableUrl(url)) throw new IOException("需要 Tavily 和公开的 HTTPS 网页地址。");
        JSONObject request = new JSONObject().put("urls", url).put("format", "text").put("extract_depth", depth);
        // The extract URL is fixed regardless of the endpoint field, and only the first result is
        // used.
        JSONObject result = post(new URL("https://api.tavily.com/extract"), request, key, cancellation).getJSONArray("results").optJSONObject(0);
        if (result == null || result.optString("raw_content").isEmpty()) throw new IOException("服务未返回可读的网页正文。");
        return trim(result.optString("raw_content"), 10000);
    }

    private static JSONObject post(URL endpointUrl, JSONObject request, String key, ModelHttpClient.Cancellation cancellation) throws Exception {
        // Checked before opening a connection so a cancelled call sends nothing.
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        HttpURLConnection connection = (HttpURLConnection) endpointUrl.openConnection(Proxy.NO_PROXY);
        // Registers the connection with the cancellation object before any I/O starts.
        cancellation.connection(connection);
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        connection.setRequestMethod("POST"); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(22000); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + key);
        byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header and streams the body without buffering.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("搜索服务返回 HTTP " + code + "。");
            // The response is read with a 512 KiB limit passed to ModelHttpClient.read.
            return new JSONObject(ModelHttpClient.read(connection.getInputStream(), 512 * 1024));
        } finally { connection.disconnect(); }
    }

    static boolean readableUrl(String raw) {
        if (!publicLink(raw)) return false;
        URI uri = URI.create(raw);
        // publicLink has already ensured a non-null host.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return "https".equalsIgnoreCase(uri.getScheme())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && host.matches("[a-z0-9.-]+\\.[a-z]{2,63}")
                && !host.matches(".*\\.(local|localhost|internal|test|invalid|onion)$");
    }

    static boolean publicLink(String raw) {
        if (raw.length() > 2048) return false;
        // Needs a host, no user-info part, and an http or https scheme; any parse error yields
        // false.
        try { URI uri = new URI(raw); return uri.getHost() != null && uri.getUserInfo() == null
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Returns at most the first max chars.
     */
    private static String trim(String s, int max) { return s.substring(0, Math.min(max, s.length())); }
}
