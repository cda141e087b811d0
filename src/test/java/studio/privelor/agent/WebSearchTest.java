/*
 * Checks WebSearch's searching and page reading against the Stubs search server, which start()
 * brings up before each test. A WebSearch built with no URL goes to the fixed hosts, and its
 * returned results are what gets asserted. One built with local(path) posts to the server's
 * loopback port, where lastBody() and received() show the JSON it sent. The shared job reports the
 * cancelled field, so setting that field makes later calls stop.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.privelor.stubs.Stubs;

/**
 * Runs against the search stand-in: at the fixed hosts (stubs/hosts and the TLS front) for
 * answers, and at its loopback port where a test reads what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {
    /**
     * Read on every cancelled() call. JUnit makes a new instance for each test, so this starts
     * false again after the last step of failsOnEmptyQueriesKeysAndStops sets it.
     */
    private boolean cancelled;
    private final ModelHttpClient.Cancellation job = new ModelHttpClient.Cancellation() {
        public boolean cancelled() { return cancelled; }
        // The connection handed over is ignored, so cancellation reaches WebSearch only through
        // cancelled().
        public void connection(HttpURLConnection connection) {}
    };

    @Before
    public void start() throws Exception {
        Stubs.start();
    }

    private static URL local(String path) throws Exception {
        return new URL("http://127.0.0.1:" + Stubs.search.port() + path);
    }

    @Test
    public void searchesDeepSeekAndTavilyWithTheirOwnBodies() throws Exception {
        // The results of this default call are checked below. The local repeat on the next line
        // only captures the request body.
        JSONArray found = new WebSearch().query("  green tea temperature ", Stubs.SEARCH_KEY, job);
        new WebSearch(local("/v1/tools/search")).query("  green tea temperature ", Stubs.SEARCH_KEY, job);
        JSONObject sent = Stubs.search.lastBody();
        // These are the no-argument defaults: outer spaces trimmed, 5 results and no page content.
        assertEquals("green tea temperature", sent.getString("query"));
        assertEquals(5, sent.getInt("count"));
        assertFalse(sent.getBoolean("need_content"));
        // The ftp page also matches "tea" but is no public link, so one result is left.
        assertEquals(1, found.length());
        assertEquals("https://tea.example.com/green-tea-temperature", found.getJSONObject(0).getString("url"));
        assertTrue(found.getJSONObject(0).getString("snippet").startsWith("Green tea tastes bitter"));

        // The string is 200 BMP characters, so length() is 200. Tavily keeps all of them, while
        // DeepSeek below cuts the same text to 128.
        String longQuery = "茶".repeat(200);
        new WebSearch(local("/search"), "tavily", 0, "deep").query(longQuery, Stubs.SEARCH_KEY, job);
        sent = Stubs.search.lastBody();
        assertEquals(200, sent.getString("query").length());
        // A count of 0 comes out as 1 and the depth "deep" comes out as "basic". With deepseek, 99
        // comes out as 10.
        assertEquals(1, sent.getInt("max_results"));
        assertEquals("basic", sent.getString("search_depth"));
        assertFalse(sent.getBoolean("include_answer"));
        new WebSearch(local("/v1/tools/search"), "deepseek", 99, "advanced").query(longQuery, Stubs.SEARCH_KEY, job);
        assertEquals(128, Stubs.search.lastBody().getString("query").length());
        assertEquals(10, Stubs.search.lastBody().getInt("count"));
    }

    @Test
    public void failsOnEmptyQueriesKeysAndStops() throws Exception {
        int before = Stubs.search.received().size();
        // A blank query fails before any request is made, as the unchanged received() count
        // proves.
        assertThrows(Exception.class, () -> new WebSearch(local("/v1/tools/search")).query("   ", Stubs.SEARCH_KEY, job));
        assertEquals(before, Stubs.search.received().size());
        // A wrong key makes the fixed host answer 401, and the message carries that status.
        Exception key = assertThrows(Exception.class, () -> new WebSearch().query("tea", "wrong", job));
        assertEquals("搜索服务返回 HTTP 401。", key.getMessage());
        // A 404 from another endpoint fails the 200 check too.
        Exception route = assertThrows(Exception.class,
                () -> new WebSearch(local("/nowhere")).query("tea", Stubs.SEARCH_KEY, job));
        assertEquals("搜索服务返回 HTTP 404。", route.getMessage());
        cancelled = true;
        // Once cancelled() is true, the call throws InterruptedException instead of returning
        // results.
        assertThrows(InterruptedException.class, () -> new WebSearch().query("tea", Stubs.SEARCH_KEY, job));
    }

    @Test
    public void readsPublicHttpsPagesOnlyThroughTavily() throws Exception {
        // Page reading works with a tavily WebSearch. The default WebSearch below throws for the
        // same URL.
        WebSearch tavily = new WebSearch("tavily", 3, "advanced");
        String page = tavily.readPage("https://tea.example.com/green-tea-temperature", Stubs.SEARCH_KEY, job);
        assertTrue(page.startsWith("Brewing green tea at the right temperature"));
        Exception missing = assertThrows(Exception.class,
                () -> tavily.readPage("https://tea.example.com/nothing-here", Stubs.SEARCH_KEY, job));
        assertEquals("服务未返回可读的网页正文。", missing.getMessage());
        assertThrows(Exception.class, () -> new WebSearch().readPage(
                "https://tea.example.com/green-tea-temperature", Stubs.SEARCH_KEY, job));

        // The accepted form is https on the default port, with the host's letter case not
        // mattering. Refused are plain http, another port, a .local name, an IP literal, a
        // single-label host and user info.
        assertTrue(WebSearch.readableUrl("https://Docs.Example.org:443/a"));
        for (String bad : new String[]{"http://example.org/a", "https://example.org:8443/a",
                "https://printer.local/a", "https://127.0.0.1/a", "https://intranet/a", "https://u@example.org/"})
            assertFalse(bad, WebSearch.readableUrl(bad));
        // publicLink is looser because it allows http. It still refuses other schemes, and it
        // refuses a 2050-character URL (20 characters plus 2030).
        assertTrue(WebSearch.publicLink("http://example.org/a"));
        assertFalse(WebSearch.publicLink("ftp://example.org/a"));
        assertFalse(WebSearch.publicLink("https://example.org/" + "a".repeat(2030)));
    }
}
