/*
 * Renders commonmark fenced code blocks to HTML. Blocks tagged mermaid go into a pre element with
 * class mermaid, and all others go into a pre/code pair with a language class. Mermaid source
 * passes through normalize first. Text that already opens with a known diagram keyword is kept as
 * is. Otherwise a graph TD header is prepended, and a leading plain-text line becomes a figure
 * caption when more content follows it. The context and its writer are captured at construction,
 * so an instance writes only into that context's output.
 */
package de.galvevel.workbench.gui.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.Node;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlWriter;

class MermaidFencedCodeBlockRenderer implements NodeRenderer {

    /**
     * Lower-case first words that mark a block as already declaring its diagram type; the
     * candidate word is lower-cased before lookup, so 'sequenceDiagram' matches.
     */
    private static final Set<String> DIAGRAM_TYPES = Set.of(
            "graph",
            "flowchart",
            "sequencediagram",
            "classdiagram",
            "statediagram",
            "statediagram-v2",
            "erdiagram",
            "journey",
            "gantt",
            "pie",
            "gitgraph",
            "requirementdiagram",
            "info"
    );

    private final HtmlNodeRendererContext context;
    private final HtmlWriter html;

    MermaidFencedCodeBlockRenderer(HtmlNodeRendererContext context) {
        this.context = context;
        this.html = context.getWriter();
    }

    @Override
    public Set<Class<? extends Node>> getNodeTypes() {
        // Registers for every fenced code block, so non-mermaid blocks are also written by this
        // class, through renderDefaultCodeBlock.
        return Set.of(FencedCodeBlock.class);
    }

    @Override
    public void render(Node node) {
        FencedCodeBlock fencedCodeBlock = (FencedCodeBlock) node;
        if (isMermaid(fencedCodeBlock)) {
            renderMermaidBlock(fencedCodeBlock);
        } else {
            renderDefaultCodeBlock(fencedCodeBlock);
        }
    }

    /**
     * Compares case-insensitively, so 'Mermaid' and 'MERMAID' also count.
     */
    static boolean isMermaid(FencedCodeBlock fencedCodeBlock) {
        return "mermaid".equalsIgnoreCase(languageOf(fencedCodeBlock));
    }

    /**
     * Takes the first space-separated word of the trimmed info string; info '  mermaid title=x '
     * gives 'mermaid', and a null or blank info gives an empty string.
     */
    static String languageOf(FencedCodeBlock fencedCodeBlock) {
        String info = fencedCodeBlock.getInfo();
        if (info == null || info.isBlank()) {
            return "";
        }
        String trimmed = info.trim();
        int space = trimmed.indexOf(' ');
        return space == -1 ? trimmed : trimmed.substring(0, space);
    }

    private void renderMermaidBlock(FencedCodeBlock fencedCodeBlock) {
        NormalizedMermaid normalized = normalize(fencedCodeBlock.getLiteral());
        Map<String, String> preAttributes = new LinkedHashMap<>();
        preAttributes.put("class", "mermaid");

        html.line();
        // The figure wrapper is emitted only when normalize lifted a non-blank title line;
        // otherwise the pre element stands alone.
        boolean withTitle = normalized.title != null && !normalized.title.isBlank();
        if (withTitle) {
            html.tag("figure", context.extendAttributes(fencedCodeBlock, "figure", Map.of("class", "mermaid-figure")));
            html.tag("figcaption", context.extendAttributes(fencedCodeBlock, "figcaption", java.util.Collections.emptyMap()));
            html.text(normalized.title);
            html.tag("/figcaption");
        }
        html.tag("pre", context.extendAttributes(fencedCodeBlock, "pre", preAttributes));
        // html.text escapes the diagram source, so characters such as < and & reach the output as
        // entities.
        html.text(normalized.source);
        html.tag("/pre");
        if (withTitle) {
            html.tag("/figure");
        }
        html.line();
    }

    /**
     * Empty, blank or comment-only input becomes a bare 'graph TD' header. For 'My flow\nA-->B'
     * the first line has no arrow or bracket and content follows it, so the source is 'graph
     * TD\nA-->B' with title 'My flow'. For 'A-->B' alone the source is 'graph TD\nA-->B\n' and
     * there is no title.
     */
    static NormalizedMermaid normalize(String literal) {
        if (literal == null || literal.isBlank()) {
            return new NormalizedMermaid("graph TD\n", null);
        }

        // The -1 limit keeps trailing empty elements so that the array positions match the
        // literal's lines.
        String[] lines = literal.split("\n", -1);
        int index = firstContentLineIndex(lines);
        if (index < 0) {
            return new NormalizedMermaid("graph TD\n", null);
        }

        // A leading byte order mark is removed before the keyword check and before the line is
        // used as the title.
        String first = stripBom(lines[index]).trim();
        if (startsWithDiagramType(first)) {
            // Sources that already declare a diagram pass through unchanged and get no title.
            return new NormalizedMermaid(literal, null);
        }
        if (isTitleLine(first) && hasGraphContentAfter(lines, index)) {
            StringBuilder source = new StringBuilder();
            // Leading blank and %% comment lines stay ahead of the inserted header; the title line
            // itself is left out of the source.
            appendLines(source, lines, 0, index);
            source.append("graph TD\n");
            appendLines(source, lines, index + 1, lines.length);
            return new NormalizedMermaid(trimTrailingNewlinesToOriginal(source, literal), first);
        }

        // A first line that looks like graph content, or a title-like line with nothing after it,
        // stays in the source below the default header.
        StringBuilder source = new StringBuilder();
        appendLines(source, lines, 0, index);
        source.append("graph TD\n");
        appendLines(source, lines, index, lines.length);
        return new NormalizedMermaid(source.toString(), null);
    }

    /**
     * Returns the index of the first line that is neither blank nor a %% comment, or -1 when there
     * is none.
     */
    private static int firstContentLineIndex(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            String trimmed = stripBom(lines[i]).trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("%%")) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWithDiagramType(String line) {
        String firstWord = firstWord(line);
        return DIAGRAM_TYPES.contains(firstWord.toLowerCase(Locale.ROOT));
    }

    private static boolean isTitleLine(String line) {
        return !looksLikeGraphContent(line);
    }

    /**
     * Any arrow or opening bracket marks a line as content rather than a title, so a caption such
     * as 'Step (1)' is treated as content.
     */
    private static boolean looksLikeGraphContent(String line) {
        return line.contains("-->")
                || line.contains("---")
                || line.contains("==>")
                || line.contains("-.-")
                || line.contains("[")
                || line.contains("{")
                || line.contains("(");
    }

    /**
     * Any non-blank line that is not a %% comment counts, whether or not it holds graph syntax;
     * unlike firstContentLineIndex, this does not strip a byte order mark.
     */
    private static boolean hasGraphContentAfter(String[] lines, int titleIndex) {
        for (int i = titleIndex + 1; i < lines.length; i++) {
            String trimmed = lines[i].trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("%%")) {
                return true;
            }
        }
        return false;
    }

    private static String firstWord(String line) {
        int end = 0;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
            end++;
        }
        return line.substring(0, end);
    }

    private static String stripBom(String line) {
        if (!line.isEmpty() && line.charAt(0) == '\uFEFF') {
            return line.substring(1);
        }
        return line;
    }

    private static void appendLines(StringBuilder target, String[] lines, int from, int to) {
        for (int i = from; i < to; i++) {
            target.append(lines[i]);
            target.append('\n');
        }
    }

    /**
     * appendLines ends every line with a newline; when the original literal did not end in a line
     * break, one trailing newline is dropped to match it.
     */
    private static String trimTrailingNewlinesToOriginal(StringBuilder source, String original) {
        String text = source.toString();
        if (!original.endsWith("\n") && !original.endsWith("\r")) {
            return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        }
        return text;
    }

    /**
     * Holds the source to render and the caption text, which is null when no title line was
     * lifted.
     */
    static final class NormalizedMermaid {
        final String source;
        final String title;

        NormalizedMermaid(String source, String title) {
            this.source = source;
            this.title = title;
        }
    }

    /**
     * Writes pre, then code; the class 'language-<word>' is added only when the info string names
     * a language, so info 'java' gives class 'language-java'.
     */
    private void renderDefaultCodeBlock(FencedCodeBlock fencedCodeBlock) {
        Map<String, String> attributes = new LinkedHashMap<>();
        String language = languageOf(fencedCodeBlock);
        if (!language.isEmpty()) {
            attributes.put("class", "language-" + language);
        }

        html.line();
        html.tag("pre", context.extendAttributes(fencedCodeBlock, "pre", java.util.Collections.emptyMap()));
        html.tag("code", context.extendAttributes(fencedCodeBlock, "code", attributes));
        html.text(fencedCodeBlock.getLiteral());
        html.tag("/code");
        html.tag("/pre");
        html.line();
    }
}
