/*
 * Persists MCP server and skill records as JSON strings in a private preference file, under keys
 * of the form kind.id. Each server's bearer token is stored separately under token.id, in the form
 * returned by the secrets object's encrypt. Saves validate names and content, then throw if the
 * synchronous commit fails. Reads skip entries they cannot parse or return an empty object.
 */
package studio.privelor.agent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class ExtensionConfig {
    private final SharedPreferences prefs;
    private final ModelConfig secrets;

    ExtensionConfig(Context context, ModelConfig secrets) {
        prefs = context.getSharedPreferences("nyallm_extensions", Context.MODE_PRIVATE);
        this.secrets = secrets;
    }

    List<JSONObject> items(String kind) {
        List<JSONObject> result = new ArrayList<>();
        String prefix = kind + ".";
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            // Entries that are not JSON strings, including any non-String value, are skipped
            // rather than failing the whole list.
            try { result.add(new JSONObject((String) entry.getValue())); }
            catch (Exception ignored) { }
        }
        // Sorted by name, ignoring case; a record with no name sorts as an empty string.
        result.sort((a, b) -> a.optString("name")
                .compareToIgnoreCase(b.optString("name")));
        return result;
    }

    JSONObject get(String kind, String id) {
        try { return new JSONObject(prefs.getString(kind + "." + id, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    boolean hasToken(String id) {
        return prefs.contains("token." + id);
    }

    synchronized String token(String id) throws Exception {
        // A server with no token passes an empty string to decrypt.
        return secrets.decrypt(prefs.getString("token." + id, ""));
    }

    synchronized void saveServer(String id, String name, String url, String token,
                                 boolean clearToken) throws Exception {
        String validUrl = McpClient.validate(url);
        String oldUrl = get("server", id).optString("url");
        SharedPreferences.Editor editor = prefs.edit().putString("server." + id,
                record(id, name).put("url", validUrl).toString());
        // A changed URL or an explicit clear discards the stored token. Otherwise a blank
        // replacement leaves the old token in place.
        if (clearToken || !oldUrl.equals(validUrl)) editor.remove("token." + id);
        String replacement = token.trim();
        if (!replacement.isEmpty()) {
            // The token must be a single line of at most 4096 characters before it is encrypted.
            if (replacement.length() > 4096 || replacement.contains("\r")
                    || replacement.contains("\n"))
                throw new IllegalArgumentException("Bearer Token 格式无效。");
            // Queued on the same editor after any remove of this key, so a new token replaces the
            // old one in the same commit.
            editor.putString("token." + id, secrets.encrypt(replacement));
        }
        if (!editor.commit()) throw new IllegalStateException("MCP 服务器保存失败。");
    }

    void saveSkill(String id, String name, String instructions) throws Exception {
        String clean = instructions.trim();
        if (clean.isEmpty() || clean.length() > 24_000)
            throw new IllegalArgumentException("技能正文须为 1 至 24000 个字符。");
        if (!prefs.edit().putString("skill." + id,
                record(id, name).put("instructions", clean).toString()).commit())
            throw new IllegalStateException("技能保存失败。");
    }

    synchronized void remove(String kind, String id) {
        SharedPreferences.Editor editor = prefs.edit().remove(kind + "." + id);
        if ("server".equals(kind)) editor.remove("token." + id);
        // apply writes asynchronously and reports no failure, unlike the commit used by the save
        // methods.
        editor.apply();
    }

    private JSONObject record(String id, String name) throws Exception {
        String clean = name.trim();
        // Names are trimmed and must be 1 to 60 characters long; every record carries both id and
        // name.
        if (clean.isEmpty() || clean.length() > 60)
            throw new IllegalArgumentException("名称须为 1 至 60 个字符。");
        return new JSONObject().put("id", id).put("name", clean);
    }
}
