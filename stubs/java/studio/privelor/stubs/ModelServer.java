/*
 * Serves model lists and chat replies that it builds from each request. handle checks the key,
 * drops a leading /v1 and routes. chat and responses read their API's request shape into a Turn,
 * then share nextCall, reply, reasoning and usage to build the answer. The answer goes out as one
 * JSON body or as SSE events.
 */
package studio.privelor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for an OpenAI-compatible model API: GET models, Ollama's GET api/tags, POST
 * chat/completions and POST responses (the Responses API), with or without a leading /v1, as JSON
 * or as an SSE stream. Every reply is made from the request: it quotes the last user message (its
 * text and the files and images it carried), counts the messages and the system prompt's length,
 * asks for the tool calls the user text names on lines "tool: NAME {json}" (one per round, when
 * tools are offered; "tool: NAME [{json}, {json}]" asks chat completions for those calls in one
 * round, and a message other than their tool replies before all are answered gets 400), then
 * answers with the tool results it got back, and adds reasoning when the request turns thinking on.
 * A title request (a system message asking for a short title) gets the first words of the
 * conversation it was sent. Unknown models get 404; a wrong or missing key, when started with one,
 * 401.
 */
public final class ModelServer extends StandIn {
    /** The ids served; "stub-reasoner" thinks unless the request turns thinking off. */
    public static final List<String> MODELS = List.of("stub-chat", "stub-reasoner", "gpt-5-mini");
    private static final Pattern TOOL_LINE =
            Pattern.compile("(?m)^\\s*tool:\\s*(\\S+)[ \\t]*(\\{.*\\}|\\[.*\\])?\\s*$");
    private final AtomicInteger ids = new AtomicInteger();

    /** What a request asks for, in either API shape. */
    private static final class Turn {
        String model, text = "", effort = "";
        final List<String> parts = new ArrayList<>(), tools = new ArrayList<>(),
                results = new ArrayList<>();
        int messages, system, rounds, bodyChars;
        boolean thinking, summary, title;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = receive(exchange);
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v1(?=/)", "");
            String method = exchange.getRequestMethod();
            if (!authorized(exchange)) {
                String presented = exchange.getRequestHeaders().getFirst("Authorization");
                // OpenAI masks most of a presented key in this message; this stub repeats the
                // whole key after stripping "Bearer ".
                error(exchange, 401, presented == null ? "You didn't provide an API key."
                        : "Incorrect API key provided: " + presented.replaceFirst("^Bearer ", ""));
                return;
            }
            boolean get = "GET".equals(method), post = "POST".equals(method);
            switch (path) {
                case "/models":
                case "/api/tags":
                    if (!get) break;
                    JSONArray list = new JSONArray();
                    for (String id : MODELS)
                        list.put(path.equals("/models")
                                ? new JSONObject().put("id", id).put("object", "model")
                                        .put("owned_by", "stubs")
                                : new JSONObject().put("name", id).put("model", id));
                    // Ollama's api/tags entries also carry size, digest, modification time and
                    // details, and OpenAI's model entries carry created. This stub gives only id
                    // or name and model, and adds object "list" to both answers.
                    json(exchange, 200, new JSONObject().put(path.equals("/models")
                            ? "data" : "models", list).put("object", "list"));
                    return;
                case "/chat/completions":
                case "/responses":
                    if (!post) break;
                    JSONObject request;
                    try {
                        request = new JSONObject(body);
                    } catch (Exception exception) {
                        error(exchange, 400, "We could not parse the JSON body of your request.");
                        return;
                    }
                    String model = request.optString("model");
                    if (!MODELS.contains(model)) {
                        error(exchange, 404, "The model `" + model + "` does not exist.");
                        return;
                    }
                    if (path.equals("/responses")) responses(exchange, request, body.length());
                    else chat(exchange, request, body.length());
                    return;
                default:
                    error(exchange, 404, "Unknown request URL: " + method + " " + path);
                    return;
            }
            error(exchange, 405, "Method " + method + " is not allowed on " + path);
        } catch (Exception exception) {
            error(exchange, 500, "Stand-in failure: " + exception);
        } finally {
            exchange.close();
        }
    }

    // ---- chat/completions

    private void chat(HttpExchange exchange, JSONObject request, int bodyChars) throws Exception {
        Turn turn = new Turn();
        turn.model = request.getString("model");
        turn.bodyChars = bodyChars;
        JSONArray messages = request.getJSONArray("messages");
        turn.messages = messages.length();
        int lastUser = -1, asking = -1;
        Set<String> unanswered = new HashSet<>();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            String role = message.optString("role");
            if (role.equals("tool")) unanswered.remove(message.optString("tool_call_id"));
            else if (!unanswered.isEmpty()) {
                error(exchange, 400, "An assistant message with 'tool_calls' must be followed by tool"
                        + " messages responding to each 'tool_call_id'.");
                return;
            }
            for (int call = 0; message.has("tool_calls") && call < message.getJSONArray("tool_calls").length(); call++)
                unanswered.add(message.getJSONArray("tool_calls").getJSONObject(call).optString("id"));
            if (role.matches("system|developer") && turn.system == 0) {
                turn.system = text(message.opt("content"), null).length();
                turn.title = text(message.opt("content"), null).contains("short title");
            }
            if (role.equals("user")) lastUser = index;
            // Within a turn, user messages the app adds after the one naming tool lines (screen
            // observations) keep that one as the turn's text; a final answer ends the turn.
            if (role.equals("user") && TOOL_LINE.matcher(text(message.opt("content"), null)).find()) asking = index;
            if (role.equals("assistant") && message.optJSONArray("tool_calls") == null) asking = -1;
        }
        if (asking >= 0) lastUser = asking;
        if (lastUser >= 0) turn.text = text(messages.getJSONObject(lastUser).opt("content"), turn.parts);
        for (int index = lastUser + 1; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            if (message.optJSONArray("tool_calls") != null) turn.rounds++;
            if ("tool".equals(message.optString("role")))
                turn.results.add(text(message.opt("content"), null));
        }
        JSONArray tools = request.optJSONArray("tools");
        for (int index = 0; tools != null && index < tools.length(); index++) {
            JSONObject function = tools.getJSONObject(index).optJSONObject("function");
            if (function != null) turn.tools.add(function.optString("name"));
        }
        turn.effort = request.optString("reasoning_effort");
        JSONObject thinking = request.optJSONObject("thinking");
        String thinkingType = thinking == null ? "" : thinking.optString("type");
        JSONObject google = request.optJSONObject("extra_body") == null ? null
                : request.getJSONObject("extra_body").optJSONObject("google");
        turn.thinking = !turn.effort.isEmpty() && !turn.effort.equals("none")
                || thinkingType.equals("enabled") || request.optBoolean("enable_thinking")
                || google != null && google.optJSONObject("thinking_config") != null
                && google.getJSONObject("thinking_config").optBoolean("include_thoughts")
                || turn.model.equals("stub-reasoner") && !thinkingType.equals("disabled")
                && request.optBoolean("enable_thinking", true);

        String[] call = nextCall(turn);
        String reply = call == null ? reply(turn) : "";
        String reasoning = turn.thinking ? reasoning(turn) : "";
        JSONObject usage = usage(turn, reply, reasoning, call, false);
        String id = "chatcmpl-stub-" + ids.incrementAndGet();
        JSONArray toolCalls = new JSONArray();
        for (int index = 1; call != null && index < call.length; index++)
            toolCalls.put(new JSONObject().put("index", index - 1)
                    .put("id", "call_stub_" + ids.incrementAndGet()).put("type", "function")
                    .put("function", new JSONObject().put("name", call[0]).put("arguments", call[index])));
        String finish = call == null ? "stop" : "tool_calls";

        if (!request.optBoolean("stream")) {
            JSONObject message = new JSONObject().put("role", "assistant")
                    .put("content", call == null ? reply : JSONObject.NULL);
            if (!reasoning.isEmpty()) message.put("reasoning_content", reasoning);
            if (call != null) {
                for (int index = 0; index < toolCalls.length(); index++) toolCalls.getJSONObject(index).remove("index");
                message.put("tool_calls", toolCalls);
            }
            json(exchange, 200, chunk(id, turn.model, "chat.completion").put("choices",
                    new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                            .put("finish_reason", finish))).put("usage", usage));
            return;
        }
        try (OutputStream out = events(exchange)) {
            // With include_usage, OpenAI puts "usage": null on every chunk before the final usage
            // chunk; here the earlier chunks have no usage field at all.
            event(out, null, delta(id, turn.model, new JSONObject().put("role", "assistant")
                    .put("content", ""), null).toString());
            for (String piece : pieces(reasoning))
                event(out, null, delta(id, turn.model,
                        new JSONObject().put("reasoning_content", piece), null).toString());
            for (String piece : pieces(reply))
                event(out, null, delta(id, turn.model,
                        new JSONObject().put("content", piece), null).toString());
            for (int index = 0; index < toolCalls.length(); index++) {
                // Each call comes in fragments: id and name first, then the arguments in two parts.
                JSONObject toolCall = toolCalls.getJSONObject(index);
                String arguments = call[index + 1];
                int half = arguments.length() / 2;
                toolCall.getJSONObject("function").put("arguments", "");
                for (JSONObject fragment : new JSONObject[]{toolCall,
                        fragment(index, arguments.substring(0, half)), fragment(index, arguments.substring(half))})
                    event(out, null, delta(id, turn.model, new JSONObject()
                            .put("tool_calls", new JSONArray().put(fragment)), null).toString());
            }
            event(out, null, delta(id, turn.model, new JSONObject(), finish).toString());
            JSONObject options = request.optJSONObject("stream_options");
            if (options != null && options.optBoolean("include_usage"))
                event(out, null, chunk(id, turn.model, "chat.completion.chunk")
                        .put("choices", new JSONArray()).put("usage", usage).toString());
            event(out, null, "[DONE]");
        }
    }

    private static JSONObject fragment(int index, String arguments) throws Exception {
        return new JSONObject().put("index", index)
                .put("function", new JSONObject().put("arguments", arguments));
    }

    private static JSONObject chunk(String id, String model, String object) throws Exception {
        return new JSONObject().put("id", id).put("object", object)
                .put("created", System.currentTimeMillis() / 1000).put("model", model);
    }

    private static JSONObject delta(String id, String model, JSONObject delta, String finish)
            throws Exception {
        return chunk(id, model, "chat.completion.chunk").put("choices", new JSONArray().put(
                new JSONObject().put("index", 0).put("delta", delta)
                        .put("finish_reason", finish == null ? JSONObject.NULL : finish)));
    }

    // ---- responses

    private void responses(HttpExchange exchange, JSONObject request, int bodyChars)
            throws Exception {
        Turn turn = new Turn();
        turn.model = request.getString("model");
        turn.bodyChars = bodyChars;
        Object input = request.opt("input");
        JSONArray items = input instanceof JSONArray array ? array : new JSONArray()
                .put(new JSONObject().put("role", "user").put("content", String.valueOf(input)));
        turn.messages = items.length();
        turn.system = request.optString("instructions").length();
        turn.title = request.optString("instructions").contains("short title");
        int lastUser = -1;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String role = item.optString("role");
            if (role.matches("system|developer") && turn.system == 0) {
                turn.system = text(item.opt("content"), null).length();
                turn.title = text(item.opt("content"), null).contains("short title");
            }
            if (role.equals("user")) lastUser = index;
        }
        if (lastUser >= 0) turn.text = text(items.getJSONObject(lastUser).opt("content"), turn.parts);
        for (int index = lastUser + 1; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if ("function_call".equals(item.optString("type"))) turn.rounds++;
            if ("function_call_output".equals(item.optString("type")))
                turn.results.add(text(item.opt("output"), null));
        }
        JSONArray tools = request.optJSONArray("tools");
        for (int index = 0; tools != null && index < tools.length(); index++) {
            JSONObject tool = tools.getJSONObject(index);
            JSONObject function = tool.optJSONObject("function");
            turn.tools.add(function != null ? function.optString("name") : tool.optString("name"));
        }
        JSONObject reasoningOptions = request.optJSONObject("reasoning");
        if (reasoningOptions != null) turn.effort = reasoningOptions.optString("effort");
        turn.thinking = reasoningOptions != null && !turn.effort.equals("none")
                || turn.model.equals("stub-reasoner");
        turn.summary = turn.thinking && reasoningOptions != null
                && !reasoningOptions.optString("summary").isEmpty();

        String[] call = nextCall(turn);
        String reply = call == null ? reply(turn) : "";
        String summary = turn.summary ? reasoning(turn) : "";
        int number = ids.incrementAndGet();
        JSONArray output = new JSONArray();
        if (turn.thinking)
            output.put(new JSONObject().put("type", "reasoning").put("id", "rs_stub_" + number)
                    .put("summary", summary.isEmpty() ? new JSONArray() : new JSONArray().put(
                            new JSONObject().put("type", "summary_text").put("text", summary))));
        // The Responses API can return several function_call items at once, but only call[1] is
        // sent here. A bracketed round such as "tool: add [{...}, {...}]" yields one call, and
        // turn.rounds then moves past the whole round.
        if (call != null)
            output.put(new JSONObject().put("type", "function_call").put("id", "fc_stub_" + number)
                    .put("call_id", "call_stub_" + number).put("name", call[0])
                    .put("arguments", call[1]).put("status", "completed"));
        else
            output.put(new JSONObject().put("type", "message").put("id", "msg_stub_" + number)
                    .put("status", "completed").put("role", "assistant")
                    .put("content", new JSONArray().put(new JSONObject().put("type", "output_text")
                            .put("text", reply).put("annotations", new JSONArray()))));
        // Real Responses objects carry further fields, such as instructions, error,
        // incomplete_details and tools; this stub's response has only these.
        JSONObject response = new JSONObject().put("id", "resp_stub_" + number)
                .put("object", "response").put("created_at", System.currentTimeMillis() / 1000)
                .put("status", "completed").put("model", turn.model).put("output", output)
                .put("usage", usage(turn, reply, turn.thinking ? reasoning(turn) : "", call, true));
        if (!request.optBoolean("stream")) {
            json(exchange, 200, response);
            return;
        }
        try (OutputStream out = events(exchange)) {
            int[] sequence = {0};
            JSONObject started = new JSONObject(response.toString()).put("status", "in_progress")
                    .put("output", new JSONArray()).put("usage", JSONObject.NULL);
            emit(out, sequence, "response.created", new JSONObject().put("response", started));
            emit(out, sequence, "response.in_progress", new JSONObject().put("response", started));
            for (int index = 0; index < output.length(); index++) {
                JSONObject item = output.getJSONObject(index);
                String type = item.getString("type"), itemId = item.getString("id");
                JSONObject opened = new JSONObject(item.toString());
                opened.put(type.equals("message") ? "content" : type.equals("reasoning")
                        ? "summary" : "arguments", type.equals("function_call") ? "" : new JSONArray());
                if (!type.equals("reasoning")) opened.put("status", "in_progress");
                emit(out, sequence, "response.output_item.added", new JSONObject()
                        .put("output_index", index).put("item", opened));
                JSONObject at = new JSONObject().put("item_id", itemId).put("output_index", index);
                if (type.equals("reasoning") && !summary.isEmpty()) {
                    JSONObject part = new JSONObject().put("type", "summary_text").put("text", "");
                    emit(out, sequence, "response.reasoning_summary_part.added",
                            copy(at).put("summary_index", 0).put("part", part));
                    for (String piece : pieces(summary))
                        emit(out, sequence, "response.reasoning_summary_text.delta",
                                copy(at).put("summary_index", 0).put("delta", piece));
                    emit(out, sequence, "response.reasoning_summary_text.done",
                            copy(at).put("summary_index", 0).put("text", summary));
                    emit(out, sequence, "response.reasoning_summary_part.done", copy(at)
                            .put("summary_index", 0).put("part", part.put("text", summary)));
                } else if (type.equals("message")) {
                    JSONObject part = new JSONObject().put("type", "output_text").put("text", "")
                            .put("annotations", new JSONArray());
                    emit(out, sequence, "response.content_part.added",
                            copy(at).put("content_index", 0).put("part", part));
                    for (String piece : pieces(reply))
                        emit(out, sequence, "response.output_text.delta",
                                copy(at).put("content_index", 0).put("delta", piece));
                    emit(out, sequence, "response.output_text.done",
                            copy(at).put("content_index", 0).put("text", reply));
                    emit(out, sequence, "response.content_part.done", copy(at)
                            .put("content_index", 0).put("part", part.put("text", reply)));
                } else if (type.equals("function_call")) {
                    String arguments = item.getString("arguments");
                    int half = arguments.length() / 2;
                    emit(out, sequence, "response.function_call_arguments.delta",
                            copy(at).put("delta", arguments.substring(0, half)));
                    emit(out, sequence, "response.function_call_arguments.delta",
                            copy(at).put("delta", arguments.substring(half)));
                    emit(out, sequence, "response.function_call_arguments.done",
                            copy(at).put("arguments", arguments));
                }
                emit(out, sequence, "response.output_item.done", new JSONObject()
                        .put("output_index", index).put("item", item));
            }
            emit(out, sequence, "response.completed", new JSONObject().put("response", response));
        }
    }

    private static void emit(OutputStream out, int[] sequence, String type, JSONObject data)
            throws Exception {
        event(out, type, data.put("type", type).put("sequence_number", sequence[0]++).toString());
    }

    private static JSONObject copy(JSONObject object) throws Exception {
        return new JSONObject(object.toString());
    }

    // ---- the reply, shared by both shapes

    /** The next round's calls the user text asks for, as {name, arguments…}, or null to answer. */
    private static String[] nextCall(Turn turn) throws Exception {
        if (turn.tools.isEmpty()) return null;
        List<String[]> asked = new ArrayList<>();
        Matcher matcher = TOOL_LINE.matcher(turn.text);
        while (matcher.find()) {
            String name = matcher.group(1);
            // "add" also names an offered "mcp_1_add".
            for (String offered : turn.tools)
                if (offered.equals(name) || offered.endsWith("_" + name)) {
                    name = offered;
                    break;
                }
            String arguments = matcher.group(2) == null ? "{}" : matcher.group(2);
            if (arguments.startsWith("[")) {
                JSONArray list = new JSONArray(arguments);
                String[] round = new String[list.length() + 1];
                round[0] = name;
                for (int index = 0; index < list.length(); index++) round[index + 1] = list.get(index).toString();
                asked.add(round);
            } else asked.add(new String[]{name, arguments});
        }
        return turn.rounds < asked.size() ? asked.get(turn.rounds) : null;
    }

    private static String reply(Turn turn) {
        if (turn.title) {
            String words = turn.text.trim().split("\\s*\n", 2)[0];
            return words.substring(0, words.offsetByCodePoints(0, Math.min(24, words.codePointCount(0, words.length()))));
        }
        StringBuilder reply = new StringBuilder("Stub reply (" + turn.model + ")\n")
                .append("You said: \"").append(turn.text).append("\"\n");
        if (!turn.parts.isEmpty())
            reply.append("Attachments: ").append(String.join(", ", turn.parts)).append('\n');
        reply.append("Messages: ").append(turn.messages).append(" · System prompt: ")
                .append(turn.system).append(" chars");
        if (!turn.results.isEmpty()) {
            reply.append("\nTool results:");
            for (String result : turn.results)
                reply.append("\n- ").append(result, 0, Math.min(result.length(), 2000));
        }
        return reply.toString();
    }

    private static String reasoning(Turn turn) {
        String text = turn.text.replaceAll("\\s+", " ").trim();
        return "Considering \"" + text.substring(0, Math.min(text.length(), 60)) + "\""
                + (turn.effort.isEmpty() ? "" : " with " + turn.effort + " effort") + ".";
    }

    private static JSONObject usage(Turn turn, String reply, String reasoning, String[] call,
                                    boolean responses) throws Exception {
        // Real APIs count tokens with the model's tokenizer; here each count is characters divided
        // by four. A 400-character body gives 100 input tokens. A 30-character reply with 20
        // characters of reasoning gives output max(1, 50/4) = 12, reasoning 5, total 112.
        int input = Math.max(1, turn.bodyChars / 4);
        int thought = reasoning.length() / 4;
        int output = Math.max(1, (reply.length() + reasoning.length()
                + (call == null ? 0 : call[0].length() + call[1].length())) / 4);
        return responses
                ? new JSONObject().put("input_tokens", input).put("output_tokens", output)
                        .put("output_tokens_details", new JSONObject().put("reasoning_tokens", thought))
                        .put("total_tokens", input + output)
                : new JSONObject().put("prompt_tokens", input).put("completion_tokens", output)
                        .put("completion_tokens_details", new JSONObject().put("reasoning_tokens", thought))
                        .put("total_tokens", input + output);
    }

    /**
     * The text of string or part-array content (its first text part); when parts is given, the
     * other parts are described there: file names, image types or addresses, and the first line
     * of further text parts.
     */
    private static String text(Object content, List<String> parts) {
        if (content instanceof String string) return string;
        if (!(content instanceof JSONArray array)) return content == null ? "" : content.toString();
        String text = null;
        for (int index = 0; index < array.length(); index++) {
            JSONObject part = array.optJSONObject(index);
            if (part == null) continue;
            String type = part.optString("type");
            if (part.opt("text") instanceof String value) {
                if (text == null) text = value;
                else if (parts != null) {
                    String line = value.split("\n", 2)[0];
                    parts.add(line.substring(0, Math.min(line.length(), 80)));
                }
            } else if (parts == null) {
                continue;
            } else if (type.equals("file") || type.equals("input_file")) {
                JSONObject file = type.equals("file") ? part.optJSONObject("file") : part;
                parts.add(file == null ? "file" : file.optString("filename", "file"));
            } else if (type.equals("image_url") || type.equals("input_image")) {
                Object value = part.opt("image_url");
                String url = value instanceof JSONObject nested ? nested.optString("url")
                        : value == null ? part.optString("file_id") : value.toString();
                parts.add(url.startsWith("data:") ? url.substring(5, Math.max(5, url.indexOf(';')))
                        + " image" : url.substring(url.lastIndexOf('/') + 1));
            }
        }
        return text == null ? "" : text;
    }

    /** Splits text into pieces of up to 16 characters, as a stream would send it. */
    private static List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        for (int start = 0; start < text.length(); ) {
            int end = Math.min(text.length(), start + 16);
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end++;
            pieces.add(text.substring(start, end));
            start = end;
        }
        return pieces;
    }
}
