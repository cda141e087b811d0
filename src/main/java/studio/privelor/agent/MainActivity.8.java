package studio.privelor.agent;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private AgentEngine engine;
    private NyaStyle ui;
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final Handler main = new Handler();

    private static class PanelLayer {
        FrameLayout screen; LinearLayout shell; ScrollView scroll; TextView phoneStatus;
        boolean full, scale, sidebar; float fromX, fromY, pivotX, pivotY; Runnable refresh, returnAction, onClosed;
    }

    private void showProvider(ProviderPreset preset) {
        JSONObject p;
        try { p = engine.config.forProvider(preset); }
        catch (Exception e) { toast("无法读取服务商配置"); return; }
        LinearLayout root = panel(preset.label, false, true);
        PanelLayer providerLayer = panels.peek();
        LinearLayout connection = formCard(root, "连接");
        EditText url = preset.editableAddress()
                ? field(connection, "API 地址", p.optString("baseUrl"),
                preset == ProviderPreset.OLLAMA ? "http://127.0.0.1:11434" : "https://example.com/v1", true) : null;
        if (url != null) { url.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT); url.setTypeface(ui.font); }
        else {
            TextView fixed = ui.text(p.optString("baseUrl"), 11, ui.muted);
            fixed.setTextIsSelectable(true);
            ui.pad(fixed, 1, 0, 0, 7);
            connection.addView(fixed);
        }
        EditText key = field(connection, "API Key", "", p.optBoolean("hasKey") ? "已保存，留空保留" : preset.needsKey() ? "填写 API Key" : "选填", true);
        key.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        key.setTypeface(ui.font);
        // Single-element arrays let the lambdas below change these values, which they could not do
        // to plain locals.
        final boolean[] clearKey = {false};
        final boolean[] clearHeaders = {false};
        final String[] pendingHeaders = {""};
        final String[] pendingHeaderUrl = {""};
        // Address the cached model list belongs to; updated after a successful fetch.
        final String[] modelListAddress = {p.optString("baseUrl")};
        if (p.optBoolean("hasKey"))
            connection.addView(ui.switchControl("清除已保存的 Key", false, v -> clearKey[0] = v));
        // Normalized the same way as currentAddress, so the string comparisons against pending and
        // cached addresses line up.
        String originalAddress = ModelConfig.normalize(preset, p.optString("baseUrl"));
        java.util.function.Supplier<String> currentAddress = () -> url == null ? originalAddress
                : ModelConfig.normalize(preset, url.getText().toString());
        LinearLayout headerHost = ui.column();
        connection.addView(headerHost);
        String[] renderedHeaderState = {null};
        // Held in an array so the lambda can call itself again after the headers sheet applies
        // changes.
        Runnable[] refreshHeaderRow = new Runnable[1];
        refreshHeaderRow[0] = () -> {
            String address = currentAddress.get();
            // Pending header edits only apply to the address they were entered for.
            boolean pendingForCurrent = address.equals(pendingHeaderUrl[0]);
            String state = pendingForCurrent && clearHeaders[0] ? "待清除"
                    : pendingForCurrent && !pendingHeaders[0].isEmpty() ? "待保存"
                    : address.equals(originalAddress) && p.optBoolean("hasHeaders") ? "已填写" : "";
            // The URL watcher calls this on every keystroke, so the row is rebuilt only when the
            // displayed state text actually changes.
            if (state.equals(renderedHeaderState[0])) return;
            renderedHeaderState[0] = state;
            headerHost.removeAllViews();
            headerHost.addView(preference("自定义请求头", state, "settings", () -> {
                try {
                    // The address is captured when the sheet opens. Applied headers stay tied to
                    // that address even if the URL field is edited while the sheet is open.
                    String address2 = currentAddress.get(); String existing = address2.equals(pendingHeaderUrl[0])
                            ? pendingHeaders[0] : address2.equals(originalAddress) ? engine.config.headersFor(preset) : "";
                    LinearLayout sheet = panel("自定义请求头", false, true);
                    LinearLayout card = formCard(sheet, "");
                    EditText text = field(card, "请求头", existing, "X-API-Key: …", false);
                    text.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    text.setTypeface(Typeface.MONOSPACE);
                    text.setMinLines(4);
                    card.addView(ui.text("每行一个请求头，例如 X-API-Key: 值。留空并应用可清除。", 11, ui.muted));
                    sheet.addView(ui.button("应用请求头", ui.primary, ui.primaryInk, () -> {
                        try {
                            String value = text.getText().toString().trim();
                            // Parsing here validates only. On invalid input it throws before any
                            // pending state changes, so earlier pending headers survive a rejected
                            // edit.
                            ModelHttpClient.parseHeaders(value);
                            // An empty value means "clear on save". It is recorded as a clear
                            // request for this address, not as empty headers.
                            pendingHeaders[0] = value; pendingHeaderUrl[0] = address2; clearHeaders[0] = value.isEmpty();
                            refreshHeaderRow[0].run(); closePanel();
                        } catch (Exception e) { toast(e.getMessage()); }
                    }), ui.lp(-1, 44));
                } catch (Exception e) { toast("无法打开请求头"); }
            }), ui.lp(-1, -2));
        };
        refreshHeaderRow[0].run();
        if (url != null) url.addTextChangedListener(new Watcher() { @Override public void afterTextChanged(Editable s) { refreshHeaderRow[0].run(); } });

        LinearLayout model = formCard(root, "模型");
        EditText modelId = field(model, "模型 ID", p.optString("model"), "填模型 ID 或从列表选择", true);
        EditText label = field(model, "显示名称", p.optString("modelLabel"), "留空时显示模型 ID", true);
        LinearLayout fetchPanel = ui.column();
        model.addView(fetchPanel, ui.lp(-1, -2));

        LinearLayout output = formCard(root, "输出");
        EditText context = numericField(output, "上下文预算（Token）", p.optInt("maxContext"), "留空使用默认，按本机估算裁剪");
        EditText maxOutput = numericField(output, "输出上限（Token）", p.optInt("maxOutput"), "留空使用服务商默认值");
        final boolean[] stream = {p.optBoolean("stream", true)};
        output.addView(ui.switchControl("流式输出", stream[0], v -> stream[0] = v), ui.lp(-1, -2));
        final String[] reasoningPreference = {p.optString("reasoningView", "auto")};
        // The custom provider gets both the summary and the trace options. OpenAI and Gemini get
        // summary but not trace.
        boolean supportsSummary = preset == ProviderPreset.OPENAI || preset == ProviderPreset.GEMINI
                || preset == ProviderPreset.CUSTOM;
        boolean supportsTrace = preset != ProviderPreset.OPENAI && preset != ProviderPreset.GEMINI;
        LinearLayout thinkingRow = ui.column();
        output.addView(thinkingRow);
        Runnable[] refreshThinking = new Runnable[1];
        refreshThinking[0] = () -> {
            thinkingRow.removeAllViews();
            String selectedName = "summary".equals(reasoningPreference[0]) ? "思考概括"
                    : "trace".equals(reasoningPreference[0]) ? "思考链"
                    : "auto".equals(reasoningPreference[0]) ? "自动显示" : "隐藏";
            thinkingRow.addView(preference("思考显示", selectedName, "skill", () -> {
                LinearLayout page = panel("思考显示", false, true);
                page.addView(ui.text("只展示接口实际返回的内容。工具调用仍按原权限确认。", 12, ui.muted));
                ui.space(page, 10);
                java.util.ArrayList<View> rows = new java.util.ArrayList<>();
                rows.add(preference("自动显示", "", "thought", () -> {
                    reasoningPreference[0] = "auto"; refreshThinking[0].run(); closePanel();
                }));
                rows.add(preference("隐藏", "", "close", () -> { reasoningPreference[0] = "off"; refreshThinking[0].run(); closePanel(); }));
                if (supportsSummary) rows.add(preference("思考概括", "", "skill", () -> {
                    reasoningPreference[0] = "summary"; refreshThinking[0].run(); closePanel();
                }));
                if (supportsTrace) rows.add(preference("思考链", "", "skill", () -> {
                    reasoningPreference[0] = "trace"; refreshThinking[0].run(); closePanel();
                }));
                settingsGroup(page, "", rows.toArray(new View[0]));
            }), ui.lp(-1, -2));
        };
        refreshThinking[0].run();
        JSONArray[] models = {p.optJSONArray("models") == null ? new JSONArray() : p.optJSONArray("models")};
        TextView feedback = ui.text("", 11, ui.muted);
        AgentEngine.ProfileRequest[] request = {null};
        // Closing the provider panel cancels any pending fetch or test so it does not keep running
        // after the form is gone.
        providerLayer.onClosed = () -> { if (request[0] != null) request[0].cancel(); };
        java.util.concurrent.Callable<JSONObject> values = () -> {
            String address = currentAddress.get();
            // Pending headers or a pending clear are sent only if they were entered for the
            // address now in the field. Otherwise empty headers and clearHeaders=false go out.
            boolean carryHeaders = address.equals(pendingHeaderUrl[0]);
            return new JSONObject().put("provider", preset.id).put("baseUrl", address).put("model", modelId.getText().toString())
                    .put("modelLabel", label.getText().toString()).put("apiKey", key.getText().toString()).put("clearKey", clearKey[0])
                    .put("headers", carryHeaders ? pendingHeaders[0] : "")
                    .put("clearHeaders", carryHeaders && clearHeaders[0]);
        };
        java.util.concurrent.Callable<JSONObject> profile = () -> {
            JSONObject next = values.call().put("maxContext", number(context, 2_097_152))
                    .put("maxOutput", number(maxOutput, 384_000)).put("stream", stream[0]).put("reasoningView", reasoningPreference[0]);
            int limit = next.optInt("maxContext"), outputLimit = next.optInt("maxOutput");
            // A zero budget means default and skips the check. Otherwise output must be strictly
            // smaller: a budget of 8000 with an output of 8000 is rejected.
            if (limit > 0 && outputLimit >= limit) throw new IllegalArgumentException("上下文预算需要大于输出上限。");
            // The cached list is saved only when it was fetched for the address being saved, so a
            // list from another endpoint never attaches to this profile.
            if (currentAddress.get().equals(modelListAddress[0])) next.put("models", models[0]);
            return next;
        };
        TextView fetch = ui.button("模型列表 " + models[0].length(), ui.tinted, ui.ink, () -> {
            // No list fetched for the current address: fall back to the preset's built-in catalog,
            // or ask the user to fetch or type an ID.
            if (!currentAddress.get().equals(modelListAddress[0]) || models[0].length() == 0) {
                if (preset.catalog.length > 0) showModelPicker(new JSONArray(Arrays.asList(preset.catalog)),
                        "文档预设 · 可用性以账号为准", selected -> modelId.setText(selected));
                else toast("先拉取此地址的模型列表，也可以手动填写模型 ID。");
                return;
            }
            showModelPicker(models[0], selected -> modelId.setText(selected));
        });
        java.util.function.Consumer<Boolean> probeRemote = refresh -> {
            try {
                // A model fetch uses the plain connection values and skips the token-limit check.
                // A connection test sends the full profile, so invalid limits fail before any
                // request.
                JSONObject next = refresh ? values.call() : profile.call();
                feedback.setText(refresh ? "正在拉取模型…" : "正在测试连接…");
                // Only one probe is in flight at a time. Starting a fetch or test cancels the
                // previous one, and its late result is also dropped by the identity check in the
                // callback.
                if (request[0] != null) request[0].cancel();
                AgentEngine.ProfileRequest[] holder = new AgentEngine.ProfileRequest[1];
                holder[0] = engine.inspect(next, refresh, (list, note) -> main.post(() -> {
                    // Ignore results from superseded requests or a closed panel.
                    if (request[0] != holder[0] || !panels.contains(providerLayer)) return;
                    request[0] = null;
                    if (note != null && list == null) { feedback.setText(note); return; }
                    if (!refresh) { feedback.setText("模型连接成功"); return; }
                    // The URL changed while the fetch ran, so the list is not adopted for the new
                    // address.
                    if (!currentAddress.get().equals(next.optString("baseUrl")))
                    { feedback.setText("地址已更改，请重新拉取。"); return; }
                    // A note together with a list is shown as-is, and the picker opens with that
                    // note. The list is not cached and the counter is not updated.
                    if (note != null) { feedback.setText(note); if (panels.peek() == providerLayer) showModelPicker(list, note, selected -> modelId.setText(selected)); return; }
                    modelListAddress[0] = next.optString("baseUrl");
                    models[0] = list; fetch.setText("模型列表 " + list.length()); feedback.setText(list.length() == 0 ? "服务商返回空列表，可手动填模型 ID"
                            : "已拉取 " + list.length() + " 个模型");
                    // The picker opens only when the provider form is the top panel, so it never
                    // stacks over another panel the user opened meanwhile.
                    if (currentAddress.get().equals(modelListAddress[0]) && list.length() > 0 && panels.peek() == providerLayer) showModelPicker(list, selected -> modelId.setText(selected));
                }));
                // Stored only after inspect returns. Because the callback is always delivered
                // through main.post, it runs after this assignment, so the identity check against
                // holder[0] cannot see a stale slot.
                request[0] = holder[0];
            } catch (Exception e) { feedback.setText(e.getMessage()); }
        };
        LinearLayout actions = ui.row();
        actions.addView(ui.button("拉取模型", ui.tinted, ui.ink, () -> probeRemote.accept(true)), ui.weight(true));
        ui.spaceHorizontal(actions, 8);
        actions.addView(fetch, ui.weight(true));
        fetchPanel.addView(actions, ui.lp(-1, -2));
        TextView test = ui.button("测试连接", ui.surface, ui.link, () -> probeRemote.accept(false));
        test.setBackground(ui.states(ui.surface, ui.tinted, 13, ui.line));
        fetchPanel.addView(feedback, ui.lp(-1, -2));
        root.addView(test, ui.lp(-1, 44));
        LinearLayout save = ui.row();
        ui.pad(save, 5, 5, 5, 5); ui.surface(save, ui.surface, 17, ui.line, 4);
        java.util.function.Consumer<Boolean> saveProfile = activate -> {
            // The save runs first. If it throws, nothing is reloaded and the panel stays open with
            // the error shown.
            try { engine.config.saveProfile(profile.call(), activate); readConfig(); refreshConnectionLabels(); refreshPanels(); closePanel();
            toast(activate ? "已切换模型" : "配置已保存"); }
            catch (Exception e) { feedback.setText(e.getMessage()); toast(e.getMessage()); }
        };
        save.addView(ui.button("保存", ui.tinted, ui.ink, () -> saveProfile.accept(false)), ui.weight(true));
        ui.spaceHorizontal(save, 8);
        save.addView(ui.button("保存并使用", ui.primary, ui.primaryInk, () -> saveProfile.accept(true)), ui.weight(true));
        providerLayer.shell.addView(save, ui.lp(-1, -2));
    }

    private EditText numericField(LinearLayout parent, String title, int value, String hint) {
        // Zero or negative stored values show an empty field, so the hint about defaults is
        // visible.
        EditText input = field(parent, title, value > 0 ? String.valueOf(value) : "", hint, true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setTypeface(ui.font); return input;
    }
    /**
     * Empty input gives 0, meaning default. Negative, above max, non-numeric or int-overflowing
     * text all end up as the same range message.
     */
    private int number(EditText input, int max) {
        if (input.length() == 0) return 0;
        try { int value = Integer.parseInt(input.getText().toString());
            if (value < 0 || value > max) throw new NumberFormatException(); return value; }
        catch (NumberFormatException e) { throw new IllegalArgumentException("请输入 0 至 " + max + " 的有效数值。"); }
    }

    private void showModelPicker(JSONArray models, Consumer<String> picked) { showModelPicker(models, "", picked); }
    private void showModelPicker(JSONArray models, String note, Consumer<String> picked) {
        LinearLayout root = panel("选择模型", false, true);
        if (!note.isEmpty()) root.addView(ui.text(note, 12, ui.muted));
        EditText search = ui.input("", "搜索模型 ID", true);
        root.addView(search, ui.lp(-1, 46));
        LinearLayout list = ui.column(); root.addView(list);
        java.util.function.Consumer<String> render = query -> {
            list.removeAllViews(); String probe = query.trim().toLowerCase(Locale.ROOT); java.util.ArrayList<View> rows = new java.util.ArrayList<>();
            // Case-insensitive substring match, capped at 100 rows. An empty query matches every
            // ID.
            for (int i = 0; i < models.length() && rows.size() < 100; i++) {
                String id = models.optString(i);
                if (!id.toLowerCase(Locale.ROOT).contains(probe)) continue;
                rows.add(preference(id, "", "check", () -> { picked.accept(id); closePanel(); }));
            }
            if (rows.isEmpty()) list.addView(ui.text("没有匹配的模型", 12, ui.muted));
            else settingsGroup(list, "", rows.toArray(new View[0]));
        };
        render.accept(""); search.addTextChangedListener(new Watcher() { @Override public void afterTextChanged(Editable s) { render.accept(s.toString()); } });
    }

    /**
     * Empty before and on-change callbacks, so listeners only override afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
    }
}
