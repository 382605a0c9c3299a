/*
 * Shows a documentation string, converted from Markdown to HTML, in a WebView that is built the
 * first time the tooltip is shown. Once built, the view reloads its content whenever the
 * documentation property changes. If building it throws, the tooltip switches once to plain text
 * and never tries again. hide() is ignored while the mouse is over the tooltip's scene, and the
 * tooltip is hidden when the mouse leaves it.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.util.MarkdownToHtmlConverter;

import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class WebviewTooltip extends BeautyToolTip {

    private static final Logger LOGGER = Logger.getLogger(WebviewTooltip.class.getName());

    /**
     * Used as the hide delay.
     */
    public static final Duration TWO_SECONDS = Duration.seconds(2);
    public static final double MAX_WIDTH = 500;
    public static final double PREF_HEIGHT = 200;
    public static final double MAX_HEIGHT = 600;

    /**
     * This is a relative name, so getResource looks it up in this class's package.
     */
    public static final String TOOLTIP_CSS =  "tooltip.css";
    
    private final StringProperty docuProperty;
    /**
     * Set by the mouse enter and exit handlers on the tooltip's scene, and read by hide().
     */
    private boolean isHoveringTooltipArea = false;
    /**
     * Together with webViewFailed, this makes the WebView setup run at most once, whether or not
     * it succeeds.
     */
    private boolean webViewInitialized = false;
    private boolean webViewFailed = false;
    private WebEngine webEngine;

    public WebviewTooltip(StringProperty docuProperty) {
        // The text is left empty because the WebView is shown as the graphic.
        super(""); // No text, only content

        this.docuProperty = docuProperty;
        configure();

        // The WebView is created lazily here rather than in the constructor.
        setOnShowing(event -> ensureWebViewInitialized());
    }

    @Override
    public void hide() {
        // While the mouse is over the tooltip, hide requests are ignored; the exit handler hides
        // it later.
        if (!isHoveringTooltipArea) {
            forceHide();
        }
    }

    private void ensureWebViewInitialized() {
        if (!webViewInitialized && !webViewFailed) {
            try {
                WebView webView = intiWebView();
                webEngine = webView.getEngine();

                // Erstes Laden des Inhalts
                loadContent(docuProperty, webEngine);

                // Automatisches Nachladen bei Änderung
                docuProperty.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                    if (webEngine != null) {
                        loadContent(docuProperty, webEngine);
                    }
                });
                webViewInitialized = true;
            } catch (Throwable t) {
                // Once failed, the property listener is never added, so the plain text shown here
                // does not follow later changes.
                webViewFailed = true;
                LOGGER.log(Level.WARNING, "WebView documentation tooltip unavailable; using plain text", t);
                setContentDisplay(ContentDisplay.TEXT_ONLY);
                setText(docuProperty.getValue() != null ? docuProperty.getValue() : "");
                setGraphic(null);
            }
        }
    }
    
    /**
     * Configures the tooltip
     */
    private void configure() {
        // Auto-hide is turned off, so hiding relies on the hide delay, hide() and the exit
        // handler.
        super.setAutoHide(false);
        super.setHideDelay(TWO_SECONDS);
        super.setShowDelay(Duration.millis(500)); // Show the tooltip after 500ms
        setMaxWidth(MAX_WIDTH);

        // Allows scrolling inside the WebView for the content of the tooltip
        setMaxHeight(MAX_HEIGHT);
        setPrefHeight(PREF_HEIGHT);
        // Keep the tooltip on screen
        setAutoFix(true);

        // Important: Set only the contents, not the text
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    /**
     * Sets the WebView as the graphic and attaches the hover handlers; the style sheet is applied
     * only when the resource exists.
     */
    private WebView intiWebView() {
        WebView webView = new WebView();

        // CSS laden
        URL resource = getClass().getResource(TOOLTIP_CSS);
        if (resource != null) {
            webView.getEngine().setUserStyleSheetLocation(resource.toString());
        }

        setGraphic(webView);
        setHoveringTarget(webView);

        webView.setStyle("-fx-border-width: 0;");
        return webView;
    }

    private void loadContent(StringProperty docuProperty, WebEngine webEngine) {
        String docuText = docuProperty.getValue();

        // Leerer Inhalt, wenn kein Dokumentationstext vorhanden ist
        if (docuText == null || docuText.isEmpty()) {
            // Null or empty documentation clears the view without going through the converter.
            webEngine.loadContent("");
        } else {
            // The conversion runs off the FX thread, and the result is loaded with runLater
            // because the WebEngine must be used on the FX thread. If the conversion throws,
            // thenAccept is skipped and the previous content stays.
            CompletableFuture.supplyAsync(() -> {
                return MarkdownToHtmlConverter.convertMarkdownToHTML(docuText);
            }).thenAccept(html -> {
                Platform.runLater(() -> webEngine.loadContent(html));
            });
        }
    }

    private void setHoveringTarget(final Node webView) {
        // Without a scene, no hover handlers are set, so the flag stays false and hide() always
        // hides.
        if (getScene() == null) {
            return;
        }
        getScene().setOnMouseEntered(event -> isHoveringTooltipArea = true);

        // Leaving the tooltip hides it at once.
        getScene().setOnMouseExited(event -> {
            isHoveringTooltipArea = false;
            forceHide();
        });
    }

    private void forceHide() {
        // This calls the inherited hide rather than the override, so the hover check is bypassed,
        // and runs it on the FX thread.
        Platform.runLater(() -> WebviewTooltip.super.hide());
    }
}
