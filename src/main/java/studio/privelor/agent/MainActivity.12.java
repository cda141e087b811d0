package studio.privelor.agent;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Map<String, Integer> scrollPositions = new HashMap<>();
    private NyaStyle ui;

    private Workspace workspace;
    private FrameLayout stage;

    /**
     * One chat's view: renders a trailing window of the chat's messages into the timeline and
     * keeps each rendered row paired with the JSON object it was built from.
     */
    private final class ChatPane {
        final FrameLayout sendSlot;
        final ChatViewport scroll;
        final LinearLayout timeline;
        final Workspace.Chat chat;
        final ArrayList<MessageRow> messageRows = new ArrayList<>();
        final int messageSize;
        /**
         * Index in chat.messages of the first rendered message. Rows in messageRows map to
         * consecutive indexes from here.
         */
        int firstRendered;
        /**
         * Size of the rendered window. It grows by 40 each time older messages are expanded.
         */
        int visibleCount = 40;

        ChatPane(Workspace.Chat chat, int messageSize, ChatViewport scroll, LinearLayout timeline,
                FrameLayout sendSlot) {
            this.chat = chat;
            this.messageSize = messageSize;
            this.scroll = scroll;
            this.timeline = timeline;
            this.sendSlot = sendSlot;
        }

        /**
         * Rebuilds only what changed. Rows are reused while their message is the identical object,
         * and a full rebuild happens when jump is set.
         */
        void renderMessages(boolean jump) {
            // Read before any views change, because removing and adding rows moves the scroll
            // position.
            boolean stick = scroll.followsBottom() || scroll.requestedBottom();
            int messages = chat.messages.length();
            // A full rebuild also happens when the list shrank below the window start, since the
            // existing rows can no longer line up with it.
            if (jump || messages == 0 || firstRendered > messages) {
                timeline.removeAllViews();
                messageRows.clear();
                // Example: 100 messages and visibleCount 40 give firstRendered 60; with 30
                // messages it is 0 and no expand button is shown.
                firstRendered = Math.max(0, messages - visibleCount);
                if (firstRendered > 0) {
                    timeline.addView(
                            ui.button("展开较早的消息", ui.tinted, ui.ink, () -> {
                                // Captured before the re-render, because renderMessages(true)
                                // clears messageRows.
                                JSONObject oldest = messageRows.isEmpty() ? null : messageRows.get(0).message;
                                visibleCount += 40;
                                renderMessages(true);
                                // Posted so the rebuilt rows have been laid out and getTop() is
                                // valid. The view then stays on the message that was topmost
                                // before expanding.
                                timeline.post(() -> {
                                    for (MessageRow oldRow : messageRows) {
                                        if (oldRow.message == oldest) {
                                            scroll.scrollTo(0, oldRow.card.getTop());
                                            break;
                                        }
                                    }
                                });
                            }),
                            ui.lp(-1, 42)
                    );
                    ui.space(timeline, 9);
                }
            }
            // Keep the leading rows whose messages are still the same objects.
            int prefix = 0;
            // Matching is by object identity, not content, and stops at the first mismatch. A null
            // message entry also ends the match, so rows after it are rebuilt on every render.
            while (prefix < messageRows.size()
                    && firstRendered + prefix < messages
                    && messageRows.get(prefix).message == chat.messages.optJSONObject(firstRendered + prefix)) {
                prefix++;
            }
            // Removes from the end, leaving exactly the matched prefix.
            while (messageRows.size() > prefix) {
                timeline.removeView(messageRows.remove(messageRows.size() - 1).card);
            }
            MessageRow animated = null;
            if (prefix > 0) {
                MessageRow lastPrefix = messageRows.get(prefix - 1);
                // Picks out a kept reply that was streaming and has just left the running state.
                // This is checked before updateReply, which may finalize it.
                if (lastPrefix.streaming != null
                        && !lastPrefix.finalized
                        && !"running".equals(lastPrefix.message.optString("status"))) {
                    animated = lastPrefix;
                }
                // Only the last kept row is refreshed, since it is the one whose message can still
                // change in place.
                updateReply(lastPrefix, firstRendered + prefix - 1);
            }
            for (int index = firstRendered + prefix; index < messages; index++) {
                JSONObject message = chat.messages.optJSONObject(index);
                // Null entries get no row, so messageRows can hold fewer rows than the window
                // covers.
                if (message != null) {
                    messageRows.add(addMessage(message, index));
                }
            }
            refreshWelcome();
            updateSend();
            if (jump) {
                // -1 means no saved position for this chat, which scrolls to the bottom.
                int top = scrollPositions.getOrDefault(chat.id, -1);
                if (messages > 0) {
                    scroll.positionAfterLayout(top >= 0 ? top : Integer.MAX_VALUE);
                }
            } else if (stick && animated != null) {
                MessageRow row = animated;
                // Keeps the end of the finished text in view, just above the row's accessories.
                scroll.showLastWords(() -> row.card.getBottom() - row.accessories.getHeight());
            } else if (stick) {
                scroll.positionAfterLayout(Integer.MAX_VALUE);
            }
        }

        private void updateSend() {
            boolean running = chat.running();
            // The button is created once and kept as the slot's first child.
            TextView sendButton = (TextView) sendSlot.getChildAt(0);
            if (sendButton == null) {
                sendButton = ui.button("", ui.primary, ui.primaryInk, () -> {
                    if (chat.running()) {
                        stop(chat);
                    } else {
                        // chat.draft is read at click time, not when the button is built.
                        send(chat, chat.draft, false);
                    }
                });
                sendSlot.addView(sendButton, ui.fp(-1, -1, Gravity.FILL));
            }
            // The tag caches the last applied state, so text is only reset on a change. It starts
            // null, so the first call always applies.
            if (!Boolean.valueOf(running).equals(sendSlot.getTag())) {
                sendSlot.setTag(running);
                sendButton.setText(running ? "停止" : "发送");
                sendButton.setContentDescription(running ? "停止当前任务" : "发送消息");
            }
        }

        private MessageRow addMessage(JSONObject message, int messageIndex) {
            boolean user = "user".equals(message.optString("role"));
            LinearLayout card = user ? new UserBubble(message, messageSize) : ui.column();
            card.setClipChildren(false);
            LinearLayout body = ui.column();
            LinearLayout accessories = ui.column();

            if (!user) {
                ui.pad(body, 13, 10, 13, 10);
                ui.surface(body, ui.replyWash, 17, ui.line, 2);
            } else {
                ui.pad(body, 12, 9, 12, 5);
                ui.surface(body, ui.pinkWash, 17, 0, 0);
            }

            MessageRow row = new MessageRow(message, card, body, accessories);
            if (!user) {
                LinearLayout identity = ui.row();
                identity.addView(new NyaStyle.Glyph(MainActivity.this,
                                ProviderPreset.find(message.optString("provider")).icon(), ui.muted),
                        ui.lp(16, 16));
                row.status = ui.text("", 11, ui.muted);
                ui.pad(row.status, 5, 0, 0, 0);
                identity.addView(row.status, ui.weight(true));
                card.addView(identity);
                ui.space(card, 6);

                buildActivity(row);
                row.reasoningButton = ui.button("", ui.surface, ui.link, () -> {
                    row.reasoningOpen = !row.reasoningOpen;
                    if (row.reasoningOpen) {
                        row.reasoning.setText(message.optString("reasoning"));
                    }
                    expand(row.reasoning, row.reasoningOpen);
                    updateReasoning(row);
                });
                row.reasoningButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.reasoningButton.setBackground(
                        ui.states(ui.surface, ui.tinted, 13, ui.line)
                );
                ui.pad(row.reasoningButton, 11, 3, 11, 3);
                row.reasoningButton.setVisibility(View.GONE);
                LinearLayout.LayoutParams reasoningButtonParams = ui.lp(-2, 40);
                reasoningButtonParams.bottomMargin = ui.dp(6);
                card.addView(row.reasoningButton, reasoningButtonParams);
                row.reasoning = ui.text("", 12, ui.muted);
                ui.pad(row.reasoning, 11, 8, 11, 8);
                ui.surface(row.reasoning, ui.surface, 13, ui.line, 0);
                row.reasoning.setVisibility(View.GONE);
                row.reasoning.setTextIsSelectable(true);
                LinearLayout.LayoutParams reasoningParams = ui.lp(-1, -2);
                reasoningParams.bottomMargin = ui.dp(6);
                card.addView(row.reasoning, reasoningParams);
            }

            card.addView(body, ui.lp(-1, -2));
            card.addView(accessories, ui.lp(-1, -2));
            if (user) {
                String text = message.optString("text");
                if (!text.isEmpty()) {
                    TextView bubble = ui.text(text, messageSize, ui.ink);
                    bubble.setTextIsSelectable(true);
                    body.addView(bubble);
                }
                JSONArray files = message.optJSONArray("files");
                if (files != null) {
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.optJSONObject(i);
                        if (file != null) {
                            ui.space(body, 5);
                            body.addView(attachmentCard(file, null), ui.lp(-1, 46));
                        }
                    }
                }
                finishRow(row, messageIndex, true);
            } else {
                updateReply(row, messageIndex);
            }

            LinearLayout.LayoutParams cardParams =
                    ui.lp(user ? -2 : -1, -2);
            if (user) {
                cardParams.gravity = Gravity.END;
            }
            cardParams.setMargins(ui.dp(user ? 30 : 0), 0, ui.dp(user ? 0 : 6), ui.dp(18));
            timeline.addView(card, cardParams);
            return row;
        }

        private void updateReply(MessageRow row, int messageIndex) {
            // User rows have no status view and return here. Finalized or finishing rows are never
            // touched again.
            if (row.status == null || row.finalized || row.finishing) {
                return;
            }
            JSONObject message = row.message;
            String status = message.optString("status");
            String text = message.optString("text");
            String meta = message.optString("modelLabel", message.optString("model"));
            // The fallback in optString only applies when the key is missing, so a present but
            // empty modelLabel still needs this check.
            if (meta.isEmpty()) {
                meta = message.optString("model");
            }
            boolean live = "running".equals(status);
            if (live) {
                if (text.isEmpty()) {
                    meta = "正在生成";
                }
            } else if (status.equals("error")) {
                meta = "生成失败";
            } else if (status.equals("stopped")) {
                meta = "已停止";
            }
            // Text is only set on a change, which avoids a relayout on every streaming update.
            if (!meta.contentEquals(row.status.getText())) {
                row.status.setText(meta);
            }
            updateReasoning(row);
            updateActivity(row, live);
            if (live) {
                if (row.streaming == null) {
                    row.streaming = new StreamTextView(ui, messageSize, () -> {
                        if (scroll.followsBottom()) {
                            scroll.positionAfterLayout(Integer.MAX_VALUE);
                        }
                    });
                    row.body.addView(row.streaming, ui.lp(-1, -2));
                }
                // The body stays hidden until the reply has text.
                row.body.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                row.streaming.show(text, workspace.motion);
                return;
            }

            row.body.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            // Set before publishing so that updateReply calls during the finishing animation
            // return early.
            row.finishing = true;
            Runnable publish = () -> {
                // Captured before the body content is swapped, which changes its height.
                boolean readerAtBottom = row.streaming != null && scroll.followsBottom();
                // Plain text keeps the streamed view. Text that needs formatting replaces it with
                // a rendered NativeMessage.
                if (!text.isEmpty() && row.streaming != null && !NativeMessage.needsFormatting(text)) {
                    row.streaming.finish(text);
                } else {
                    row.body.removeAllViews();
                    if (!text.isEmpty()) {
                        NativeMessage.add(ui, row.body, text, messageSize, MainActivity.this::copy);
                    }
                }
                finishRow(row, messageIndex, false);
                if (readerAtBottom) {
                    scroll.showLastWords(() -> row.card.getTop() + row.body.getBottom());
                }
            };
            if (row.streaming != null && !text.isEmpty()) {
                // The closing animation runs only with motion enabled and status "done"; publish
                // runs afterwards.
                row.streaming.finishWhenVisible(
                        text,
                        workspace.motion && "done".equals(status),
                        publish
                );
            } else {
                publish.run();
            }
        }

        /**
         * Shows the reasoning toggle only once the message has reasoning text. Otherwise it stays
         * GONE.
         */
        private void updateReasoning(MessageRow row) {
            if (row.reasoning == null) {
                return;
            }
            String reasoning = row.message.optString("reasoning");
            if (reasoning.isEmpty()) {
                return;
            }
            boolean open = row.reasoningOpen;
            String title = row.message.optBoolean("reasoningSummary") ? "思考概括" : "思考链";
            String label = title + (open ? "  收起" : "  展开");
            if (!label.contentEquals(row.reasoningButton.getText())) {
                row.reasoningButton.setText(label);
            }
            row.reasoningButton.setVisibility(View.VISIBLE);
            // A closed panel is not updated here; its text is filled when it is opened.
            if (open && !reasoning.contentEquals(row.reasoning.getText())) {
                row.reasoning.setText(reasoning);
            }
        }

        /**
         * The views built for one message, plus flags tracking its streaming and expansion state.
         */
        final class MessageRow {
            final JSONObject message;
            final LinearLayout card;
            final LinearLayout body;
            final LinearLayout accessories;
            TextView status;
            TextView reasoningButton;
            TextView reasoning;
            TextView activityButton;
            LinearLayout activityDetails;
            StreamTextView streaming;
            boolean reasoningOpen;
            boolean finalized;
            boolean activityOpen;
            boolean finishing;
            int activitiesShown;

            MessageRow(JSONObject message, LinearLayout card, LinearLayout body, LinearLayout accessories) {
                this.message = message;
                this.card = card;
                this.body = body;
                this.accessories = accessories;
            }
        }

        private void finishRow(MessageRow row, int messageIndex, boolean user) {
            // Set first so later renders skip updateReply for this row.
            row.finalized = true;
            JSONObject message = row.message;
            LinearLayout accessories = row.accessories;
            String text = message.optString("text");
            String error = message.optString("error");
            if (!error.isEmpty()) {
                TextView failure = ui.text(error, 12, ui.danger);
                ui.pad(failure, 10, 7, 10, 7);
                ui.surface(failure, ui.dark ? ui.stage : 0xffffe8ee, 13, 0, 0);
                accessories.addView(failure, ui.lp(-1, -2));
            }
            if (!text.isEmpty()) {
                View copyButton = messageIcon("copy", "复制消息", () -> copy(text));
                LinearLayout.LayoutParams copyParams = ui.lp(31, 31);
                copyParams.gravity = Gravity.END;
                copyParams.topMargin = ui.dp(4);
                // The copy button goes in the body, under the text, not in the accessories.
                row.body.addView(copyButton, copyParams);
            }
            LinearLayout controls = ui.row();
            controls.setGravity(user ? Gravity.END : Gravity.START);
            controls.addView(messageIcon("more", "消息操作",
                    () -> showMessageActions(chat, message, ui.lastAction)), ui.lp(38, 38));
            accessories.addView(controls, ui.lp(-1, -2));
            if (!user) {
                showArtifacts(accessories, message.optJSONArray("artifacts"));
                addReplyFooter(accessories, message);
            }
        }

        private void buildActivity(MessageRow row) {
            row.activityButton = ui.button("", ui.surface, ui.link, () -> {
                // Taps do nothing while activity details are disabled. The button is also made
                // non-clickable in updateActivity.
                if (!workspace.activityDetail) {
                    return;
                }
                row.activityOpen = !row.activityOpen;
                updateActivity(row, "running".equals(row.message.optString("status")));
                expand(row.activityDetails, row.activityOpen);
            });
            row.activityButton.setVisibility(View.GONE);
            row.activityButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.activityButton.setSingleLine(true);
            row.activityButton.setEllipsize(TextUtils.TruncateAt.END);
            row.activityButton.setBackground(ui.states(ui.surface, ui.tinted, 13, ui.line));
            row.activityDetails = ui.column();
            ui.pad(row.activityDetails, 10, 6, 10, 8);
            ui.surface(row.activityDetails, ui.tinted, 13, 0, 0);
            row.activityDetails.setVisibility(View.GONE);
            LinearLayout.LayoutParams activityButtonParams = ui.lp(-1, 38);
            activityButtonParams.bottomMargin = ui.dp(5);
            row.card.addView(row.activityButton, activityButtonParams);
            row.card.addView(row.activityDetails, ui.lp(-1, -2));
        }

        private void updateActivity(MessageRow row, boolean live) {
            if (!workspace.showActivity || row.activityButton == null) {
                return;
            }
            JSONArray activities = row.message.optJSONArray("activities");
            JSONArray logs = row.message.optJSONArray("logs");
            // Activities take precedence over logs. Only one source is counted.
            int count = activities != null ? activities.length()
                    : logs != null ? logs.length() : 0;
            // Hidden when there are no steps, or for a finished reply with a single step that is
            // neither an agent nor an MCP reply.
            if (count == 0 || !live && count == 1
                    && !row.message.optBoolean("agent") && !row.message.optBoolean("mcp")) {
                row.activityButton.setVisibility(View.GONE);
                row.activityDetails.setVisibility(View.GONE);
                return;
            }
            JSONObject latest = activities == null ? null : activities.optJSONObject(count - 1);
            // While live the label shows the latest step. Once finished it shows a count, for
            // example "活动 · 3 步".
            String label = live
                    ? latest == null ? logs.optString(count - 1) : latest.optString("label")
                    : "活动 · " + count + " 步";
            if (workspace.activityDetail) {
                label += row.activityOpen ? "  ⌃" : "  ⌄";
            }
            if (!label.contentEquals(row.activityButton.getText())) {
                row.activityButton.setText(label);
            }
            row.activityButton.setVisibility(View.VISIBLE);
            row.activityButton.setClickable(workspace.activityDetail);
            // Entries are only built while open. activitiesShown is not advanced while closed, so
            // steps added meanwhile are appended on reopening.
            if (!row.activityOpen) {
                return;
            }
            // Only append the entries that were not shown yet.
            for (int index = row.activitiesShown; index < count; index++) {
                // With no activities array, each entry falls back to the plain log line and has no
                // detail.
                JSONObject activity = activities == null ? null : activities.optJSONObject(index);
                String title = activity == null ? logs.optString(index) : activity.optString("label");
                String detail = activity == null ? "" : activity.optString("detail");
                TextView entry = ui.text(title + (detail.isEmpty() ? "" : "\n" + detail), 11, ui.muted);
                ui.pad(entry, 2, 4, 2, 4);
                if (!detail.isEmpty()) {
                    entry.setTextIsSelectable(true);
                }
                row.activityDetails.addView(entry);
            }
            // Records how many entries exist, so each step is appended only once.
            row.activitiesShown = count;
        }
    }
}
