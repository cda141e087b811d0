/*
 * Tests ModelHttpClient's static rules for custom headers and endpoint addresses, then a client
 * talking to the Stubs model server. The live test shows that streamed tool-call pieces merge into
 * one call, that constructor headers go out on each request, that the key is hidden in error text,
 * that model lists come back sorted, and that a missing route is reported as such. The header
 * rules show limits on names, values, count and total length, and show which app-managed names are
 * refused.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.privelor.stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class ModelHttpClientTest {
    /**
     * Never cancels, and ignores the connection it is given.
     */
    private static final ModelHttpClient.Cancellation JOB = new ModelHttpClient.Cancellation() {
        public boolean cancelled() { return false; }
        public void connection(HttpURLConnection connection) {}
    };

    /**
     * The header text doubles as the failure label, so a failing line names itself.
     */
    private static void refused(String headers, String message) {
        assertEquals(headers, message, assertThrows(IllegalArgumentException.class,
                () -> ModelHttpClient.parseHeaders(headers)).getMessage());
    }

    @Test
    public void headerRules() {
        // A value keeps any colons after the first one, blank lines are skipped, spaces around
        // names and values are trimmed, and CRLF line ends are accepted.
        Map<String, String> parsed = ModelHttpClient.parseHeaders(
                "X-Key: a:b\n\n  X-Org :  team\r\nAuthorization: Bearer t");
        assertEquals(3, parsed.size());
        // Both "x-key" and "X-Org" find their entries, so lookups ignore case.
        assertEquals("a:b", parsed.get("x-key"));
        assertEquals("team", parsed.get("X-Org"));
        assertTrue(ModelHttpClient.parseHeaders("").isEmpty());
        String shape = "每行请求头请使用「名称: 值」。", invalid = "存在无效或由应用管理的请求头。";
        refused("X-Key", shape);
        refused(": value", shape);
        // Refused: a space in the name, an empty value, a non-ASCII value, the app-managed names
        // Host, Content-Type, Proxy-Authorization, Cookie and Accept, and a value over 4,096
        // characters.
        for (String line : new String[]{"X Key: v", "X-Key:", "X-Key: caf\u00e9", "Host: h",
                "content-type: x", "Proxy-Authorization: x", "Cookie: a=b", "Accept: */*",
                "X-Long: " + "v".repeat(4097)})
            refused(line, invalid);
        // Names that differ only in case count as duplicates.
        refused("X-Key: a\nx-key: b", "请求头名称重复。");
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 20; i++) many.append("X-").append(i).append(": v\n");
        assertEquals(20, ModelHttpClient.parseHeaders(many.toString()).size());
        // Twenty headers are accepted, and a twenty-first is refused.
        refused(many + "X-20: v", "最多可填写 20 个请求头。");
        // 7 + 8,190 = 8,197 characters is over the total; this message wins over the per-value
        // limit, so the total is checked first.
        refused("X-Key: " + "v".repeat(8190), "请求头合计最多 8192 个字符。");
    }

    @Test
    public void endpointRules() throws Exception {
        // The address is trimmed, a trailing slash and a known route suffix are removed, and the
        // requested route is added.
        assertEquals("https://api.example.com/v1/models",
                ModelHttpClient.endpoint(" https://api.example.com/v1/chat/completions/ ", "models"));
        // Repeated trailing slashes and a "/models" suffix are removed before "responses" is
        // added.
        assertEquals("https://h.example/v1/responses",
                ModelHttpClient.endpoint("https://h.example/v1/models//", "responses"));
        // Loopback hosts are accepted over plain HTTP in any letter case, including bracketed
        // IPv6.
        for (String local : new String[]{"http://127.0.0.1:8080/v1", "http://LOCALHOST/v1", "http://[::1]:1/v1"})
            assertEquals(local + "/models", ModelHttpClient.endpoint(local, "models"));
        String https = "请填写 HTTPS API 地址。本机测试可使用 localhost HTTP。";
        String lan = "请填写 Ollama 的本机或局域网 IP 地址，也可填写 HTTPS 地址。";
        // Without the LAN flag even private hosts get the HTTPS message, as do credentials, a
        // query, a fragment, other schemes and a missing scheme.
        for (String bad : new String[]{"http://example.com/v1", "http://192.168.1.2:11434/v1",
                "https://user:pw@h.example/v1", "https://h.example/v1?x=1", "https://h.example/v1#x",
                "ftp://h.example/v1", "h.example/v1"})
            assertEquals(bad, https, assertThrows(Exception.class,
                    () -> ModelHttpClient.endpoint(bad, "models")).getMessage());
        // LAN addresses: private IPv4 only, and only when allowed (Ollama).
        for (String ok : new String[]{"10.0.0.5", "192.168.1.2", "172.16.0.1", "172.31.255.255", "127.0.0.1"})
            assertEquals("http://" + ok + ":11434/v1/models",
                    ModelHttpClient.endpoint("http://" + ok + ":11434/v1", "models", true));
        // Addresses just outside those ranges, a public address, an octet over 255, a leading zero
        // and a host name all get the LAN message.
        for (String bad : new String[]{"172.32.0.1", "172.15.0.1", "8.8.8.8", "192.169.0.1",
                "10.0.0.256", "010.0.0.1", "ollama.lan"})
            assertEquals(bad, lan, assertThrows(Exception.class,
                    () -> ModelHttpClient.endpoint("http://" + bad + "/v1", "models", true)).getMessage());
    }

    @Test
    public void modelServerAnswers() throws Exception {
        Stubs.start();
        Stubs.model.clear();
        // These headers are sent with every request; the server records them under lowercase
        // names.
        ModelHttpClient client = new ModelHttpClient(Map.of("X-Secret", "hush-123"));
        // Streamed tool-call fragments (id and name, then arguments in two parts) merge into one call.
        JSONObject payload = new JSONObject().put("model", "stub-chat")
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user")
                        .put("content", "tool: nya_calculate {\"expression\":\"6*7\"}")))
                .put("tools", new JSONArray().put(new JSONObject().put("type", "function")
                        .put("function", new JSONObject().put("name", "nya_calculate"))));
        StringBuilder streamed = new StringBuilder();
        // The tool's arguments arrive split across stream chunks, and the returned message holds
        // them joined into one call.
        JSONObject message = client.complete(Stubs.modelBase(), Stubs.MODEL_KEY, payload,
                streamed::append, JOB);
        JSONArray calls = message.getJSONArray("tool_calls");
        assertEquals(1, calls.length());
        JSONObject call = calls.getJSONObject(0);
        assertTrue(call.getString("id").startsWith("call_stub_"));
        assertEquals("nya_calculate", call.getJSONObject("function").getString("name"));
        assertEquals("{\"expression\":\"6*7\"}", call.getJSONObject("function").getString("arguments"));
        assertEquals("hush-123", Stubs.model.lastHeader("x-secret"));
        // Server errors come back with the key hidden; model lists are read and sorted.
        Exception failure = assertThrows(Exception.class,
                () -> client.listModels(Stubs.modelBase(), "sk-wrong", JOB));
        // The server echoes the wrong key, and the client hides it in the message.
        assertEquals("HTTP 401 · Incorrect API key provided: [已隐藏]", failure.getMessage());
        // The names come back sorted, whatever order the server used.
        assertEquals("[\"gpt-5-mini\",\"stub-chat\",\"stub-reasoner\"]",
                client.listModels(Stubs.modelBase(), Stubs.MODEL_KEY, JOB).toString());
        ModelHttpClient.HttpFailure missing = assertThrows(ModelHttpClient.HttpFailure.class,
                () -> client.listModels(Stubs.modelBase() + "/none", Stubs.MODEL_KEY, JOB));
        // A missing path is marked as an unavailable route rather than a general failure.
        assertTrue(missing.routeUnavailable());
    }
}
