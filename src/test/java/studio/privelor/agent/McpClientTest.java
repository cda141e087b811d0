/*
 * Tests McpClient in three ways: its address check, a full session against the Stubs MCP server,
 * and version negotiation against a McpServer started just for one test. A session runs
 * initialize, then tools and call, then close. The shared job reads the cancelled field, so
 * setting it makes the next request stop with an InterruptedException; the connection callback
 * does nothing.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.privelor.stubs.McpServer;
import studio.privelor.stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class McpClientTest {
    /**
     * Stays false until the last step of runsASessionWithPagingCallsAndErrors sets it to true.
     */
    private boolean cancelled;
    private final ModelHttpClient.Cancellation job = new ModelHttpClient.Cancellation() {
        public boolean cancelled() { return cancelled; }
        public void connection(HttpURLConnection connection) {}
    };

    @Test
    public void acceptsOnlyHttpsOrLoopbackAddressesWithoutCredentials() throws Exception {
        // Surrounding spaces are trimmed, and the cleaned address is returned.
        assertEquals("https://mcp.example.com/mcp", McpClient.validate(" https://mcp.example.com/mcp "));
        // Plain HTTP is allowed only for loopback hosts, including bracketed IPv6 ::1.
        for (String local : new String[]{"http://localhost:1/mcp", "http://127.0.0.1:1/mcp", "http://[::1]:1/mcp"})
            McpClient.validate(local);
        // Refused: plain HTTP to a private host, credentials in the address, a query, a fragment,
        // other schemes and an address without a scheme.
        for (String bad : new String[]{"http://10.0.0.2/mcp", "https://u:p@mcp.example.com/mcp",
                "https://mcp.example.com/mcp?k=1", "https://mcp.example.com/mcp#x", "ftp://localhost/mcp", "mcp"})
            assertThrows(bad, IllegalArgumentException.class, () -> McpClient.validate(bad));
    }

    @Test
    public void runsASessionWithPagingCallsAndErrors() throws Exception {
        // The servers must be running before the client sends anything.
        Stubs.start();
        McpClient client = new McpClient(Stubs.mcpUrl(), Stubs.MCP_TOKEN, job);
        // The stand-in refuses requests without the session id and negotiated version header.
        client.initialize();
        JSONArray tools = client.tools();
        assertEquals(2, tools.length());
        assertEquals("count_words", tools.getJSONObject(1).getString("name"));
        // tools/call answers as an event stream led by a notification without an id.
        JSONObject sum = client.call("add", new JSONObject().put("a", 2).put("b", 40));
        assertEquals("42", sum.getJSONArray("content").getJSONObject(0).getString("text"));
        assertFalse(sum.getBoolean("isError"));
        // A tool that fails still returns normally, with isError true; an unknown tool throws,
        // with the JSON-RPC code in the message.
        assertTrue(client.call("count_words", new JSONObject()).getBoolean("isError"));
        Exception unknown = assertThrows(Exception.class, () -> client.call("nope", new JSONObject()));
        assertEquals("MCP 请求失败 (-32602)。", unknown.getMessage());
        client.close();
        // close sends a DELETE that still carries the session id header.
        JSONObject last = Stubs.mcp.received().get(Stubs.mcp.received().size() - 1);
        assertEquals("DELETE", last.getString("method"));
        assertFalse(last.getJSONObject("headers").optString("mcp-session-id").isEmpty());

        Exception token = assertThrows(Exception.class,
                () -> new McpClient(Stubs.mcpUrl(), "wrong", job).initialize());
        // An HTTP error status becomes the exception's message.
        assertEquals("MCP 服务返回 HTTP 401。", token.getMessage());
        cancelled = true;
        // With cancellation already set, initialize stops with InterruptedException instead of
        // completing.
        assertThrows(InterruptedException.class, () -> new McpClient(Stubs.mcpUrl(), "", job).initialize());
    }

    @Test
    public void checksTheNegotiatedVersionAndTools() throws Exception {
        McpServer server = new McpServer();
        // start returns the port the server listens on.
        String url = "http://localhost:" + server.start(null) + "/mcp";
        try {
            // An older version it knows is kept and sent on later requests, all answered by SSE.
            server.versions = List.of("2025-03-26");
            server.sse = true;
            McpClient older = new McpClient(url, "", job);
            older.initialize();
            assertEquals(2, older.tools().length());
            // An empty token sends no Authorization header at all.
            assertEquals(null, server.lastHeader("Authorization"));
            server.versions = List.of("2024-11-05");
            // A server that offers only 2024-11-05 is refused during initialize.
            assertThrows(Exception.class, () -> new McpClient(url, "", job).initialize());
            server.versions = List.of("2025-11-25");
            server.offerTools = false;
            // The tool list is checked during initialize, so a server with no tools fails there.
            Exception none = assertThrows(Exception.class, () -> new McpClient(url, "", job).initialize());
            assertEquals("这个 MCP 服务未提供工具。", none.getMessage());
        } finally {
            server.stop();
        }
    }
}
