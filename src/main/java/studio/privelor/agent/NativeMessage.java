/*
 * Turns Markdown into native Android views styled by NyaStyle. add parses the text once, and
 * blocks() places each block node returned by block() into a vertical layout with spacing between
 * them. Lists and quotes call blocks() again for their children, so nesting follows the tree.
 * Headings and paragraphs flatten their inline nodes through inline() into one spannable text
 * whose spans mark bold, italic, code and links. Fenced and indented code become cards with a
 * language label and a copy button that hands the code to the caller's consumer. needsFormatting
 * walks the same tree to decide whether this rendering is needed at all.
 */
package studio.privelor.agent;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Document;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * Native rendering of a finished reply: commonmark parses the Markdown and each node becomes a
 * view in the app's style.
 */
final class NativeMessage {
    /**
     * Built once and reused for every parse.
     */
    private static final Parser PARSER = Parser.builder().build();

    private NativeMessage() {}

    /**
     * True when the text holds anything beyond plain paragraphs, which the plain streamed view
     * would show wrongly. Raw HTML is shown as typed either way.
     */
    static boolean needsFormatting(String text) {
        // For example, "hello\nworld" parses to only Paragraph, Text and SoftLineBreak nodes and
        // returns false, while "**hi**" holds StrongEmphasis and returns true.
        return formatted(PARSER.parse(text));
    }

    private static boolean formatted(Node node) {
        // Any node outside this set counts as formatting, including HardLineBreak, inline code,
        // links, lists and headings.
        if (!(node instanceof Document || node instanceof Paragraph || node instanceof Text
                || node instanceof SoftLineBreak || node instanceof HtmlInline
                || node instanceof HtmlBlock)) return true;
        // Depth-first, returning at the first formatted node found.
        for (Node child = node.getFirstChild(); child != null; child = child.getNext())
            if (formatted(child)) return true;
        return false;
    }

    static void add(NyaStyle ui, LinearLayout parent, String text, int size, Consumer<String> copy) {
        // Top-level blocks are spaced 10 apart. List items use 4 and quotes 6.
        blocks(ui, parent, PARSER.parse(text), size, copy, 10);
    }

    private static void blocks(NyaStyle ui, LinearLayout parent, Node node, int size,
                               Consumer<String> copy, int gap) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            View view = block(ui, child, size, copy);
            // Nodes that render nothing also get no spacer.
            if (view == null) continue;
            // A spacer goes in only when the parent already holds a child, so nothing comes before
            // the first view.
            if (parent.getChildCount() > 0) ui.space(parent, gap);
            parent.addView(view, ui.lp(NyaStyle.MATCH, NyaStyle.WRAP));
        }
    }

    private static View block(NyaStyle ui, Node node, int size, Consumer<String> copy) {
        if (node instanceof Heading heading) {
            // Levels 1 to 3 step down from size + 5; deeper levels are bold body text.
            TextView view = paragraph(ui, node, size + Math.max(0, 7 - 2 * heading.getLevel()), ui.ink);
            view.setTypeface(Typeface.create(ui.font, Typeface.BOLD));
            return view;
        }
        if (node instanceof Paragraph) return paragraph(ui, node, size, ui.ink);
        // An HTML block is shown as its trimmed source text.
        if (node instanceof HtmlBlock html) return plain(ui, html.getLiteral().trim(), size);
        if (node instanceof FencedCodeBlock fenced)
            return code(ui, fenced.getInfo(), fenced.getLiteral(), size, copy);
        if (node instanceof IndentedCodeBlock indented)
            return code(ui, "", indented.getLiteral(), size, copy);
        if (node instanceof ListBlock list) {
            LinearLayout column = ui.column();
            // Ordered lists count up from their first marker, so "3." gives 3, 4, 5. A null start
            // number counts from 1.
            Integer start = list instanceof OrderedList ordered ? ordered.getMarkerStartNumber() : null;
            int number = start == null ? 1 : start;
            for (Node item = list.getFirstChild(); item != null; item = item.getNext()) {
                LinearLayout row = ui.row();
                row.setGravity(Gravity.TOP);
                TextView marker = ui.text(list instanceof OrderedList ? number++ + "." : "•", size, ui.muted);
                // The minimum width lines up item content for markers of different widths.
                marker.setMinWidth(ui.dp(20));
                row.addView(marker);
                LinearLayout content = ui.column();
                // Each item's children render through blocks(), so nested lists and code inside
                // items work.
                blocks(ui, content, item, size, copy, 4);
                row.addView(content, ui.weight(true));
                if (column.getChildCount() > 0) ui.space(column, 4);
                column.addView(row, ui.lp(NyaStyle.MATCH, NyaStyle.WRAP));
            }
            return column;
        }
        if (node instanceof BlockQuote) {
            LinearLayout row = ui.row();
            // FILL_VERTICAL lets the bar stretch to the full height of the quote's content.
            row.setGravity(Gravity.FILL_VERTICAL);
            View bar = new View(ui.context);
            bar.setBackground(ui.shape(ui.primary, 2, 0));
            row.addView(bar, ui.lp(3, NyaStyle.MATCH));
            LinearLayout content = ui.column();
            ui.pad(content, 10, 0, 0, 0);
            blocks(ui, content, node, size, copy, 6);
            row.addView(content, ui.weight(true));
            return row;
        }
        if (node instanceof ThematicBreak) {
            View line = new View(ui.context);
            line.setBackgroundColor(ui.line);
            // At least one pixel tall, even if dp(1) rounds to 0.
            line.setMinimumHeight(Math.max(1, ui.dp(1)));
            return line;
        }
        // Link reference definitions and other invisible nodes add nothing.
        return null;
    }

    private static TextView plain(NyaStyle ui, CharSequence value, int size) {
        TextView view = ui.text(value, size, ui.ink);
        view.setTextIsSelectable(true);
        return view;
    }

    private static TextView paragraph(NyaStyle ui, Node node, int size, int color) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The heading or paragraph's inline children are flattened into this one builder before
        // the view is made.
        inline(ui, text, node);
        TextView view = plain(ui, text, size);
        view.setTextColor(color);
        view.setLinkTextColor(ui.link);
        // Links only open with a link movement method, which also keeps text selectable.
        if (text.getSpans(0, text.length(), URLSpan.class).length > 0)
            view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    private static void inline(NyaStyle ui, SpannableStringBuilder out, Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
            // start marks where this node's text begins, so each span covers exactly that node's
            // output.
            int start = out.length();
            if (node instanceof Text text) out.append(text.getLiteral());
            else if (node instanceof HtmlInline html) out.append(html.getLiteral());
            else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) out.append('\n');
            else if (node instanceof Code code) {
                out.append(code.getLiteral());
                span(out, new TypefaceSpan("monospace"), start);
                span(out, new BackgroundColorSpan(ui.tinted), start);
            } else {
                // Container nodes render their children first, then span everything those children
                // added.
                inline(ui, out, node);
                if (node instanceof StrongEmphasis) span(out, new StyleSpan(Typeface.BOLD), start);
                else if (node instanceof Emphasis) span(out, new StyleSpan(Typeface.ITALIC), start);
                else if (node instanceof Link link) span(out, new URLSpan(link.getDestination()), start);
                else if (node instanceof Image image) {
                    // Images are not loaded; the alt text links to the image instead.
                    if (out.length() == start) out.append(image.getDestination());
                    span(out, new URLSpan(image.getDestination()), start);
                }
            }
        }
    }

    private static void span(SpannableStringBuilder out, Object span, int start) {
        // An empty range gets no span. For example, emphasis that produced no text is skipped.
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from extending the span.
        if (out.length() > start) out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static View code(NyaStyle ui, String info, String literal, int size, Consumer<String> copy) {
        // The parser's literal ends with a newline, and only that one trailing newline is removed.
        String code = literal.endsWith("\n") ? literal.substring(0, literal.length() - 1) : literal;
        LinearLayout card = ui.column();
        ui.surface(card, ui.grouped, 12, ui.line, 0);
        LinearLayout header = ui.row();
        ui.pad(header, 12, 2, 4, 0);
        // Only the first word of the info string is shown, so "kotlin title=x" gives "kotlin". An
        // empty or null info falls back to a fixed label.
        String language = info == null ? "" : info.trim().split("\\s+")[0];
        TextView label = ui.text(language.isEmpty() ? "代码" : language, 11, ui.muted);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(label, ui.weight(true));
        // The copy action passes the trimmed code, the same text the card shows.
        header.addView(ui.button("复制", 0, ui.link, () -> copy.accept(code)));
        card.addView(header, ui.lp(NyaStyle.MATCH, NyaStyle.WRAP));
        // Long lines scroll sideways instead of wrapping.
        HorizontalScrollView scroller = new HorizontalScrollView(ui.context);
        scroller.setHorizontalScrollBarEnabled(false);
        // Code is drawn one size smaller than body text.
        TextView body = plain(ui, code, size - 1);
        body.setTypeface(Typeface.MONOSPACE);
        ui.pad(body, 12, 2, 12, 12);
        scroller.addView(body);
        card.addView(scroller, ui.lp(NyaStyle.MATCH, NyaStyle.WRAP));
        return card;
    }
}
