package studio.privelor.agent;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private NyaStyle ui;
    private AgentEngine engine;
    private Workspace workspace;

    private final Map<String, ChatPane> panes=new HashMap<>();
    private final Map<String, Integer> scrollPositions=new HashMap<>();
    private JSONObject config=new JSONObject();
    private final Set<String> readingFiles=new HashSet<>();
    private String pickerChat;

    private void showArrange(Workspace.Chat chat) {
        Workspace.Tile tile=workspace.containing(chat);
        if(tile==null) return;
        LinearLayout sheet=panel("移动与排序", true);
        sheet.addView(ui.text("长按对话，拖到目标位置。", 13, ui.muted));
        ui.space(sheet, 12);
        View history=preference("移入历史", "", "history", () -> changePlacement(() -> workspace.archive(chat)));
        // Dropping a whole tile here archives every chat in it. The loop walks a copy, so it does
        // not depend on whether archive changes source.panes.
        history.setOnDragListener((v, event) -> { if(event.getAction()==DragEvent.ACTION_DROP&&event.getLocalState() instanceof Workspace.Tile source) changePlacement(() -> { for(Workspace.Chat moved:new ArrayList<>(source.panes)) workspace.archive(moved);}); return true;});
        settingsGroup(sheet, "", history);
        ArrayList<View> rows=new ArrayList<>();
        for(Workspace.Tile target:new ArrayList<>(workspace.tiles)) {
            // The target index is looked up when the row is tapped, so it reflects the order at
            // that moment.
            View row=preference(target.focus.title, target==tile?"当前窗口":"", "chat", () -> changePlacement(() -> workspace.move(tile, workspace.tiles.indexOf(target))));
            // The dragged row's tile travels as the drag's local state, which the drop handlers
            // read back as the source.
            row.setOnLongClickListener(source -> source.startDragAndDrop(ClipData.newPlainText("NyaLLM", ""), new View.DragShadowBuilder(source), target, 0));
            // Returning true for every action, including the drag start, keeps this row receiving
            // the later drag events.
            row.setOnDragListener((v, event) -> {
                if(event.getAction()==DragEvent.ACTION_DRAG_ENTERED) v.setAlpha(.65F);
                if(event.getAction()==DragEvent.ACTION_DRAG_EXITED||event.getAction()==DragEvent.ACTION_DRAG_ENDED) v.setAlpha(1F);
                if(event.getAction()==DragEvent.ACTION_DROP&&event.getLocalState() instanceof Workspace.Tile source) changePlacement(() -> workspace.move(source, workspace.tiles.indexOf(target)));
                return true;
            });
            rows.add(row);
        }
        if(!rows.isEmpty()) settingsGroup(sheet, "窗口顺序", rows.toArray(new View[0]));
    }

    private void showChatActions(Workspace.Chat chat, View anchor) {
        openActionMenu(anchor, 196, true, "管理对话",
            menuRow("重命名对话", "edit", ui.ink, () -> openFromMenu(() -> showRenameChat(chat), () -> showChatActions(chat, anchor))),
            menuRow("删除对话", "close", ui.danger, () -> openFromMenu(() -> confirm("删除这段对话？", chat.title, "删除", () -> {
                // The chat is stopped and its scroll position dropped before it leaves the
                // workspace.
                stop(chat);
                scrollPositions.remove(chat.id);
                changePlacement(() -> workspace.delete(chat));
                refreshPanels();
            }), () -> showChatActions(chat, anchor)))
        );
    }

    private void showRenameChat(Workspace.Chat chat) {
        LinearLayout sheet=panel("重命名对话", false, true);
        EditText title=field(formCard(sheet, ""), "名称", chat.title, "对话名称", true);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        sheet.addView(ui.button("保存名称", ui.primary, ui.primaryInk, () -> {
            String next=title.getText().toString().trim();
            if(next.isEmpty()){ title.setError("请输入对话名称"); return; }
            // customTitle marks the name as set by the user.
            changePlacement(() -> { chat.title=next; chat.customTitle=true; });
            refreshPanels();
        }), ui.lp(-1, -2));
    }

    private void toggleWeb(Workspace.Chat chat) {
        // Turning search on with no search key opens the settings instead and leaves web off.
        // Turning it off never needs a key.
        if(!chat.web&&!engine.config.hasSearchKey()){ showSearchSettings(); return; }
        chat.web=!chat.web;
        ChatPane pane=panes.get(chat.id);
        if(pane!=null) pane.refreshWeb();
        saveSoon();
    }

    private void showSearchSettings() {
        LinearLayout sheet=panel("联网搜索", false, true);
        LinearLayout serviceCard=formCard(sheet, "服务商");
        final String[] provider={engine.config.searchProvider()};
        final String[] depth={engine.config.searchDepth()};
        // The key field always starts empty. Leaving it empty keeps a stored key, as the hint
        // says.
        EditText key=field(serviceCard, "搜索 API Key", "", "", true);
        key.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        key.setTypeface(ui.font);
        final LinearLayout providerRow=ui.column();
        final LinearLayout optionRow=ui.column();
        serviceCard.addView(providerRow, 0);
        LinearLayout searchCard=formCard(sheet, "搜索参数");
        EditText count=numericField(searchCard, "结果数量（1 至 10）", engine.config.searchCount(), "5");
        searchCard.addView(optionRow);
        // The one-element array lets the lambda call itself again after the provider switches.
        final Runnable[] sync=new Runnable[1];
        sync[0]=() -> {
            boolean tavily="tavily".equals(provider[0]);
            providerRow.removeAllViews();
            optionRow.removeAllViews();
            // Switching provider clears the key field, so text typed for one service is never
            // saved under the other.
            providerRow.addView(preference("搜索服务商", tavily?"Tavily":"DeepSeek", "globe", () -> openActionMenu(ui.lastAction, 224, true, "搜索服务商",
                menuRow("DeepSeek", "provider-deepseek", ui.ink, () -> { if(tavily) key.setText(""); provider[0]="deepseek"; sync[0].run();}),
                menuRow("Tavily", "globe", ui.ink, () -> { if(!tavily) key.setText(""); provider[0]="tavily"; sync[0].run();})
            )));
            key.setHint(engine.config.hasSearchKey(provider[0])?"已配置，留空保留":tavily?"填写 Tavily Key":"填写 DeepSeek Key");
            if(!tavily) optionRow.addView(ui.text("DeepSeek 可共用已保存的模型 Key。", 11, ui.muted));
            else optionRow.addView(ui.switchControl("深入搜索", "advanced".equals(depth[0]), value -> depth[0]=value?"advanced":"basic"));
        };
        sync[0].run();
        // With clear set, an empty key and the clear flag are sent, and the panel stays open to
        // show the new hint.
        Consumer<Boolean> save=clear -> {
            try {
                int value=number(count, 10);
                // A count of 0 is stored as the default of 5.
                engine.config.saveSearch(provider[0], value==0?5:value, depth[0], clear?"":key.getText().toString(), clear);
                if(clear){ key.setText(""); sync[0].run(); toast("独立 Key 已清除"); }
                else { refreshPanels(); closePanel(); toast("搜索设置已保存");}
            } catch(Exception e){ toast(e.getMessage()); }
        };
        sheet.addView(ui.button("保存搜索设置", ui.primary, ui.primaryInk, () -> save.accept(false)), ui.lp(-1, 44));
        ui.space(sheet, 8);
        sheet.addView(ui.button("清除独立搜索 Key", ui.tinted, ui.ink, () -> save.accept(true)), ui.lp(-1, 42));
    }

    private void showTypeSettings() {
        LinearLayout sheet=panel("字体和大小", false, true);
        String[] ids={"source", "system", "serif", "mono"};
        String[] names={"思源黑体 Medium", "系统字体", "衬线", "等宽"};
        ArrayList<View> fonts=new ArrayList<>();
        for(int i=0;i<ids.length;i++){
            final String id=ids[i];
            fonts.add(ui.actionRow(names[i], "", false, "skill", id.equals(workspace.font)?"check":null, ui.ink, () -> {
                if(!workspace.font.equals(id)){ workspace.font=id; applyAppearance(this::showTypeSettings); }
            }));
        }
        settingsGroup(sheet, "字体", fonts.toArray(new View[0]));
        LinearLayout sizeCard=formCard(sheet, "文字大小");
        TextView preview=ui.text("发消息，或继续一段对话。", 13, ui.ink);
        // The slider runs 0 to 6 and stores fontSize as progress minus 2, so fontSize stays within
        // -2 to 4 and the preview size within 11 to 17 (13 + fontSize).
        SeekBar size=slider("文字大小", 6, workspace.fontSize+2);
        sizeCard.addView(size, ui.lp(-1, 47));
        sizeCard.addView(preview);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags change the size; the full appearance is applied once, when the drag
            // stops, and the panel is then reopened.
            public void onProgressChanged(SeekBar bar, int value, boolean user) { if(user){ workspace.fontSize=value-2; preview.setTextSize(13+workspace.fontSize); saveSoon(); }}
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onStopTrackingTouch(SeekBar bar) { applyAppearance(() -> showTypeSettings()); }
        });
    }

    private SeekBar slider(String description, int maximum, int value) {
        SeekBar slider=new SeekBar(ui.context);
        slider.setMax(maximum);
        slider.setProgress(value);
        slider.setContentDescription(description);
        slider.setThumbTintList(ColorStateList.valueOf(ui.link));
        slider.setProgressTintList(ColorStateList.valueOf(ui.primary));
        return slider;
    }

    private void addReplyFooter(LinearLayout bubble, JSONObject event) {
        JSONArray sources=event.optJSONArray("sources");
        if(sources!=null&&sources.length()>0) bubble.addView(ui.button("查看 "+sources.length()+" 条搜索来源", ui.tinted, ui.link, () -> {
            LinearLayout sheet=panel("搜索来源", false, true);
            ArrayList<View> rows=new ArrayList<>();
            for(int i=0;i<sources.length();i++){
                JSONObject source=sources.optJSONObject(i);
                // Sources without a public link are skipped, so the sheet can list fewer rows than
                // the button's count.
                if(source==null||!WebSearch.publicLink(source.optString("url"))) continue;
                String url=source.optString("url");
                rows.add(ui.actionRow(source.optString("title", url), Uri.parse(url).getHost(), true, "search", "right", ui.ink, () -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch(ActivityNotFoundException e){ toast("找不到可打开链接的应用"); }
                }));
            }
            if(!rows.isEmpty()) settingsGroup(sheet, "", rows.toArray(new View[0]));
        }), ui.lp(-1, 43));
        JSONObject metrics=event.optJSONObject("metrics");
        if(metrics==null) return;
        // A missing token count reads as -1, and the speed then falls back to characters. For
        // example, 120 output tokens over 4.0 seconds gives "30.0 token/秒".
        int tokens=metrics.optInt("output", -1), inputTokens=metrics.optInt("input", -1), chars=metrics.optInt("chars"); double seconds=metrics.optDouble("seconds", 0);
        // This skips the footer when there is no text or no duration, which also avoids dividing
        // by zero.
        if(chars<=0||seconds<=0) return;
        // Locale.ROOT keeps the decimal point a dot whatever the device locale is.
        String speed=String.format(Locale.ROOT, "%.1f %s/秒", (tokens>=0?tokens:chars)/seconds, tokens>=0?"token":"字");
        String total=tokens>=0?"输出 "+tokens+" token":chars+" 字 · 服务未提供 token";
        if(inputTokens>=0) total="输入 "+inputTokens+" · "+total;
        View line=new View(this);
        line.setBackgroundColor(ui.line);
        bubble.addView(line, ui.lp(-1, 1));
        ui.space(bubble, 7);
        TextView footer=ui.text(total+" · "+speed, 10, ui.muted);
        ui.pad(footer, 7, 5, 7, 5);
        ui.surface(footer, ui.tinted, 7, 0, 0);
        bubble.addView(footer, ui.lp(-1, -2));
    }

    private void showEffort(Workspace.Chat chat) {
        LinearLayout sheet=panel("思考强度", false);
        ChatRequestOptions[] values=ChatRequestOptions.values();
        // There is one note per ChatRequestOptions value, in ordinal order, since the slider index
        // picks both.
        String[] notes={"由模型选择", "适合短问答", "用于一般分析", "适合复杂任务"};
        int current=ChatRequestOptions.from(chat.effort).ordinal();
        SeekBar slider=slider("思考强度滑块", values.length-1, current);
        TextView label=ui.text(values[current].label+" · "+notes[current], 14, ui.ink);
        sheet.addView(label);
        sheet.addView(slider, ui.lp(-1, 50));
        LinearLayout row=ui.row();
        for(int i=0;i<values.length;i++) {
            final int index=i;
            row.addView(ui.button(values[i].label, 0, ui.link, () -> {
                // setProgress only fires onProgressChanged when the index actually changes, so
                // effort is also set here directly.
                slider.setProgress(index);
                chat.effort=values[index].id;
                saveSoon();
            }), ui.weight(true));
        }
        sheet.addView(row);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This runs for programmatic changes too, because the user flag is ignored.
            public void onProgressChanged(SeekBar bar, int index, boolean user){
                chat.effort=values[index].id;
                label.setText(values[index].label+" · "+notes[index]);
                saveSoon();
            }
            public void onStartTrackingTouch(SeekBar bar){}
            public void onStopTrackingTouch(SeekBar bar){ saveSoon(); }
        });
        ui.space(sheet, 10);
        sheet.addView(ui.button("完成", ui.primary, ui.primaryInk, () -> closePanel(false)), ui.lp(-1, 44));
    }

    private void showAttachmentOptions(Workspace.Chat chat, View anchor) {
        openActionMenu(anchor, 218, false, "添加附件",
            menuRow("图片", "image", ui.ink, () -> pickAttachments(chat, true)),
            menuRow("文件", "paperclip", ui.ink, () -> pickAttachments(chat, false)),
            menuDivider(),
            menuRow("粘贴到输入框", "copy", ui.ink, () -> {
                ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData data=clipboard.getPrimaryClip();
                ChatPane pane=panes.get(chat.id);
                if(pane==null) return;
                // Only the first clip item is pasted, coerced to text.
                if(data!=null&&data.getItemCount()>0) pane.input.append(data.getItemAt(0).coerceToText(MainActivity.this));
                else toast("剪贴板没有可粘贴的内容");
            })
        );
    }

    private void pickAttachments(Workspace.Chat chat, boolean images) {
        // Only one attachment read runs per chat at a time, and a message holds at most 6 files.
        if(readingFiles.contains(chat.id)){ toast("正在读取附件"); return; }
        if(chat.files.length()>=6){ toast("一条消息最多添加 6 个附件"); return; }
        // This remembers which chat should receive the picker result. It is cleared again if no
        // picker can be opened.
        pickerChat=chat.id;
        Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType(images?"image/*":"*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        hideKeyboard();
        // request code 404 for images, 405 for other files
        try { startActivityForResult(picker, images?404:405); }
        catch(ActivityNotFoundException e){ pickerChat=null; toast("系统文件选择器不可用"); }
    }
}
