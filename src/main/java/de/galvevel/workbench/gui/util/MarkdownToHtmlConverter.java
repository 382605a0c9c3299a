package de.galvevel.workbench.gui.util;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Converts Markdown documentation into an HTML page for a WebView; {@code ```mermaid} blocks become
 * {@code <pre class="mermaid">} elements (see {@link MermaidFencedCodeBlockRenderer}).
 */
public final class MarkdownToHtmlConverter {

    private static final Parser PARSER = Parser.builder().build();
    private static final HtmlRenderer RENDERER = HtmlRenderer.builder()
            .nodeRendererFactory(MermaidFencedCodeBlockRenderer::new)
            .build();

    private MarkdownToHtmlConverter() {
    }

    /**
     * @param markdown Markdown text (null is treated as empty)
     * @return complete HTML document
     */
    public static String convertMarkdownToHTML(String markdown) {
        String body = RENDERER.render(PARSER.parse(markdown == null ? "" : markdown));
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n</head>\n<body>\n" + body + "</body>\n</html>\n";
    }
}
