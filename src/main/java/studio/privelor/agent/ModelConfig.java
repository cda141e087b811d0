/*
 * Stores model profiles, their secrets, the active preset, execution settings and search settings
 * in the private "model_config" preferences file, and builds request connections from a form
 * merged with saved values. API keys, header text and search keys are sealed with AES-GCM by
 * encrypt and opened by decrypt, both using the single keystore key from secretKey. Saved headers
 * are tied to the address they were saved under through "headersUrl.<id>", and forProvider,
 * connection and saveProfile all apply that rule. Instance methods that touch preferences are
 * synchronized on the instance, and key creation is synchronized on the class.
 */
package studio.privelor.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one profile per preset as JSON under "profile.id", the active preset, the execution
 * settings and the search settings in one private preferences file. API keys, header text and
 * search keys are stored only AES-GCM encrypted, with a key that never leaves the Android
 * keystore. Nothing here hands a secret back to the UI: profiles carry hasKey and hasHeaders.
 */
public final class ModelConfig {
    /**
     * Alias of the one AES key in AndroidKeyStore. Every stored model key, header text and search
     * key is sealed with it, so a different alias would leave all saved values undecryptable.
     */
    private static final String KEY_ALIAS = "model_secrets";
    /**
     * Holds "profile.<id>", "key.<id>", "headers.<id>", "headersUrl.<id>", "active", the execution
     * keys and the "search.*" keys.
     */
    private final SharedPreferences prefs;

    /**
     * What a request needs: the resolved base, the key and the parsed headers.
     */
    static final class Connection {
        /**
         * Values here are plain: key is decrypted text, empty when nothing is typed or saved, and
         * headers is the map that ModelHttpClient.parseHeaders built from typed or saved text.
         */
        final ProviderPreset provider;
        final String base;
        final String key;
        final Map<String, String> headers;

        Connection(ProviderPreset provider, String base, String key, Map<String, String> headers) {
            this.provider = provider;
            this.base = base;
            this.key = key;
            this.headers = headers;
        }
    }

    ModelConfig(Context context) {
        prefs = context.getSharedPreferences("model_config", Context.MODE_PRIVATE);
    }

    /**
     * A fixed preset always gives its own base. Ollama's address always ends in /v1, because
     * AgentEngine cuts those three characters to reach the server root.
     */
    static String normalize(ProviderPreset preset, String baseUrl) {
        // Presets with a fixed address ignore the passed value entirely, so a stored baseUrl for
        // them never takes effect.
        if (!preset.editableAddress()) return preset.base;
        // Null is treated as empty before normalizeBase runs.
        String base = ModelHttpClient.normalizeBase(baseUrl == null ? "" : baseUrl);
        // An address that already ends in /v1 is left as it is. An empty one stays empty, so a
        // missing Ollama address never becomes just "/v1".
        if (preset == ProviderPreset.OLLAMA && !base.isEmpty() && !base.endsWith("/v1")) base += "/v1";
        return base;
    }

    /**
     * The form's typed key and header text win. Otherwise the saved ones are used, headers only
     * when the form's address is the one they were saved for.
     */
    synchronized Connection connection(JSONObject form) throws Exception {
        ProviderPreset preset = ProviderPreset.find(form.optString("provider"));
        String base = normalize(preset, form.optString("baseUrl"));
        // The returned endpoint is unused. The call runs so that any exception it raises for this
        // address stops the method before a saved secret is decrypted.
        ModelHttpClient.endpoint(base, "models", preset == ProviderPreset.OLLAMA);
        // A typed key goes through secret(), which trims it and refuses text over 4096 characters
        // or with control characters.
        String key = secret(form.optString("apiKey"));
        // clearKey with a blank typed key leaves key empty, so the connection is built without the
        // saved key.
        if (key.isEmpty() && !form.optBoolean("clearKey"))
            key = decrypt(prefs.getString("key." + preset.id, ""));
        String headers = form.optString("headers").trim();
        if (headers.isEmpty() && !form.optBoolean("clearHeaders")
                && base.equals(prefs.getString("headersUrl." + preset.id, "")))
            headers = decrypt(prefs.getString("headers." + preset.id, ""));
        return new Connection(preset, base, key, ModelHttpClient.parseHeaders(headers));
    }

    /**
     * With no active provider, provider, model and baseUrl are empty.
     */
    synchronized JSONObject publicConfig() throws Exception {
        // Empty until a profile has been saved with activate set.
        String active = prefs.getString("active", "");
        JSONObject config = active.isEmpty()
                ? new JSONObject().put("provider", "").put("model", "").put("baseUrl", "")
                : forProvider(ProviderPreset.find(active));
        // Defaults when unset: 12 steps, confirmEach on, vision off.
        return config.put("systemPrompt", prefs.getString("systemPrompt", ""))
                .put("maxSteps", prefs.getInt("maxSteps", 12))
                .put("confirmEach", prefs.getBoolean("confirmEach", true))
                .put("vision", prefs.getBoolean("vision", false));
    }

    synchronized JSONObject forProvider(ProviderPreset preset) throws Exception {
        // A preset with no saved profile parses "{}", so every preset yields a config filled with
        // defaults.
        JSONObject profile = new JSONObject(prefs.getString("profile." + preset.id, "{}"));
        String saved = profile.optString("baseUrl");
        // An empty saved address falls back to the preset's own base. normalize also runs on read.
        String base = saved.isEmpty() ? preset.base : normalize(preset, saved);
        // Only presence flags describe secrets. The stored profile JSON holds no key or header
        // text, because saveProfile never writes them into it.
        return profile.put("provider", preset.id).put("baseUrl", base)
                .put("stream", profile.optBoolean("stream", true))
                .put("reasoningView", profile.optString("reasoningView", "auto"))
                .put("hasKey", prefs.contains("key." + preset.id))
                .put("hasHeaders", prefs.contains("headers." + preset.id)
                        && base.equals(prefs.getString("headersUrl." + preset.id, "")));
    }

    /**
     * Everything is checked before anything is written, so a refusal changes nothing. Blank key
     * or header text keeps the saved value; headers saved for another address are dropped.
     */
    synchronized void saveProfile(JSONObject profile, boolean activate) throws Exception {
        ProviderPreset preset = ProviderPreset.find(profile.optString("provider"));
        String id = preset.id;
        String base = normalize(preset, profile.optString("baseUrl"));
        // The same address check as in connection, done before anything is written.
        ModelHttpClient.endpoint(base, "models", preset == ProviderPreset.OLLAMA);
        String model = profile.optString("model").trim();
        // matches() must cover the whole string, so the .* on each side finds a control character
        // anywhere in the model ID.
        if (model.length() > 200 || model.matches("(?s).*\\p{Cntrl}.*"))
            throw new IllegalArgumentException("模型 ID 格式无效。");
        // An empty model ID may be saved but not activated.
        if (activate && model.isEmpty()) throw new IllegalArgumentException("使用前请填写模型 ID。");
        String key = secret(profile.optString("apiKey"));
        String headers = profile.optString("headers").trim();
        // The parsed map is discarded. Malformed header text throws here, before the editor is
        // opened.
        ModelHttpClient.parseHeaders(headers);
        String view = profile.optString("reasoningView");
        JSONObject old = new JSONObject(prefs.getString("profile." + id, "{}"));
        JSONArray models = profile.optJSONArray("models");
        // The cached model list is kept only while the address is unchanged. Switching to a new
        // address drops the list fetched from the old one, unless the caller sends a list.
        if (models == null && base.equals(normalize(preset, old.optString("baseUrl"))))
            models = old.optJSONArray("models");
        JSONObject stored = new JSONObject().put("baseUrl", base).put("model", model)
                .put("modelLabel", profile.optString("modelLabel").trim())
                .put("maxContext", Math.max(0, profile.optInt("maxContext")))
                .put("maxOutput", Math.max(0, profile.optInt("maxOutput")))
                .put("stream", profile.optBoolean("stream", true))
                .put("reasoningView", view.matches("off|summary|trace") ? view : "auto");
        if (models != null) stored.put("models", models);
        // Every change goes into this one editor, so the profile, secrets and active preset are
        // written together by the commit below.
        SharedPreferences.Editor editor = prefs.edit().putString("profile." + id, stored.toString());
        // Removal is queued before the put, so clearKey together with a new key ends with the new
        // key saved.
        if (profile.optBoolean("clearKey")) editor.remove("key." + id);
        if (!key.isEmpty()) editor.putString("key." + id, encrypt(key));
        // A changed address drops saved headers even without clearHeaders. New header text, if
        // any, is then saved under the current address.
        if (profile.optBoolean("clearHeaders")
                || !base.equals(prefs.getString("headersUrl." + id, "")))
            editor.remove("headers." + id).remove("headersUrl." + id);
        if (!headers.isEmpty())
            editor.putString("headers." + id, encrypt(headers)).putString("headersUrl." + id, base);
        if (activate) editor.putString("active", id);
        // commit writes synchronously and returns false on failure, which becomes an exception
        // here instead of a silent loss.
        if (!editor.commit()) throw new IllegalStateException("模型配置保存失败。");
    }

    synchronized String headersFor(ProviderPreset preset) throws Exception {
        // Returns the decrypted saved text without comparing "headersUrl.<id>" to any address.
        return decrypt(prefs.getString("headers." + preset.id, ""));
    }

    /**
     * The step limit is kept within 1..100.
     */
    synchronized void saveExecution(String systemPrompt, int maxSteps, boolean confirmEach,
                                    boolean vision) {
        // For example, a maxSteps of 0 is saved as 1 and 250 as 100. apply writes in the
        // background and reports no failure.
        prefs.edit().putString("systemPrompt", systemPrompt.trim())
                .putInt("maxSteps", Math.max(1, Math.min(100, maxSteps)))
                .putBoolean("confirmEach", confirmEach).putBoolean("vision", vision).apply();
    }

    synchronized boolean hasSearchKey() { return hasSearchKey(searchProvider()); }

    /**
     * DeepSeek search can use the saved DeepSeek model key when it has none of its own.
     */
    synchronized boolean hasSearchKey(String provider) {
        // Checks only that a value is stored, not that it can be decrypted.
        return prefs.contains("search.key." + provider)
                || ("deepseek".equals(provider) && prefs.contains("key.deepseek"));
    }

    synchronized String searchKey() throws Exception {
        String provider = searchProvider();
        String own = prefs.getString("search.key." + provider, "");
        // The DeepSeek fallback reads the model key's stored ciphertext, which decrypt opens the
        // same way as a search key.
        if (own.isEmpty() && "deepseek".equals(provider)) own = prefs.getString("key.deepseek", "");
        if (own.isEmpty()) throw new IllegalStateException("未配置 " + searchLabel() + "。");
        return decrypt(own);
    }

    synchronized String searchProvider() {
        // Any stored value other than "tavily", or none at all, means deepseek.
        return "tavily".equals(prefs.getString("search.provider", "")) ? "tavily" : "deepseek";
    }

    synchronized int searchCount() {
        // The default is 5. A stored 25 reads as 10 and 0 reads as 1.
        return Math.max(1, Math.min(10, prefs.getInt("search.count", 5)));
    }

    synchronized String searchDepth() {
        return "advanced".equals(prefs.getString("search.depth", "")) ? "advanced" : "basic";
    }

    synchronized String searchLabel() {
        return "tavily".equals(searchProvider()) ? "Tavily Key" : "DeepSeek Key";
    }

    /**
     * A blank key keeps the provider's saved key; clearKey removes it.
     */
    synchronized void saveSearch(String provider, int count, String depth, String key,
                                 boolean clearKey) throws Exception {
        // Any provider other than "tavily" is saved as deepseek, matching searchProvider.
        String chosen = "tavily".equals(provider) ? "tavily" : "deepseek";
        // secret() validates the new key before the editor is opened, so a refused key changes no
        // setting.
        String replacement = secret(key);
        SharedPreferences.Editor editor = prefs.edit().putString("search.provider", chosen)
                .putInt("search.count", Math.max(1, Math.min(10, count)))
                .putString("search.depth", "advanced".equals(depth) ? "advanced" : "basic");
        // Removal is queued before the put, so clearing and replacing in one call keeps the new
        // key.
        if (clearKey) editor.remove("search.key." + chosen);
        if (!replacement.isEmpty()) editor.putString("search.key." + chosen, encrypt(replacement));
        if (!editor.commit()) throw new IllegalStateException("搜索设置保存失败。");
    }

    /**
     * The stored text is Base64 of the 12-byte IV followed by the ciphertext and tag.
     */
    String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher makes a fresh one for every call. Reusing an IV under
        // the same GCM key would break its security.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] iv = cipher.getIV();
        // For GCM, doFinal returns the ciphertext with the authentication tag appended, which
        // decrypt verifies.
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        // NO_WRAP keeps the value on one line. decrypt decodes it with the same flag.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    String decrypt(String stored) throws Exception {
        // An empty string means nothing is saved, and it returns "" without touching the keystore.
        if (stored.isEmpty()) return "";
        SecretKey key = secretKey();
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV. The 128-bit tag length must match what encryption
            // produced.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            // The remaining bytes are ciphertext plus tag. A tag mismatch raises
            // AEADBadTagException, a GeneralSecurityException, and input shorter than 12 bytes
            // raises IllegalArgumentException, so both reach the catch below.
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A new keystore key (e.g. after a restore) leaves values nothing can open.
            throw new IllegalStateException("已保存的密钥无法解密，请重新填写。");
        }
    }

    /**
     * Created on first use. Held under the class lock so two instances never create it twice.
     */
    private static synchronized SecretKey secretKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with null parameters, before its aliases can be queried.
        store.load(null);
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            // The key is limited to GCM with no padding, which matches the "AES/GCM/NoPadding"
            // transformation used by encrypt and decrypt.
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            // Generating also stores the key under KEY_ALIAS, so later calls take the getKey
            // branch.
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY_ALIAS, null);
    }

    /**
     * Trimmed; refused when it could not travel in an HTTP header.
     */
    private static String secret(String value) {
        String trimmed = value.trim();
        // The limit applies to the trimmed text. For example, a key with an embedded newline or
        // tab is refused.
        if (trimmed.length() > 4096 || trimmed.matches("(?s).*\\p{Cntrl}.*"))
            throw new IllegalArgumentException("API Key 格式无效。");
        return trimmed;
    }
}
