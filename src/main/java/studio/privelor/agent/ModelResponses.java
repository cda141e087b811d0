/*
 * Bridges the engine's chat-completions format and OpenAI's Responses endpoint. complete opens a
 * POST to "responses", sends the body that request() translates, then either reads a server-sent
 * event stream through stream() or parses one JSON reply through message(). Both paths end in
 * result(), which rebuilds an assistant message with content, tool_calls, reasoning_summary and
 * usage. A non-null Tokens means the caller wants live output: text and reasoning are pushed to it
 * as they arrive, or replayed once when the server answers with plain JSON. toolCall maps between
 * Responses call_id values and chat tool-call ids in both directions, so tool results line up with
 * their calls.
 */
package studio.privelor.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAI's Responses API for its reasoning models. It takes the chat-completions body the engine
 * builds, sends the Responses equivalent and returns one message in the chat-completions shape.
 */
final class ModelResponses {
    private ModelResponses() {}

    /**
     * The same family ChatRequestOptions sends reasoning_effort to: gpt-5 and up, o1 to o9.
     */
    static boolean supported(String model) {
        // matches() must cover the whole name, so only the prefix decides. "gpt-5", "gpt-5-mini"
        // and "o3-mini" match, while "gpt-4o" and "gpt-10" do not.
        return model != null && model.matches("(gpt-[5-9]|o[1-9]).*");
    }

    static JSONObject complete(ModelHttpClient client, String base, String key, JSONObject body,
                               ModelHttpClient.Tokens tokens,
                               ModelHttpClient.Cancellation cancellation) throws Exception {
        // With tokens present, both event-stream and JSON are listed, because the reply type is
        // checked below rather than assumed.
        var connection = client.open(base, "responses", key, "POST",
                tokens == null ? "application/json" : "text/event-stream, application/json",
                cancellation);
        try {
            // The request asks for streaming exactly when tokens is non-null.
            client.send(connection, request(body, tokens != null), cancellation);
            int code = connection.getResponseCode();
            // Any status outside 200..299 throws the error the client builds, and the body is
            // never parsed as a reply.
            if (code < 200 || code >= 300)
                throw client.error(connection, code, key);
            String contentType = connection.getContentType();
            // The stream path runs only when the caller wants tokens and the server really
            // answered with event-stream. Every other case falls through to JSON parsing.
            if (tokens != null && contentType != null
                    && contentType.toLowerCase(Locale.ROOT).contains("text/event-stream"))
                return stream(connection.getInputStream(), tokens, cancellation);

            // The JSON reply is read with a 4 MiB cap before it is parsed.
            JSONObject message = message(new JSONObject(
                    ModelHttpClient.read(connection.getInputStream(), 4 * 1024 * 1024)));
            // A JSON reply to a stream request is replayed once, as ModelHttpClient.complete does.
            if (tokens != null) {
                // The summary is sent before the content, the same order in which a live stream
                // delivers them.
                String summary = ReasoningText.summary(message);
                if (!summary.isEmpty()) tokens.reasoning(summary, true);
                tokens.text(message.optString("content"));
            }
            return message;
        } finally {
            // Runs on success, error and cancellation alike.
            connection.disconnect();
        }
    }

    /**
     * System messages become instructions; other messages, tool calls and tool results become
     * input items.
     */
    static JSONObject request(JSONObject body, boolean stream) throws Exception {
        // Only the model, messages, tools, reasoning effort and token limit are carried over.
        // Other chat-completions fields in the body are not sent.
        JSONObject request = new JSONObject().put("model", body.optString("model"));
        StringBuilder instructions = new StringBuilder();
        JSONArray input = new JSONArray();
        JSONArray messages = body.optJSONArray("messages");
        for (int index = 0; messages != null && index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            String role = message.optString("role");
            if (role.equals("system")) {
                // Several system messages are joined by a blank line. For example, "A" and "B"
                // become "A\n\nB".
                if (instructions.length() > 0) instructions.append("\n\n");
                instructions.append(message.optString("content"));
            } else if (role.equals("tool")) {
                // tool_call_id is sent as call_id, which matches the call_id of the function_call
                // item made from the earlier assistant message.
                input.put(new JSONObject().put("type", "function_call_output")
                        .put("call_id", message.optString("tool_call_id"))
                        .put("output", message.optString("content")));
            } else {
                // Array content is converted by parts(). String content is added only when it is
                // non-empty, so an assistant turn that holds only tool calls adds just its
                // function_call items.
                Object content = message.opt("content");
                if (content instanceof JSONArray parts)
                    input.put(new JSONObject().put("role", role).put("content", parts(parts)));
                else if (content instanceof String text && !text.isEmpty())
                    input.put(new JSONObject().put("role", role).put("content", text));
                JSONArray calls = message.optJSONArray("tool_calls");
                // Each call becomes its own item placed after the message item. Missing arguments
                // become "{}". A call without a function object throws from getJSONObject.
                for (int call = 0; calls != null && call < calls.length(); call++) {
                    JSONObject function = calls.getJSONObject(call).getJSONObject("function");
                    input.put(new JSONObject().put("type", "function_call")
                            .put("call_id", calls.getJSONObject(call).optString("id"))
                            .put("name", function.optString("name"))
                            .put("arguments", function.optString("arguments", "{}")));
                }
            }
        }
        if (instructions.length() > 0) request.put("instructions", instructions.toString());
        request.put("input", input);
        JSONArray tools = body.optJSONArray("tools");
        if (tools != null) {
            // Responses tools are flat. strict stays off because tool schemas are not written for
            // strict mode.
            JSONArray flat = new JSONArray();
            for (int index = 0; index < tools.length(); index++) {
                JSONObject function = tools.getJSONObject(index).getJSONObject("function");
                // Chat-completions nests each tool under "function". Here name, description and
                // parameters sit at the top of the tool.
                flat.put(new JSONObject().put("type", "function")
                        .put("name", function.optString("name"))
                        .put("description", function.optString("description"))
                        .put("parameters", function.optJSONObject("parameters"))
                        .put("strict", false));
            }
            request.put("tools", flat);
        }
        // A summary is always requested so that reasoning text can be shown. Effort is sent only
        // when the body set reasoning_effort.
        JSONObject reasoning = new JSONObject().put("summary", "auto");
        if (body.has("reasoning_effort")) reasoning.put("effort", body.getString("reasoning_effort"));
        request.put("reasoning", reasoning);
        // The chat-completions limit name is renamed to its Responses equivalent.
        if (body.has("max_completion_tokens"))
            request.put("max_output_tokens", body.getInt("max_completion_tokens"));
        return request.put("stream", stream);
    }

    private static JSONArray parts(JSONArray parts) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < parts.length(); index++) {
            JSONObject part = parts.optJSONObject(index);
            // Entries that are not objects are skipped.
            if (part == null) continue;
            switch (part.optString("type")) {
                case "text" -> result.put(new JSONObject().put("type", "input_text")
                        .put("text", part.optString("text")));
                case "image_url" -> {
                    Object image = part.opt("image_url");
                    result.put(new JSONObject().put("type", "input_image").put("image_url",
                            image instanceof JSONObject nested ? nested.optString("url") : image));
                }
                case "file" -> {
                    // A file part without a file object throws here.
                    JSONObject file = part.getJSONObject("file");
                    result.put(new JSONObject().put("type", "input_file")
                            .put("filename", file.optString("filename"))
                            .put("file_data", file.optString("file_data")));
                }
                // Unknown part types are dropped without an error.
                default -> { }
            }
        }
        return result;
    }

    private static JSONObject message(JSONObject response) throws Exception {
        JSONObject error = response.optJSONObject("error");
        // An error object or a "failed" status throws. The message is the error's message text,
        // its raw JSON, or "failed".
        if (error != null || "failed".equals(response.optString("status")))
            throw new IOException("模型响应错误：" + (error == null ? "failed"
                    : error.optString("message", error.toString())));
        StringBuilder content = new StringBuilder();
        StringBuilder summary = new StringBuilder();
        JSONArray toolCalls = new JSONArray();
        JSONArray output = response.optJSONArray("output");
        for (int index = 0; output != null && index < output.length(); index++) {
            JSONObject item = output.getJSONObject(index);
            String type = item.optString("type");
            // Reasoning items keep their text under "summary", and other items under "content".
            JSONArray parts = item.optJSONArray(type.equals("reasoning") ? "summary" : "content");
            for (int part = 0; parts != null && part < parts.length(); part++) {
                JSONObject value = parts.getJSONObject(part);
                // Summary parts are joined by a blank line, while output_text parts are
                // concatenated with no separator.
                if (type.equals("reasoning") && "summary_text".equals(value.optString("type"))) {
                    if (summary.length() > 0) summary.append("\n\n");
                    summary.append(value.optString("text"));
                } else if (type.equals("message") && "output_text".equals(value.optString("type"))) {
                    content.append(value.optString("text"));
                }
            }
            // function_call items have no content array and are converted whole by toolCall.
            if (type.equals("function_call")) toolCalls.put(toolCall(item));
        }
        return result(content, summary, toolCalls, response.optJSONObject("usage"));
    }

    private static JSONObject stream(InputStream input, ModelHttpClient.Tokens tokens,
                                     ModelHttpClient.Cancellation cancellation) throws Exception {
        StringBuilder content = new StringBuilder();
        StringBuilder summary = new StringBuilder();
        JSONArray toolCalls = new JSONArray();
        JSONObject usage = null;
        boolean finished = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            // Reading stops at end of input, at [DONE], or after a completed or incomplete event
            // sets finished.
            while (!finished && (line = reader.readLine()) != null) {
                // Polled once per line, as ModelHttpClient.stream does.
                ModelHttpClient.check(cancellation);
                // Event names, comments and blank separator lines are skipped. Each data line is
                // parsed as one complete JSON event.
                if (!line.startsWith("data:")) continue;
                String data = line.substring(5).trim();
                if (data.isEmpty()) continue;
                // Breaking here leaves finished false, so a [DONE] with no earlier completion
                // event ends in the exception below.
                if ("[DONE]".equals(data)) break;
                JSONObject event = new JSONObject(data);
                switch (event.optString("type")) {
                    case "response.output_text.delta" -> {
                        String text = event.optString("delta");
                        content.append(text);
                        tokens.text(text);
                    }
                    case "response.reasoning_summary_part.added" -> {
                        // Summary parts are separated by a blank line.
                        if (summary.length() > 0) {
                            summary.append("\n\n");
                            // The separator also goes to tokens, so the live text matches the
                            // final summary.
                            tokens.reasoning("\n\n", true);
                        }
                    }
                    case "response.reasoning_summary_text.delta" -> {
                        String text = event.optString("delta");
                        summary.append(text);
                        tokens.reasoning(text, true);
                    }
                    case "response.output_item.done" -> {
                        JSONObject item = event.optJSONObject("item");
                        if (item != null && "function_call".equals(item.optString("type"))) {
                            // At most 30 function calls are accepted, and the 31st throws.
                            if (toolCalls.length() >= 30)
                                throw new IOException("工具调用数量异常。");
                            toolCalls.put(toolCall(item));
                        }
                    }
                    // An incomplete response also counts as finished, so truncated output is
                    // returned with whatever arrived.
                    case "response.completed", "response.incomplete" -> {
                        JSONObject response = event.optJSONObject("response");
                        if (response != null) usage = response.optJSONObject("usage");
                        finished = true;
                    }
                    case "response.failed", "error" -> {
                        JSONObject response = event.optJSONObject("response");
                        // The error comes from the nested response when present, otherwise from
                        // the event itself, and finally from its message text.
                        Object error = response != null ? response.opt("error") : event.opt("error");
                        throw new IOException("流式响应错误：" + (error != null ? error
                                : event.optString("message", "failed")));
                    }
                    default -> { }
                }
                // Checked after every event: content plus summary over 1,048,576 characters
                // throws. Tool call arguments do not count toward this.
                if (content.length() + summary.length() > 1024 * 1024)
                    throw new IOException("模型流式响应超出大小限制。");
            }
        }
        // Reached when the input ends or [DONE] arrives before any completed or incomplete event.
        if (!finished)
            throw new IOException("连接已结束，但模型没有返回内容。");
        return result(content, summary, toolCalls, usage);
    }

    private static JSONObject toolCall(JSONObject item) throws Exception {
        // call_id becomes the chat id, which request() later sends back as call_id with the tool's
        // result.
        return new JSONObject().put("id", item.optString("call_id")).put("type", "function")
                .put("function", new JSONObject().put("name", item.optString("name"))
                        .put("arguments", item.optString("arguments", "{}")));
    }

    private static JSONObject result(CharSequence content, CharSequence summary,
                                     JSONArray toolCalls, JSONObject usage) throws Exception {
        JSONObject message = new JSONObject()
                .put("role", "assistant").put("content", content.toString());
        // tool_calls is present only when at least one call arrived.
        if (toolCalls.length() > 0) message.put("tool_calls", toolCalls);
        if (summary.length() > 0) message.put("reasoning_summary", summary.toString());
        // Responses usage names are mapped to the chat-completions ones the engine reads.
        if (usage != null)
            message.put("_nya_usage", new JSONObject()
                    .put("prompt_tokens", usage.optInt("input_tokens", -1))
                    .put("completion_tokens", usage.optInt("output_tokens", -1)));
        return message;
    }
}
