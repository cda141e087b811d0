/*
 * Tests NativeMessage in two ways: needsFormatting tells Markdown from plain text, and add renders
 * Markdown into native views under a NyaStyle column. The render test flattens the view tree with
 * collect and picks single TextViews by their exact text with find, then checks spans, typefaces
 * and the copy button's callback.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeMessageTest {
    @Test
    public void needsFormattingOnlyForMarkdown() {
        // Lone underscores, a spaced asterisk, line breaks and the empty string must not count as
        // Markdown.
        for (String plain : new String[]{"你好，世界。", "第一行\n第二行", "a_b_c 和 2 * 3 = 6", ""})
            assertFalse(plain, NativeMessage.needsFormatting(plain));
        for (String markdown : new String[]{"# 标题", "- 一\n- 二", "1. 一", "> 引用", "```\nx\n```",
                "很**重要**", "*斜体*", "用 `ls`", "[链接](https://example.com)"})
            assertTrue(markdown, NativeMessage.needsFormatting(markdown));
    }

    @Test
    public void rendersBlocksAndCopiesCode() {
        // A light, non-high-contrast style built on the Robolectric application context is enough
        // to render.
        NyaStyle ui = new NyaStyle(RuntimeEnvironment.getApplication(), false, false, "plain", "system", 0);
        LinearLayout parent = ui.column();
        List<String> copied = new ArrayList<>();
        // copied::add receives the text of any code block whose copy button is pressed.
        NativeMessage.add(ui, parent, "## 标题\n\n**粗** 与 [链接](https://example.com)\n\n- 项\n\n"
                + "```java\nint a = 1;\n```", 13, copied::add);
        List<TextView> texts = new ArrayList<>();
        collect(parent, texts);
        // Bold and link markers are stripped, so in "粗 与 链接" index 0 carries the bold span and
        // index 4 starts the link span.
        TextView paragraph = find(texts, "粗 与 链接");
        Spanned spans = (Spanned) paragraph.getText();
        assertEquals(Typeface.BOLD, spans.getSpans(0, 1, StyleSpan.class)[0].getStyle());
        assertEquals("https://example.com", spans.getSpans(4, 5, URLSpan.class)[0].getURL());
        find(texts, "标题");
        find(texts, "•");
        // The code block drops its fences and language tag and is set in monospace.
        assertEquals(Typeface.MONOSPACE, find(texts, "int a = 1;").getTypeface());
        find(texts, "复制").performClick();
        // The copy button hands over only the code, without fences or the java tag.
        assertEquals(List.of("int a = 1;"), copied);
    }

    /**
     * Depth-first walk that adds every TextView, including buttons, in view order.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView text) out.add(text);
        if (view instanceof android.view.ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), out);
    }

    /**
     * Needs an exact match on the whole text and throws when there is none, so a bare call also
     * asserts the view exists.
     */
    private static TextView find(List<TextView> views, String text) {
        for (TextView view : views) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no view with " + text);
    }
}
