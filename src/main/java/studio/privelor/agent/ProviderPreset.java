/*
 * A fixed table of model-provider presets, each holding a stored id, a display label, a default
 * base address and the model ids offered for selection. find turns a stored id back into a preset,
 * icon derives a resource-style name from the id, and editableAddress and needsKey tell the form
 * whether the address may be edited and whether a key is required.
 */
package studio.privelor.agent;

/**
 * base is the provider's documented OpenAI-compatible address, empty for CUSTOM. catalog lists
 * the documented model ids offered when a provider does not open its models route.
 */
enum ProviderPreset {
    OPENAI("openai", "OpenAI", "https://api.openai.com/v1",
            "gpt-5", "gpt-5-mini", "gpt-5-nano", "gpt-4.1", "gpt-4.1-mini", "gpt-4o",
            "gpt-4o-mini", "o3", "o4-mini"),
    GEMINI("gemini", "Gemini", "https://generativelanguage.googleapis.com/v1beta/openai",
            "gemini-2.5-pro", "gemini-2.5-flash", "gemini-2.5-flash-lite", "gemini-2.0-flash"),
    DEEPSEEK("deepseek", "DeepSeek", "https://api.deepseek.com",
            "deepseek-chat", "deepseek-reasoner"),
    KIMI("kimi", "Kimi", "https://api.moonshot.cn/v1",
            "kimi-k2-0905-preview", "kimi-k2-turbo-preview", "kimi-k2-thinking",
            "moonshot-v1-8k", "moonshot-v1-32k", "moonshot-v1-128k"),
    QWEN("qwen", "通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1",
            "qwen3-max", "qwen-plus", "qwen-flash", "qwen-turbo", "qwen-max", "qwen3-coder-plus"),
    GLM("glm", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4",
            "glm-4.6", "glm-4.5", "glm-4.5-air", "glm-4.5-flash", "glm-4-plus"),
    /**
     * Has no catalog entries.
     */
    OLLAMA("ollama", "Ollama", "http://127.0.0.1:11434/v1"),
    /**
     * Both the base address and the catalog are empty.
     */
    CUSTOM("custom", "自定义", "");

    final String id;
    final String label;
    final String base;
    final String[] catalog;

    ProviderPreset(String id, String label, String base, String... catalog) {
        this.id = id;
        this.label = label;
        this.base = base;
        this.catalog = catalog;
    }

    /**
     * Unknown, empty or null ids fall back to CUSTOM.
     */
    static ProviderPreset find(String id) {
        for (ProviderPreset preset : values()) {
            // The comparison calls equals on the preset's id, so a null argument just matches
            // nothing.
            if (preset.id.equals(id)) return preset;
        }
        return CUSTOM;
    }

    /**
     * For CUSTOM this gives "provider-custom".
     */
    String icon() { return "provider-" + id; }

    /**
     * editableAddress and needsKey are exact opposites: a preset needs a key exactly when its
     * address is fixed.
     */
    boolean editableAddress() { return this == OLLAMA || this == CUSTOM; }

    /**
     * A local server or a custom endpoint may run without a key.
     */
    boolean needsKey() { return this != OLLAMA && this != CUSTOM; }
}
