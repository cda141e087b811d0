/*
 * Tests ModelConfig, which stores model profiles and search settings in shared preferences. Keys
 * and headers are kept encrypted, and publicConfig shows only hasKey and hasHeaders flags;
 * connection decrypts the secrets again when a request is built. Other tests check that a blank
 * key keeps the stored one while clearKey removes it, that headers stay tied to the address they
 * were saved with, and how each provider's address is normalized or refused. The last test checks
 * which key search uses, including the fallback to the model key. Every test works on a fresh
 * ModelConfig built after the key-store stub is installed.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studio.privelor.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class ModelConfigTest {
    private Application app;
    private ModelConfig config;

    @Before
    public void setUp() {
        // Installed before the config is created, since every save and read below goes through
        // encryption.
        AndroidKeyStoreStub.install();
        app = RuntimeEnvironment.getApplication();
        config = new ModelConfig(app);
    }

    /**
     * A minimal profile with model "m-1"; an empty base lets the provider's default address apply.
     */
    private static JSONObject form(ProviderPreset preset, String base, String key) throws Exception {
        return new JSONObject().put("provider", preset.id).put("baseUrl", base)
                .put("model", "m-1").put("apiKey", key);
    }

    /**
     * Fails when the action succeeds; otherwise the exception's message must match exactly.
     */
    private static void refused(String message, ThrowingRunnable action) {
        try { action.run(); fail("accepted"); }
        catch (Exception e) { assertEquals(message, e.getMessage()); }
    }

    private interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void secretsAreNeverStoredInClear() throws Exception {
        config.saveProfile(form(ProviderPreset.OPENAI, "", "sk-model-secret")
                .put("headers", "X-Token: header-secret"), true);
        config.saveSearch("tavily", 3, "advanced", "tv-search-secret", false);
        // Reads the raw preferences file from disk and checks that none of the three secrets
        // appears in it as plain text.
        String file = new String(Files.readAllBytes(new File(app.getDataDir(),
                "shared_prefs/model_config.xml").toPath()), "UTF-8");
        for (String secret : new String[] {"sk-model-secret", "header-secret", "tv-search-secret"})
            assertFalse(secret, file.contains(secret));
        // The public view flags a saved key and headers without including them; maxSteps defaults
        // to 12.
        JSONObject active = config.publicConfig();
        assertTrue(active.optBoolean("hasKey") && active.optBoolean("hasHeaders"));
        assertFalse(active.toString().contains("secret"));
        assertEquals(12, active.getInt("maxSteps"));
        // connection fills in the provider's default address for an empty base and decrypts the
        // key; the header can be looked up by its lowercase name.
        ModelConfig.Connection connection = config.connection(active);
        assertEquals("https://api.openai.com/v1", connection.base);
        assertEquals("sk-model-secret", connection.key);
        assertEquals("header-secret", connection.headers.get("x-token"));
        assertEquals("tv-search-secret", config.searchKey());
        // An empty stored value decrypts to an empty string.
        assertEquals("", config.decrypt(""));
    }

    @Test
    public void blankKeyKeepsAndClearKeyRemoves() throws Exception {
        config.saveProfile(form(ProviderPreset.KIMI, "", "kimi-key"), false);
        // A key of only spaces counts as blank, so the stored key survives.
        config.saveProfile(form(ProviderPreset.KIMI, "", "  "), true);
        assertEquals("kimi-key", config.connection(config.publicConfig()).key);
        // The model switcher re-saves forProvider's profile, which carries no key.
        config.saveProfile(config.forProvider(ProviderPreset.KIMI), true);
        assertTrue(config.forProvider(ProviderPreset.KIMI).optBoolean("hasKey"));
        // clearKey removes the stored key even though the form carries none.
        config.saveProfile(form(ProviderPreset.KIMI, "", "").put("clearKey", true), true);
        assertFalse(config.forProvider(ProviderPreset.KIMI).optBoolean("hasKey"));
        assertEquals("", config.connection(config.publicConfig()).key);
    }

    @Test
    public void headersAreDroppedWhenTheAddressChanges() throws Exception {
        config.saveProfile(form(ProviderPreset.CUSTOM, "https://a.example/v1/", "")
                .put("headers", "X-Key: one"), true);
        assertTrue(config.forProvider(ProviderPreset.CUSTOM).optBoolean("hasHeaders"));
        // A form for another address never receives them.
        assertTrue(config.connection(form(ProviderPreset.CUSTOM, "https://b.example/v1", ""))
                .headers.isEmpty());
        // Saving under another address drops the headers, and returning to the first address does
        // not bring them back.
        config.saveProfile(form(ProviderPreset.CUSTOM, "https://b.example/v1", ""), true);
        config.saveProfile(form(ProviderPreset.CUSTOM, "https://a.example/v1", ""), true);
        assertFalse(config.forProvider(ProviderPreset.CUSTOM).optBoolean("hasHeaders"));
        assertEquals("", config.headersFor(ProviderPreset.CUSTOM));
    }

    @Test
    public void ollamaAddressEndsInV1() throws Exception {
        // The Ollama address is trimmed, stripped of a trailing slash or "/models", and ends up
        // with "/v1".
        assertEquals("http://127.0.0.1:11434/v1",
                ModelConfig.normalize(ProviderPreset.OLLAMA, " http://127.0.0.1:11434/ "));
        assertEquals("http://192.168.1.5:11434/v1",
                ModelConfig.normalize(ProviderPreset.OLLAMA, "http://192.168.1.5:11434/v1/models"));
        // For "deepseek" the address is fixed: any typed value is replaced by the default.
        assertEquals("https://api.deepseek.com",
                ModelConfig.normalize(ProviderPreset.DEEPSEEK, "https://elsewhere.example"));
        assertEquals("http://127.0.0.1:11434/v1",
                config.forProvider(ProviderPreset.OLLAMA).getString("baseUrl"));
        // A LAN address is accepted for Ollama only.
        config.saveProfile(form(ProviderPreset.OLLAMA, "http://192.168.1.5:11434", ""), true);
        assertEquals("http://192.168.1.5:11434/v1", config.publicConfig().getString("baseUrl"));
        // The same LAN address is refused for "custom", which accepts only HTTPS or localhost
        // HTTP.
        refused("请填写 HTTPS API 地址。本机测试可使用 localhost HTTP。", () -> config.saveProfile(
                form(ProviderPreset.CUSTOM, "http://192.168.1.5:11434/v1", ""), true));
    }

    @Test
    public void badAddressOrModelIsRefused() throws Exception {
        refused("请填写 HTTPS API 地址。本机测试可使用 localhost HTTP。", () -> config.saveProfile(
                form(ProviderPreset.CUSTOM, "http://example.com/v1", "k"), true));
        refused("请填写 Ollama 的本机或局域网 IP 地址，也可填写 HTTPS 地址。", () -> config.saveProfile(
                form(ProviderPreset.OLLAMA, "http://example.com:11434", ""), true));
        refused("模型 ID 格式无效。", () -> config.saveProfile(
                form(ProviderPreset.GLM, "", "k").put("model", "glm\n4"), true));
        refused("使用前请填写模型 ID。", () -> config.saveProfile(
                form(ProviderPreset.GLM, "", "k").put("model", " "), true));
        refused("存在无效或由应用管理的请求头。", () -> config.saveProfile(
                form(ProviderPreset.GLM, "", "k").put("headers", "Host: x"), true));
        // Nothing was written by the refusals.
        assertFalse(config.forProvider(ProviderPreset.GLM).optBoolean("hasKey"));
        assertEquals("", config.publicConfig().getString("model"));
    }

    @Test
    public void deepSeekSearchFallsBackToTheModelKey() throws Exception {
        assertFalse(config.hasSearchKey());
        // A saved "deepseek" model key is enough for search.
        config.saveProfile(form(ProviderPreset.DEEPSEEK, "", "ds-model"), false);
        assertTrue(config.hasSearchKey());
        assertEquals("ds-model", config.searchKey());
        config.saveSearch("deepseek", 5, "basic", "ds-search", false);
        assertEquals("ds-search", config.searchKey());
        // Clearing the search key (last argument true) falls back to the model key again.
        config.saveSearch("deepseek", 5, "basic", "", true);
        assertEquals("ds-model", config.searchKey());
        // Tavily has no such fallback.
        config.saveSearch("tavily", 20, "advanced", "", false);
        assertFalse(config.hasSearchKey("tavily"));
        // The requested count of 20 is stored as 10.
        assertEquals(10, config.searchCount());
        assertEquals("Tavily Key", config.searchLabel());
        // With no key for "tavily", searchKey throws rather than returning an empty string.
        refused("未配置 Tavily Key。", config::searchKey);
    }
}
