package studio.privelor.agent;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private NyaStyle ui;
    private AgentEngine engine;
    private Workspace workspace;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();

    /**
     * One open panel on the stack; the top layer is the current sheet.
     */
    private static class PanelLayer {
        Runnable refresh, onClosed;
        Runnable returnAction;
        boolean full, sidebar;
        float fromX, fromY;
        float pivotX, pivotY;
        boolean scale;
        TextView phoneStatus;
        FrameLayout screen;
        ScrollView scroll;
        LinearLayout shell;
    }

    private void showExtensions(boolean mcp) {
        String kind = mcp ? "server" : "skill";
        LinearLayout sheet = panel(mcp ? "MCP 服务器" : "技能", false, true);
        if (mcp) sheet.addView(ui.button("添加服务器", ui.primary, ui.primaryInk, () -> editServer(new JSONObject())), ui.lp(-1,47));
        else {
            LinearLayout actions=ui.row();
            actions.addView(ui.button("新建技能",ui.primary,ui.primaryInk,()->editSkill(new JSONObject())),ui.weight(true));
            ui.spaceHorizontal(actions,8);
            actions.addView(ui.button("导入 SKILL.md",ui.tinted,ui.ink,()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),403)),ui.weight(true));
            sheet.addView(actions);
        }
        ui.space(sheet, 16);
        LinearLayout list=ui.column();
        sheet.addView(list);
        Runnable fill=()->{
            list.removeAllViews();
            List<JSONObject> items=engine.extensions.items(kind);
            if(items.isEmpty()){formCard(list,"").addView(ui.text(mcp?"暂无 MCP 服务器":"暂无技能",13,ui.muted));return;}
            ArrayList<View>rows=new ArrayList<>();
            for(JSONObject item:items)rows.add(ui.actionRow(item.optString("name"),mcp?item.optString("url"):"",true,mcp?"plug":"skill","right",ui.ink,()->{if(mcp)editServer(item);else editSkill(item);}));
            settingsGroup(list,"已保存",rows.toArray(new View[0]));
        };
        fill.run();
        // panel() has just pushed the new layer, so peek() is this sheet; refreshPanels() reruns
        // fill after a save or delete.
        panels.peek().refresh=fill;
    }

    private void editServer(JSONObject old){
        // A new item gets a fresh id; old.has("id") then decides between edit and create.
        String id=old.optString("id",Workspace.id());
        LinearLayout sheet=panel(old.has("id")?"编辑 MCP 服务器":"添加 MCP 服务器",false,true);
        LinearLayout c=formCard(sheet,"连接");
        EditText name=field(c,"名称",old.optString("name"),"例如：项目资料",true),url=field(c,"Streamable HTTP 地址",old.optString("url"),"https://example.com/mcp",true);
        url.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);url.setTypeface(ui.font);
        // The token field always starts empty; the hint only shows whether a token is already
        // saved.
        EditText token=field(c,"Bearer Token","",engine.extensions.hasToken(id)?"已保存，留空保留":"选填",true);
        token.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);token.setTypeface(ui.font);
        token.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // A one-element array lets the switch lambda change a flag that test and save read later.
        final boolean[]clear={false};
        if(engine.extensions.hasToken(id))c.addView(ui.switchControl("清除已保存的 Token",false,v->clear[0]=v));
        TextView status=ui.text("",13,ui.muted);status.setTextIsSelectable(true);c.addView(status);
        LinearLayout actions=ui.row();
        Runnable test=()->{
            try{
                String u=McpClient.validate(url.getText().toString());
                // An empty token field reuses the saved token only when clearing is off and the
                // URL is unchanged, so a saved token is never sent to a newly typed address.
                String t=token.getText().toString().trim();if(t.isEmpty()&&!clear[0]&&u.equals(old.optString("url")))t=engine.extensions.token(id);
                // The button is copied into a local before the request starts, so the callback
                // re-enables this same view even if ui.lastAction changes meanwhile.
                status.setText("正在连接…");View lastAction=ui.lastAction;lastAction.setEnabled(false);
                // The callback can arrive after the panel is closed, so it runs on the UI thread
                // and touches the status and button only while the status view is still attached.
                engine.testMcp(u,t,message->runOnUiThread(()->{if(status.isAttachedToWindow()){status.setText(message);lastAction.setEnabled(true);}}));
            }catch(Exception e){status.setText(e.getMessage());}
        };
        actions.addView(ui.button("测试并读取工具",ui.accentWash,ui.link,test),ui.weight(true));ui.spaceHorizontal(actions,8);
        actions.addView(ui.button("保存",ui.primary,ui.primaryInk,()->{
            try{engine.extensions.saveServer(id,name.getText().toString(),url.getText().toString(),token.getText().toString(),clear[0]);refreshToolLabels();refreshPanels();closePanel();}
            catch(Exception e){status.setText(e.getMessage());}
        }),ui.weight(true));sheet.addView(actions);
        if(old.has("id"))removeExtension(sheet,"server",id,old.optString("name"));
    }

    private void editSkill(JSONObject old){
        String id=old.optString("id",Workspace.id());
        LinearLayout sheet=panel(old.has("id")?"编辑技能":"新建技能",false,true);
        LinearLayout c=formCard(sheet,"");
        EditText name=field(c,"名称",old.optString("name"),"例如：整理笔记",true);
        EditText body=field(c,"技能指令",old.optString("instructions"),"输入任务步骤和输出要求",false);
        body.setMinLines(7);body.setGravity(Gravity.TOP|Gravity.START);body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24000)});
        c.addView(ui.text("启用后，技能指令会发送给当前模型。",12,ui.muted));
        TextView status=ui.text("",12,ui.danger);sheet.addView(status);
        sheet.addView(ui.button("保存技能",ui.primary,ui.primaryInk,()->{
            try{engine.extensions.saveSkill(id,name.getText().toString(),body.getText().toString());refreshToolLabels();refreshPanels();closePanel();}
            catch(Exception e){status.setText(e.getMessage());}
        }),ui.lp(-1,48));
        if(old.has("id"))removeExtension(sheet,"skill",id,old.optString("name"));
    }

    private void removeExtension(LinearLayout sheet,String kind,String id,String label){
        ui.space(sheet,12);sheet.addView(ui.button("删除",0,ui.danger,()->confirm("删除 "+label+"？","已有对话会取消选择此项。","删除",()->{
            engine.extensions.remove(kind,id);
            // Chats that pointed at the removed item are reset to "", the value that means no
            // selection, so no chat keeps a dangling id.
            for(Workspace.Chat chat:workspace.chats.values()){
                if(kind.equals("server")&&id.equals(chat.mcpId))chat.mcpId="";
                if(kind.equals("skill")&&id.equals(chat.skillId))chat.skillId="";
            }
            save();
            // Two layers are popped so the editor sheet closes along with the top layer.
            refreshToolLabels();refreshPanels();closePanel();closePanel();
        })),ui.lp(-1,46));
    }

    private void refreshPanels(){for(PanelLayer p:panels)if(p.refresh!=null)p.refresh.run();}
    private void refreshToolLabels(){for(ChatPane pane:panes.values())pane.refreshMode();}

    private void chooseExtension(Workspace.Chat chat,boolean mcp){
        String kind=mcp?"server":"skill";
        LinearLayout sheet=panel(mcp?"选择 MCP 服务器":"选择技能",false,true);
        // A phone-mode chat returns before any refresh is registered, leaving this layer with a
        // null refresh that refreshPanels() skips.
        if(mcp&&chat.phone){formCard(sheet,"").addView(ui.text("请切换回聊天模式后使用 MCP。",13,ui.muted));return;}
        LinearLayout list=ui.column();sheet.addView(list);
        Runnable fill=()->{
            list.removeAllViews();String active=mcp?chat.mcpId:chat.skillId;ArrayList<View>rows=new ArrayList<>();
            rows.add(ui.actionRow("停用","",true,"min",active.isEmpty()?"check":null,ui.ink,()->selectExtension(chat,mcp,"")));
            for(JSONObject item:engine.extensions.items(kind)){String id=item.optString("id");rows.add(ui.actionRow(item.optString("name"),"",true,mcp?"plug":"skill",id.equals(active)?"check":null,ui.ink,()->selectExtension(chat,mcp,id)));}
            settingsGroup(list,"",rows.toArray(new View[0]));
        };
        fill.run();panels.peek().refresh=fill;
        settingsGroup(sheet,"",preference(mcp?"管理 MCP 服务器":"管理技能","",mcp?"settings":kind,()->showExtensions(mcp)));
    }

    private void selectExtension(Workspace.Chat chat,boolean mcp,String id){if(mcp)chat.mcpId=id;else chat.skillId=id;save();refreshToolLabels();closePanel(false);}

    private void importSkill(Intent data){
        new Thread(()->{
            try(InputStream in=getContentResolver().openInputStream(data.getData());ByteArrayOutputStream buffer=new ByteArrayOutputStream()){
                if(in==null)throw new IllegalArgumentException("文件无法读取");
                byte[]chunk=new byte[4096];int read;
                while((read=in.read(chunk))!=-1){
                    // The limit is checked before each write, so the buffer never holds more than
                    // 131072 bytes (128 KB); a 131073-byte file fails on its last chunk.
                    if(buffer.size()+read>131072)throw new IllegalArgumentException("技能文件超过 128 KB");
                    buffer.write(chunk,0,read);
                }
                // A leading byte order mark is removed so the front matter pattern, anchored at
                // the start of the text, can still match.
                String text=new String(buffer.toByteArray(),StandardCharsets.UTF_8).replaceFirst("^\uFEFF","");
                String name="导入的技能";
                // Optional YAML front matter supplies the skill name; the rest is the instructions.
                Matcher frontMatter=Pattern.compile("(?s)\\A---[\\t ]*\\R(.*?)\\R---[\\t ]*(?:\\R|$)").matcher(text);
                // Only a "name:" line inside the front matter is read, and one surrounding quote
                // is stripped from each end. Without front matter the whole file becomes the
                // instructions under the default name.
                if(frontMatter.find()){Matcher n=Pattern.compile("(?m)^name:[\\t ]*(.+)$").matcher(frontMatter.group(1));if(n.find())name=n.group(1).trim().replaceAll("^['\\\"]|['\\\"]$","");text=text.substring(frontMatter.end()).trim();}
                // 24000 is the same limit as the instructions field's LengthFilter, so an imported
                // draft fits the editor unchanged.
                if(text.isEmpty()||text.length()>24000)throw new IllegalArgumentException("技能正文须为 1 至 24000 个字符。");
                JSONObject draft=new JSONObject().put("name",name).put("instructions",text);
                // The read runs off the UI thread and may finish after the activity is gone, so
                // the editor opens only while the activity is alive.
                runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())editSkill(draft);});
            }catch(Exception e){runOnUiThread(()->toast(e.getMessage()));}
        },"nya-skill-import").start();
    }

    private void showPhone(Workspace.Chat chat){
        boolean ready=PhoneAccessibilityService.connected()!=null;LinearLayout sheet=panel("手机助手",false,chat==null);
        LinearLayout c=formCard(sheet,"");TextView state=ui.text(ready?"无障碍服务已开启":"请在系统设置中开启 NyaLLM 手机助手。",15,ui.ink);c.addView(state);
        panels.peek().phoneStatus=state;ui.space(c,10);c.addView(ui.text("使用手机模式时，屏幕内容会交给你配置的模型。任务浮层提供操作确认和停止按钮。",13,ui.muted));
        sheet.addView(ui.button("打开无障碍设置",ui.accentWash,ui.link,()->startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))),ui.lp(-1,-2));
        // The mode cannot change while a task runs, and turning phone mode on needs the
        // accessibility service, while turning it off does not.
        if(chat!=null){ui.space(sheet,10);sheet.addView(ui.button(chat.phone?"切回普通聊天":"在此对话启用手机模式",ui.primary,ui.primaryInk,()->{if(chat.running()){toast("请先停止当前任务");return;}if(!chat.phone&&PhoneAccessibilityService.connected()==null){toast("请先开启无障碍服务");return;}chat.phone=!chat.phone;save();closePanel(false);ChatPane pane=panes.get(chat.id);if(pane!=null)pane.refreshMode();}),ui.lp(-1,-2));}
    }

    private void exportBackup(){startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"NyaLLM-backup.zip"),401);}
    /**
     * Request codes 401, 402 and 403 tell the three document pickers apart when their results
     * return.
     */
    private void importBackup(){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/zip","application/json","application/x-zip-compressed"}).addCategory(Intent.CATEGORY_OPENABLE),402);}
}
