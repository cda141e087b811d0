package studio.privelor.agent;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String VERSION = "0.9.1";

    private enum PanelKind { PAGE, DRAWER, SHEET, DIALOG }

    private NyaStyle ui;
    private Workspace workspace;
    private AgentEngine engine;
    private ScrollView rail;

    /** Text watcher that only needs afterTextChanged. */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /** Chat viewport: header, timeline, composer and tool row. */
    private final class ChatPane {
        final Workspace.Chat chat; final LinearLayout container; final TextView title, mode, connection; final LinearLayout timeline, emptyGreeting; final HorizontalScrollView draftScroller;
        final LinearLayout draftFiles, approvalRow; final ChatViewport scroll; final EditText input; final FrameLayout sendSlot; final TextView searchButton, toolChip; final int messageSize; String approvalId = ""; boolean greetingClosing;
        ChatPane(Workspace.Chat currentChat, boolean densePrimary) {
            // Message text size is 12 in dense primary layout and 13 otherwise.
            chat = currentChat; messageSize = densePrimary ? 12 : 13; container = ui.column(); container.setClipChildren(true); container.setClipToPadding(true);
            LinearLayout header = ui.row(); ui.pad(header, 12, 2, 12, 2); ui.surface(header, ui.surface, 13, 0, 0); LinearLayout.LayoutParams headerLp = ui.lp(-1, 48); headerLp.setMargins(ui.dp(8), ui.dp(3), ui.dp(8), 0);
            title = ui.text(currentChat.title, 13, ui.ink); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            // Long press returns false when no workspace window holds this chat, leaving the event
            // unconsumed. With the rail visible it starts a drag; otherwise it opens the arrange
            // view.
            View windowAction = ui.icon("dots","对话窗口操作，长按可排序", false, () -> showWindow(currentChat,ui.lastAction)); windowAction.setOnLongClickListener(v -> { if(workspace.containing(currentChat)==null) return false; if(rail!=null&&rail.getVisibility()==View.VISIBLE) startTaskDrag(v,currentChat); else showArrange(currentChat); return true; });
            FrameLayout modeSlot = new FrameLayout(MainActivity.this); mode = ui.button("", ui.accentWash, ui.link, () -> showPhone(currentChat)); mode.setTextSize(11); mode.setMinHeight(0); ui.pad(mode, 7, 0, 7, 0); modeSlot.addView(mode, ui.fp(-2, 32, Gravity.END | Gravity.CENTER_VERTICAL)); header.addView(modeSlot, ui.lp(66, 38)); header.addView(windowAction, ui.lp(44, 44));
            // The header row is added only in dense primary layout.
            if (densePrimary) container.addView(header, headerLp);
            scroll = new ChatViewport(); timeline = ui.column(); timeline.setClipChildren(true); timeline.setClipToPadding(true); ui.pad(timeline, 12, 13, 12, 17); scroll.addView(timeline, ui.lp(-1, -2));
            FrameLayout bodyFrame = new FrameLayout(MainActivity.this); bodyFrame.addView(scroll, ui.fp(-1, -1, Gravity.FILL)); emptyGreeting = welcome(); bodyFrame.addView(emptyGreeting, ui.fp(-1, -2, Gravity.CENTER));
            // The same rule as refreshWelcome: show the greeting only with no messages and a draft
            // that is blank after trimming.
            emptyGreeting.setVisibility(currentChat.messages.length() == 0 && currentChat.draft.trim().isEmpty() ? View.VISIBLE : View.GONE);
            TextView bottom = ui.button("回到最新", ui.primary, ui.primaryInk, () -> scroll.positionAfterLayout(Integer.MAX_VALUE)); bottom.setVisibility(View.GONE); FrameLayout.LayoutParams bottomLp = ui.fp(81, 37, Gravity.BOTTOM | Gravity.END); bottomLp.setMargins(0, 0, ui.dp(12), ui.dp(4)); bodyFrame.addView(bottom, bottomLp); bottom.setElevation(ui.dp(6));
            // "回到最新" shows only while more than 100dp of timeline lies below the viewport.
            scroll.scrollFeedback = () -> bottom.setVisibility(timeline.getHeight() - scroll.getHeight() - scroll.getScrollY() > ui.dp(100) ? View.VISIBLE : View.GONE);
            container.addView(bodyFrame, ui.weight(false));
            approvalRow = ui.row(); ui.pad(approvalRow, 12, 1, 8, 1); approvalRow.setVisibility(View.GONE); LinearLayout.LayoutParams approvalLp = ui.lp(-1, -2); approvalLp.setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(3));
            LinearLayout glassHost = ui.column(); glassHost.setClipChildren(false); glassHost.setElevation(ui.dp(6)); glassHost.addView(approvalRow, approvalLp);
            LinearLayout composer = ui.column(); ui.pad(composer, 9, 4, 8, 5); composer.setClipChildren(false); ui.surface(composer, ui.glass, 17, ui.line, 6);
            draftScroller = new HorizontalScrollView(MainActivity.this); draftScroller.setHorizontalScrollBarEnabled(false); draftFiles = ui.row(); ui.pad(draftFiles, 1, 4, 0, 2); draftScroller.addView(draftFiles, ui.fp(-2, -2, Gravity.START)); composer.addView(draftScroller, ui.lp(-1, -2));
            input = ui.input(currentChat.draft, currentChat.phone ? "描述手机任务…" : "发消息…", false); input.setBackgroundColor(Color.TRANSPARENT); input.setMinHeight(ui.dp(42)); input.setMaxLines(4); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
            // Focus raises elevation from 7dp to 9dp, animated only when both shadows and motion
            // are on. Without shadows it stays 0. Gaining focus also marks this chat as the active
            // window's focus.
            input.setOnFocusChangeListener((v,h) -> { composer.setBackground(ui.shape(ui.glass,17,h?ui.primary:ui.line)); if(workspace.shadows&&workspace.motion){ObjectAnimator e=ObjectAnimator.ofFloat(composer,"elevation",ui.dp(h?9:7));e.setAutoCancel(true);e.setInterpolator(NyaStyle.EASE);e.setDuration(230);e.start();}else composer.setElevation(workspace.shadows?ui.dp(h?9:7):0); if(h&&workspace.active!=null){workspace.active.focus=currentChat;refreshTitles();updateSplitForKeyboard();}});
            // Every edit stores the draft and schedules a save, so typing is kept without an
            // explicit send.
            input.addTextChangedListener(new Watcher(){ public void afterTextChanged(Editable s){ currentChat.draft=s.toString(); refreshWelcome(); saveSoon(); }});
            LinearLayout entryRow = ui.row(); entryRow.addView(input, new LinearLayout.LayoutParams(0, -2, 1)); sendSlot = new FrameLayout(MainActivity.this); entryRow.addView(sendSlot, ui.lp(60, 42)); composer.addView(entryRow, ui.lp(-1, -2));
            LinearLayout tools = ui.row(); TextView attach = ui.button("附件", ui.tinted, ui.ink, () -> showAttachmentOptions(currentChat, ui.lastAction)); attach.setContentDescription("添加附件"); ui.pad(attach,5,0,5,0); tools.addView(attach, ui.lp(42, 38)); ui.spaceHorizontal(tools, 4);
            searchButton = ui.button("搜索", ui.tinted, ui.ink, () -> toggleWeb(currentChat)); ui.pad(searchButton,4,0,4,0); tools.addView(searchButton, ui.lp(48, 38)); ui.spaceHorizontal(tools, 4);
            toolChip = ui.button("工具", ui.tinted, ui.ink, () -> showQuick(currentChat, ui.lastAction)); ui.pad(toolChip,4,0,4,0); toolChip.setSingleLine(); tools.addView(toolChip, ui.lp(48, 38)); ui.spaceHorizontal(tools, 4);
            connection = ui.button(connected()?"模型 · "+activeModelName():"连接模型", ui.accentWash, ui.link, () -> showModelSwitcher(ui.lastAction)); connection.setContentDescription("模型设置"); connection.setSingleLine(); connection.setEllipsize(TextUtils.TruncateAt.END); ui.pad(connection,4,0,0,0);
            // The label depends on the button's width, so it is recomputed whenever the laid-out
            // width changes.
            connection.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,org,ob)->{if(r-l!=org-ol)refreshConnection();}); tools.addView(connection, new LinearLayout.LayoutParams(0, ui.dp(38), 1)); composer.addView(tools, ui.lp(-1, -2));
            LinearLayout.LayoutParams entryBoxLp = ui.lp(-1, -2); entryBoxLp.setMargins(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(8)); glassHost.addView(composer, entryBoxLp); bodyFrame.addView(glassHost, ui.fp(-1, -2, Gravity.BOTTOM));
            // When the overlay's height changes, the timeline's bottom padding grows to the
            // overlay height plus 11dp so the last message can scroll clear of it. Whether the
            // view followed the bottom is read before the padding changes, so a pinned view stays
            // pinned. The greeting moves up by 29% of the height: 200px gives -58px.
            glassHost.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,org,ob)->{int height=b-t; if(height!=ob-ot&&height>0){boolean followBottom=scroll.followsBottom(); timeline.setPadding(timeline.getPaddingLeft(),timeline.getPaddingTop(),timeline.getPaddingRight(),ui.dp(11)+height); scroll.glassHeight=Math.min(height,composer.getHeight()+ui.dp(7)); bottomLp.bottomMargin=ui.dp(3)+height; bottom.setLayoutParams(bottomLp); emptyGreeting.setTranslationY(-height*0.29f); if(followBottom)scroll.positionAfterLayout(Integer.MAX_VALUE);}});
            if (densePrimary) { input.setTextSize(ui.sp(12)); attach.setTextSize(ui.sp(11)); searchButton.setTextSize(ui.sp(11)); toolChip.setTextSize(ui.sp(11)); connection.setTextSize(ui.sp(11)); }
            refreshMode(); refreshDraftFiles(); renderMessages(true);
        }
        /**
         * If the greeting must show again while its fade-out runs, the animation is cancelled with
         * its end action cleared first. Otherwise the pending end action would still set it to
         * GONE. Blur applies only on API 31+ with blur enabled, and is cleared whenever the
         * greeting is shown.
         */
        void refreshWelcome(){ boolean show=chat.messages.length()==0&&chat.draft.trim().isEmpty(); if(show&&greetingClosing){emptyGreeting.animate().withEndAction(null).cancel();greetingClosing=false;} if(show){emptyGreeting.setVisibility(View.VISIBLE);emptyGreeting.setAlpha(1f);if(Build.VERSION.SDK_INT>=31)emptyGreeting.setRenderEffect(null);}else if(emptyGreeting.getVisibility()==View.VISIBLE&&!greetingClosing){if(!workspace.motion){emptyGreeting.setVisibility(View.GONE);return;}greetingClosing=true;if(Build.VERSION.SDK_INT>=31&&workspace.blur)emptyGreeting.setRenderEffect(RenderEffect.createBlurEffect(ui.dp(5),ui.dp(5),Shader.TileMode.DECAL));emptyGreeting.animate().alpha(0).setDuration(205).setInterpolator(NyaStyle.RETURN).withEndAction(()->{greetingClosing=false;emptyGreeting.setVisibility(View.GONE);}).start();}}
        /**
         * A width of 0 means the view is not laid out yet, so the full label is kept. Below 78dp,
         * and only while connected, the label shortens to "模型". Text is set only when it differs,
         * so no layout pass is triggered without need.
         */
        void refreshConnection(){String value=connected()?"模型 · "+activeModelName():"连接模型";boolean compact=connection.getWidth()>0&&connection.getWidth()<ui.dp(78)&&connected();if(compact)value="模型";if(!value.contentEquals(connection.getText()))connection.setText(value); if(Build.VERSION.SDK_INT>=30)connection.setStateDescription(connected()?activeModelName():null);}
        /**
         * The removal callback captures the array index, so the whole row is rebuilt after each
         * removal to keep the captured indices matching current positions. Null entries are
         * skipped. The scroller hides when no chip was added.
         */
        void refreshDraftFiles(){draftFiles.removeAllViews();int visible=0;for(int i=0;i<chat.files.length();i++){JSONObject file=chat.files.optJSONObject(i);if(file==null)continue;int index=i;View chip=attachmentCard(file,()->{chat.files.remove(index);engine.attachments.discard(file.optString("id"));saveSoon();refreshDraftFiles();});draftFiles.addView(chip,ui.lp(-2,46));ui.spaceHorizontal(draftFiles,4);}draftScroller.setVisibility(draftFiles.getChildCount()==0?View.GONE:visible);}
        /**
         * The skill counts once if it resolves to an entry with an id. The server counts only
         * outside phone mode. A non-phone chat with both set shows "工具 2".
         */
        void refreshMode(){mode.setText("手机助手");((View)mode.getParent()).setVisibility(chat.phone?View.VISIBLE:View.GONE);refreshWeb();mode.setBackground(ui.states(chat.phone?ui.accentWash:ui.tinted,ui.pinkWash,16,0));input.setHint(chat.phone?"描述手机任务…":"发消息…"); int tools=(engine.extensions.get("skill",chat.skillId).has("id")?1:0)+(chat.phone||!engine.extensions.get("server",chat.mcpId).has("id")?0:1);toolChip.setText(tools>0?"工具 "+tools:"工具");toolChip.setSelected(tools>0);}
        void refreshWeb(){searchButton.setText("搜索");searchButton.setSelected(chat.web);searchButton.setContentDescription(chat.web?"关闭联网搜索":"开启联网搜索");searchButton.setBackground(ui.states(chat.web?ui.primary:ui.tinted,ui.tinted,13,0));searchButton.setTextColor(chat.web?ui.primaryInk:ui.ink);}
        /**
         * The same id returns early, so repeated calls do not rebuild the row. A null row maps to
         * "" and hides it. Both buttons answer with the owner and id captured here.
         */
        void renderApproval(String ownerId,JSONObject row){String id=row==null?"":row.optString("id");if(id.equals(approvalId))return;approvalId=id;approvalRow.removeAllViews();if(id.isEmpty()){approvalRow.setVisibility(View.GONE);return;}ui.surface(approvalRow,ui.greenWash,18,0,0);approvalRow.addView(ui.text("等待工具确认",13,ui.green),ui.weight(true));approvalRow.addView(ui.button("查看",0,ui.green,()->{LinearLayout sheet=panel("确认工具调用",PanelKind.DIALOG);sheet.addView(ui.text(row.optString("server")+" · "+row.optString("tool"),15,ui.ink));ui.space(sheet,10);TextView args=ui.text(row.optString("arguments"),12,ui.muted);args.setTextIsSelectable(true);sheet.addView(args);ui.space(sheet,12);LinearLayout actions=ui.row();actions.addView(ui.button("拒绝",ui.tinted,ui.ink,()->{engine.answer(ownerId,id,false);closePanel();}),ui.weight(true));ui.spaceHorizontal(actions,8);actions.addView(ui.button("允许一次",ui.primary,ui.primaryInk,()->{engine.answer(ownerId,id,true);closePanel();}),ui.weight(true));sheet.addView(actions);}),ui.lp(-2,44));approvalRow.setVisibility(View.VISIBLE);}
    }
}
