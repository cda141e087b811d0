package studio.privelor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the web search services the app calls: DeepSeek's search route (POST
 * /v1/tools/search: query, count, need_content -> results of title, url, summary) and Tavily's
 * search (POST /search: query, max_results, search_depth -> results of title, url, content, score)
 * and extract (POST /extract: urls -> results of url, raw_content, plus failed_results). Answers
 * come from the small text pages in stubs/pages (a "title:" line, a "url:" line, a blank line,
 * then the text), ranked by how many of the query's words they hold. The bearer key is required.
 */
public final class SearchServer extends StandIn {
    /** A page of stubs/pages. */
    private record Page(String title, String url, String text) {}

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = receive(exchange);
            String path = exchange.getRequestURI().getPath();
            if (!authorized(exchange)) {
                json(exchange, 401, new JSONObject().put("detail", new JSONObject()
                        .put("error", "Unauthorized: missing or invalid API key.")));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())
                    || !path.matches("/v1/tools/search|/search|/extract")) {
                error(exchange, path.matches("/v1/tools/search|/search|/extract") ? 405 : 404,
                        "Unknown route " + exchange.getRequestMethod() + " " + path);
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (Exception exception) {
                error(exchange, 400, "Body must be a JSON object.");
                return;
            }
            if (path.equals("/extract")) extract(exchange, request);
            else search(exchange, request, path.equals("/search"));
        } catch (Exception exception) {
            error(exchange, 500, "Stand-in failure: " + exception);
        } finally {
            exchange.close();
        }
    }

    private void search(HttpExchange exchange, JSONObject request, boolean tavily) throws Exception {
        String query = request.optString("query").trim();
        if (query.isEmpty()) {
            error(exchange, 400, "query is required");
            return;
        }
        int count = Math.max(1, Math.min(20, request.optInt(tavily ? "max_results" : "count", 5)));
        boolean advanced = "advanced".equals(request.optString("search_depth"));
        List<String> words = new ArrayList<>();
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            // Han text has no spaces, so it is matched by pairs of characters.
            if (word.matches("\\p{IsHan}{3,}"))
                for (int at = 0; at + 2 <= word.length(); at++) add(words, word.substring(at, at + 2));
            else if (word.length() > 1) add(words, word);
        }
        // Results come only from the local text pages, ranked by how many distinct query words
        // each holds, whereas Tavily searches the live web.
        List<Page> pages = pages();
        List<Page> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Page page : pages) {
            String text = (page.title + "\n" + page.text).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) if (text.contains(word)) score++;
            if (score == 0) continue;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            hits.add(at, page);
            scores.add(at, score);
        }
        JSONArray results = new JSONArray();
        for (int index = 0; index < hits.size() && index < count; index++) {
            Page page = hits.get(index);
            String snippet = snippet(page.text, words, advanced ? 600 : 240);
            JSONObject result = new JSONObject().put("title", page.title).put("url", page.url);
            if (tavily) {
                // The score here is the share of query words found in the page, rounded to two
                // decimals; for example, 2 of 3 words gives round(66.67) / 100 = 0.67.
                result.put("content", snippet).put("score",
                        Math.round(100.0 * scores.get(index) / words.size()) / 100.0);
            } else {
                result.put("summary", snippet);
                if (request.optBoolean("need_content")) result.put("content", page.text);
            }
            results.put(result);
        }
        JSONObject answer = new JSONObject().put("query", query).put("results", results);
        // The answer is always null and the response_time is always 0.01, whatever the request
        // asks; Tavily can return a generated answer through include_answer, and it reports the
        // time each request really took.
        if (tavily) answer.put("answer", JSONObject.NULL).put("response_time", 0.01);
        json(exchange, 200, answer);
    }

    private void extract(HttpExchange exchange, JSONObject request) throws Exception {
        Object urls = request.opt("urls");
        JSONArray asked = urls instanceof JSONArray array ? array
                : urls instanceof String url ? new JSONArray().put(url) : null;
        if (asked == null || asked.length() == 0) {
            error(exchange, 400, "urls is required");
            return;
        }
        List<Page> pages = pages();
        JSONArray results = new JSONArray(), failed = new JSONArray();
        for (int index = 0; index < asked.length(); index++) {
            String url = asked.optString(index);
            Page found = null;
            for (Page page : pages) if (page.url.equals(url)) found = page;
            // A URL fails only when no local page has that exact url line, and nothing is fetched;
            // Tavily fetches the live page instead.
            if (found == null)
                failed.put(new JSONObject().put("url", url).put("error", "Failed to fetch url"));
            else
                results.put(new JSONObject().put("url", url)
                        .put("raw_content", found.title + "\n\n" + found.text)
                        .put("images", new JSONArray()));
        }
        json(exchange, 200, new JSONObject().put("results", results)
                .put("failed_results", failed).put("response_time", 0.01));
    }

    private static void add(List<String> words, String word) {
        if (!words.contains(word)) words.add(word);
    }

    /** The sentence holding the first query word found, else the start, up to max chars. */
    private static String snippet(String text, List<String> words, int max) {
        String lower = text.toLowerCase(Locale.ROOT);
        int at = -1;
        for (String word : words) {
            at = lower.indexOf(word);
            if (at >= 0) break;
        }
        int start = at <= 0 ? 0 : Math.max(text.lastIndexOf(". ", at) + 1,
                text.lastIndexOf('\n', at) + 1);
        String snippet = text.substring(start).trim();
        return snippet.substring(0, Math.min(max, snippet.length()));
    }

    private static List<Page> pages() throws IOException {
        Path folder = Stubs.dir().resolve("pages");
        List<Page> pages = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(file -> file.toString().endsWith(".txt")).sorted().toList()) {
                String[] parts = Files.readString(file, StandardCharsets.UTF_8).split("\\r?\\n\\r?\\n", 2);
                String title = "", url = "";
                for (String line : parts[0].split("\\r?\\n")) {
                    if (line.startsWith("title:")) title = line.substring(6).trim();
                    if (line.startsWith("url:")) url = line.substring(4).trim();
                }
                pages.add(new Page(title, url, parts.length > 1 ? parts[1].trim() : ""));
            }
        }
        return pages;
    }
}
